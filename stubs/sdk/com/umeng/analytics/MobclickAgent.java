// Stand-in for Umeng analytics' MobclickAgent (the vendor's SDK is not served by any registry).
// Session analytics is fire-and-forget for the app: nothing reads a result, so the calls return.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
