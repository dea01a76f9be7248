/*
 * Drives the doctor's question screens under Robolectric against the local test server, one
 * scenario per test. Before any test runs, moreAnsweredQuestions reseeds that server with 21 extra
 * copies of one question, so that lists reach a second page. Each test signs in, starts a list or
 * chat activity, clicks and types into it, then polls with waitUntil until the asynchronously
 * loaded adapters or views reach the expected state. The row, rows, find and tap helpers read and
 * drive a ListView by rendering its rows through the adapter. Gallery is registered under
 * MediaStore's authority so the picture picker reads the images a test inserts.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almelia.yidudao.bean.PictureUrlList;
import com.almelia.yidudao.ui.DoctorDetail;
import com.almelia.yidudao.ui.IdentitySelection;
import com.almelia.yidudao.ui.ImageZoomFragment;
import com.almelia.yidudao.ui.MyAnswerListView;
import com.almelia.yidudao.ui.QuestionChatHideListView;
import com.almelia.yidudao.ui.QuestionChatListView;
import com.almelia.yidudao.ui.QuestionListView;
import com.almelia.yidudao.ui.ScalePictureFragmentView;
import com.almelia.yidudao.ui.ToAnswerQuestionListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering patients' questions: J26–J32 and the rules they rest on. */
public class QuestionTest extends AppTestBase {

    /** Restarts the server with 21 more questions answered by 王明 (5001–5021, each with a pending re-ask), so his lists page on. */
    @BeforeClass
    public static void moreAnsweredQuestions() throws Exception {
        // The base seed is read and edited in memory. The server only takes a seed when it starts,
        // so it is stopped and restarted below.
        JsonObject db = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray questions = db.getAsJsonArray("questions");
        for (int i = 1; i <= 21; i++) {
            // deepCopy is needed because addProperty mutates the object it is called on. If the
            // fourth question were added by reference, all 21 entries would be one object, and
            // every one would end with questId 5021 and content 随访问题21.
            JsonObject q = questions.get(3).getAsJsonObject().deepCopy();
            q.addProperty("questId", 5000 + i);
            q.addProperty("content", "随访问题" + i);
            questions.add(q);
        }
        // The edited seed goes to a new file, so stubs/server/seed.json itself stays unchanged for
        // the other test classes.
        File seed = new File("target/stub-server/question-seed.json");
        Files.write(seed.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // stub.seed is set only around the start call and is cleared in finally, even if start
        // throws, so the override cannot leak into later classes. The server is started on port 0,
        // and tests read the real port back from server.getPort().
        System.setProperty("stub.seed", seed.getPath());
        try {
            server = StubServer.start(0);
        } finally {
            System.clearProperty("stub.seed");
        }
    }

    @Test
    public void waitingQuestionsOpenTheirChatAndAnAnsweredOneLeavesTheList() throws Exception {
        signIn(MOBILE);
        QuestionListView list = start(QuestionListView.class, new Intent());
        ListView lv = (ListView) list.findViewById(R.id.frame_question_listview);
        // The list loads off the main thread, so the test waits for the five waiting questions
        // instead of asserting at once.
        waitUntil(() -> lv.getAdapter().getCount() == 5);
        String shown = rows(lv);
        assertTrue(shown, shown.contains("体检发现颈动脉斑块") && shown.contains("最近经常胸闷") && shown.contains("我血压160/100"));
        assertTrue(shown, shown.contains("向我提问"));
        // 空腹血糖7.5 belongs to a question another doctor has already answered, so it must not appear
        // among the waiting ones.
        assertFalse(shown, shown.contains("空腹血糖7.5"));

        Activity chat = tap(lv, find(lv, "我血压160/100"));
        assertTrue(chat instanceof QuestionChatListView);
        // answerFlag 0 marks an unanswered question, which is why this chat shows the reply bar.
        assertEquals(0, chat.getIntent().getIntExtra("answerFlag", -1));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 1);
        assertEquals("赵先生的提问", ((TextView) chat.findViewById(R.id.question_chat_title)).getText().toString());
        assertTrue(rows(talk).contains("我血压160/100"));

        type(chat, R.id.edit_txt, "建议先低盐饮食，一周后复测血压。");
        click(chat, R.id.send_btn);
        waitUntil(() -> talk.getAdapter().getCount() == 2);
        assertTrue(rows(talk).contains("建议先低盐饮食"));
        // The list activity is still open behind the chat. After the answer is sent it reloads and
        // drops from 5 rows to 4, and the answered row is gone.
        waitUntil(() -> lv.getAdapter().getCount() == 4);
        assertFalse(rows(lv).contains("我血压160/100"));
    }

