// Test-only stand-in for appcompat-v7's ContextThemeWrapper, which the app does not ship. Glide's
// DrawableDecoderCompat names it; on a device the missing class fails softly and Glide falls back
// to the framework's drawables, but the JVM's verifier refuses to link Glide's class without it.
// With it, Glide reaches its own fallback (AppCompatResources stays missing) as on a device.
package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
        getTheme().setTo(theme);
    }
}
