/*
 * Shows a web page inside the app with a title bar, a back button and a close button. onCreate
 * reads the title and URL from the intent, then initView sets up the views and WebView settings,
 * then initWebViewData loads the URL and installs the clients. Both the back button and the
 * hardware back key step back through the WebView history. They finish the activity with RESULT_OK
 * only when there is no history left. The close button finishes without setting a result.
 */
package com.almelia.yidudao.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.js.JavaScriptinterface;

public class InnerWebview extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;
	private ProgressBar prgressBar;
	private WebView mWebView;
	AppContext appContext;
	private String url;
	private WebSettings webSettings;
	private String title;
	private TextView title_txt;
	private ImageView missBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inner_webview);
		appContext = (AppContext) getApplication();
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// initView must run first because it assigns mWebView and prgressBar, which
		// initWebViewData uses.
		initView();
		initWebViewData();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(title);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		missBtn = (ImageView) findViewById(R.id.miss_btn);
		missBtn.setOnClickListener(this);

		prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		// The bar stays visible until onPageFinished hides it.
		prgressBar.setVisibility(View.VISIBLE);
		
		mWebView = (WebView) findViewById(R.id.inner_webview);

		webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultFontSize(15);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		// The JavaScript bridges are added only when URLs.isOwnPage accepts the intent URL. Other
		// pages still run JavaScript but get no bridge objects. Two separate instances are
		// registered, under the names QrObj and ChatObj.
		if (URLs.isOwnPage(url)) {
			mWebView.addJavascriptInterface(new JavaScriptinterface(this), "QrObj");
			mWebView.addJavascriptInterface(new JavaScriptinterface(this),
					"ChatObj");
		}
	}

	private void initWebViewData() {
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A page with the bridge opens other sites' links in the browser.
				if (URLs.isOwnPage(InnerWebview.this.url) && !URLs.isOwnPage(url)) {
					UIHelper.openBrowser(InnerWebview.this, url);
				} else {
					view.loadUrl(url);
				}
				// Returning true in both branches means the WebView never navigates on its own,
				// which is why the else branch loads the link in this view explicitly.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs for every finished page, including later navigations, but nothing
				// shows the bar again afterwards.
				prgressBar.setVisibility(View.INVISIBLE);
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			clickBack();
			break;
		case R.id.miss_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * This is shared by the back button and the hardware back key.
	 */
	private void clickBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The key code is read from the event rather than the keyCode parameter, and returning
		// true consumes the back key, so the default back handling never runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)// 表示按返回键
		{
			clickBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
