/*
 * Drives the app's start-up and account screens end to end under Robolectric against the stub
 * server. It asserts on toasts, dialogs, the screens started and the app's login state. Shared
 * helpers chain the steps: launch runs the splash and the permission grant, passwordLogin types
 * credentials and returns the screen opened after login, and confirm taps a dialog's positive
 * button. Tests that need a session call signIn first. Several tests read the codes the server
 * issued through server.captcha, so a code must be requested before it can be typed.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.HomePreferencesUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.ui.About;
import com.almelia.yidudao.ui.ChangePasswd;
import com.almelia.yidudao.ui.InnerWebview;
import com.almelia.yidudao.ui.LoginDialog;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.ui.RegisterActivity1;
import com.almelia.yidudao.ui.RegisterActivity2;
import com.almelia.yidudao.ui.ResetPasswd;
import com.almelia.yidudao.ui.Setting;
import com.almelia.yidudao.ui.SwitchEnvironmentActivity;
import com.almelia.yidudao.widget.NoLineClickSpan;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and account jobs (J1–J9, J50) against the stub server. */
public class AccountTest extends AppTestBase {

    /** Launches the app as the launcher does, waits out the splash and grants the permissions. */
    private Activity launch() {
        // A launcher intent makes AppStart behave as a tap on the app icon would.
        Activity start = start(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Advancing the main looper four seconds lets the splash delay elapse, so AppStart asks
        // for its permissions.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Whatever AppStart asked for is granted. The result array is all zeros, which is
        // PackageManager.PERMISSION_GRANTED for each entry, so the callback sees every permission
        // accepted.
        String[] perms = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(start).grantPermissions(perms);
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, perms, new int[perms.length]);
        // AppStart finishes once it has forwarded, so reaching this point proves the permission
        // path completed.
        assertTrue(start.isFinishing());
        return next(start);
    }

    private LoginDialog loginScreen() {
        // Opens the login screen directly with an empty intent, skipping the splash and the
        // permission step.
        return start(LoginDialog.class, new Intent());
    }

    private String str(int id, Object... args) {
        // Formats the app's own string resources, so assertions follow the resource text rather
        // than copies of it.
        return app().getString(id, args);
    }

    private void waitToast(String text) throws Exception {
        // Polls because server replies arrive asynchronously, and the toast appears only after the
        // answer is handled.
        waitUntil(() -> text.equals(lastToast()));
    }

    /** Types the account and password, taps 登录 and returns the screen the login opened. */
    private Activity passwordLogin(Activity login, String mobile, String pwd) throws Exception {
        type(login, R.id.login_account, mobile);
        type(login, R.id.login_password, pwd);
        click(login, R.id.login_btn_login);
        waitUntil(login::isFinishing);
        // The success toast is checked only after the screen finishes, because it is shown as part
        // of that same step.
        assertEquals(str(R.string.msg_login_success), lastToast());
        return next(login);
    }

