/*
 * Wraps one private SharedPreferences file that holds the chosen server environment, a custom host
 * and the service base URL. init must run once with any Context before getInstance is used,
 * because getInstance returns null until then.
 */
package com.almelia.yidudao.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务器环境设置：0 测试环境，1 线上环境（默认），2 自定义地址；以及登录返回的服务地址
 */
public class HomePreferencesUtil {

    private static final String PREFS_NAME = "home_preferences";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_MY_ENVIRONMENT = "my_environment";
    private static final String KEY_BASE_URL = "base_url";

    private static HomePreferencesUtil instance;
    private final SharedPreferences sp;

    private HomePreferencesUtil(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 由AppContext.onCreate调用，之后getInstance()可不带Context使用
     */
    public static void init(Context context) {
        // Keeping the application context rather than the caller's means the static instance never
        // holds on to an Activity.
        instance = new HomePreferencesUtil(context.getApplicationContext());
    }

    public static HomePreferencesUtil getInstance() {
        return instance;
    }

    public int getEnvironment() {
        // Defaults to 1, the online environment, when nothing has been stored.
        return sp.getInt(KEY_ENVIRONMENT, 1);
    }

    public void putEnvironment(int environment) {
        // apply writes to disk asynchronously, but a later get in the same process already sees
        // the new value.
        sp.edit().putInt(KEY_ENVIRONMENT, environment).apply();
    }

    public String getMyEnvironment() {
        return sp.getString(KEY_MY_ENVIRONMENT, "");
    }

    public void putMyEnvironment(String host) {
        sp.edit().putString(KEY_MY_ENVIRONMENT, host).apply();
    }

    public String getBaseUrl() {
        return sp.getString(KEY_BASE_URL, "");
    }

    public void putBaseUrl(String baseUrl) {
        sp.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }
}
