/*
 * Exposes native actions to scripts running in a WebView through its @JavascriptInterface methods.
 * The actions are scanning a code, opening a RongCloud chat or call, opening inner web pages,
 * dialing a number, returning to a home tab, and closing the page. Every method acts on the
 * Activity given to the constructor. The optional title is reused for the web pages opened from
 * here, with a default when it is empty. gobackPre can report RESULT_CODE_REFRESH to the Activity
 * that started this page before it finishes.
 */
package com.almelia.yidudao.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

import io.rong.callkit.RongCallKit;
import io.rong.imkit.RongIM;

/**
 * js调用原生的接口类
 *
 */
@SuppressWarnings("unused")
public class JavaScriptinterface {

    /**
     * The hosting Activity receives every navigation, setResult and finish call, so it must be
     * non-null for any bridge method to work.
     */
    private Activity mContext = null;
    private String title;
    /**
     * This result code is set when a page asks to go back with a refresh, so the starting Activity
     * can tell that case from a plain back.
     */
    public static final int RESULT_CODE_REFRESH = 10000;

    public JavaScriptinterface(Activity mContext) {
        this.mContext = mContext;
    }

    public JavaScriptinterface(Activity mContext, String title) {
        this.mContext = mContext;
        this.title = title;
    }

    /**
     * 扫码二维码
     *
     * @param from_tag
     */
    @JavascriptInterface
    public void scanQrFunc(String from_tag) {
        UIHelper.showCaptureActivity(mContext, from_tag);
    }

    /**
     * 聊天
     *
     * @param targetId
     */
    @JavascriptInterface
    public void chatWithRongCloud(String targetId, String name) {
        // The method returns quietly when the IM kit has no instance or no target id is given, so
        // a script call never opens a chat with nobody.
        if (RongIM.getInstance() == null || StringUtils.isEmpty(targetId)) {
            return;
        }
        RongIM.getInstance().startPrivateChat(mContext, targetId, name);
    }

    /**
     * 呼叫
     *
     * @param targetId
     * @param mediaType
     */
    @JavascriptInterface
    public void startSingleCall(String targetId, int mediaType) {
        // Audio is the default. Value 1 also gives audio, 2 gives video, and any other number
        // falls back to audio.
        RongCallKit.CallMediaType type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO;
        switch (mediaType) {
            case 1:
                type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO;
                break;
            case 2:
                type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO;
                break;
        }
        if (!StringUtils.isEmpty(targetId)) {
            RongCallKit.startSingleCall(mContext, targetId, type);
        }
    }

    /**
     * 打开详情页面
     *
     * @param url
     */
    @JavascriptInterface
    public void caseDetailFunc(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // A timestamp query parameter makes each opened URL differ from the last. It is joined
        // with '&' if the URL already has a query and with '?' otherwise, so "a.html?id=3" becomes
        // "a.html?id=3&timestamp=<millis>" and "a.html" becomes "a.html?timestamp=<millis>".
        String mUrl = "";
        if (url.indexOf("?") >= 0) {
            mUrl = url + "&timestamp=" + System.currentTimeMillis();
        } else {
            mUrl = url + "?timestamp=" + System.currentTimeMillis();
        }
        // When no title was passed to the constructor, "更多" is used.
        UIHelper.showCaseWebview(mContext, StringUtils.isEmpty(title) ? "更多" : title,
                mUrl);
    }

    /**
     * 更多认证，选择认证身份
     */
    @JavascriptInterface
    public void certificateFunc() {
        UIHelper.showIdentitySelection(mContext);
    }

    /**
     * 打电话
     */
    @JavascriptInterface
    public void openPhone(String pid) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. Any failure, such as no app handling the intent, is caught and printed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + pid);
            intent.setData(data);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在内部网页中打开链接
     *
     * @param url
     */
    @JavascriptInterface
    public void tbGotoUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The timestamp rule is the same as in caseDetailFunc, but the page opens in the inner web
        // view instead.
        String mUrl = "";
        if (url.indexOf("?") >= 0) {
            mUrl = url + "&timestamp=" + System.currentTimeMillis();
        } else {
            mUrl = url + "?timestamp=" + System.currentTimeMillis();
        }
        UIHelper.showInnerWebview(mContext, StringUtils.isEmpty(title) ? "更多" : title, mUrl);

    }

    /**
     * 返回首页，可选择打开的标签页
     */
    @JavascriptInterface
    public void popToHome(String type) {
        // An empty or null type passes -1 to showHomeByTab, and the three names map to tabs 0, 1
        // and 2. Any other value does nothing and the page stays open.
        if (TextUtils.isEmpty(type)) {
            UIHelper.showHomeByTab(mContext, -1);
        } else if (type.equals("information")) {
            UIHelper.showHomeByTab(mContext, 0);
        } else if (type.equals("workstation")) {
            UIHelper.showHomeByTab(mContext, 1);
        } else if (type.equals("me")) {
            UIHelper.showHomeByTab(mContext, 2);
        }

    }

    @JavascriptInterface
    public void popToHome() {
        // This overload serves scripts that pass no argument and behaves like an empty type.
        popToHome("");
    }

    /**
     * 返回，可选择刷新前一个界面
     *
     * @param refresh
     */
    @JavascriptInterface
    public void gobackPre(String refresh) {
        // Only the exact string "yes" sets the refresh result. The Activity finishes either way.
        if ("yes".equals(refresh)) {
            mContext.setResult(RESULT_CODE_REFRESH);
        }
        mContext.finish();
    }

}
