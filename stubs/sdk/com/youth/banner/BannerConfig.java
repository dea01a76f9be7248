// Stand-in for the youth banner library's BannerConfig: where the page indicator sits.
package com.youth.banner;

import android.view.Gravity;

public class BannerConfig {

    public static final int RIGHT = Gravity.RIGHT;
}
