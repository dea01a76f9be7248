package com.almelia.yidudao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.HomePreferencesUtil;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server for each test class and points the app at it through its environment setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Credentials that signIn and the tests log in with; only the mobile number varies between
     * accounts.
     */
    public static final String MOBILE = "13800138000";
    public static final String PASSWORD = "123456";
    /**
     * Static so the class-level start and stop hooks and every test of the class use the same
     * server.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Asks for port 0; every address below reads the port actually in use back through
        // getPort.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Set before every test rather than once per class, since Robolectric gives each test a
        // fresh application and fresh preferences.
        HomePreferencesUtil.getInstance().putEnvironment(2);
        HomePreferencesUtil.getInstance().putMyEnvironment("127.0.0.1:" + server.getPort());
        URLs.DEBUG = 2;
    }

    protected AppContext app() {
        // The cast holds only while the manifest declares AppContext as the application class.
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Signs in as LoginDialog's login thread does, without its screen. */
    protected User signIn(String mobile) throws Exception {
        // The returned user gets the account and password set on it before saving, so the stored
        // login carries them.
        User user = app().loginVerify(mobile, PASSWORD, "10", "");
        user.setAccount(mobile);
        user.setPassWd(PASSWORD);
        app().saveLoginInfo(user);
        app().initLoginInfo();
        // The base URL the server returned for this user is stored as a preference.
        HomePreferencesUtil.getInstance().putBaseUrl(user.getBaseUrl());
        return user;
    }

    /** Changes the stub server's data under the lock its requests take. */
    protected static void changeDb(Consumer<JsonObject> change) throws Exception {
        // Reaches the server's private fields by name, so renaming "api" or "db" makes this throw
        // NoSuchFieldException.
        Field f = server.getClass().getDeclaredField("api");
        f.setAccessible(true);
        Object api = f.get(server);
        Field db = api.getClass().getDeclaredField("db");
        db.setAccessible(true);
        // Server threads may read the same JsonObject while a request is handled, so the change
        // runs inside the synchronized block.
        synchronized (api) {
            change.accept((JsonObject) db.get(api));
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // setup() runs the screen through create, start, resume and visible, so its views exist
        // when this returns.
        return c.setup().get();
    }

    /** Runs the main looper until the condition holds; the app's work threads answer through it. */
    protected static void waitUntil(Callable<Boolean> cond) throws Exception {
        // Wall-clock deadline of 15 seconds; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets replies posted by work threads reach the screen before the
            // condition reads it.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(cond.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep gives the app's threads and the server time to progress between
            // rounds.
            Thread.sleep(20);
        }
    }

    /** Builds and shows the screen that the given screen asked to start last (an action: the screen declared for it). */
    protected static Activity next(Activity from) {
        // Each call consumes the intent it returns, so a second call yields the next start or
        // null.
        Intent i = shadowOf(from).getNextStartedActivity();
        // Starts made through the application context are recorded on the application, not on the
        // screen.
        if (i == null) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) fail("no screen started");
        // An intent with only an action is resolved through the package manager to the screen the
        // manifest declares for it.
        ComponentName c = i.getComponent() != null ? i.getComponent() : i.resolveActivity(from.getPackageManager());
        if (c == null) fail("no screen for " + i.getAction());
        try {
            return start((Class<? extends Activity>) Class.forName(c.getClassName()), i);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, without key events or idling the looper.
     */
    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String lastToast() {
        // Null when no toast has been shown in the current test.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** Every visible text under a view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their text is collected; empty texts add
        // no line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // Children are visited in index order, depth first. For example, a layout holding a
        // TextView "A" and a GONE TextView "B" yields "A\n".
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
