// Stand-in for Umeng socialize's UMShareAPI. Activities forward their results to it; the
// stand-in's ShareAction reports each outcome as soon as the share is handed on, so no result is
// pending here.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
