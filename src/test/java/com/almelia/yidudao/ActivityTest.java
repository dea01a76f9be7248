/*
 * Exercises the activity screens under Robolectric against a stub server. The server's seed is
 * widened once per class with 22 extra copies of one seeded activity, so lists span two pages of
 * 20. Tests open each screen directly with start or through the screen before it with next, and
 * wait on asynchronous server replies with waitUntil. List contents are read by building each
 * adapter row and taking its title view. Where a child screen must report back, an
 * ActivityController pauses and resumes the screen that opened it. QR tests feed generated NV21
 * camera frames, and video tests set the shadow media player's duration, size or failure before
 * the player opens.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almelia.yidudao.ui.ActivityConditionSelect;
import com.almelia.yidudao.ui.ActivityDetail;
import com.almelia.yidudao.ui.ActivityListView;
import com.almelia.yidudao.ui.ActivitySearchListView;
import com.almelia.yidudao.ui.ActivitySignup;
import com.almelia.yidudao.ui.CaptureActivity;
import com.almelia.yidudao.ui.CollectionListView;
import com.almelia.yidudao.ui.InnerWebview;
import com.almelia.yidudao.ui.VideoActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activities: list by category and conditions, search, detail, collect, sign-up, QR sign-in, videos, collection. */
public class ActivityTest extends AppTestBase {
    /**
     * The title of the copied activity. Each copy appends its number, so copy i reads SALON
     * followed by 第i期.
     */
    private static final String SALON = "糖尿病病例沙龙";

