/*
 * Runs the app from its launcher screen against the stub server and prints each screen's visible
 * text, with the server's port first. The permission request of the first screen is answered as
 * granted so it moves on. Logging in happens only when the login property is set and the screen
 * reached is the login screen.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.almelia.yidudao.ui.LoginDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part only. Starts the stub server, points the app at it as the
 * environment switch does (environment 2, host 127.0.0.1:PORT), launches AppStart and prints each
 * screen it reaches. With -Dlogin=MOBILE:PASSWORD it signs in on the login screen.
 */
public class Launcher extends AppTestBase {
    @Test
    public void run() throws Exception {
        System.out.println("[launcher] stub server on https://127.0.0.1:" + server.getPort());
        Activity screen = start(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        print(screen);
        // Moves the clock four seconds so the first screen's delayed work runs and it requests its
        // permissions.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        shadowOf(screen).grantPermissions(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The zero-filled result array reads as PERMISSION_GRANTED, the value 0, for each
        // requested permission.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions, new int[5]);
        screen = next(screen);
        print(screen);
        String login = System.getProperty("login");
        if (login != null && screen instanceof LoginDialog) {
            type(screen, R.id.login_account, login.split(":")[0]);
            type(screen, R.id.login_password, login.split(":")[1]);
            click(screen, R.id.login_btn_login);
            final Activity from = screen;
            // Login ends either by finishing the login screen or by showing a non-empty toast,
            // such as an error.
            waitUntil(() -> from.isFinishing() || lastToast() != null && !lastToast().isEmpty());
            System.out.println("[launcher] toast: " + lastToast());
            if (from.isFinishing()) {
                screen = next(from);
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                print(screen);
            }
        }
    }

    private static void print(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[launcher] screen " + a.getClass().getSimpleName() + ":\n"
                + texts(a.getWindow().getDecorView()).replaceAll("(?m)^", "    "));
    }
}
