/*
 * Robolectric tests that drive the app's screens, JavaScript bridge, push broadcasts and API
 * client against a local test server, with setup and waiting helpers taken from AppTestBase.
 * Started intents are checked through one text log that lists each intent's component or action,
 * its data and its sorted extras, with timestamps and the server's host and port masked so
 * expected strings stay fixed. Most tests sign in first and open the app's web page through a
 * helper that also connects IM, so bridge calls run as a signed-in user. The last test calls API
 * methods straight on the server, without a screen.
 */
package com.almelia.yidudao;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.*;
import com.almelia.yidudao.js.JavaScriptinterface;
import com.almelia.yidudao.rongim.RongIMHelper;
import com.almelia.yidudao.ui.*;
import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App-level jobs (J46-J56) and the API calls no screen makes. */
public class AppLevelTest extends AppTestBase {

    /** The intents the activity (null: the app) started, in order. */
    private String log(Activity a) {
        String out = "";
        // Pulls intents from the activity's shadow, or the application's when the argument is
        // null, until none is left, so calling this also empties that record.
        for (Intent i; (i = a == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(a).getNextStartedActivity()) != null; ) {
            // Implicit intents, such as a share or a dial, have no component and are shown by
            // their action.
            String line = i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
            if (i.getData() != null) line += " " + i.getData();
            if (i.getExtras() != null) {
                // Keys are copied into a TreeSet so extras always print in sorted order, whatever
                // order the Bundle holds them in.
                for (String k : new TreeSet<String>(i.getExtras().keySet())) line += " " + k + "=" + i.getExtras().get(k);
            }
            // Each line goes in front of those already collected, which reverses the order in
            // which the shadow hands the intents back.
            out = line + "\n" + out;
        }
        return out.replaceAll("timestamp=\\d+", "timestamp=T").replace("127.0.0.1:" + server.getPort(), "HOST");
    }