    /**
     * Taps the newest alert dialog's positive button, then idles the main looper so the work the
     * click posted runs before the caller's assertions.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartWithoutLoginShowsSplashThenLoginDialog() {
        Activity start = start(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The splash shows the app name before its delay runs out. launch then runs a fresh start
        // all the way through to the next screen.
        assertTrue(texts(start.getWindow().getDecorView()).contains(str(R.string.app_name)));
        Activity screen = launch();
        assertTrue(screen instanceof LoginDialog);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_account).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_password).getVisibility());
    }

    @Test
    public void appStartWithStoredLoginOpensMain() throws Exception {
        // A stored login makes AppStart open Main instead of the login screen.
        signIn(MOBILE);
        assertTrue(launch() instanceof Main);
    }

    @Test
    public void loginDialogChecksItsFields() {
        LoginDialog login = loginScreen();
        // With both fields empty, the account check comes first.
        click(login, R.id.login_btn_login);
        assertEquals(str(R.string.msg_login_user_null), lastToast());
        type(login, R.id.login_account, MOBILE);
        click(login, R.id.login_btn_login);
        assertEquals(str(R.string.msg_login_pwd_null), lastToast());
        // Switches to code login, where 12345678901 is refused locally as a malformed number. The
        // null captcha shows no request reached the server.
        click(login, R.id.tv_change_login_way);
        type(login, R.id.login_account, "12345678901");
        click(login, R.id.tv_login_get_code);
        assertEquals("您输入的手机号有误", lastToast());
        assertNull(server.captcha("12345678901"));
    }

    @Test
    public void signInWithPassword() throws Exception {
        LoginDialog login = loginScreen();
        type(login, R.id.login_account, MOBILE);
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_btn_login);
        // The wrong password 654321 yields the failure message followed by the server's reason.
        // The screen stays open and no login is stored.
        waitToast(str(R.string.msg_login_fail) + "手机号或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(app().isLogin());
        Activity main = passwordLogin(login, MOBILE, PASSWORD);
        assertTrue(main instanceof Main);
        // Main is opened with LOGIN set to true, marking that it came from a fresh sign-in.
        assertTrue(main.getIntent().getBooleanExtra("LOGIN", false));
        assertTrue(app().isLogin());
        // 10001 is the uid the server returns for MOBILE.
        assertEquals("10001", app().getLoginInfo().getUid());
    }

    @Test
    public void signInWithSmsCode() throws Exception {
        LoginDialog login = loginScreen();
        // Switching to code login hides the password field, so only the account and the code are
        // used.
        click(login, R.id.tv_change_login_way);
        assertEquals(View.GONE, login.findViewById(R.id.login_password).getVisibility());
        type(login, R.id.login_account, MOBILE);
        click(login, R.id.tv_login_get_code);
        waitToast(str(R.string.msg_send));
        // Types the exact code the server issued for this number, read back from the server.
        type(login, R.id.et_login_by_code, server.captcha(MOBILE));
        click(login, R.id.login_btn_login);
        waitUntil(login::isFinishing);
        assertTrue(next(login) instanceof Main);
        assertEquals("10001", app().getLoginInfo().getUid());
    }

    /** Issue 10 #6: after a voice code, asking for an SMS code again shows the SMS toast and the countdown. */
    @Test
    public void smsRequestAfterVoiceCodeShowsSmsToastAndCountdown() throws Exception {
        LoginDialog login = loginScreen();
        click(login, R.id.tv_change_login_way);
        type(login, R.id.login_account, MOBILE);
        click(login, R.id.tv_login_get_code);
        waitToast(str(R.string.msg_send));
        // The voice-code link appears only after an SMS code has been sent. Its NoLineClickSpan is
        // clicked directly because a Robolectric TextView does not route touches to spans.
        TextView voice = (TextView) login.findViewById(R.id.tv_get_voice_code);
        assertEquals(View.VISIBLE, voice.getVisibility());
        ((Spanned) voice.getText()).getSpans(0, voice.length(), NoLineClickSpan.class)[0].onClick(voice);
        // Accepts the prompt that asks to send the voice code.
        confirm();
        waitToast(str(R.string.careof_phone));
        // Sixty-one seconds outlast the countdown, so the get-code button is enabled again before
        // the second SMS request.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        TextView getCode = (TextView) login.findViewById(R.id.tv_login_get_code);
        assertTrue(getCode.isEnabled());
        click(login, R.id.tv_login_get_code);
        waitToast(str(R.string.msg_send));
        // The countdown restarts after the new request, and its first tick shows 59 seconds left,
        // while the button stays disabled.
        waitUntil(() -> getCode.getText().toString().equals(str(R.string.str_reget_code, 59)));
        assertFalse(getCode.isEnabled());
    }

    @Test
    public void registerInTwoStepsThenSignIn() throws Exception {
        // This number is not yet registered on the server, so step 1 lets it through.
        String mobile = "13900001111";
        LoginDialog login = loginScreen();
        click(login, R.id.login_reg_link);
        Activity reg1 = next(login);
        assertTrue(reg1 instanceof RegisterActivity1);
        type(reg1, R.id.phone_number_input, mobile);
        click(reg1, R.id.register_next_btn);
        // Step 1 checks the number with the server before moving on, so the test waits for step 2
        // to be started.
        waitUntil(() -> shadowOf(reg1).peekNextStartedActivity() != null);
        Activity reg2 = next(reg1);
        assertTrue(reg2 instanceof RegisterActivity2);
        // Step 2's button starts disabled and is enabled only once the code and password are
        // typed.
        assertFalse(reg2.findViewById(R.id.register_next_btn).isEnabled());
        type(reg2, R.id.phone_check_msg, server.captcha(mobile));
        type(reg2, R.id.password_input, "abc123");
        click(reg2, R.id.register_next_btn);
        waitToast("注册成功!");
        Activity login2 = next(reg2);
        assertTrue(login2 instanceof LoginDialog);
        // After registering, the login screen arrives with the new number already filled in.
        assertEquals(mobile, ((TextView) login2.findViewById(R.id.login_account)).getText().toString());
        assertTrue(passwordLogin(login2, mobile, "abc123") instanceof Main);
        // 10004 is the uid the server assigns to the newly registered user.
        assertEquals("10004", app().getLoginInfo().getUid());
    }

    @Test
    public void registerRefusesAnAlreadyRegisteredMobile() throws Exception {
        Activity reg1 = start(RegisterActivity1.class, new Intent());
        type(reg1, R.id.phone_number_input, MOBILE);
        click(reg1, R.id.register_next_btn);
        waitToast("该手机号已注册");
        // A refused number must not advance to step 2.
        assertNull(shadowOf(reg1).getNextStartedActivity());
    }

