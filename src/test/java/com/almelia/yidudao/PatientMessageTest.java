/*
 * Tests the patient screens, the add-patient search, the QR card and the message and feed lists
 * against the stub server. Unlike HomeNewsTest, list contents are read from the rows actually laid
 * out on screen, so rows beyond the view do not count. Several tests change the server's data
 * through changeDb; these changes last for the rest of the class, and only the group test puts its
 * data back. Paging errors are produced by logging in again elsewhere, which makes the screen's
 * session stale until signIn runs again.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almelia.yidudao.ui.AddPatientView;
import com.almelia.yidudao.ui.InnerWebview;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.ui.MessageDetail;
import com.almelia.yidudao.ui.MessageListView;
import com.almelia.yidudao.ui.MyPatientListView;
import com.almelia.yidudao.ui.PatientInfo;
import com.almelia.yidudao.ui.ShareMessageListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patients (J33–J37) and messages (J38–J40) against the stub server. */
public class PatientMessageTest extends AppTestBase {

    /**
     * Prefix of the app's broadcast actions, matched against the message-read broadcast.
     */
    private static final String ACTION = "com.almelia.yidudao.action.";

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, one line per row, without its header and footer. */
    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Child i sits at adapter position first-visible plus i; header and footer positions
            // are skipped. For example, with one header and first visible 0, child 0 is the header
            // and left out.
            int pos = lv.getFirstVisiblePosition() + i;
            if (pos < lv.getHeaderViewsCount() || pos >= lv.getCount() - lv.getFooterViewsCount()) continue;
            // Each row's lines are joined by spaces, so one row gives one line.
            sb.append(texts(lv.getChildAt(i)).replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    /** Taps the shown row whose texts contain the given text. */
    private static void tapRow(ListView lv, String contains) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (texts(lv.getChildAt(i)).contains(contains)) {
                // Passes the adapter position, not the child index, so the click reaches the right
                // item after scrolling.
                lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + contains);
    }

