/*
 * Tests Main's news, workstation and Me tabs, the news detail and the comment screen against the
 * stub server. Most tests begin with main(), which signs in, starts Main and waits until both the
 * news list and the workstation modules are loaded. List contents are checked by rendering every
 * adapter row to text with rows, so rows off screen count too. The tests that check the server's
 * work copy System.out through serverLog, count the server's log lines and restore System.out in a
 * finally block. Server-side counts such as reads, likes and comments change as the tests run, so
 * expected values are computed from the server before acting.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almelia.yidudao.adapter.ListViewCommentAdapter;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.Comment;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.NewsList;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.bean.WorkStationBaseBean;
import com.almelia.yidudao.bean.WorkStationBean;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.ui.InnerWebview;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.ui.MessageListView;
import com.almelia.yidudao.ui.NewsCommentListView;
import com.almelia.yidudao.ui.NewsDetail;
import com.almelia.yidudao.ui.WorkStationSubActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Main's three tabs, the news list with its banner, and the news detail, share and comments. */
public class HomeNewsTest extends AppTestBase {

    /**
     * Signing in comes first so Main starts with a stored user.
     */
    private Main main() throws Exception {
        signIn(MOBILE);
        final Main m = start(Main.class, new Intent().putExtra("LOGIN", true));
        // More than five news entries and at least one workstation module mean both tabs have
        // finished their first load.
        waitUntil(() -> newsAdapter(m).getCount() > 5 && workStation(m).getCount() > 0);
        return m;
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    private static Adapter newsAdapter(Main m) {
        // The list wraps the app's adapter in a HeaderViewListAdapter because it has a header or
        // footer; unwrapping gives the app's own entries without them.
        return ((HeaderViewListAdapter) list(m, R.id.main_news_listview).getAdapter()).getWrappedAdapter();
    }

    private static Adapter workStation(Main m) {
        return ((HeaderViewListAdapter) list(m, R.id.main_workstation_listview).getAdapter()).getWrappedAdapter();
    }

    /** The texts of an adapter's rows, as the list would show them. */
    private static String rows(Adapter ad, ViewGroup parent) {
        StringBuilder sb = new StringBuilder();
        // A null convertView makes getView build a fresh row for every index, so rows scrolled out
        // of view are included.
        for (int i = 0; i < ad.getCount(); i++) sb.append(texts(ad.getView(i, null, parent)));
        return sb.toString();
    }

    /** Taps the news row at index (0 = first row under the banner) and opens the article. */
    private static NewsDetail openNews(Main m, int index) throws Exception {
        ListView lv = list(m, R.id.main_news_listview);
        // The extra 1 skips the adapter's first entry, the banner. For example, with one header
        // view and index 4 the tapped position is 1 + 1 + 4 = 6.
        int pos = lv.getHeaderViewsCount() + 1 + index;
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
        final NewsDetail d = (NewsDetail) next(m);
        // Returns only after the detail's bottom bar is shown, so callers can use its counters.
        waitUntil(() -> d.findViewById(R.id.news_bottom_lay).getVisibility() == View.VISIBLE);
        return d;
    }

    private static PopupWindow popup(Activity a, int button) {
        // The export button opens a PopupWindow; the latest one recorded by the application shadow
        // is the one just opened.
        click(a, R.id.export_btn);
        PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(button).performClick();
        return p;
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view also finds views outside the content area.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTabShowsServerNewsWithBannerAndBannerTapOpensHeadNews() throws Exception {
        Main m = main();
        ListView lv = list(m, R.id.main_news_listview);
        // matches must cover the whole text, and (?s) lets . run across the row lines.
        String shown = rows(newsAdapter(m), lv);
        // Pinned news 1 first, then newest first; the banner has the recommended news, newest first.
        assertTrue(shown, shown.matches("(?s)医院信息化建设经验分享\n2024年高血压防治指南要点解读.*320阅读.*"
                + "医院信息化建设经验分享.*57阅读.*糖尿病足.*基层医院.*冠心病.*"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.main_news_lay).getVisibility());
        // Fewer than a page: the footer says all is loaded.
        View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        assertEquals(m.getString(R.string.load_full), text(footer, R.id.listview_foot_more));

        // Every banner page (the last child is the dots) gets its picture from the server's site.
        final ViewGroup pages = (ViewGroup) lv.findViewById(R.id.slide_pages);
        waitUntil(() -> {
            // A page is laid out, and so loaded, once the banner has turned to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The last child is the dots row, so only the pages before it must have a drawable;
            // more than one child means at least one page exists.
            for (int p = 0; p < pages.getChildCount() - 1; p++) if (((ImageView) pages.getChildAt(p)).getDrawable() == null) return false;
            return pages.getChildCount() > 1;
        });
        View banner = newsAdapter(m).getView(0, null, lv).findViewById(R.id.slide_pages);
        ((ViewGroup) banner).getChildAt(0).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(NewsDetail.class.getName(), i.getComponent().getClassName());
        // The first banner page opens news 5, the newest recommended one.
        assertEquals(5, ((News) i.getSerializableExtra("news")).getId());
    }

    @Test
    public void pullToRefreshReloadsTheListFromTheServer() throws Exception {
        final Main m = main();
        // The expected text is built before the count is raised: a read count of 56 gives "57阅读",
        // which only a reload from the server can show.
        final String read = (app().getNewsInteractInfo(2).getReadCount() + 1) + "阅读";
        // Raises news 2's read count on the server, so the list only shows the new number after a
        // reload.
        app().addCountStatistics("10", 2);
        ListView lv = list(m, R.id.main_news_listview);
        long t = SystemClock.uptimeMillis();
        // All events share the down time t; the press starts at y = 10, on the banner.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The banner takes the press; the list takes the gesture over at the first move and pulls from the next.
        for (int y : new int[] {100, 110, 3000}) lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y, 0));
        // Releasing after a pull far past the header's height starts the refresh.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 3000, 0));
        waitUntil(() -> rows(newsAdapter(m), list(m, R.id.main_news_listview)).contains(read));
    }