    @Test
    public void resetForgottenPasswordThenSignIn() throws Exception {
        // Resetting goes through the login screen's forgot-password link. Once the reset screen
        // finishes, the original login screen is reused for sign-in.
        String mobile = "13800138002";
        LoginDialog login = loginScreen();
        click(login, R.id.forget_passwd_link);
        Activity reset = next(login);
        assertTrue(reset instanceof ResetPasswd);
        type(reset, R.id.user_account, mobile);
        click(reset, R.id.send_hint);
        waitToast(str(R.string.msg_send));
        type(reset, R.id.new_passwd, "newpass1");
        type(reset, R.id.renew_passwd, "newpass1");
        type(reset, R.id.sms_check_code, server.captcha(mobile));
        click(reset, R.id.commit_btn);
        waitUntil(reset::isFinishing);
        assertEquals(str(R.string.change_pass_word_suc), lastToast());
        // The reset stores the number in LoginDialog's static globalAccount, which the login
        // screen reads back.
        assertEquals(mobile, LoginDialog.globalAccount);
        assertTrue(passwordLogin(login, mobile, "newpass1") instanceof Main);
    }

    @Test
    public void resetRefusesAWrongCaptcha() throws Exception {
        Activity reset = start(ResetPasswd.class, new Intent());
        type(reset, R.id.user_account, "13800138001");
        click(reset, R.id.send_hint);
        waitToast(str(R.string.msg_send));
        String code = server.captcha("13800138001");
        type(reset, R.id.new_passwd, "newpass2");
        type(reset, R.id.renew_passwd, "newpass2");
        // Picks a code guaranteed to differ from the issued one: 111111 if the real code is
        // 000000, otherwise 000000.
        type(reset, R.id.sms_check_code, code.equals("000000") ? "111111" : "000000");
        click(reset, R.id.commit_btn);
        waitToast("验证码错误或已失效");
        assertFalse(reset.isFinishing());
        // A wrong try leaves the issued code unchanged on the server.
        assertEquals(code, server.captcha("13800138001"));
    }