    /** Titles of the shown message rows that carry the unread dot. */
    private static String unread(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.message_title_text);
            // Only rows with a title view count; an unread row has a drawable on the left of its
            // title (index 0 of the compound drawables).
            if (t != null && t.getCompoundDrawables()[0] != null) sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    /** The list on the patient page of the given tab. */
    private static ListView page(Activity a, int index) {
        ViewPager vp = (ViewPager) a.findViewById(R.id.patPagers);
        // Pager children are not kept in tab order, so each page is found by the tab index stored
        // in its tag; a page not yet created gives null.
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(vp.getChildAt(i).getTag(R.id.patPagers))) return (ListView) vp.getChildAt(i);
        }
        return null;
    }

    private static ListView searchPatient(Activity add, String mobile) throws Exception {
        type(add, R.id.search_txt, mobile);
        // Once text is typed, the cancel button reads 搜索 and starts the search.
        assertEquals("搜索", text(add, R.id.cancel_txt));
        click(add, R.id.cancel_txt);
        ListView lv = (ListView) add.findViewById(R.id.frame_patient_listview);
        // The progress bar hides when the search reply arrives; the extra idle lets the list
        // redraw its rows.
        waitUntil(() -> add.findViewById(R.id.prgressBar1).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return lv;
    }

    private static Activity mainOnMeTab() throws Exception {
        // Extra "tab" 2 opens Main on the Me tab.
        Activity main = start(Main.class, new Intent().putExtra("tab", 2));
        // Waiting for the patient entry's label makes later reads of its count safe from the first
        // load.
        waitUntil(() -> text(main, R.id.main_me_patient).startsWith("我的患者"));
        return main;
    }

    @Test
    public void patientsInGroupTabs() throws Exception {
        signIn(MOBILE);
        Activity a = start(MyPatientListView.class, new Intent());
        // Tab 0 lists all patients; the tab strip holds one title per group after it.
        waitUntil(() -> page(a, 0) != null && rows(page(a, 0)).contains("赵先生"));
        assertEquals("全部患者\n高血压\n糖尿病\n", texts(a.findViewById(R.id.viewGroup)));
        String all = rows(page(a, 0));
        assertTrue(all, all.contains("周先生 ") && all.contains("钱女士 ") && all.contains("赵先生 "));
        assertTrue(all, all.contains("近三天血压偏高 原发性高血压 对话"));

        // Tab 1 is left before its patients come: they still fill tab 1 alone.
        ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildAt(1).performClick();
        ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildAt(2).performClick();
        waitUntil(() -> page(a, 2) != null && rows(page(a, 2)).contains("钱女士"));
        waitUntil(() -> page(a, 1) != null && rows(page(a, 1)).contains("周先生"));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.patPagers)).getCurrentItem());
        assertFalse(rows(page(a, 1)), rows(page(a, 1)).contains("钱女士"));
        assertTrue(rows(page(a, 2)), rows(page(a, 2)).contains("钱女士 ") && rows(page(a, 2)).contains(" 2型糖尿病"));
        assertFalse(rows(page(a, 2)), rows(page(a, 2)).contains("赵先生") || rows(page(a, 2)).contains("周先生"));
    }

    @Test
    public void groupTabsStopAtSixAndNoGroupShowsNone() throws Exception {
        signIn(MOBILE);
        JsonArray seeded = new JsonArray();
        // Copies the seeded groups first, so the finally block can put them back for the later
        // tests.
        changeDb(db -> seeded.addAll(db.getAsJsonArray("groups")));
        try {
            changeDb(db -> {
                // Adds groups 3 to 7, seven groups in all with the seeded two.
                for (int i = 3; i <= 7; i++) {
                    JsonObject g = new JsonObject();
                    g.addProperty("groupId", String.valueOf(i));
                    g.addProperty("groupTitle", "分组" + i);
                    g.addProperty("groupSource", "1");
                    db.getAsJsonArray("groups").add(g);
                }
            });
            Activity a = start(MyPatientListView.class, new Intent());
            waitUntil(() -> page(a, 0) != null && rows(page(a, 0)).contains("赵先生"));
            // Only six tabs are shown, all patients plus five groups, so 分组6 and 分组7 are left out.
            assertEquals("全部患者\n高血压\n糖尿病\n分组3\n分组4\n分组5\n", texts(a.findViewById(R.id.viewGroup)));

            // With no groups at all, no tab is shown.
            changeDb(db -> db.add("groups", new JsonArray()));
            Activity none = start(MyPatientListView.class, new Intent());
            waitUntil(() -> none.findViewById(R.id.prgressBar1).getVisibility() != View.VISIBLE);
            assertEquals(0, ((ViewGroup) none.findViewById(R.id.viewGroup)).getChildCount());
        } finally {
            changeDb(db -> db.add("groups", seeded));
        }
    }

    @Test
    public void patientInfoShowsDetailsAndMedication() throws Exception {
        signIn(MOBILE);
        Activity a = start(PatientInfo.class, new Intent().putExtra("groupId", "1").putExtra("patientId", "30001"));
        waitUntil(() -> a.findViewById(R.id.patient_info_lay).getVisibility() == View.VISIBLE);
        String shown = texts(a.findViewById(R.id.patient_info_lay));
        for (String s : new String[]{"赵先生", "1960-02-11", "原发性高血压", "13900000001", "汉族", "退休", "心内科",
                "北京市市辖区东城区", "北京市东城区东单北大街", "近三天血压偏高", "服药情况"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.talk_txt).getVisibility());

        click(a, R.id.med_take_lay);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(InnerWebview.class.getName(), web.getComponent().getClassName());
        assertEquals("服药情况", web.getStringExtra("title"));
        // The medication page opens in InnerWebview with the patient's own page as its URL.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("pub/pat/30001.html"));
    }

    @Test
    public void patientOfAnotherDoctorIsGone() throws Exception {
        signIn(MOBILE);
        // Patient 30005 is not among this doctor's patients, so the server refuses it.
        Activity a = start(PatientInfo.class, new Intent().putExtra("groupId", "").putExtra("patientId", "30005"));
        waitUntil(() -> lastToast() != null);
        assertEquals("该患者不存在", lastToast());
        // The detail layout stays hidden after the refusal.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.patient_info_lay).getVisibility());
    }

    @Test
    public void talkStartsChatWithThePatient() throws Exception {
        signIn(MOBILE);
        Activity main = mainOnMeTab();
        click(main, R.id.main_me_patient);
        Activity list = next(main);
        waitUntil(() -> page(list, 0) != null && rows(page(list, 0)).contains("周先生"));
        tapRow(page(list, 0), "周先生");
        Activity info = next(list);
        waitUntil(() -> info.findViewById(R.id.patient_info_lay).getVisibility() == View.VISIBLE);

        click(info, R.id.talk_txt);
        Activity chat = next(info);
        // The chat opens with the patient's user id as its extra.
        assertEquals("10001", chat.getIntent().getStringExtra("userId"));
        type(chat, android.R.id.edit, "今天血压如何？");
        click(chat, android.R.id.button1);
        // The chat shows the patient's name and id, the sent text and the send button.
        assertEquals("周先生\n30003\n今天血压如何？\n发送\n", texts(chat.findViewById(android.R.id.content)));
    }

    @Test
    public void addPatientByMobileFromQrCard() throws Exception {
        signIn(MOBILE);
        Activity main = mainOnMeTab();
        // Strips everything but digits from the label: "我的患者（3）" gives 3.
        int before = Integer.parseInt(text(main, R.id.main_me_patient).replaceAll("\\D", ""));
        click(main, R.id.main_me_qrcode);
        Activity card = next(main);
        click(card, R.id.mobile_add_txt);
        Activity add = next(card);
        ListView lv = searchPatient(add, "13900000004");
        waitUntil(() -> rows(lv).contains("吴先生"));
        // The found patient is listed with an add button.
        assertEquals("吴先生 添 加", rows(lv).trim());

        lv.getChildAt(0).findViewById(R.id.add_txt).performClick();
        waitUntil(() -> rows(lv).contains("已添加"));
        // Main, still alive behind the card, updates its patient count to one more than before.
        waitUntil(() -> text(main, R.id.main_me_patient).equals("我的患者（" + (before + 1) + "）"));
    }

    @Test
    public void addingAnAddedPatientShowsTheServersMessage() throws Exception {
        // Uses a second doctor account so the adds do not change the main account's patients.
        signIn("13800138001");
        Activity first = start(AddPatientView.class, new Intent());
        // Both screens search before either adds, so the second still shows an add button for a
        // patient already added.
        Activity second = start(AddPatientView.class, new Intent());
        ListView lv1 = searchPatient(first, "13900000001");
        ListView lv2 = searchPatient(second, "13900000001");
        waitUntil(() -> rows(lv1).contains("添 加") && rows(lv2).contains("添 加"));
        lv1.getChildAt(0).findViewById(R.id.add_txt).performClick();
        waitUntil(() -> rows(lv1).contains("已添加"));
        // Clearing the recorded broadcasts leaves only those of the second add to check.
        shadowOf(app()).clearBroadcastIntents();

        lv2.getChildAt(0).findViewById(R.id.add_txt).performClick();
        waitUntil(() -> rows(lv2).contains("已添加"));
        // The second add shows the server's message and marks the row added without announcing a
        // new patient.
        assertEquals("该患者已添加", lastToast());
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            assertFalse(i.getAction().endsWith("action_add_new_patient"));
        }
    }

    @Test
    public void searchMatchingNobodyListsNothing() throws Exception {
        signIn(MOBILE);
        Activity add = start(AddPatientView.class, new Intent());
        ListView lv = searchPatient(add, "13900000004");
        waitUntil(() -> rows(lv).contains("吴先生"));
        searchPatient(add, "13911112222");
        // A second search with no match empties the list of the earlier result and shows no toast.
        waitUntil(() -> lv.getAdapter().getCount() == 0);
        assertEquals("", rows(lv));
        assertNull(lastToast());
    }

    @Test
    public void myQrCardShowsTheUser() throws Exception {
        signIn(MOBILE);
        Activity main = mainOnMeTab();
        click(main, R.id.main_me_qrcode);
        Activity card = next(main);
        assertEquals("王医生", text(card, R.id.doctor_name));
        assertEquals("主任医师", text(card, R.id.doctor_title));
        // The QR image is made asynchronously, so the wait is for its drawable.
        waitUntil(() -> ((ImageView) card.findViewById(R.id.app_dimen_view)).getDrawable() != null);
        assertNull(lastToast());
    }

    @Test
    public void messageListAndReadAll() throws Exception {
        signIn(MOBILE);
        Activity main = mainOnMeTab();
        // The badge shows the two unread messages.
        waitUntil(() -> main.findViewById(R.id.main_me_msg_badge).getVisibility() == View.VISIBLE);
        assertEquals("2", text(main, R.id.main_me_msg_badge));
        click(main, R.id.main_me_msg);
        Activity a = next(main);
        ListView lv = (ListView) a.findViewById(R.id.massge_listview);
        waitUntil(() -> rows(lv).contains("认证审核通过"));
        // Rows are newest first; the first begins with the activity reminder.
        assertTrue(rows(lv), rows(lv).startsWith("活动提醒 "));
        assertTrue(rows(lv), rows(lv).contains("\n积分到账通知 "));
        assertEquals("活动提醒\n认证审核通过\n", unread(lv));

        click(a, R.id.tv_read_all);
        // Read-all clears the dots on screen and Main's badge as well.
        waitUntil(() -> unread(lv).isEmpty());
        waitUntil(() -> main.findViewById(R.id.main_me_msg_badge).getVisibility() == View.GONE);
        // A fresh list loads from the server, so it shows whether the read state was stored there.
        Activity again = start(MessageListView.class, new Intent());
        ListView lv2 = (ListView) again.findViewById(R.id.massge_listview);
        waitUntil(() -> rows(lv2).contains("认证审核通过"));
        assertEquals("", unread(lv2));
    }

    @Test
    public void messageBadgeCountsTheUnreadOfEveryPage() throws Exception {
        // Gives doctor 10003 22 older messages with ids 101 to 122, the first two unread; being
        // older, they sit on later pages.
        addOldMessages("10003", 101, 22, 2);
        signIn("13800138002");
        Activity main = mainOnMeTab();
        waitUntil(() -> main.findViewById(R.id.main_me_msg_badge).getVisibility() == View.VISIBLE);
        // The badge counts the two unread messages although they are not on the first page.
        assertEquals("2", text(main, R.id.main_me_msg_badge));
    }

    @Test
    public void messageListLoadsTheNextPage() throws Exception {
        // Twenty older messages for the main account, all read, so the list needs a second page.
        addOldMessages("10001", 1, 20, 0);
        signIn(MOBILE);
        Activity a = start(MessageListView.class, new Intent());
        ListView lv = (ListView) a.findViewById(R.id.massge_listview);
        TextView more = (TextView) a.findViewById(R.id.listview_foot_more);
        waitUntil(() -> lv.getAdapter().getCount() == 22);
        assertEquals("查看更多", more.getText().toString());
        app().loginVerify(MOBILE, PASSWORD, "10", ""); // signed in elsewhere: the next page is refused
        // setSelection moves the list without a scroll-state change, so the listener is called
        // with SCROLL_STATE_IDLE by hand to start the next page.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The refused page shows a dialog; signing in again lets the next scroll load it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        signIn(MOBILE);

        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> lv.getAdapter().getCount() == 25);
        // Once everything is loaded, the footer says so.
        assertEquals("已加载全部", more.getText().toString());
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the time at the end of each row, so a row reads as its title only; the list must
        // end with the oldest four messages, newest of them first.
        assertTrue(rows(lv), rows(lv).replaceAll(" [0-9: -]+\n", "\n").endsWith("旧消息4\n旧消息3\n旧消息2\n旧消息1\n"));
    }

    @Test
    public void readAMessage() throws Exception {
        signIn("13800138001");
        Activity list = start(MessageListView.class, new Intent());
        ListView lv = (ListView) list.findViewById(R.id.massge_listview);
        // The second account has one unread message, the system notice.
        waitUntil(() -> unread(lv).equals("系统通知\n"));
        // The system hands the extras on as they were when the screen was started (parcelled);
        // Robolectric keeps the object, which the list then marks read.
        Parcel p = Parcel.obtain();
        p.writeSerializable((Serializable) lv.getChildAt(1).findViewById(R.id.message_title_text).getTag());
        tapRow(lv, "系统通知");
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping marks the row read on screen at once.
        assertEquals("", unread(lv));
        p.setDataPosition(0);
        Activity detail = start(MessageDetail.class, shadowOf(list).getNextStartedActivity().putExtra("msgele", p.readSerializable()));
        assertTrue(detail instanceof MessageDetail);
        assertEquals("系统通知", text(detail, R.id.title_txt));
        waitUntil(() -> {
            for (Intent i : shadowOf(app()).getBroadcastIntents())
                if ((ACTION + "message_read").equals(i.getAction())) return i.getLongExtra("msgId", 0) == 504;
            return false;
        });
        Activity again = start(MessageListView.class, new Intent());
        ListView lv2 = (ListView) again.findViewById(R.id.massge_listview);
        waitUntil(() -> rows(lv2).contains("系统通知"));
        // A fresh list shows the message read, so the server stored it.
        assertEquals("", unread(lv2));
    }

    @Test
    public void feedMessagesListLikesAndCommentsOnMyCases() throws Exception {
        signIn(MOBILE);
        Activity a = start(ShareMessageListView.class, new Intent());
        ListView lv = (ListView) a.findViewById(R.id.frame_listview_sharemsg);
        waitUntil(() -> rows(lv).contains("筛查继发性高血压很重要"));
        String feed = rows(lv);
        // Feed rows show who acted, when, the comment if any, and the title of the case.
        assertEquals("李医生 03-03 08:05 筛查继发性高血压很重要，学习了。 一例难治性高血压的诊治体会 \n"
                + "李医生 03-03 08:00 一例难治性高血压的诊治体会 \n", feed);
        // Child 2, the second feed row, carries the green heart.
        assertEquals(View.VISIBLE, lv.getChildAt(2).findViewById(R.id.green_heart_img).getVisibility());
        tapRow(lv, "筛查继发性高血压很重要");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(InnerWebview.class.getName(), web.getComponent().getClassName());
        assertEquals("病例详情", web.getStringExtra("title"));
        // Tapping a feed row opens the case page in InnerWebview.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("pub/case/801.html"));
    }

    @Test
    public void feedPageThatFailsSaysSoAndLoadsOnTheNextScroll() throws Exception {
        changeDb(db -> {
            for (int i = 1; i <= 21; i++) {
                // Copies the third feed act 21 times with ids 1001 to 1021 and new comments, so
                // the feed needs a second page.
                JsonObject act = db.getAsJsonArray("shareActs").get(2).getAsJsonObject().deepCopy();
                act.addProperty("id", 1000 + i);
                act.addProperty("message", "留言" + i);
                db.getAsJsonArray("shareActs").add(act);
            }
        });
        signIn("13800138001");
        Activity a = start(ShareMessageListView.class, new Intent());
        ListView lv = (ListView) a.findViewById(R.id.frame_listview_sharemsg);
        TextView more = (TextView) a.findViewById(R.id.listview_foot_more);
        waitUntil(() -> lv.getAdapter().getCount() == 22);
        // Logging in again elsewhere makes the next page fail.
        app().loginVerify("13800138001", PASSWORD, "10", "");
        scrollToEnd(lv);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A failed page shows a dialog and sets the footer to the load-error text, leaving the
        // list as it was.
        assertEquals(a.getString(R.string.load_error), more.getText().toString());

        signIn("13800138001");
        scrollToEnd(lv);
        // After signing in again, the next scroll loads the rest of the feed.
        waitUntil(() -> lv.getAdapter().getCount() == 24);
        assertEquals("已加载全部", more.getText().toString());
    }

    private static void scrollToEnd(ListView lv) {
        // Same steps as the message paging: move to the last row, idle, then report the idle
        // scroll state to the screen's listener.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Gives a doctor n messages older than the seeded ones (ids from firstId on), the first {@code unread} of them unread. */
    private static void addOldMessages(String uid, int firstId, int n, int unread) throws Exception {
        changeDb(db -> {
            JsonArray msgs = db.getAsJsonArray("messages");
            for (int i = 1; i <= n; i++) {
                JsonObject m = new JsonObject();
                // Ids run from firstId to firstId + n - 1; for example 101, 22 and 2 give ids 101
                // to 122, with 101 and 102 unread.
                m.addProperty("msgId", firstId + i - 1);
                m.addProperty("uid", uid);
                // Status 0 marks a message unread, 1 read.
                m.addProperty("status", i <= unread ? 0 : 1);
                m.addProperty("title", "旧消息" + i);
                m.addProperty("content", "内容" + i);
                m.addProperty("time", "2023-01-01 08:00:00");
                m.addProperty("url", "");
                msgs.add(m);
            }
        });
    }
}