    /** The seeded server plus 22 older, ended MEET activities (1001-1022), so the lists run past one page of 20. */
    @BeforeClass
    public static void longerList() throws Exception {
        // The shared server is stopped so it can be restarted on the widened seed.
        server.stop();
        JsonObject db = new JsonParser().parse(new String(Files.readAllBytes(
                new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray acts = db.getAsJsonArray("activities");
        // Copies activities[1]. The copies get queryId 5 to 26 and actId 1001 to 1022, zero start
        // and end hours, and no signinCode.
        JsonObject model = acts.get(1).getAsJsonObject();
        for (int i = 1; i <= 22; i++) {
            JsonObject a = model.deepCopy();
            a.addProperty("queryId", 4 + i);
            a.addProperty("actId", 1000 + i);
            a.addProperty("actTitle", SALON + " 第" + i + "期");
            a.addProperty("startHours", 0);
            a.addProperty("endHours", 0);
            a.remove("signinCode");
            acts.add(a);
        }
        File seed = new File("target/stub-server/seed-activities.json");
        seed.getParentFile().mkdirs();
        Files.write(seed.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
        // The stub.seed property tells the new server which seed file to load. It is cleared in
        // finally, so no later start picks it up even if this start throws.
        System.setProperty("stub.seed", seed.getPath());
        try {
            server = StubServer.start(0);
        } finally {
            System.clearProperty("stub.seed");
        }
    }

    @Test
    public void browseByCategoryAndFirstLevelCondition() throws Exception {
        ActivityListView list = start(ActivityListView.class, new Intent());
        ListView lv = list.findViewById(R.id.frame_activity_listview);
        // The first page holds 20 rows: the two seeded meetings, then copies 22 down to 5. That is
        // why copy 4 is missing.
        waitUntil(() -> rows(lv).size() == 20);
        assertEquals(Arrays.asList("糖尿病规范化管理论坛", "心血管疾病诊疗进展研讨会", SALON + " 第22期"), rows(lv).subList(0, 3));
        assertFalse(rows(lv).contains(SALON + " 第4期"));
        scrollToEnd(lv);
        // Scrolling to the end loads page two, which adds copies 4 to 1 and brings the list to 24
        // rows, with copy 1 last at index 23.
        waitUntil(() -> rows(lv).size() == 24);
        assertEquals(SALON + " 第1期", rows(lv).get(23));

        ViewGroup bar = list.findViewById(R.id.condition_lay);
        // The condition bar shows the category, then the time condition, then the department, one
        // label per line.
        assertEquals("学术会议\n不限\n科室\n", texts(bar));
        bar.getChildAt(1).performClick();
        pickPopup(1); // 本周
        // Choosing this week leaves one matching meeting, and the bar's time label follows the
        // choice.
        waitUntil(() -> rows(lv).size() == 1);
        assertEquals("[心血管疾病诊疗进展研讨会]", rows(lv).toString());
        assertEquals("学术会议\n本周\n科室\n", texts(bar));

        bar.getChildAt(0).performClick();
        pickPopup(1); // 培训课程
        // Switching category to training reloads the list with its two courses. The bar then drops
        // the department condition and resets time to its default.
        waitUntil(() -> rows(lv).size() == 2);
        assertEquals("[骨科康复技术培训班, 心电图判读在线培训]", rows(lv).toString());
        assertEquals("培训课程\n不限\n", texts(bar));
    }

    @Test
    public void secondLevelConditionsReachTheList() throws Exception {
        // Built with a controller so the list can be paused while the condition screen is in
        // front, then resumed to receive its result.
        ActivityController<ActivityListView> c = Robolectric.buildActivity(ActivityListView.class, new Intent()).setup();
        ActivityListView list = c.get();
        ListView lv = list.findViewById(R.id.frame_activity_listview);
        waitUntil(() -> rows(lv).size() == 20);
        ((ViewGroup) list.findViewById(R.id.condition_lay)).getChildAt(2).performClick();
        // The request is captured before next takes the started activity, because it is needed
        // later to deliver the result.
        Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
        c.pause();
        Activity select = next(list);
        assertTrue(select instanceof ActivityConditionSelect);
        assertEquals("科室\n", texts(select.findViewById(R.id.title_txt)));
        ViewGroup conds = select.findViewById(R.id.condition_lay);
        // The selection screen lists two second-level groups, each showing its current choice.
        assertEquals("内科\n不限\n外科\n不限\n", texts(conds));
        conds.getChildAt(0).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 in the first group's dialog.
        d.getListView().performItemClick(null, 1, 1); // 心内科
        assertEquals("内科\n心内科\n外科\n不限\n", texts(conds));
        click(select, R.id.confirm_txt);
        assertTrue(select.isFinishing());

        // Delivers the selection screen's result to the list by hand, because Robolectric does not
        // route it. Resuming then reloads with the chosen department, which matches one row.
        shadowOf(list).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        c.resume();
        waitUntil(() -> rows(lv).size() == 1);
        assertEquals("[心血管疾病诊疗进展研讨会]", rows(lv).toString());
    }

    @Test
    public void searchFindsByKeyword() throws Exception {
        ActivitySearchListView s = start(ActivitySearchListView.class, new Intent());
        ListView lv = s.findViewById(R.id.frame_activity_listview);
        type(s, R.id.search_txt, "培训");
        // Typing a keyword turns the cancel button into a search button.
        assertEquals("搜索", ((TextView) s.findViewById(R.id.cancel_txt)).getText().toString());
        click(s, R.id.cancel_txt);
        waitUntil(() -> rows(lv).size() == 2);
        assertEquals("[骨科康复技术培训班, 心电图判读在线培训]", rows(lv).toString());
    }

    /** Issue 10 #2: load more asks for the page after the last row, not page 1 again. */
    @Test
    public void searchLoadMoreFetchesTheNextPage() throws Exception {
        // The keyword matches all 22 copies. The first page of 20 runs from copy 22 down to copy
        // 3.
        ActivitySearchListView s = start(ActivitySearchListView.class, new Intent());
        ListView lv = s.findViewById(R.id.frame_activity_listview);
        type(s, R.id.search_txt, "沙龙");
        click(s, R.id.cancel_txt);
        waitUntil(() -> rows(lv).size() == 20);
        assertEquals(SALON + " 第3期", rows(lv).get(19));
        scrollToEnd(lv);
        waitUntil(() -> rows(lv).size() == 22);
        // The second page must continue with copies 2 and 1; a repeat of page one would make the
        // list 40 rows.
        assertEquals(Arrays.asList(SALON + " 第2期", SALON + " 第1期"), rows(lv).subList(20, 22));
    }

    @Test
    public void detailFromTheList() throws Exception {
        signIn(MOBILE);
        // Category 1 is the default, so openFromList clicks the row without changing the
        // condition.
        Activity detail = openFromList(1, "心血管疾病诊疗进展研讨会");
        waitUntil(() -> detail.findViewById(R.id.my_scrollview).getVisibility() == View.VISIBLE);
        String shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("学术会议：心血管疾病诊疗进展研讨会"));
        assertTrue(shown, shown.contains("今天 09:00-17:00\n北京国际会议中心"));
        assertTrue(shown, shown.contains("会议通知:\n会议议程及注意事项。"));
        // The detail's first info item has the notice link as its second child.
        ViewGroup item = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.act_dtl_lay)).getChildAt(0);
        item.getChildAt(1).performClick(); // the notice's link
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(InnerWebview.class.getName(), page.getComponent().getClassName());
        assertEquals("会议通知", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/pub/act/2001.html"));
    }

    /** Text that is no code of the app's is refused by the server (9002); the scanner says so and closes. */
    @Test
    public void unknownQrTextIsRefused() throws Exception {
        signIn(MOBILE);
        // The scan tag makes CaptureActivity submit whatever it decodes to the server.
        CaptureActivity capture = start(CaptureActivity.class, new Intent().putExtra("fromTag", "scan"));
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized to the camera's preview, so the decoder reads it as a full preview
        // image.
        shadowOf(camera).invokePreviewCallback(qrFrame("hello", size.width, size.height));
        waitUntil(capture::isFinishing);
        assertEquals("无法识别的二维码", lastToast());
        // A refused code must not start any screen.
        assertEquals(null, shadowOf(capture).getNextStartedActivity());
    }

    /** Collecting needs a session: signed out, the server's 3101 brings the re-login dialog. */
    @Test
    public void collectSignedOutAsksToLogIn() throws Exception {
        // No signIn here, so the collect request carries no session.
        ActivityDetail detail = detail(2002);
        waitUntil(() -> detail.findViewById(R.id.interest_icon).getVisibility() == View.VISIBLE);
        click(detail, R.id.interest_icon);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登录已失效，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a session, no collected broadcast is sent.
        assertEquals(null, broadcast("activity_collected"));
    }

    @Test
    public void collectShowsInMyCollection() throws Exception {
        // A different user from MOBILE, so this collection starts without activity 2002.
        signIn("13800138002");
        ActivityDetail detail = detail(2002);
        waitUntil(() -> detail.findViewById(R.id.interest_icon).getVisibility() == View.VISIBLE);
        click(detail, R.id.interest_icon);
        waitUntil(() -> broadcast("activity_collected") != null);
        // Flag 1 in the collected broadcast marks the activity as collected.
        assertEquals(1, broadcast("activity_collected").getIntExtra("flag", -1));
        CollectionListView coll = start(CollectionListView.class, new Intent());
        // The collection screen opens on the news tab, so the activity tab is selected first.
        click(coll, R.id.activity_collected);
        ListView lv = coll.findViewById(R.id.activity_collected_listview);
        waitUntil(() -> rows(lv).size() == 1);
        assertEquals("[糖尿病规范化管理论坛]", rows(lv).toString());
    }

    /** Issue 10 #5: the tabs switch both ways without a crash, each listing its own items. */
    @Test
    public void myCollectionTabs() throws Exception {
        signIn(MOBILE);
        CollectionListView coll = start(CollectionListView.class, new Intent());
        ListView news = coll.findViewById(R.id.news_collected_listview);
        ListView acts = coll.findViewById(R.id.activity_collected_listview);
        // The news tab is the default. Its rows use their own title view id.
        waitUntil(() -> rows(news, R.id.news_title).size() == 2);
        assertEquals("[基层医院慢病管理的新模式, 2024年高血压防治指南要点解读]", rows(news, R.id.news_title).toString());
        click(coll, R.id.activity_collected);
        waitUntil(() -> rows(acts).size() == 2);
        // Opening the activity tab hides the news list. Switching back shows news and hides
        // activities again.
        assertEquals(View.GONE, news.getVisibility());
        assertEquals("[心血管疾病诊疗进展研讨会, 心电图判读在线培训]", rows(acts).toString());
        click(coll, R.id.news_collected);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.GONE, acts.getVisibility());
        assertEquals(2, rows(news, R.id.news_title).size());
    }

    /** My collection pages on past an ended activity, also after the server refused a page (signed in elsewhere). */
    @Test
    public void myCollectionPagesOnAfterARefusedPage() throws Exception {
        signIn("13800138001");
        // Reaches into the server's database by reflection and makes the user's favourites every
        // activity id, so the collection spans more than one page.
        JsonObject db = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "api"), "db");
        JsonArray favs = new JsonArray();
        for (JsonElement a : db.getAsJsonArray("activities")) favs.add(a.getAsJsonObject().get("actId").getAsString());
        for (JsonElement u : db.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("mobile").getAsString().equals("13800138001")) u.getAsJsonObject().add("favActs", favs);
        }
        CollectionListView coll = start(CollectionListView.class, new Intent());
        click(coll, R.id.activity_collected);
        ListView lv = coll.findViewById(R.id.activity_collected_listview);
        waitUntil(() -> rows(lv).size() == 20);
        // A login elsewhere invalidates the app's token, so the next page request is refused with
        // a dialog.
        app().loginVerify("13800138001", PASSWORD, "10", "");
        scrollToEnd(lv);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After signing in again, a new scroll must still fetch the remaining pages, up to every
        // activity.
        signIn("13800138001");
        scrollToEnd(lv);
        waitUntil(() -> rows(lv).size() == favs.size());
    }

    @Test
    public void videosPlayPauseAndSeek() throws Exception {
        signIn(MOBILE);
        ActivityDetail detail = detail(2004);
        TextView op = detail.findViewById(R.id.activity_operator);
        // This activity's operator button reads as a video button once the detail has loaded.
        waitUntil(() -> "观看视频".equals(op.getText().toString()));
        op.performClick();
        Activity videos = next(detail);
        ListView lv = videos.findViewById(R.id.video_list);
        assertEquals("[培训回放]", rows(lv, R.id.video_title).toString());
        // Clicking the first video asks for confirmation, and the player screen starts only after
        // that dialog's positive button is tapped and the looper runs.
        lv.performItemClick(rowView(lv, 0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertTrue(play.getStringExtra("url"), play.getStringExtra("url").endsWith("/pub/video/2004-1.html"));
        // The device's decoder: a 90 s clip of 320x240 at that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("url")), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Each new shadow player reports a 320 by 240 video size, for the screen's layout code.
        ShadowMediaPlayer.setCreateListener((p, sp) -> {
            ReflectionHelpers.setField(sp, "videoWidth", 320);
            ReflectionHelpers.setField(sp, "videoHeight", 240);
        });
        ActivityController<VideoActivity> vc = Robolectric.buildActivity(VideoActivity.class, play).setup();
        VideoActivity v = vc.get();
        SurfaceView sf = v.findViewById(R.id.mSurfaceView);
        // Robolectric creates no real surface, so each registered callback is told about one by
        // hand. This is what lets the screen start the player.
        for (SurfaceHolder.Callback cb : shadowOf(sf).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sf.getHolder());
        MediaPlayer mp = ReflectionHelpers.getField(v, "mediaPlayer");
        waitUntil(mp::isPlaying);
        // 90 000 ms is shown as 01:30.
        assertEquals("01:30", ((TextView) v.findViewById(R.id.duration)).getText().toString());
        click(v, R.id.play);
        assertFalse(mp.isPlaying());
        click(v, R.id.play);
        assertTrue(mp.isPlaying());
        SeekBar bar = v.findViewById(R.id.seekbar);
        // Seeking to half the bar's range and ending the drag seeks to about 45 000 ms, half of
        // the 90 s clip, within one second.
        bar.setProgress(bar.getMax() / 2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, mp.getCurrentPosition(), 1000);

        // Paused, then Back twice: the player is still released.
        click(v, R.id.play);
        // Back is pressed twice while paused. The screen must finish, and destroying it must leave
        // the player in END, that is, released.
        for (int i = 0; i < 2; i++) v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(v.isFinishing());
        vc.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void videoThatCannotBeOpenedSaysSo() throws Exception {
        String url = "https://127.0.0.1:" + server.getPort() + "/pub/video/none.html";
        // Any attempt to open this URL fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("url", url)).setup();
        VideoActivity v = c.get();
        SurfaceView sf = v.findViewById(R.id.mSurfaceView);
        for (SurfaceHolder.Callback cb : shadowOf(sf).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sf.getHolder());
        waitUntil(() -> "视频加载失败".equals(lastToast()));
        // After the failure the progress bar is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.vProgressBar).getVisibility());
        // Leaving the screen releases the player that never prepared, as a device's player allows.
        MediaPlayer mp = ReflectionHelpers.getField(v, "mediaPlayer");
        // ASSERT makes any call the player's state does not allow fail the test. Destroying the
        // screen therefore proves that releasing a never-prepared player is a legal call.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void signUpChecksEmailAndReachesTheServer() throws Exception {
        signIn("13800138001");
        ActivityListView list = start(ActivityListView.class, new Intent());
        ListView lv = list.findViewById(R.id.frame_activity_listview);
        waitUntil(() -> rows(lv).size() == 20);
        // The first row carries the new flag until the activity is opened.
        assertEquals(View.VISIBLE, rowView(lv, 0).findViewById(R.id.new_flag).getVisibility());
        // A controller is used so the detail can be paused while sign-up is in front, then resumed
        // to refresh.
        ActivityController<ActivityDetail> c = Robolectric.buildActivity(ActivityDetail.class,
                detailIntent(2002)).setup();
        ActivityDetail detail = c.get();
        TextView op = detail.findViewById(R.id.activity_operator);
        waitUntil(() -> detail.findViewById(R.id.my_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("我要报名", op.getText().toString());
        op.performClick();
        c.pause();
        Activity signup = next(detail);
        assertTrue(signup instanceof ActivitySignup);
        // An address without a dot after the @ is refused locally.
        type(signup, R.id.email, "lihua@example");
        click(signup, R.id.signup_cmt_btn);
        assertEquals("邮箱格式不正确", lastToast());
        type(signup, R.id.email, "lihua@example.com");
        click(signup, R.id.signup_cmt_btn);
        waitUntil(signup::isFinishing);
        assertEquals("报名成功", lastToast());
        c.resume();
        // After resuming, the detail shows the scan-to-sign-in button for the activity just
        // joined.
        waitUntil(() -> "扫码签到".equals(((TextView) detail.findViewById(R.id.activity_signin)).getText().toString()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_signin).getVisibility());
        // The detail's activity_fresh broadcasts reach the list: its row is now read.
        waitUntil(() -> rowView(lv, 0).findViewById(R.id.new_flag).getVisibility() == View.GONE);
    }

    @Test
    public void scanQrSignsInToTheActivity() throws Exception {
        signIn(MOBILE);
        // Activity 2001 lets this user sign in by QR.
        ActivityController<ActivityDetail> c = Robolectric.buildActivity(ActivityDetail.class,
                detailIntent(2001)).setup();
        TextView signin = c.get().findViewById(R.id.activity_signin);
        waitUntil(() -> "扫码签到".equals(signin.getText().toString()));
        signin.performClick();
        c.pause();
        Activity capture = next(c.get());
        assertTrue(capture instanceof CaptureActivity);
        // The detail opens the scanner with the ACTIVE_SIGNIN tag.
        assertEquals("ACTIVE_SIGNIN", capture.getIntent().getStringExtra("fromTag"));
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame decodes to nothing. The scanner must keep going and accept the next
        // frame.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // nothing in sight
        shadowOf(camera).invokePreviewCallback(qrFrame("YDD-SIGNIN-2001", size.width, size.height));
        waitUntil(capture::isFinishing);
        // A successful sign-in opens the activity's page in the in-app browser.
        Intent page = shadowOf(capture).getNextStartedActivity();
        assertEquals(InnerWebview.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/pub/act/2001.html"));
        c.resume();
        // On resume, the detail shows that the user has already signed in.
        waitUntil(() -> "已经签到".equals(signin.getText().toString()));
    }

    /** An activity removed on the server answers 3001: the detail says so and the list drops its row. */
    @Test
    public void goneActivityIsDroppedFromTheList() throws Exception {
        ActivityListView list = start(ActivityListView.class, new Intent());
        ListView lv = list.findViewById(R.id.frame_activity_listview);
        waitUntil(() -> rows(lv).size() == 20);
        // Removes actId 1020 from the server's database, so opening its detail is answered with
        // 3001.
        JsonObject db = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "api"), "db");
        for (java.util.Iterator<JsonElement> it = db.getAsJsonArray("activities").iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("actId").getAsLong() == 1020) it.remove();
        }
        detail(1020);
        // The list loses that row, copy 20, and goes from 20 rows to 19.
        waitUntil(() -> "内容不存在或已被删除".equals(lastToast()) && rows(lv).size() == 19);
        assertFalse(rows(lv).contains(SALON + " 第20期"));
    }

    // ---- helpers ----

    private static Intent detailIntent(long actId) {
        // actId is put as a long extra. Type and title are left empty, to be filled from the
        // server's answer.
        return new Intent().putExtra("actId", actId).putExtra("actType", "").putExtra("actTitle", "");
    }

    private static ActivityDetail detail(long actId) {
        return start(ActivityDetail.class, detailIntent(actId));
    }

    /**
     * Category 1 is the list's default. A higher category is picked from the first condition's
     * popup at position category - 1.
     */
    private Activity openFromList(int category, String title) throws Exception {
        ActivityListView list = start(ActivityListView.class, new Intent());
        ListView lv = list.findViewById(R.id.frame_activity_listview);
        waitUntil(() -> rows(lv).size() > 0);
        if (category > 1) {
            ((ViewGroup) list.findViewById(R.id.condition_lay)).getChildAt(0).performClick();
            pickPopup(category - 1);
            waitUntil(() -> rows(lv).contains(title));
        }
        int i = rows(lv).indexOf(title);
        // The click position is i + 1 because one header row comes before the data rows in the
        // ListView.
        lv.performItemClick(rowView(lv, i), i + 1, i + 1);
        return next(list);
    }

    private void pickPopup(int position) {
        // The latest popup's list is clicked with a freshly built row view. Idling the looper then
        // lets the list reload that the choice posted.
        ListView pl = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        pl.performItemClick(pl.getAdapter().getView(position, null, pl), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToEnd(ListView lv) {
        // Selecting the last row and laying the list out at 480 by 800 gives it real children and
        // positions. The idle scroll state then triggers the screen's load-more check.
        lv.setSelection(lv.getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static ListAdapter rowsAdapter(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // Unwraps header and footer wrapping, so indices count data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static View rowView(ListView lv, int i) {
        // Builds row i fresh from the adapter, without recycling, so it reflects the adapter's
        // current data.
        return rowsAdapter(lv).getView(i, null, lv);
    }

    private static List<String> rows(ListView lv) {
        return rows(lv, R.id.activity_title);
    }

    /** The titles of the list's rows as its adapter shows them. */
    private static List<String> rows(ListView lv, int titleId) {
        // Reads every row the adapter holds, not only the visible ones.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rowsAdapter(lv).getCount(); i++) {
            out.add(((TextView) rowView(lv, i).findViewById(titleId)).getText().toString());
        }
        return out;
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast sent with the app's action prefix and this action, or null
        // if none was sent.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (i.getAction().equals("com.almelia.yidudao.action." + action)) return i;
        }
        return null;
    }

    /** An NV21 preview frame showing the QR code of the text: the luminance plane, then neutral chroma. */
    private static byte[] qrFrame(String text, int w, int h) throws Exception {
        // Encodes the text at the full frame size.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // NV21 takes w * h luminance bytes plus half as many chroma bytes. For 640 by 480 that is
        // 307 200 + 153 600 = 460 800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            // Dark modules become luminance 0 and light ones 255.
            for (int x = 0; x < w; x++) frame[y * w + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        // Chroma 128 is neutral, so the frame stays greyscale.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }
}