    @Test
    public void nextPageContinuesAfterTheLastItem() throws Exception {
        signIn(MOBILE);
        // The trailing 2 asks for two entries; the first page starts with the pinned news 1, then
        // the newest, news 5.
        NewsList first = ApiClient.getNewsList(app(), "", "", "", 0, 0, 2);
        assertEquals(1, first.getNewslist().get(0).getId());
        assertEquals(5, first.getNewslist().get(1).getId());
        // Passing 5, the id of the last entry shown, continues with the next older news, 4 and 3.
        NewsList more = ApiClient.getNewsList(app(), "", "", "", 5, 0, 2);
        assertEquals(4, more.getNewslist().get(0).getId());
        assertEquals(3, more.getNewslist().get(1).getId());
    }

    @Test
    public void readingAnArticleRaisesItsReadCountInTheList() throws Exception {
        final Main m = main();
        // Computed before the article is opened, so the expected count is one above the current
        // one.
        final String read = (app().getNewsInteractInfo(2).getReadCount() + 1) + "阅读";
        // Row index 4 is the coronary heart disease article, whose counts the server keeps under
        // news 2.
        NewsDetail d = openNews(m, 4);
        assertEquals("冠心病患者的长期抗血小板治疗", text(d, R.id.news_dtl_title));
        waitUntil(() -> rows(newsAdapter(m), list(m, R.id.main_news_listview)).contains(read));
    }

    @Test
    public void likeAndDislikeChangeTheCountsAndTheSameSideTwiceIsIgnored() throws Exception {
        final NewsDetail d = openNews(main(), 4);
        assertEquals("0", text(d, R.id.favor_count));
        click(d, R.id.favor_count);
        waitUntil(() -> text(d, R.id.favor_count).equals("1"));
        // A second like on the same side must neither start a request nor change the count.
        click(d, R.id.favor_count);
        // The same side again sends nothing (no request in progress) and keeps the count.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.prgressBar1).getVisibility());
        assertEquals("1", text(d, R.id.favor_count));
        // Switching to dislike moves the user's vote: dislikes become 1 and likes drop back to 0.
        click(d, R.id.unfavor_count);
        waitUntil(() -> text(d, R.id.unfavor_count).equals("1"));
        assertEquals("0", text(d, R.id.favor_count));
        // The server agrees with the screen: no likes, one dislike, and user action "0".
        News n = app().getNewsInteractInfo(2);
        assertEquals(0, n.getFavorCount());
        assertEquals(1, n.getUnFavorCount());
        assertEquals("0", n.getUserAction());
    }

