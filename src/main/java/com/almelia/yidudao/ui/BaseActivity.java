/*
 * Base for the app's screens: each one adds itself to AppManager's activity stack on create and is
 * removed on destroy, and every subclass reports resume and pause to MobclickAgent.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.os.Bundle;

import com.almelia.yidudao.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 应用程序Activity的基类：加入/移出Activity堆栈
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }
}
