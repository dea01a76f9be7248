package com.almelia.yidudao;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.FileUtils;
import com.almelia.yidudao.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Credits, income, certification and profile jobs (J41-J45). */
public class ProfileTest extends AppTestBase {

    /**
     * Work done on an open ChangeUserInfo before its save button is tapped; it may throw so that
     * assertions and waits inside it reach the test.
     */
    interface Step {
        void run(ChangeUserInfo c) throws Exception;
    }

    /**
     * Builds and fully sets up the activity named by the intent's component, returning the
     * controller so callers can later cycle its lifecycle and deliver results; the intent must
     * carry an explicit component, or getComponent() is null.
     */
    private static ActivityController<? extends Activity> open(Intent i) throws Exception {
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
    }

    /**
     * All text under the window's decor view as gathered by texts(); since it spans several lines,
     * callers match it with (?s) regexes.
     */
    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started activity and gives its short class name, e.g. ".ui.Main" for a
     * class in the app package's ui subpackage.
     */
    private static String screen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** Taps a form's row, fills ChangeUserInfo, hands its result back. */
    private static void edit(ActivityController<? extends Activity> form, int row, Step step) throws Exception {
        click(form.get(), row);
        // The same Intent object is passed to receiveResult below so the shadow can match the
        // result to this request.
        Intent r = shadowOf(form.get()).getNextStartedActivity();
        ChangeUserInfo c = start(ChangeUserInfo.class, r);
        step.run(c);
        click(c, R.id.save_change_txt);
        // The result code and data are read from the editor after its save tap, just as the system
        // would forward them.
        shadowOf(form.get()).receiveResult(r, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // Pausing and resuming the form mirrors a real return from another screen, so code run on
        // resume sees the new value.
        form.pause().resume();
    }

    /** Taps the field and picks each item in the dialogs that follow. */
    private static void pick(ChangeUserInfo c, String... items) throws Exception {
        c.findViewById(R.id.change_txt).performClick();
        for (String item : items) {
            // Each level's dialog may appear only after its items load, so every pick waits for a
            // showing dialog.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The item is found by its exact label in the dialog's items, so labels must match the
            // list character for character.
            shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
            // Dismissing makes isShowing() false, so the next iteration's wait holds until the
            // following level's dialog is shown.
            d.dismiss();
        }
    }

    private static void pickInList(ChangeUserInfo c, String item) throws Exception {
        ListView lv = (ListView) c.findViewById(R.id.content_list);
        // The list is filled asynchronously, so rows are read only after at least one arrives.
        waitUntil(() -> lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Each row is built fresh with a null convertView and must be a TextView; every row
            // whose text equals the item is clicked.
            if (((TextView) v).getText().toString().equals(item)) lv.performItemClick(v, i, i);
        }
        // The chosen entry must have been copied into the editor's field.
        assertEquals(item, text(c, R.id.change_txt));
    }

    @Test
    public void creditsListRecordsAndExchangeOpensTheMall() throws Exception {
        User u = signIn(MOBILE);
        ScoreDetail s = start(ScoreDetail.class, new Intent());
        // The certification record is the last one expected, so its appearance means the list has
        // loaded.
        waitUntil(() -> shown(s).contains("完成医师认证"));
        // Total 1200 first, then each record title followed by its points, in this order.
        assertTrue(shown(s).matches("(?s).*1200.*参加学术会议.*\\+190.*回答问题.*完成医师认证.*\\+1000.*"));
        click(s, R.id.exchange_txt);
        Activity c = next(s);
        // Opening the mall must have set the static listener that handles the page's app links.
        assertNotNull(CreditActivity.creditsListener);
        android.webkit.WebView web = c.findViewById(R.id.credit_webview);
        // The expected URL carries the user id 10001 and the signed-in user's token.
        String mall = "https://127.0.0.1:" + server.getPort() + "/pub/mall/m.jsp?u=10001&t=" + u.getTokenId();
        assertEquals(mall, shadowOf(web).getLastLoadedUrl());
        // Each of the mall page's app links reaches the listener's dialog or toast.
        String page = new Scanner(new java.net.URL(mall).openStream(), "UTF-8").useDelimiter("\\A").next();
        String shown = "";
        AlertDialog last = null;
        for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]+)").matcher(page); m.find(); ) {
            // "&amp;" is unescaped as a browser would; true means the app handled the link instead
            // of loading it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&")));
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            ShadowAlertDialog d = shadowOf(a);
            // A line is added only when a new dialog appears; list dialogs contribute their items,
            // plain ones their message.
            if (a != last) shown += d.getTitle() + " " + (a.getListView() == null ? d.getMessage() : Arrays.toString(d.getItems())) + "\n";
            last = a;
        }
        // Share, login and coupon links each open a dialog; the refresh link adds no line and is
        // checked by the toast below.
        assertEquals("分享信息 [标题：积分商城, 副标题：王明的积分：1200, 缩略图地址：https://127.0.0.1:" + server.getPort()
                + "/img/avatar_10001.png, 链接：https://127.0.0.1:" + server.getPort() + "/pub/mall/m.jsp?u=10001]\n"
                + "跳转登录 跳转到登录页面？\n复制券码 已复制，券码为：CR10001-1200\n", shown);
        assertEquals("触发本地刷新积分：1200", lastToast());
    }

    @Test
    public void creditsPageThatFailsSaysSoAndLoadsOnTheNextScroll() throws Exception {
        // Adds 22 copies of the first score record for user 10002, with creIds 1001 to 1022 and
        // titles 积分1 to 积分22.
        changeDb(db -> {
            for (int i = 1; i <= 22; i++) {
                com.google.gson.JsonObject r = db.getAsJsonArray("scores").get(0).getAsJsonObject().deepCopy();
                r.addProperty("creId", 1000 + i);
                r.addProperty("uid", "10002");
                r.addProperty("title", "积分" + i);
                db.getAsJsonArray("scores").add(r);
            }
        });
        signIn("13800138001");
        ScoreDetail s = start(ScoreDetail.class, new Intent());
        ListView lv = s.findViewById(R.id.frame_records_listview);
        TextView more = s.findViewById(R.id.listview_foot_more);
        // 22 rows are on screen before the next page is requested.
        waitUntil(() -> lv.getAdapter().getCount() == 22);
        // A fresh login made outside the screen, after which the next page load must fail as
        // asserted below.
        app().loginVerify("13800138001", PASSWORD, "10", "");
        scrollToEnd(lv);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(s.getString(R.string.load_error), more.getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.listview_foot_progress).getVisibility());

        // Signing in again lets the retried scroll succeed.
        signIn("13800138001");
        scrollToEnd(lv);
        // 24 rows means the next page was appended to the first 22.
        waitUntil(() -> lv.getAdapter().getCount() == 24);
    }

    private static void scrollToEnd(ListView lv) {
        // Selects the last row so the list reports it is at its end.
        lv.setSelection(lv.getCount() - 1);
        // Runs pending main-thread work so the selection is laid out before the scroll state
        // arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric does no real scrolling, so the idle scroll state is delivered to the
        // listener directly.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void incomeListsRecordsUnderTheTotal() throws Exception {
        signIn(MOBILE);
        AmountDetail a = start(AmountDetail.class, new Intent());
        waitUntil(() -> shown(a).contains("问题咨询收入"));
        // The total 356.5 is the sum of the two records, 300.00 + 56.50.
        assertTrue(shown(a).matches("(?s).*356.5.*病例分享奖励.*\\+300.00.*问题咨询收入.*\\+56.50.*"));
    }

    @Test
    public void uncertifiedUserGoesThroughIdentityBaseInfoAndCertificate() throws Exception {
        signIn("13800138002");
        IdentitySelection sel = start(IdentitySelection.class, new Intent());
        // The fourth identity row becomes visible only once the choices have loaded.
        waitUntil(() -> sel.findViewById(R.id.id4_lay).getVisibility() == View.VISIBLE);
        assertTrue(shown(sel).contains("医生\n护士\n药师\n医学生\n"));
        // The first row, 医生, leads to the base info form.
        click(sel, R.id.id1_lay);
        // base info: the missing birthday and a new nickname
        ActivityController<? extends Activity> base = open(shadowOf(sel).getNextStartedActivity());
        // Next is tapped before a birthday exists, so the form must refuse with a toast.
        click(base.get(), R.id.next_step_txt);
        assertEquals("请选择出生日期", lastToast());
        edit(base, R.id.my_nickname_lay, c -> type(c, R.id.change_txt, "丽丽"));
        edit(base, R.id.my_birthday_lay, c -> {
            c.findViewById(R.id.change_txt).performClick();
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The picker opens on 1985.
            assertEquals(1985, d.getDatePicker().getYear());
            // Months are zero-based here, so 6 is July and the field shows 1985-07-09.
            d.updateDate(1985, 6, 9);
            d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> true);
        });
        assertEquals("丽丽 1985-07-09", text(base.get(), R.id.nickname_txt) + " " + text(base.get(), R.id.birthday_txt));
        click(base.get(), R.id.next_step_txt);
        // Moving on waits for the save to finish and the next screen to start.
        waitUntil(() -> shadowOf(base.get()).peekNextStartedActivity() != null);
        // certificate: area cascade, lists limited by it, photos
        ActivityController<? extends Activity> cert = open(shadowOf(base.get()).getNextStartedActivity());
        // Province, city and district are chosen in three successive dialogs, shown joined as one
        // address.
        edit(cert, R.id.my_address_lay, c -> pick(c, "北京市", "市辖区", "东城区"));
        assertTrue(shown(cert.get()).contains("北京市市辖区东城区"));
        edit(cert, R.id.my_company_lay, c -> {
            pickInList(c, "北京协和医院");
            assertFalse(c.findViewById(R.id.change_txt).isEnabled()); // a hospital is picked, never typed
        });
        edit(cert, R.id.my_section_lay, c -> pickInList(c, "内分泌科"));
        edit(cert, R.id.my_title_lay, c -> pickInList(c, "主治医师"));
        edit(cert, R.id.my_duty_lay, c -> pickInList(c, "无"));
        click(cert.get(), R.id.commit_txt);
        // Committing is refused until a qualification photo has been uploaded.
        assertEquals("请先上传医生资格证", lastToast());

        click(cert.get(), R.id.qualification_lay);
        Intent forPhotos = shadowOf(cert.get()).getNextStartedActivity();
        ActivityController<? extends Activity> photo = open(forPhotos);
        click(photo.get(), R.id.example_link);
        assertEquals(".ui.CertPhotoExample", screen(photo.get()));
        // Storage must be mounted before the picture files can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String n : new String[] {"cert1.png", "cert2.png"}) {
            File f = new File(Environment.getExternalStorageDirectory(), n);
            // Two 40x30 PNG files are written and listed in Gallery before the provider is
            // registered.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            Gallery.paths.add(f.getAbsolutePath());
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        GridView grid = (GridView) photo.get().findViewById(R.id.selected_pic_gridview);
        // With no photos yet, cell 0 is the add cell that opens the source popup.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        Activity pick = next(photo.get());
        GridView pics = (GridView) pick.findViewById(R.id.picture_select_grid);
        for (int i = 0; i < 2; i++) pics.performItemClick(pics.getAdapter().getView(i, null, pics), i, i);
        click(pick, R.id.picture_select_confirm);
        // The photo screen goes through a return from the picker so it can take up the chosen
        // pictures.
        photo.pause().stop().restart().start().resume();
        // 3 cells are the two chosen pictures plus the add cell.
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        click(photo.get(), R.id.finish_txt);
        waitUntil(() -> photo.get().isFinishing());
        Intent urls = shadowOf(photo.get()).getResultIntent();
        assertEquals(2, urls.getStringArrayListExtra("list").size());
        // The photo screen's uploaded URLs are handed to the certificate form as its result.
        shadowOf(cert.get()).receiveResult(forPhotos, Activity.RESULT_OK, urls);

        click(cert.get(), R.id.commit_txt);
        waitUntil(() -> "已提交认证".equals(lastToast()));
        // The status-change broadcast carries status "1" once the certification is submitted.
        assertEquals("1", shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("cert_status_change"))
                .findFirst().get().getStringExtra("status"));
        // The app then opens the tab at index 2.
        assertEquals(2, shadowOf(cert.get()).getNextStartedActivity().getIntExtra("tab", -1));
        User again = app().loginVerify("13800138002", PASSWORD, "10", "");
        assertEquals("1 丽丽 北京协和医院 内分泌科", again.getCertificationStatus() + " " + again.getNickName() + " "
                + again.getHospitalName() + " " + again.getDepartment());
    }

    /** The device's picture store as PictureSelect reads it. */
    public static class Gallery extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        /**
         * Ignores the URI, selection and order; each path fills one row, so the projection must
         * name exactly one column or addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) c.addRow(new Object[] {p});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The camera's photo reaches the grid: written where it was told, handed back as a thumbnail only, or shot
     * while the screen was rebuilt; with no photo at all the screen says so. */
    @Test
    public void cameraPhotosReachTheCertificateGrid() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One external storage, where the app placed its picture folder when it started.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.TEMP_IMAGE_SAVEPATH).getParentFile().getParentFile().toPath());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no picture
        ActivityController<MyCertPhoto> c = Robolectric.buildActivity(MyCertPhoto.class).setup();
        // First case: the camera writes the file it was asked for, then returns an empty intent.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shoot(c.get()));
        cameraReturns(c, new Intent());
        // 2 cells are one photo plus the add cell.
        waitUntil(() -> cells(c.get()) == 2);
        shoot(c.get());
        // Second case: no file is written, only a 40x30 thumbnail in the "data" extra.
        cameraReturns(c, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        waitUntil(() -> cells(c.get()) == 3);
        // Third case: no file, no thumbnail and an empty gallery.
        Gallery.paths.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shoot(c.get());
        cameraReturns(c, new Intent());
        assertEquals("拍照图片保存发生异常!", lastToast());
        // The failed shot leaves the grid at three cells.
        assertEquals(3, cells(c.get()));

        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shoot(c.get()));
        Intent shot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        Bundle saved = new Bundle();
        // Fourth case: the screen is saved and destroyed while the camera is out.
        c.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<MyCertPhoto> again = Robolectric.buildActivity(MyCertPhoto.class).create(saved).start().postCreate(saved);
        // The result reaches the rebuilt instance before it resumes, as after the system recreates
        // it.
        shadowOf(again.get()).receiveResult(shot, Activity.RESULT_OK, new Intent());
        again.resume();
        // 4 cells are three photos plus the add cell.
        waitUntil(() -> cells(again.get()) == 4);
    }

    private static File shoot(MyCertPhoto a) {
        GridView grid = (GridView) a.findViewById(R.id.selected_pic_gridview);
        // The last cell is the add cell.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        // Peeked rather than taken, so cameraReturns can still take the same request.
        Uri out = shadowOf(a).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path after "/external/" is resolved against the storage directory, e.g.
        // "/external/a.jpg" becomes <storage>/a.jpg.
        return new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
    }

    /** Back from the camera in the system's order: restart, the result, then resume. */
    private static void cameraReturns(ActivityController<MyCertPhoto> c, Intent data) {
        // Takes the camera request so the result can be matched to it.
        Intent shot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.pause().stop().restart().start();
        shadowOf(c.get()).receiveResult(shot, Activity.RESULT_OK, data);
        c.resume();
    }

    private static int cells(MyCertPhoto a) {
        // The count includes the add cell, so it is one more than the number of photos.
        return ((GridView) a.findViewById(R.id.selected_pic_gridview)).getAdapter().getCount();
    }

    @Test
    public void onePageFormCommitsTheCertificationData() throws Exception {
        signIn("13800138001");
        ActivityController<? extends Activity> form = open(new Intent(app(), MyCertInfoActivity.class));
        // The identity is the only field changed on this one-page form.
        edit(form, R.id.my_identity_lay, c -> pickInList(c, "药师"));
        assertEquals("药师", text(form.get(), R.id.identity_txt));
        click(form.get(), R.id.commit_txt);
        waitUntil(() -> "已提交认证".equals(lastToast()));
        // After committing, the form opens Main.
        assertEquals(".ui.Main", screen(form.get()));
        User again = app().loginVerify("13800138001", PASSWORD, "10", "");
        // Status "1" and the new identity must be saved on the server.
        assertEquals("1 药师", again.getCertificationStatus() + " " + again.getIdentity());
    }

    private static ChangeUserInfo field(String type, String value, boolean forResult) {
        // Opens the editor for one field: its type code, label, current value, an empty limit, and
        // whether to hand the value back or save it itself.
        return start(ChangeUserInfo.class, new Intent().putExtra("type", type).putExtra("typeName", "项").putExtra("value", value)
                .putExtra("limit", "").putExtra("forResult", forResult));
    }

    /** An area level that arrives after the editor was left opens no dialog over the closed screen. */
    @Test
    public void areaLevelAfterLeavingShowsNoDialog() throws Exception {
        ChangeUserInfo c = field("010", "", true);
        // Tapping the field starts loading the first area level.
        c.findViewById(R.id.change_txt).performClick();
        click(c, R.id.change_btn_back);
        // A hidden progress bar means the load has finished after the screen was left.
        waitUntil(() -> c.findViewById(R.id.prgressBar1).getVisibility() == View.INVISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void oneFieldIsReturnedInResultModeAndSavedInSaveMode() throws Exception {
        signIn(MOBILE);
        ChangeUserInfo r = field("03", "男", true);
        pick(r, "女");
        click(r, R.id.save_change_txt);
        Intent back = shadowOf(r).getResultIntent();
        // -1 is RESULT_OK; type 03 comes back with the picked value.
        assertEquals("-1 03 女", shadowOf(r).getResultCode() + " " + back.getStringExtra("type") + " " + back.getStringExtra("result"));
        // save mode (Main's me tab)
        ChangeUserInfo s = field("06", "王医生", false);
        // In save mode the button reads 保存 and the editor writes to the server itself.
        assertEquals("保存", text(s, R.id.save_change_txt));
        type(s, R.id.change_txt, "王大夫");
        click(s, R.id.save_change_txt);
        waitUntil(s::isFinishing);
        assertEquals(s.getString(R.string.modify_user_info_success), lastToast());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("user_name_change")));
        assertEquals("王大夫", app().getProperty("user.nickName"));
        User u = ApiClient.getUserInfo(app(), "10001");
        // Only the nickname changes; e-mail and position on the server stay as they were.
        assertEquals("王大夫 wangming@example.com 科室主任", u.getNickName() + " " + u.getEmail() + " " + u.getPosition());
    }

    /** Main's me tab: the e-mail entry refuses a bad address and shows a saved one; an editor opens on the saved text. */
    @Test
    public void meTabEditsTheEmailAndReopensTheSavedIntroduction() throws Exception {
        signIn("13800138002");
        Activity main = start(Main.class, new Intent().putExtra("tab", 2));
        // The e-mail row shows an empty label before anything is saved.
        waitUntil(() -> text(main, R.id.main_me_email).equals("邮箱："));
        click(main, R.id.main_me_email);
        ChangeUserInfo e = (ChangeUserInfo) next(main);
        type(e, R.id.change_txt, "zhangli#example");
        click(e, R.id.save_change_txt);
        // A bad address is refused, and the editor stays open for the next try.
        assertEquals("邮箱格式不正确", lastToast());
        type(e, R.id.change_txt, "zhangli@example.com");
        click(e, R.id.save_change_txt);
        waitUntil(() -> text(main, R.id.main_me_email).equals("邮箱：zhangli@example.com"));
        // The first visit opens on an empty introduction, the second on the one saved in the
        // first.
        for (String intro : new String[] {"", "心内科十年"}) {
            click(main, R.id.main_me_intro);
            ChangeUserInfo i = (ChangeUserInfo) next(main);
            assertEquals(intro, text(i, R.id.change_txt));
            type(i, R.id.change_txt, "心内科十年");
            click(i, R.id.save_change_txt);
            waitUntil(i::isFinishing);
        }
    }
}