    @Test
    public void answerWithTwoPicturesFromTheGalleryOneRemoved() throws Exception {
        signIn(MOBILE);
        // The picker needs mounted external storage, both to find the DCIM files and to offer the
        // gallery at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Queries the app makes on MediaStore URIs are routed to the Gallery provider defined
        // below.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        for (String name : new String[] {"ecg.png", "xray.png"}) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
            f.getParentFile().mkdirs();
            // A real 60×40 PNG is written so that the picked file can be decoded into a thumbnail.
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
            // DATE_ADDED is given in seconds, so the file's millisecond timestamp is divided by
            // 1000.
            v.put(MediaStore.Images.Media.DATE_ADDED, f.lastModified() / 1000);
            app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        ActivityController<QuestionChatListView> c = Robolectric.buildActivity(QuestionChatListView.class,
                chatIntent(4002, "孙女士", 0)).setup();
        QuestionChatListView chat = c.get();
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 1);

        click(chat, R.id.showimage_btn);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        Activity select = next(chat);
        GridView grid = (GridView) select.findViewById(R.id.picture_select_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Both cells are selected. Each is rendered fresh with a null convertView, and its
        // position doubles as its id.
        for (int i = 0; i < 2; i++) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        click(select, R.id.picture_select_confirm);
        assertTrue(select.isFinishing());
        // This cycles the chat through stop and restart, as it would when the picker covers it.
        // The thumbnails are waited for only after the chat resumes.
        c.pause().stop().restart().resume();
        ViewGroup thumbs = (ViewGroup) chat.findViewById(R.id.image_lay);
        waitUntil(() -> thumbs.getChildCount() == 2);

        thumbs.getChildAt(1).performClick();
        Activity viewer = next(chat);
        TextView title = (TextView) viewer.findViewById(R.id.picture_viewer_title);
        // The viewer opens at the tapped picture: index 1 of 2 shows as 2/2. Deleting it leaves
        // one picture, shown as 1/1.
        assertEquals("2/2", title.getText().toString());
        click(viewer, R.id.picture_viewer_delete);
        assertEquals("1/1", title.getText().toString());
        click(viewer, R.id.picture_viewer_back);
        c.pause().stop().restart().resume();
        // Returning from the viewer through another lifecycle cycle shrinks the thumbnail strip to
        // the one kept picture.
        waitUntil(() -> thumbs.getChildCount() == 1);

        type(chat, R.id.edit_txt, "片子显示心影正常。");
        click(chat, R.id.send_btn);
        waitUntil(() -> talk.getAdapter().getCount() == 2);
        View answer = row(talk, 1);
        assertTrue(texts(answer).contains("片子显示心影正常。"));
        assertEquals(1, ((ViewGroup) answer.findViewById(R.id.image_linearlay1)).getChildCount());
        // Sending the answer attaches the kept picture to the new row and empties the
        // pending-thumbnail strip.
        assertEquals(0, thumbs.getChildCount());
    }

