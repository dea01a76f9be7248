package com.almelia.yidudao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.ui.AmountDetail;
import com.almelia.yidudao.ui.CertPhotoExample;
import com.almelia.yidudao.ui.ChangeUserInfo;
import com.almelia.yidudao.ui.CreditActivity;
import com.almelia.yidudao.ui.IdentitySelection;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.ui.MyBaseInfo;
import com.almelia.yidudao.ui.MyCertInfo;
import com.almelia.yidudao.ui.MyCertInfoActivity;
import com.almelia.yidudao.ui.MyCertPhoto;
import com.almelia.yidudao.ui.PictureSelect;
import com.almelia.yidudao.ui.ScoreDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Credits and income records, the certification flow, the one-page form and editing one field. */
public class ProfileTest extends AppTestBase {

    interface Step {
        void run(ChangeUserInfo c) throws Exception;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** The screen the activity started last, with its controller. */
    private static ActivityController<? extends Activity> openNext(Activity from, Class<? extends Activity> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    private static String rows(ListView lv) {
        Adapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) sb.append(texts(ad.getView(i, null, lv)));
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a row of a form, lets the step fill ChangeUserInfo, taps its done button and hands the result back. */
    private static void edit(ActivityController<? extends Activity> form, int row, Step step) throws Exception {
        Activity f = form.get();
        click(f, row);
        Intent r = shadowOf(f).getNextStartedActivity();
        ChangeUserInfo c = start(ChangeUserInfo.class, r);
        assertEquals("完成", text(c, R.id.save_change_txt));
        step.run(c);
        click(c, R.id.save_change_txt);
        assertTrue(c.isFinishing());
        shadowOf(f).receiveResult(r, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        form.pause().resume();
    }

    /** Waits for a new choice dialog offering the item and picks it. */
    private static void pickInDialog(final AlertDialog before, final String item) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                d.clickOnItem(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** Waits for the code list of ChangeUserInfo and taps the item. */
    private static void pickInList(final ChangeUserInfo c, String item) throws Exception {
        final ListView lv = (ListView) c.findViewById(R.id.content_list);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (((TextView) v).getText().toString().equals(item)) {
                lv.performItemClick(v, i, i);
                assertEquals(item, text(c, R.id.change_txt));
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    private static void typeIn(ChangeUserInfo c, String s) {
        type(c, R.id.change_txt, s);
    }

    @Test
    public void creditsListRecordsAndExchangeOpensTheMall() throws Exception {
        User u = signIn(MOBILE);
        final ScoreDetail s = start(ScoreDetail.class, new Intent());
        final ListView lv = (ListView) s.findViewById(R.id.frame_records_listview);
        waitUntil(() -> rows(lv).contains("完成医师认证"));
        assertTrue(text(s, R.id.score_content).startsWith("1200"));
        assertTrue(rows(lv), rows(lv).matches("(?s).*参加学术会议.*\\+190.*回答问题.*完成医师认证.*\\+1000.*"));

        click(s, R.id.exchange_txt);
        CreditActivity c = (CreditActivity) next(s);
        assertNotNull(CreditActivity.creditsListener);
        String url = shadowOf((android.webkit.WebView) c.findViewById(R.id.credit_webview)).getLastLoadedUrl();
        assertEquals("https://127.0.0.1:" + server.getPort() + "/pub/mall/m.jsp?u=10001&t=" + u.getTokenId(), url);
    }

    @Test
    public void incomeListsRecordsUnderTheTotal() throws Exception {
        signIn(MOBILE);
        final AmountDetail a = start(AmountDetail.class, new Intent());
        final ListView lv = (ListView) a.findViewById(R.id.frame_records_listview);
        waitUntil(() -> rows(lv).contains("问题咨询收入"));
        assertTrue(text(a, R.id.amount_content).startsWith("356.5"));
        assertTrue(rows(lv), rows(lv).matches("(?s).*病例分享奖励.*\\+300.00.*问题咨询收入.*\\+56.50.*"));
    }

    @Test
    public void replacedTokenAsksToSignInAgain() throws Exception {
        signIn(MOBILE);
        app().loginVerify(MOBILE, PASSWORD, "10", "");
        start(ScoreDetail.class, new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("重新登录"));
    }

    @Test
    public void uncertifiedUserGoesThroughIdentityBaseInfoAndCertificate() throws Exception {
        signIn("13800138002");
        // 1. identities from the server, one tile each
        final IdentitySelection sel = start(IdentitySelection.class, new Intent());
        waitUntil(() -> sel.findViewById(R.id.id4_lay).getVisibility() == View.VISIBLE);
        int[] lays = {R.id.id1_lay, R.id.id2_lay, R.id.id3_lay, R.id.id4_lay, R.id.id5_lay};
        assertTrue(sel.findViewById(R.id.id5_lay).getVisibility() != View.VISIBLE);
        String tiles = texts(sel.getWindow().getDecorView());
        assertTrue(tiles, tiles.matches("(?s).*医生\n护士\n药师\n医学生\n.*"));
        for (int id : lays) {
            if ("医生".equals(sel.findViewById(id).getTag())) click(sel, id);
        }
        // 2. base info: the birthday is missing; it and a new nickname are filled in
        ActivityController<? extends Activity> base = openNext(sel, MyBaseInfo.class);
        assertEquals("张丽", text(base.get(), R.id.name_txt));
        click(base.get(), R.id.next_step_txt);
        assertEquals("请选择出生日期", lastToast());
        edit(base, R.id.my_nickname_lay, c -> typeIn(c, "丽丽"));
        edit(base, R.id.my_birthday_lay, c -> {
            c.findViewById(R.id.change_txt).performClick();
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(1985, d.getDatePicker().getYear());
            d.updateDate(1985, 6, 9);
            d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        });
        assertEquals("丽丽", text(base.get(), R.id.nickname_txt));
        assertEquals("1985-07-09", text(base.get(), R.id.birthday_txt));
        click(base.get(), R.id.next_step_txt);
        waitUntil(() -> shadowOf(base.get()).peekNextStartedActivity() != null);
        // 3. certificate info: the area cascade, the lists limited by it, and the photos
        final ActivityController<? extends Activity> cert = openNext(base.get(), MyCertInfo.class);
        edit(cert, R.id.my_address_lay, c -> {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            c.findViewById(R.id.change_txt).performClick();
            pickInDialog(before, "北京市");
            pickInDialog(ShadowAlertDialog.getLatestAlertDialog(), "市辖区");
            pickInDialog(ShadowAlertDialog.getLatestAlertDialog(), "东城区");
        });
        assertEquals("北京市市辖区东城区", text(cert.get(), R.id.address_txt));
        edit(cert, R.id.my_company_lay, c -> pickInList(c, "北京协和医院"));
        edit(cert, R.id.my_section_lay, c -> pickInList(c, "内分泌科"));
        edit(cert, R.id.my_title_lay, c -> pickInList(c, "主治医师"));
        edit(cert, R.id.my_duty_lay, c -> pickInList(c, "无"));
        assertEquals("主治医师", text(cert.get(), R.id.title_txt));
        click(cert.get(), R.id.commit_txt);
        assertEquals("请先上传医生资格证", lastToast());

        click(cert.get(), R.id.qualification_lay);
        Intent forPhotos = shadowOf(cert.get()).getNextStartedActivity();
        ActivityController<MyCertPhoto> photo = open(MyCertPhoto.class, forPhotos);
        click(photo.get(), R.id.example_link);
        assertEquals(CertPhotoExample.class.getName(), shadowOf(photo.get()).getNextStartedActivity().getComponent().getClassName());
        devicePictures("cert1.png", "cert2.png");
        GridView grid = (GridView) photo.get().findViewById(R.id.selected_pic_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PopupWindow popup = shadowOf(photo.get().getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        PictureSelect pick = (PictureSelect) next(photo.get());
        GridView pics = (GridView) pick.findViewById(R.id.picture_select_grid);
        pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
        pics.performItemClick(pics.getAdapter().getView(1, null, pics), 1, 1);
        click(pick, R.id.picture_select_confirm);
        assertTrue(pick.isFinishing());
        photo.pause().stop().restart().start().resume();
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        click(photo.get(), R.id.finish_txt);
        waitUntil(() -> photo.get().isFinishing());
        Intent urls = shadowOf(photo.get()).getResultIntent();
        assertEquals(2, urls.getStringArrayListExtra("list").size());
        shadowOf(cert.get()).receiveResult(forPhotos, Activity.RESULT_OK, urls);

        click(cert.get(), R.id.commit_txt);
        waitUntil(() -> "已提交认证".equals(lastToast()));
        Intent status = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.almelia.yidudao.action.cert_status_change".equals(i.getAction())).findFirst().get();
        assertEquals("1", status.getStringExtra("status"));
        Intent home = shadowOf(cert.get()).getNextStartedActivity();
        assertEquals(Main.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("tab", -1));
        assertEquals(1, app().getLoginInfo().getCertificationStatus());
        User again = app().loginVerify("13800138002", PASSWORD, "10", "");
        assertEquals(1, again.getCertificationStatus());
        assertEquals("丽丽", again.getNickName());
        assertEquals("北京协和医院", again.getHospitalName());
        assertEquals("内分泌科", again.getDepartment());
    }

    /** Puts pictures on the device where the gallery (MediaStore) finds them. */
    private void devicePictures(String... names) throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        final List<String> paths = new ArrayList<String>();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (String n : names) {
            File f = new File(dir, n);
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            paths.add(f.getAbsolutePath());
        }
        Gallery.paths = paths;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The device's picture store as PictureSelect reads it. */
    public static class Gallery extends ContentProvider {
        static List<String> paths;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) c.addRow(new Object[] {p});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void onePageFormCommitsTheCertificationData() throws Exception {
        signIn("13800138001");
        ActivityController<MyCertInfoActivity> form = open(MyCertInfoActivity.class, new Intent());
        assertEquals("中日友好医院", text(form.get(), R.id.company_txt));
        edit(form, R.id.my_identity_lay, c -> pickInList(c, "药师"));
        assertEquals("药师", text(form.get(), R.id.identity_txt));
        click(form.get(), R.id.commit_txt);
        waitUntil(() -> "已提交认证".equals(lastToast()));
        assertEquals(Main.class.getName(), shadowOf(form.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("药师", app().getProperty("user.identity"));
        User again = app().loginVerify("13800138001", PASSWORD, "10", "");
        assertEquals(1, again.getCertificationStatus());
        assertEquals("药师", again.getIdentity());
    }

    @Test
    public void oneFieldIsReturnedInResultModeAndSavedInSaveMode() throws Exception {
        signIn(MOBILE);
        // result mode: sex from its dialog goes back to the opener
        ChangeUserInfo r = start(ChangeUserInfo.class, new Intent().putExtra("type", "03").putExtra("typeName", "性别")
                .putExtra("value", "男").putExtra("limit", "").putExtra("forResult", true));
        r.findViewById(R.id.change_txt).performClick();
        pickInDialog(null, "女");
        click(r, R.id.save_change_txt);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("03", shadowOf(r).getResultIntent().getStringExtra("type"));
        assertEquals("女", shadowOf(r).getResultIntent().getStringExtra("result"));
        // save mode, as Main's me tab opens it: the nickname goes to the server
        final ChangeUserInfo s = start(ChangeUserInfo.class, new Intent().putExtra("type", "06").putExtra("typeName", "昵称")
                .putExtra("value", "王医生").putExtra("forResult", false));
        assertEquals("保存", text(s, R.id.save_change_txt));
        typeIn(s, "王大夫");
        click(s, R.id.save_change_txt);
        waitUntil(s::isFinishing);
        assertEquals(s.getString(R.string.modify_user_info_success), lastToast());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.almelia.yidudao.action.user_name_change".equals(i.getAction())));
        assertEquals("王大夫", app().getProperty("user.nickName"));
        assertEquals("王大夫", com.almelia.yidudao.api.ApiClient.getUserInfo(app(), "10001").getNickName());
    }

    @Test
    public void badEmailIsRefusedBeforeTheServer() throws Exception {
        signIn(MOBILE);
        ChangeUserInfo s = start(ChangeUserInfo.class, new Intent().putExtra("type", "05").putExtra("typeName", "邮箱")
                .putExtra("value", "").putExtra("forResult", false));
        typeIn(s, "wangming#example");
        click(s, R.id.save_change_txt);
        assertEquals(s.getString(R.string.email_bad_format), lastToast());
        assertTrue(!s.isFinishing());
        assertEquals("wangming@example.com", com.almelia.yidudao.api.ApiClient.getUserInfo(app(), "10001").getEmail());
    }
}
