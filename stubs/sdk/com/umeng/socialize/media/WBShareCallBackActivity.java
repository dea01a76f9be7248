// Stand-in for Umeng socialize's WBShareCallBackActivity, the screen Sina Weibo returns to after
// a share. The stand-in's share reports its outcome at once, so there is nothing to hand back here:
// the screen closes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