    @Test
    public void agreementOpensFromLoginScreen() {
        LoginDialog login = loginScreen();
        click(login, R.id.tv_user_agreement);
        // The agreement is opened for a result with request code 1000, and its URL is read before
        // next consumes the intent.
        Intent i = shadowOf(login).peekNextStartedActivityForResult().intent;
        assertEquals(1000, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        Activity page = next(login);
        assertTrue(page instanceof InnerWebview);
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.title_txt)).getText().toString());
        assertTrue(i.getStringExtra("url").endsWith("treaty_ydd.html"));
        // The agreement, privacy and About pages are http:// URLs, which a device loads only with clear text allowed.
        assertTrue(i.getStringExtra("url").startsWith("http://"));
        // The manifest flag for clear-text traffic must be set for those http pages to load.
        assertNotEquals(0, page.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC);
    }

    @Test
    public void changePassword() throws Exception {
        // Signs in as a separate user, so the changed password does not affect the MOBILE account
        // used by other tests.
        signIn("13800138001");
        Activity change = start(ChangePasswd.class, new Intent());
        type(change, R.id.ori_passwd, PASSWORD);
        type(change, R.id.new_passwd, "abc456");
        type(change, R.id.renew_passwd, "abc789");
        click(change, R.id.save_change_txt);
        // Mismatched new passwords are refused locally, with no server request and no finish.
        assertEquals(str(R.string.pass_word_not_same), lastToast());
        type(change, R.id.renew_passwd, "abc456");
        click(change, R.id.save_change_txt);
        waitUntil(change::isFinishing);
        assertEquals(str(R.string.change_pass_word_suc), lastToast());
        // Proves the server now accepts the new password by logging in directly with it.
        assertTrue(app().loginVerify("13800138001", "abc456", "10", "").getValidate().OK());
    }

    @Test
    public void changePasswordRefusesAWrongOriginal() throws Exception {
        signIn(MOBILE);
        Activity change = start(ChangePasswd.class, new Intent());
        type(change, R.id.ori_passwd, "000000");
        type(change, R.id.new_passwd, "abc456");
        type(change, R.id.renew_passwd, "abc456");
        click(change, R.id.save_change_txt);
        // The server refuses a wrong original password, and the screen stays open.
        waitToast("原密码不正确");
        assertFalse(change.isFinishing());
    }

    @Test
    public void signOutFromSettingThenAppStartShowsLogin() throws Exception {
        signIn(MOBILE);
        Activity main = start(Main.class, new Intent());
        click(main, R.id.main_me_setting);
        Activity setting = next(main);
        assertTrue(setting instanceof Setting);
        click(setting, R.id.exit_lay);
        // Exiting first asks for confirmation in a dialog titled with the sign-out string.
        assertEquals(str(R.string.app_menu_surelogout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        waitUntil(setting::isFinishing);
        // Signing out also finishes Main, and clears both the login flag and the stored uid.
        assertTrue(main.isFinishing());
        assertFalse(app().isLogin());
        assertTrue(StringUtils.isEmpty(app().getLoginInfo().getUid()));
        // With no stored login, a new start lands on the login screen again.
        assertTrue(launch() instanceof LoginDialog);
    }

    @Test
    public void settingOpensChangePasswordAndAbout() throws Exception {
        signIn(MOBILE);
        Activity setting = start(Setting.class, new Intent());
        // The same Setting screen opens both targets. next takes each screen it started in turn.
        click(setting, R.id.change_password_lay);
        assertTrue(next(setting) instanceof ChangePasswd);
        click(setting, R.id.about_lay);
        assertTrue(next(setting) instanceof About);
    }

    /** J50: a three-finger upward swipe on the login screen opens the switch; the typed host takes effect. */
    @Test
    public void switchEnvironmentBySwipeThenSignIn() throws Exception {
        // These lines set environment 1, an empty custom host and URLs.DEBUG = 1 before the login
        // screen opens. This is the state in which the test expects the gesture to open the
        // switch.
        HomePreferencesUtil.getInstance().putEnvironment(1);
        HomePreferencesUtil.getInstance().putMyEnvironment("");
        URLs.DEBUG = 1;
        LoginDialog login = loginScreen();
        swipeThreeFingersUp(login);
        Activity sw = next(login);
        assertTrue(sw instanceof SwitchEnvironmentActivity);
        // Points the custom host at the local server's port, so a successful login proves requests
        // go to the typed host.
        type(sw, R.id.et_url, "127.0.0.1:" + server.getPort());
        click(sw, R.id.btn_back);
        assertTrue(sw.isFinishing());
        // Going back with a typed host stores environment 2.
        assertEquals(2, HomePreferencesUtil.getInstance().getEnvironment());
        assertTrue(passwordLogin(login, MOBILE, PASSWORD) instanceof Main);
    }

    private static void swipeThreeFingersUp(Activity a) {
        // Three fingers land one at a time at x 60, 160 and 260, all at y 450. They then move up
        // 105 pixels four times, from 450 to 30, and lift in reverse order.
        long t = SystemClock.uptimeMillis();
        float[] xs = {60, 160, 260};
        a.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, xs, 450, 1));
        // The pointer index sits in the action's upper bits, shifted by
        // ACTION_POINTER_INDEX_SHIFT. The second and third finger downs therefore name index 1 and
        // index 2.
        a.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xs, 450, 2));
        a.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xs, 450, 3));
        for (int i = 1; i <= 4; i++) a.dispatchTouchEvent(touch(t, t + 20 + 40 * i, MotionEvent.ACTION_MOVE, xs, 450 - 105 * i, 3));
        a.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xs, 30, 3));
        a.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xs, 30, 2));
        a.dispatchTouchEvent(touch(t, t + 220, MotionEvent.ACTION_UP, xs, 30, 1));
    }

    private static MotionEvent touch(long down, long time, int action, float[] xs, float y, int n) {
        // Builds one event with n fingers at the given x positions, all at the same y, each with
        // unit pressure and size.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i + 1; // ids are not indices, as after a finger lifted and landed again
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The zeros and ones fill metaState, buttonState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source and flags.
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A sign-in elsewhere makes the stored token stale: the server answers 3101 and the app asks to sign in again. */
    @Test
    public void staleTokenLeadsToReLoginPrompt() throws Exception {
        signIn(MOBILE);
        // A second login for the same account issues a new token, which makes the one the app
        // stored stale.
        assertTrue(app().loginVerify(MOBILE, PASSWORD, "10", "").getValidate().OK());
        Activity change = start(ChangePasswd.class, new Intent());
        type(change, R.id.ori_passwd, PASSWORD);
        type(change, R.id.new_passwd, "abc456");
        type(change, R.id.renew_passwd, "abc456");
        click(change, R.id.save_change_txt);
        // The server rejects the stale token, so the password change brings up the re-login dialog
        // instead of finishing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登录已失效，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Confirming signs the app out and opens the login screen.
        assertFalse(app().isLogin());
        assertTrue(next(change) instanceof LoginDialog);
        // The original password still works, proving the refused request changed nothing on the
        // server.
        assertTrue(app().loginVerify(MOBILE, PASSWORD, "10", "").getValidate().OK());
    }
}
