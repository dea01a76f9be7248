package com.almelia.yidudao;

import android.content.Intent;
import com.almelia.yidudao.ui.LoginDialog;
import com.almelia.yidudao.ui.Main;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SmokeTest extends AppTestBase {
    @Test
    public void startShowsLogin() throws Exception {
        AppStart a = start(AppStart.class, new Intent());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next);
    }

    @Test
    public void signedInMain() throws Exception {
        signIn(MOBILE);
        Main m = start(Main.class, new Intent().putExtra("LOGIN", true));
        waitUntil(() -> texts(m.getWindow().getDecorView()).contains("王明"));
        System.out.println(texts(m.getWindow().getDecorView()));
    }
}
