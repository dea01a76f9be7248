/*
 * Opens a page in a WebView with JavaScript on and colours the title bar from the extras. The page
 * title is copied into the title bar as it arrives. Every link passes through handleLink, which
 * passes links in its own scheme to the static creditsListener instead of loading them. The back
 * key first steps back through the WebView's history before leaving.
 */
package com.almelia.yidudao.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.UIHelper;

/**
 * 积分商城页(ScoreDetail打开)：extras "url"、"navColor"(标题栏底色)、"titleColor"(标题字色)。
 * 页面里 yidudao-credit:// 开头的链接交给creditsListener：
 * share?url=&thumbnail=&title=&summary= 分享；login 登录(传当前页地址)；
 * copy?code= 复制券码(先复制到剪贴板)；refresh?credits= 积分变化。其他链接在本页打开。
 */
public class CreditActivity extends BaseActivity {

    public interface CreditsListener {
        void onShareClick(WebView webView, String url, String thumbnail, String title, String summary);

        void onLoginClick(WebView webView, String currentUrl);

        void onCopyCode(WebView webView, String code);

        void onLocalRefresh(WebView webView, String credits);
    }

    /**
     * Static, so it is shared by every instance and must be set from outside; while it is null,
     * links in the custom scheme are swallowed.
     */
    public static CreditsListener creditsListener;

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_activity);
        // Both colour extras must be strings that Color.parseColor accepts, such as #RRGGBB, or
        // onCreate throws.
        int titleColor = Color.parseColor(getIntent().getStringExtra("titleColor"));
        findViewById(R.id.credit_title_bar).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("navColor")));
        final TextView titleTxt = (TextView) findViewById(R.id.credit_title);
        titleTxt.setTextColor(titleColor);
        TextView backTxt = (TextView) findViewById(R.id.credit_back);
        backTxt.setTextColor(titleColor);
        backTxt.setOnClickListener(UIHelper.finish(this));

        webView = (WebView) findViewById(R.id.credit_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleTxt.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the link; false lets it load in
                // place.
                return handleLink(view, url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** Returns true when the link was one of the listener's and so must not be loaded. */
    boolean handleLink(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Links in any other scheme are left to the WebView.
        if (!"yidudao-credit".equals(uri.getScheme())) {
            return false;
        }
        if (creditsListener == null) {
            return true;
        }
        String action = uri.getHost();
        if ("share".equals(action)) {
            creditsListener.onShareClick(view, uri.getQueryParameter("url"), uri.getQueryParameter("thumbnail"),
                    uri.getQueryParameter("title"), uri.getQueryParameter("summary"));
        } else if ("login".equals(action)) {
            // Login passes the address of the page being shown, not the link's own address.
            creditsListener.onLoginClick(view, view.getUrl());
        } else if ("copy".equals(action)) {
            String code = uri.getQueryParameter("code");
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("code", code));
            creditsListener.onCopyCode(view, code);
        } else if ("refresh".equals(action)) {
            creditsListener.onLocalRefresh(view, uri.getQueryParameter("credits"));
        }
        // Unknown actions are swallowed as well, since every link in this scheme returns true.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the screen only once the WebView has no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