    @Test
    public void collectShowsInTheCollectionAndUncollectTakesItOut() throws Exception {
        Main m = main();
        final NewsDetail d = openNews(m, 4);
        popup(d, R.id.item_popupwindows_collect);
        waitUntil(() -> "收藏成功".equals(lastToast()));
        // The detail screen is left open behind, so the same popup can uncollect later.
        click(m, R.id.main_me_collect);
        final Activity c = next(m);
        click(c, R.id.news_collected);
        // Collected news are listed newest collection first, ending with one collected earlier.
        waitUntil(() -> rows(list(c, R.id.news_collected_listview).getAdapter(), list(c, R.id.news_collected_listview))
                .matches("(?s).*基层医院.*冠心病.*高血压防治.*"));
        popup(d, R.id.item_popupwindows_collect);
        waitUntil(() -> "取消成功".equals(lastToast()));
        // Type "F" reads the user's collection from the server; after uncollecting, two entries
        // remain.
        NewsList fav = ApiClient.getNewsList(app(), "F", "", "", 0, 0, 20);
        assertEquals(2, fav.getNewslist().size());
    }

    @Test
    public void shareSendsTheTitleAndLinkToTheChosenPlatform() throws Exception {
        NewsDetail d = openNews(main(), 4);
        popup(d, R.id.item_popupwindows_share);
        // Clicking share opens a chooser dialog through the main looper, so it is idled before the
        // dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("分享到", board.getTitle().toString());
        assertTrue(board.getItems().length > 1);
        // The first platform in the chooser sends an ACTION_SEND intent from the detail screen.
        board.clickOnItem(0);
        Intent send = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("冠心病患者的长期抗血小板治疗") && body.contains("pub/news/2.html?id=2&isApp="));
    }

    @Test
    public void commentsListPostReplyPraiseAndKeepDrafts() throws Exception {
        // Row 0 is the first news under the banner, whose comments the server keeps under "1".
        NewsDetail d = openNews(main(), 0);
        click(d, R.id.reply_count);
        final NewsCommentListView c = (NewsCommentListView) next(d);
        final ListView lv = list(c, R.id.frame_listview_comments);
        final ListViewCommentAdapter ad = (ListViewCommentAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // The two seeded comments arrive asynchronously.
        waitUntil(() -> ad.getCount() == 2);
        assertTrue(rows(ad, lv).matches("(?s).*同意，基层也要重视血压筛查.*解读很清楚.*"));

        // Sending with an empty input only shows a toast.
        click(c, R.id.send_btn);
        assertEquals(c.getString(R.string.comment_content_not_empty), lastToast());

        // A draft left by closing the input layer comes back on the next visit.
        click(c, R.id.edit_txt);
        type(c, R.id.edit_txt, "草稿一条");
        click(c, R.id.shadow_view);
        // So does a reply's draft, apart from it.
        ad.getView(1, null, lv).findViewById(R.id.reply).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(c, R.id.edit_txt, "回复草稿");
        click(c, R.id.shadow_view);
        // Finishing the comment screen and reopening it from the detail checks that the drafts
        // outlive the screen.
        c.finish();
        click(d, R.id.reply_count);
        final NewsCommentListView c2 = (NewsCommentListView) next(d);
        click(c2, R.id.edit_txt);
        assertEquals("草稿一条", text(c2, R.id.edit_txt));
        click(c2, R.id.send_btn);
        final ListView lv2 = list(c2, R.id.frame_listview_comments);
        final Adapter ad2 = ((HeaderViewListAdapter) lv2.getAdapter()).getWrappedAdapter();
        // The posted comment is added at the top, so the list grows to three and row 0 holds the
        // draft's text.
        waitUntil(() -> ad2.getCount() == 3);
        assertTrue(texts(ad2.getView(0, null, lv2)).contains("草稿一条"));

        // Reply to 李医生's comment 101 (the last row), then praise comment 102, which no one praised yet.
        View row = ad2.getView(2, null, lv2);
        row.findViewById(R.id.reply).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The hint names the author being replied to, and the reply draft typed earlier is
        // restored.
        assertEquals("回复李医生:", ((TextView) c2.findViewById(R.id.edit_txt)).getHint().toString());
        assertEquals("回复草稿", text(c2, R.id.edit_txt));
        type(c2, R.id.edit_txt, "谢谢分享");
        click(c2, R.id.send_btn);
        waitUntil(() -> ad2.getCount() == 4);
        assertTrue(texts(ad2.getView(0, null, lv2)).contains("谢谢分享"));
        row = ad2.getView(2, null, lv2);
        final TextView praise = (TextView) row.findViewById(R.id.praise_num);
        praise.performClick();
        waitUntil(() -> "1".equals(praise.getText().toString()));
        // The server lists the reply first, pointing at comment 101, and comment 102 in third
        // place now has one praise.
        List<Comment> server = app().getCommentList("INFO", "1", 0, 0, 0, true).getCommentList();
        assertEquals("谢谢分享", server.get(0).getReContent());
        assertEquals(101, server.get(0).getReTargetReId());
        assertEquals(1, server.get(2).getRePraiseCount());
    }

    /** Copies what the stub server prints (its "[stub-server] code -> runCode" lines) while a test runs. */
    private static ByteArrayOutputStream serverLog() {
        // Every byte printed goes both to the previous System.out and into the buffer; callers
        // must restore System.out when done.
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                // The server's threads write while the test thread counts, so both sides lock the
                // buffer.
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        return log;
    }

    private static int count(ByteArrayOutputStream log, String line) {
        synchronized (log) {
            // Quoting makes the line a literal pattern, and limit -1 keeps trailing empty parts so
            // a match at the very end counts. For example, "a X b X" split on "X" gives three
            // parts, so two matches.
            return log.toString().split(java.util.regex.Pattern.quote(line), -1).length - 1;
        }
    }

    @Test
    public void signedInMainConnectsRongImAndBindsPushOnTheServer() throws Exception {
        PrintStream out = System.out;
        final ByteArrayOutputStream log = serverLog();
        try {
            main();
            // Waits until the binding request 100003 has run exactly once; a second run before the
            // check would make the wait time out.
            waitUntil(() -> count(log, "[stub-server] 100003 -> 0") == 1);
            User user = app().getLoginInfo();
            // Rong IM is connected as the signed-in user, with the user's real name as its display
            // name.
            assertEquals(user.getUid(), RongIM.getInstance().getCurrentUserId());
            assertEquals("王明", RongIM.getInstance().getUserInfo(user.getUid()).getName());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void workstationListsModulesOpensSubLevelAndLeafAndReloadsOn10000() throws Exception {
        PrintStream out = System.out;
        final ByteArrayOutputStream log = serverLog();
        try {
            final Main m = main();
            click(m, R.id.main_tab_workstation);
            assertEquals(View.VISIBLE, m.findViewById(R.id.main_workstation_listview).getVisibility());
            ListView lv = list(m, R.id.main_workstation_listview);
            View row = workStation(m).getView(0, null, lv);
            // The first row pairs a module without a count and a module whose count 1 is shown
            // under it.
            assertTrue(rows(workStation(m), lv).matches("(?s)我的患者\n待答问题\n1\n患者追问\n1\n我的消息\n.*"));
            assertEquals(View.VISIBLE, m.findViewById(R.id.main_workstation_badge).getVisibility());

            // The left half of the first row opens that module's sub-level screen with the module
            // passed as an extra.
            row.findViewById(R.id.left_rl).performClick();
            Activity sub = next(m);
            assertTrue(sub instanceof WorkStationSubActivity);
            assertEquals("我的患者", ((WorkStationBean) sub.getIntent().getSerializableExtra("work_station_bean")).getModuleName());
            assertTrue(texts(sub.getWindow().getDecorView()), texts(sub.getWindow().getDecorView()).matches("(?s).*随访计划.*患者教育.*"));

            // The right half is a leaf: it opens InnerWebview for a result with request code 1,
            // titled and pointed at the module's page.
            row.findViewById(R.id.right_rl).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult leaf = shadowOf(m).getNextStartedActivityForResult();
            assertEquals(InnerWebview.class.getName(), leaf.intent.getComponent().getClassName());
            assertEquals(1, leaf.requestCode);
            assertEquals("待答问题", leaf.intent.getStringExtra("title"));
            assertTrue(leaf.intent.getStringExtra("url").endsWith("pub/ws/questions.html"));

            // Counts the module list loads so far, so the wait below looks for exactly one more.
            final int loads = count(log, "[stub-server] 200801 -> 0");
            // Returning result code 10000 from the leaf makes Main load the module list from the
            // server again.
            shadowOf(m).receiveResult(leaf.intent, 10000, null);
            waitUntil(() -> count(log, "[stub-server] 200801 -> 0") == loads + 1);
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void anOddModuleCountShowsTheLastModuleAloneInTheLastRowScrolledIn() throws Exception {
        WorkStationBean bean = new WorkStationBean();
        bean.setSubData(new ArrayList<>());
        // Fifteen modules, an odd count, named 模块1 to 模块15.
        for (int i = 1; i <= 15; i++) {
            WorkStationBaseBean b = new WorkStationBaseBean();
            b.setModuleName("模块" + i);
            bean.getSubData().add(b);
        }
        ListView lv = list(start(WorkStationSubActivity.class, new Intent().putExtra("work_station_bean", bean)), R.id.frame_workstation_listview);
        // Scrolls by the height of one row until the last position is on screen; waitUntil with a
        // true condition idles the main looper once so the scroll is laid out.
        while (lv.getLastVisiblePosition() < lv.getCount() - 1) {
            lv.scrollListBy(lv.getChildAt(1).getHeight());
            waitUntil(() -> true);
        }
        // texts reads only visible children, so the list must end with the fourteenth module and
        // then the fifteenth.
        assertTrue(texts(lv), texts(lv).endsWith("模块14\n模块15\n"));
    }

    @Test
    public void meTabShowsTheUserAndEachEntryOpensItsScreen() throws Exception {
        final Main m = main();
        click(m, R.id.main_tab_me);
        assertEquals(View.VISIBLE, m.findViewById(R.id.main_me_lay).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.main_news_lay).getVisibility());
        // The credit count arrives from the server after the tab is shown.
        waitUntil(() -> texts(m.findViewById(R.id.main_me_lay)).contains("我的积分（1200）"));
        String me = texts(m.findViewById(R.id.main_me_lay));
        assertTrue(me, me.matches("(?s)王医生\n主任医师\n认证：已认证\n姓名：王明\n昵称：王医生\n.*我的收入（356.50元）.*"));

        // ids and screens are parallel arrays: the entry at one index must open the screen at the
        // same index, so both must keep the same length and order.
        int[] ids = {R.id.main_me_answer, R.id.main_me_toanswer, R.id.main_me_patient, R.id.main_me_credit,
                R.id.main_me_amount, R.id.main_me_msg, R.id.main_me_collect, R.id.main_me_feed, R.id.main_me_shareapp,
                R.id.main_me_setting, R.id.main_me_log, R.id.main_me_qrcode, R.id.main_me_cert, R.id.main_me_nickname};
        String[] screens = {"MyAnswerListView", "ToAnswerQuestionListView", "MyPatientListView", "ScoreDetail",
                "AmountDetail", "MessageListView", "CollectionListView", "ShareMessageListView", "ShareApp",
                "Setting", "LogActivity", "MyDimencodeView", "MyCertInfoActivity", "ChangeUserInfo"};
        for (int i = 0; i < ids.length; i++) {
            click(m, ids[i]);
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals("com.almelia.yidudao.ui." + screens[i], next.getComponent().getClassName());
            if (ids[i] == R.id.main_me_nickname) {
                assertEquals("王医生", next.getStringExtra("value"));
                // Defaulting to true makes a missing extra fail the check, so the nickname screen
                // must be asked explicitly not to return a result.
                assertFalse(next.getBooleanExtra("forResult", true));
            }
        }
    }

    @Test
    public void readingAllMessagesClearsTheMessageBadge() throws Exception {
        final Main m = main();
        final TextView badge = (TextView) m.findViewById(R.id.main_me_msg_badge);
        // The badge shows the server's count of unread messages once it arrives.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        click(m, R.id.main_me_msg);
        Activity msgs = next(m);
        assertTrue(msgs instanceof MessageListView);
        click(msgs, R.id.tv_read_all);
        // Main stays alive under the message screen, so its badge must hide after read-all without
        // a restart.
        waitUntil(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void showHomeByTabBringsMainBackOnTheTab() throws Exception {
        signIn(MOBILE);
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, new Intent()).setup();
        Main m = c.get();
        // Main is single-task, so showing home reuses it and hands the new intent to onNewIntent.
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, m.getPackageManager()
                .getActivityInfo(new android.content.ComponentName(m, Main.class), 0).launchMode);
        UIHelper.showHomeByTab(m, 1);
        // Robolectric does not deliver the new intent by itself, so the started intent is passed
        // on through the controller.
        c.newIntent(shadowOf(m).getNextStartedActivity());
        assertEquals(View.VISIBLE, m.findViewById(R.id.main_workstation_listview).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.main_news_lay).getVisibility());
        // Showing home without a tab keeps the tab that was last chosen.
        UIHelper.showHome(m);
        c.newIntent(shadowOf(m).getNextStartedActivity());
        assertEquals(View.VISIBLE, m.findViewById(R.id.main_workstation_listview).getVisibility());
    }

    @Test
    public void likeAfterSignInElsewhereAsksToSignInAgain() throws Exception {
        final NewsDetail d = openNews(main(), 1);
        // A second login for the same account replaces the session the screen uses.
        app().loginVerify(MOBILE, PASSWORD, "10", "");
        click(d, R.id.favor_count);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button leads to the login screen; the like count stays unchanged.
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("com.almelia.yidudao.ui.LoginDialog", shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", text(d, R.id.favor_count));
    }
}