    @Test
    public void aCameraThatKeepsItsPhotoGivesItsThumbnailOrNothingAndTheChatPollsOnce() throws Exception {
        signIn(MOBILE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The device's decoder: no picture from what is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<QuestionChatListView> c = Robolectric.buildActivity(QuestionChatListView.class,
                chatIntent(4002, "孙女士", 0)).setup();
        QuestionChatListView chat = c.get();
        waitUntil(() -> ((ListView) chat.findViewById(R.id.talkmessage)).getAdapter().getCount() == 1);
        // Exactly one polling thread exists before any camera round trip, which gives the baseline
        // for the final check.
        waitUntil(() -> pollers(chat) == 1);

        // No file, no thumbnail and an empty image store; then a thumbnail alone.
        for (Intent back : new Intent[] {new Intent(), new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888))}) {
            // Two camera results are fed in turn. The first is an empty intent: no file, no "data"
            // thumbnail, and nothing in Gallery. The second carries only a 60×40 bitmap in "data".
            click(chat, R.id.showimage_btn);
            shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
            // The chat is stopped before the result is delivered, matching the order in which the
            // camera screen covers it.
            c.pause().stop();
            // The result answers the camera intent that the popup's click started.
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, back);
            c.restart().resume();
        }
        ViewGroup thumbs = (ViewGroup) chat.findViewById(R.id.image_lay);
        // Only the second result carries a bitmap, so exactly one thumbnail appears.
        waitUntil(() -> thumbs.getChildCount() == 1);
        // After a second to settle, the count is still 1, so the two restart cycles did not start
        // extra polling threads.
        Thread.sleep(1000);
        assertEquals(1, pollers(chat));
    }

    /** The chat's polling threads that wait for their next load. */
    private static long pollers(QuestionChatListView chat) {
        // A thread counts only if it meets all three conditions. Its class must be nested in
        // QuestionChatListView (its name begins with that class's name followed by $). It must be
        // sleeping between loads (TIMED_WAITING). Its outer-instance field this$0 must be this
        // very chat, so threads left over from chats in other tests are not counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(QuestionChatListView.class.getName() + "$")
                && t.getState() == Thread.State.TIMED_WAITING && ReflectionHelpers.getField(t, "this$0") == chat).count();
    }

    @Test
    public void emptyAnswerIsRefusedAndAnUncertifiedDoctorIsSentToCertification() throws Exception {
        // This account is not certified, which is what makes the alert below appear.
        signIn("13800138002");
        Activity chat = start(QuestionChatListView.class, chatIntent(4006, "吴先生", 0));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 1);
        // With the text field still empty, sending shows the chat_content_not_null toast and
        // nothing else.
        click(chat, R.id.send_btn);
        assertEquals(chat.getString(R.string.chat_content_not_null), lastToast());

        type(chat, R.id.edit_txt, "建议做颈动脉超声复查。");
        click(chat, R.id.send_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.uncert_alert), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the positive button's handler can start the next
        // activity before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IdentitySelection.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reAskListPagesOnWithItsSpinnerAndOpensTheChat() throws Exception {
        signIn(MOBILE);
        ToAnswerQuestionListView list = start(ToAnswerQuestionListView.class, new Intent());
        ListView lv = (ListView) list.findViewById(R.id.frame_question_listview);
        // The first page gives 22 rows. 心电图报告 is only on the second page, which brings the list to
        // 24.
        waitUntil(() -> lv.getAdapter().getCount() == 22);
        assertTrue(rows(lv).contains("那平时运动需要注意什么？"));
        assertFalse(rows(lv).contains("心电图报告"));
        View progress = scrollToEnd(lv);
        // The footer spinner is shown while the next page is loading.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> lv.getAdapter().getCount() == 24);
        assertTrue(rows(lv).contains("心电图报告"));

        Activity chat = tap(lv, find(lv, "心电图报告"));
        // questId travels as a long extra, so it is read with getLongExtra.
        assertEquals(4004, chat.getIntent().getLongExtra("questId", 0));
        assertEquals(0, chat.getIntent().getIntExtra("answerFlag", -1));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 3);
        assertTrue(rows(talk).contains("窦性心律不齐多为生理性"));
    }

    @Test
    public void myAnswersPageOnAndAClosedQuestionShowsItsEvaluation() throws Exception {
        signIn(MOBILE);
        MyAnswerListView list = start(MyAnswerListView.class, new Intent());
        ListView lv = (ListView) list.findViewById(R.id.my_answer_listview);
        waitUntil(() -> lv.getAdapter().getCount() == 22);
        assertFalse(rows(lv).contains("阿司匹林"));
        // Another sign-in invalidates this session, so the next page request is refused and the
        // list reports it with an alert dialog.
        app().loginVerify(MOBILE, PASSWORD, "10", ""); // signed in elsewhere: the next page is refused
        scrollToEnd(lv);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Signing in again restores the session, so the second scroll to the end loads the page
        // that was refused.
        signIn(MOBILE);
        View progress = scrollToEnd(lv);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> rows(lv).contains("阿司匹林"));
        assertTrue(rows(lv).contains("您有冠心病史"));

        Activity chat = tap(lv, find(lv, "阿司匹林"));
        // answerFlag 1 marks a closed question. Its chat shows the patient's evaluation and hides
        // the bottom reply bar.
        assertEquals(1, chat.getIntent().getIntExtra("answerFlag", -1));
        waitUntil(() -> chat.findViewById(R.id.evaluate_result_lay).getVisibility() == View.VISIBLE);
        assertEquals("非常满意", ((TextView) chat.findViewById(R.id.star_explain)).getText().toString());
        assertEquals("王医生解答很耐心，谢谢！", ((TextView) chat.findViewById(R.id.evaluate_content)).getText().toString());
        assertTrue(chat.findViewById(R.id.bottm).getVisibility() != View.VISIBLE);
    }

    @Test
    public void colleagueProfileListsHisAnswersAndOpensTheReadOnlyChat() throws Exception {
        signIn(MOBILE);
        Activity chat = start(QuestionChatListView.class, chatIntent(4003, "钱女士", 0));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 2);
        // Row 1 is the other doctor's answer. Tapping its avatar opens that doctor's profile.
        row(talk, 1).findViewById(R.id.messagegedetail_rov_icon).performClick();
        Activity doctor = next(chat);
        assertTrue(doctor instanceof DoctorDetail);
        waitUntil(() -> "李华".equals(((TextView) doctor.findViewById(R.id.user_name)).getText().toString()));
        ListView lv = (ListView) doctor.findViewById(R.id.ask_ans_listview);
        // The profile's answer list loads separately from the name, so each is waited for on its
        // own.
        waitUntil(() -> lv.getAdapter().getCount() == 3);
        assertTrue(rows(lv).contains("空腹血糖7.5"));

        // Answers opened from a profile land in QuestionChatHideListView, the chat variant without
        // the reply bar.
        Activity hidden = tap(lv, 1);
        assertTrue(hidden instanceof QuestionChatHideListView);
        ListView hiddenTalk = (ListView) hidden.findViewById(R.id.talkmessage);
        waitUntil(() -> hiddenTalk.getAdapter().getCount() == 2);
        assertTrue(rows(hiddenTalk).contains("空腹血糖7.5") && rows(hiddenTalk).contains("建议先饮食运动控制"));
    }

    @Test
    public void picturePagerShowsPositionOfTotal() throws Exception {
        PictureUrlList images = new PictureUrlList();
        // Each entry holds two URLs on the local server's HTTPS port, the _s image and the full
        // one.
        String base = "https://127.0.0.1:" + server.getPort() + "/img/";
        images.getImages().add(new String[] {base + "ecg_4004_s.png", base + "ecg_4004.png"});
        images.getImages().add(new String[] {base + "us_4006_s.png", base + "us_4006.png"});
        // The begin position is zero-based: position 1 of 2 images is shown as 2/2, and moving to
        // item 0 gives 1/2.
        images.setBeginPostion(1);
        ScalePictureFragmentView pager = start(ScalePictureFragmentView.class, new Intent().putExtra("images", images));
        TextView title = (TextView) pager.findViewById(R.id.picture_view_title);
        assertEquals("2/2", title.getText().toString());
        ((ViewPager) pager.findViewById(R.id.mViewPager)).setCurrentItem(0);
        // Idling lets the pager's page-change callback update the title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", title.getText().toString());
        assertTrue(pager.getSupportFragmentManager().getFragments().get(0) instanceof ImageZoomFragment);
    }

    @Test
    public void tappingAChatPictureShowsItInThePager() throws Exception {
        signIn(MOBILE);
        Activity chat = start(QuestionChatListView.class, chatIntent(4004, "周先生", 1));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 3);
        ((ViewGroup) row(talk, 0).findViewById(R.id.image_linearlay1)).getChildAt(0).performClick();
        ScalePictureFragmentView pager = (ScalePictureFragmentView) next(chat);
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.picture_view_title)).getText().toString());
        ImageView page = (ImageView) pager.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.image_zoom_image);
        // The zoom page fetches the picture over the network, so its drawable is set only once the
        // download finishes.
        waitUntil(() -> page.getDrawable() != null);
    }

    @Test
    public void answeringAQuestionAnotherDoctorAnsweredGets3003() throws Exception {
        signIn(MOBILE);
        Activity chat = start(QuestionChatListView.class, chatIntent(4003, "钱女士", 0));
        ListView talk = (ListView) chat.findViewById(R.id.talkmessage);
        waitUntil(() -> talk.getAdapter().getCount() == 2);
        type(chat, R.id.edit_txt, "同意李医生的意见。");
        click(chat, R.id.send_btn);
        // The server refuses the answer, and the chat shows 该问题已被其他医生回答 as a toast.
        waitUntil(() -> "该问题已被其他医生回答".equals(lastToast()));
        // The last broadcast sent asks the lists to refresh. It names the question under the extra
        // key quesId.
        Intent fresh = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.almelia.yidudao.action.question_fresh", fresh.getAction());
        assertEquals(4003, fresh.getLongExtra("quesId", 0));
        // The refused answer is not added, so the chat still has its two messages.
        assertEquals(2, talk.getAdapter().getCount());
    }

    /**
     * isPush false marks the chat as opened from within the app rather than from a push
     * notification.
     */
    private static Intent chatIntent(long questId, String askerName, int answerFlag) {
        return new Intent().putExtra("questId", questId).putExtra("askerName", askerName)
                .putExtra("answerFlag", answerFlag).putExtra("isPush", false);
    }

    private static View row(ListView lv, int position) {
        // The row is built fresh with a null convertView, so it reflects the adapter's data even
        // when the ListView has never been laid out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // An empty adapter gives the empty string, so contains checks on it fail rather than
        // throw.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(texts(row(lv, i)));
        return sb.toString();
    }

    private static int find(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (texts(row(lv, i)).contains(text)) return i;
        }
        // The error names the missing text, so a failing test says which row it could not find.
        throw new AssertionError("no row with " + text);
    }

    /** Taps a row and shows the screen it opens. */
    private static Activity tap(ListView lv, int position) {
        // The click goes through the list's item-click listener. The looper is then idled so that
        // the started activity is recorded before next reads it.
        lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return next((Activity) lv.getContext());
    }

    /** Scrolls the list to its last row, lays it out and lets the scroll come to rest; gives the footer's spinner. */
    private static View scrollToEnd(ListView lv) {
        // Rows exist only after layout, so the list is selected at its end, then measured and laid
        // out at a fixed 480×800.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // The scroll listener is called directly with SCROLL_STATE_IDLE, as if a fling had just
        // stopped. This is what triggers loading the next page.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // This assumes the last laid-out child is the footer. If it is not, findViewById returns
        // null.
        return lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.listview_foot_progress);
    }

    /** The device's image store, filled as a gallery app fills it. */
    public static class Gallery extends ContentProvider {
        /**
         * Images are kept in insertion order for the life of this provider instance.
         */
        private final List<ContentValues> images = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            // The list is walked backwards so the newest insert comes first. With ecg.png then
            // xray.png inserted, a query returns xray.png before ecg.png.
            for (int i = images.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                // Only the requested columns are copied, and a column an image was not given
                // yields null. The selection, its arguments and the sort order are ignored.
                for (int k = 0; k < projection.length; k++) row[k] = images.get(i).get(projection[k]);
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values);
            // The id is the list size after the add, so the first image gets 1 and the second gets
            // 2.
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