    private static String confirm() throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        // The message is read from the shadow of the dialog captured before the click, not from
        // whatever dialog is latest afterwards.
        return shadowOf(d).getMessage().toString();
    }

    private static String rows(ListView lv) {
        String out = "";
        // On a ListView with header or footer views, getAdapter returns the wrapping adapter, so
        // their texts are part of the result.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out += texts(lv.getAdapter().getView(i, null, lv));
        return out;
    }

    @Test
    public void shareAppSendsTheDownloadLinkToTheChosenPlatform() throws Exception {
        ShareApp s = start(ShareApp.class, new Intent());
        click(s, R.id.share_to_lay);
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("分享到 7", board.getTitle() + " " + board.getItems().length);
        board.clickOnItem(0);
        board.clickOnItem(5);
        // The second intent's extras are not split off by the first intent's platform key, so
        // sent[0] ends at that key and sent[2] holds what follows the second one.
        String[] sent = log(s).split(" com.umeng.socialize.platform=");
        // Board item 0 sends an ACTION_SEND intent whose text ends with the app's download link on
        // its own line.
        assertTrue(sent[0].startsWith(Intent.ACTION_SEND + " ") && sent[0].endsWith("\nhttp://a.app.qq.com/o/simple.jsp?pkgname=com.almelia.yidudao"));
        // Board item 5 starts the SMS screen, with the shared text as its only extra.
        assertEquals("SMS sms_body=" + s.getString(R.string.share_sms_and_email) + "\n", sent[2]);
    }

    @Test
    public void aboutConfirmsMailSitePhoneOpensAgreementPrivacyFeedbackAndWelcomePages() throws Exception {
        About a = start(About.class, new Intent());
        assertTrue(texts(a.getWindow().getDecorView()).contains(app().getPackageInfo().versionName));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        // Gives the mailto intent an app that can resolve it, so the mail choice can go on to
        // start the intent.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service@example.com")), mailApp);
        click(a, R.id.mail_lay);
        // Mail, site and phone each ask in a dialog before anything starts, and confirm answers
        // yes to each.
        assertTrue(confirm().endsWith("发邮件？"));
        click(a, R.id.web_lay);
        assertTrue(confirm().endsWith("网址？"));
        click(a, R.id.phone_lay);
        assertTrue(confirm().endsWith("打电话？"));
        click(a, R.id.rel_user_agreement);
        click(a, R.id.rel_user_secret);
        // The two pages are started for a result, and the one popped here carries request code
        // 1000; the plain log below still lists both.
        assertEquals(1000, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_SENDTO + " mailto:service@example.com\n" + Intent.ACTION_VIEW + " https://www.example.com\n"
                + Intent.ACTION_CALL + " tel:4000000000\n.ui.InnerWebview title=用户协议 url=http://app.example/pub/treaty.html\n"
                + ".ui.InnerWebview title=隐私政策 url=http://app.example/pub/privacy.html\n", log(a));
        click(a, R.id.feedback_lay);
        Activity fb = next(a);
        click(fb, android.R.id.button1);
        // Sending with an empty field only shows a hint toast and leaves the screen open.
        assertEquals("请输入反馈内容", lastToast());
        type(fb, android.R.id.edit, "希望增加夜间模式");
        click(fb, android.R.id.button1);
        assertEquals("反馈已发送", lastToast());
        assertTrue(fb.isFinishing());
        click(a, R.id.welcome_lay);
        Activity w = next(a);
        ViewPager pager = (ViewPager) w.findViewById(R.id.guidePages);
        View begin = w.findViewById(R.id.begin_start_btn);
        assertEquals(4, pager.getAdapter().getCount());
        // The start button stays hidden until the pager reaches its last page, index 3 of 4.
        assertNotEquals(View.VISIBLE, begin.getVisibility());
        pager.setCurrentItem(3);
        waitUntil(() -> begin.getVisibility() == View.VISIBLE);
        begin.performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void theLogScreenListsTodaysFileWithTheLinesTheAppLoggedNewestFirst() throws Exception {
        User me = signIn(MOBILE);
        final Main m = start(Main.class, new Intent().putExtra("LOGIN", true));
        click(m, R.id.main_tab_me);
        final Activity[] detail = new Activity[1];
        // The log file may not have been written yet, so the screen is reopened on each try until
        // it lists a file whose detail shows the sign-in line with the user's uid.
        waitUntil(() -> {
            click(m, R.id.main_me_log);
            LogActivity l = (LogActivity) next(m);
            ListView lv = (ListView) l.findViewById(R.id.lv_log);
            if (lv.getAdapter().getCount() == 0) return false;
            lv.getAdapter().getView(0, null, lv).performClick();
            detail[0] = next(l);
            return texts(detail[0].getWindow().getDecorView()).contains("D/LoginActivity: --onSuccess" + me.getUid() + "\n");
        });
        // The expected name is built with Locale.US, so the date digits do not depend on the
        // device locale.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log";
        File file = new File(((TextView) detail[0].findViewById(R.id.log_detail_title)).getText().toString());
        assertTrue(file.getPath(), file.getPath().endsWith("/yidudao/log/" + today));
        // A file dated far earlier checks that the list orders by name, newest first, and that a
        // long click on its row deletes it from both the list and the disk.
        File older = new File(file.getParentFile(), "2000-01-01.log");
        assertTrue(older.createNewFile());
        click(m, R.id.main_me_log);
        ListView lv = (ListView) next(m).findViewById(R.id.lv_log);
        assertEquals(today + "\n2000-01-01.log\n", rows(lv));
        lv.getAdapter().getView(1, null, lv).performLongClick();
        assertEquals("删除成功", lastToast());
        assertEquals(today + "\n", rows(lv));
        assertFalse(older.exists());
    }

    /** The page opened by a user signed in and connected to IM as Main does. */
    private InnerWebview page(String url) throws Exception {
        // Signs in and connects IM with that user's token before the page starts, so the page sees
        // a signed-in, connected user.
        RongIMHelper.connect(app(), signIn(MOBILE).getRongCloudToken());
        return start(InnerWebview.class, new Intent().putExtra("title", "活动").putExtra("url", url));
    }

    private static JavaScriptinterface bridge(Activity page) {
        // Returns null when the page did not register an interface under "QrObj", as for pages
        // that are not from the server.
        return (JavaScriptinterface) shadowOf((WebView) page.findViewById(R.id.inner_webview)).getJavascriptInterface("QrObj");
    }

    @Test
    public void inAppPageLoadsAndEveryBridgeCallOpensItsScreen() throws Exception {
        String url = "https://127.0.0.1:" + server.getPort() + "/pub/act/2001.html";
        InnerWebview p = page(url);
        assertEquals(url, shadowOf((WebView) p.findViewById(R.id.inner_webview)).getLastLoadedUrl());
        JavaScriptinterface js = bridge(p);
        js.scanQrFunc("ACTIVE_SIGNIN");
        js.chatWithRongCloud("30001", "赵患者");
        // An empty target id starts no chat, so the log holds a single PRIVATE_CHAT line.
        js.chatWithRongCloud("", "无人");
        js.caseDetailFunc(url + "?id=1");
        js.certificateFunc();
        js.openPhone("01088886666");
        js.tbGotoUrl(url);
        // The tab names map to Main's tab index as "" to -1, information to 0, workstation to 1
        // and me to 2, and the call without an argument gives -1 as well.
        for (String tab : new String[] {"", "information", "workstation", "me"}) js.popToHome(tab);
        js.popToHome();
        assertEquals(".ui.CaptureActivity fromTag=ACTIVE_SIGNIN\n"
                + "io.rong.imkit.action.PRIVATE_CHAT targetId=30001 title=赵患者 userId=10001\n"
                + ".ui.InnerWebview title=更多 url=https://HOST/pub/act/2001.html?id=1&timestamp=T\n"
                + ".ui.IdentitySelection\n" + Intent.ACTION_DIAL + " tel:01088886666\n"
                + ".ui.InnerWebview title=更多 url=https://HOST/pub/act/2001.html?timestamp=T\n"
                + ".ui.Main tab=-1\n.ui.Main tab=0\n.ui.Main tab=1\n.ui.Main tab=2\n.ui.Main tab=-1\n", log(p));
        // Going back with "yes" finishes the page with RESULT_CODE_REFRESH.
        js.gobackPre("yes");
        assertTrue(p.isFinishing());
        assertEquals(JavaScriptinterface.RESULT_CODE_REFRESH, shadowOf(p).getResultCode());
        InnerWebview r = page(url);
        click(r, R.id.miss_btn);
        assertTrue(r.isFinishing());
    }

    @Test
    public void onlyTheServersPagesGetTheBridgeAndTheirLinksToOtherSitesOpenInTheBrowser() throws Exception {
        String other = "https://www.example.com/a.html";
        assertNull(bridge(page(other)));
        String url = "https://127.0.0.1:" + server.getPort() + "/pub/act/2001.html";
        InnerWebview p = page(url);
        WebView web = (WebView) p.findViewById(R.id.inner_webview);
        // A link to another site is handed to the browser as ACTION_VIEW, while a link on the
        // server stays in the WebView, as the two checks below show.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?id=1");
        assertEquals(Intent.ACTION_VIEW + " " + other + "\n", log(p));
        assertEquals(url + "?id=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void singleCallOpensTheCallScreenWithTheMediaTypeAndHangsUp() throws Exception {
        InnerWebview p = page("https://127.0.0.1:" + server.getPort() + "/pub/pat/30001.html");
        // Seeds the cached user info, so the call screen shows the callee's name beside the id.
        RongIMHelper.refreshUserInfoCache("10002", "李华", "");
        bridge(p).startSingleCall("10002", 2);
        Activity video = next(p);
        bridge(p).startSingleCall("10002", 1);
        Activity voice = next(p);
        bridge(p).startSingleCall("", 1);
        // The call with an empty id starts nothing, as the empty log shows once both call screens
        // have been taken.
        assertEquals("", log(p));
        assertEquals("李华\n10002\n视频通话\n挂断\n", texts(video.findViewById(android.R.id.content)));
        assertEquals("李华\n10002\n语音通话\n挂断\n", texts(voice.findViewById(android.R.id.content)));
        click(voice, android.R.id.button1);
        assertTrue(voice.isFinishing());
    }

    @Test
    public void sharedCasesFillPageOnAndARowOpensTheCase() throws Exception {
        signIn(MOBILE);
        // The 19 cases published here and one the server already holds fill page one's 20 rows,
        // and the headers make the adapter count 22.
        for (int n = 1; n <= 19; n++) assertTrue(ApiClient.publishShare(app(), "病例讨论第" + n + "例", new ArrayList<>()).OK());
        ShareListView s = start(ShareListView.class, new Intent());
        ListView lv = (ListView) s.findViewById(R.id.frame_share_listview);
        waitUntil(() -> rows(lv).contains("病例讨论第19例"));
        assertEquals(20 + 2, lv.getAdapter().getCount());
        lv.setSelection(lv.getAdapter().getCount() - 1);
        waitUntil(() -> true);
        // Scrolling to the last row and going idle makes the list load the next page, whose first
        // row is the oldest case.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> rows(lv).contains("一例难治性高血压的诊治体会"));
        assertTrue(rows(lv).matches("(?s).*病例讨论第1例.*妊娠期糖尿病的血糖管理.*一例难治性高血压的诊治体会.*"));
        // Index header count plus 20 is the first row of page two, which opens case 801.
        int row = lv.getHeaderViewsCount() + 20;
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        assertEquals(".ui.InnerWebview title=病例详情 url=https://HOST/pub/case/801.html\n", log(s));
    }

    @Test
    public void sharedCaseTabsListTheHottestAndMyCases() throws Exception {
        signIn("13800138002");
        // This second user likes case 801, which puts it ahead of the other case on the hottest
        // tab.
        assertTrue(ApiClient.likeShare(app(), 801, 1).OK());
        ShareListView s = start(ShareListView.class, new Intent());
        ListView newest = (ListView) s.findViewById(R.id.frame_share_listview);
        waitUntil(() -> rows(newest).contains("妊娠期糖尿病的血糖管理"));
        click(s, R.id.share_tab_hottest);
        ListView hottest = (ListView) s.findViewById(R.id.frame_share_hottest_listview);
        waitUntil(() -> rows(hottest).contains("妊娠期糖尿病的血糖管理"));
        assertTrue(rows(hottest).indexOf("一例难治性高血压的诊治体会") < rows(hottest).indexOf("妊娠期糖尿病的血糖管理"));
        click(s, R.id.share_tab_mine);
        ListView mine = (ListView) s.findViewById(R.id.frame_share_mine_listview);
        waitUntil(() -> rows(mine).contains("一例难治性高血压的诊治体会"));
        // The mine tab lists only the signed-in user's own cases.
        assertFalse(rows(mine).contains("妊娠期糖尿病的血糖管理"));
        assertEquals(View.GONE, newest.getVisibility());
    }

    private void push(String action, String custom) throws Exception {
        // Sends the same broadcast the push receiver gets, with a fixed title and the given JSON
        // as custom content.
        app().sendBroadcast(new Intent(action).putExtra(PushMessageReceiver.EXTRA_TITLE, "推送")
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, custom));
        waitUntil(() -> true);
    }

    @Test
    public void clickedPushOpensItsItemAndAMessageReloadsTheQuestionChat() throws Exception {
        signIn(MOBILE);
        String tap = PushMessageReceiver.ACTION_NOTIFICATION_CLICK;
        push(tap, "{\"type\":\"question\",\"id\":4001,\"title\":\"刘先生\"}");
        push(tap, "{\"type\":\"message\",\"id\":503,\"title\":\"活动提醒\"}");
        // A tapped push with empty content opens the message list.
        push(tap, "");
        // log(null) reads the intents started by the application, since the receiver starts the
        // screens from outside any activity.
        assertTrue(log(null).matches(".ui.QuestionChatListView answerFlag=0 askerName=刘先生 isPush=true questId=4001\n"
                + ".ui.MessageDetail isPush=true msgele=.*\n.ui.MessageListView isPush=true\n"));

        QuestionChatListView q = start(QuestionChatListView.class, new Intent().putExtra("questId", 4006L));
        ListView talk = (ListView) q.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter() != null && talk.getAdapter().getCount() > 0);
        assertTrue(app().commitQuestionAnswer(4006, "建议完善血糖检查", new ArrayList<>()).OK());
        // An incoming push message makes the open question chat reload and show the answer
        // committed above.
        push(PushMessageReceiver.ACTION_MESSAGE, "{}");
        waitUntil(() -> rows(talk).contains("建议完善血糖检查"));
    }

    @Test
    public void aPushedFeedItemBadgesMainUntilTheFeedMessagesOpen() throws Exception {
        signIn(MOBILE);
        Main main = start(Main.class, new Intent().putExtra("tab", 2));
        TextView badge = (TextView) main.findViewById(R.id.main_me_feed_badge);
        // Waits for the message badge so Main has finished loading before the feed badge is
        // checked.
        waitUntil(() -> main.findViewById(R.id.main_me_msg_badge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, badge.getVisibility());
        String feed = "{\"type\":\"feed\",\"operation\":\"2\",\"caseId\":801,\"avatarUrl\":\"img/avatar_10002.png\","
                + "\"userName\":\"李华\",\"message\":\"很有启发\"}";
        push(PushMessageReceiver.ACTION_MESSAGE, feed);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // Tapping the same feed push opens the feed message list, which clears Main's badge.
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, feed);
        assertTrue(next(main) instanceof ShareMessageListView);
        waitUntil(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void apiCallsNoScreenMakesAreAnsweredByTheServer() throws Exception {
        User me = signIn(MOBILE);
        assertTrue(ApiClient.publishShare(app(), "一例肺结核合并糖尿病的治疗", new ArrayList<>()).OK());
        Share mine = ApiClient.getShareList(app(), Share.SHARETYPE_NEWEST, 0, 0, 20).getShareList().get(0);
        assertEquals("一例肺结核合并糖尿病的治疗", mine.getCaseTitle());
        assertTrue(ApiClient.likeShare(app(), mine.getCaseId(), 1).OK());
        long reId = ApiClient.commentShare(app(), mine.getCaseId(), "治疗方案值得借鉴", "", "").getReId();
        // Type "2" deletes a comment and type "1" a whole case, and the case's comment id must be
        // positive before it is deleted.
        assertTrue(reId > 0 && ApiClient.deleteShareOrComment(app(), reId, "2").OK());
        assertTrue(ApiClient.deleteShareOrComment(app(), mine.getCaseId(), "1").OK());
        for (Share s : ApiClient.getShareList(app(), Share.SHARETYPE_NEWEST, 0, 0, 20).getShareList()) assertNotEquals(mine.getCaseId(), s.getCaseId());
        // Case 802 is not this user's, so deleting it fails with error code 9003.
        assertEquals("9003", ApiClient.deleteShareOrComment(app(), 802, "1").getErrorCode());

        assertEquals("1", ApiClient.heartBeat(app()).getMsgLst().get("reask"));
        assertEquals(2, ApiClient.checkVersion(app(), me.getUid()).getVersionCode());
        assertTrue(ApiClient.setUsageType(app(), "1").OK());
        assertEquals("王明", ApiClient.getUserInfo(app(), me.getUid()).getRealName());
        assertTrue(ApiClient.getSelfDefineMune(app()).getCodeMap().get("用药助手").endsWith("/pub/menu/drug.html"));
    }
}
