/*
 * Shows one message passed in the launching intent, either as a web page when it has a URL or as
 * plain text. When the intent carries neither a URL nor content, the text is fetched by message id
 * on a worker thread. Once an unread message (status 0) is displayed, changeContentStatus reports
 * it to the server on another thread and, on success, broadcasts a read action with the message
 * id. Each worker thread posts its result to a Handler created on the UI thread, and only that
 * Handler touches the views.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

public class MessageDetail extends BaseActivity {
	
	private AppContext appContext;
	
	private TextView title_txt;
	private ImageButton backBtn;
	private TextView message_content;
	private WebView mWebView;
	private ProgressBar prgressBar;
	private MessageEle msgele;
	// 是否是推送消息
	private boolean isPush;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		
		// The "msgele" extra is required: initViewData dereferences it at once, so launching
		// without it fails with a NullPointerException.
		this.msgele = (MessageEle)getIntent().getSerializableExtra("msgele");
		// Defaults to false, so only launches that set "isPush" change the back-key behaviour in
		// onKeyDown.
		this.isPush = getIntent().getBooleanExtra("isPush", false);
		this.appContext = (AppContext)getApplicationContext();
		this.title_txt = (TextView)this.findViewById(R.id.title_txt);
		this.backBtn = (ImageButton)this.findViewById(R.id.back_btn);
		this.backBtn.setOnClickListener(UIHelper.finish(this));
		
		this.message_content = (TextView)this.findViewById(R.id.message_content);
		this.mWebView = (WebView)this.findViewById(R.id.msg_detail_webview);
		this.prgressBar = (ProgressBar)findViewById(R.id.prgressBar1);
		// Hidden at start and shown only while a page or the message text is loading.
		this.prgressBar.setVisibility(View.INVISIBLE);
		
		initViewData();
	}
	
	private void initViewData() {
		
		this.title_txt.setText(this.msgele.getTitle());
		
		// A non-empty URL wins: the text view is hidden even when content was also passed.
		if(!StringUtils.isEmpty(this.msgele.getUrl())) {
			this.mWebView.getSettings().setSupportZoom(true);
			this.mWebView.getSettings().setBuiltInZoomControls(true);
			this.mWebView.getSettings().setDefaultFontSize(15);
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			this.mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			this.mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			
			// Link taps are loaded in this same WebView, because the client loads the URL itself
			// and returns true; the progress bar is hidden when a page finishes.
			this.mWebView.setWebViewClient(new WebViewClient() {

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				public void onPageFinished(WebView view, String url) {
					MessageDetail.this.prgressBar.setVisibility(View.INVISIBLE);
				}
			});
			this.prgressBar.setVisibility(View.VISIBLE);
			this.mWebView.loadUrl(this.msgele.getUrl());
			this.message_content.setVisibility(View.GONE);
			//未读消息打开后修改为已读状态
			if(this.msgele.getStatus() == 0){
				changeContentStatus();
			}
		} else {
			// With no URL and no content, the text is fetched; in that case the read-status update
			// is started from the fetch's handler, not here.
			if(StringUtils.isEmpty(this.msgele.getContent())) {
				loadMsgContent();
			} else {
				this.message_content.setText(this.msgele.getContent());
				//未读消息打开后修改为已读状态
				if(this.msgele.getStatus() == 0){
					changeContentStatus();
				}
			}
			this.mWebView.setVisibility(View.GONE);
		}
		
		
	}

	/**
	 * 得到消息详情
	 */
	public void loadMsgContent() {
		this.prgressBar.setVisibility(View.VISIBLE);
		// Result codes from the worker: what > 0 means success with a MessageEle, 0 means the
		// server refused with a Result, and -1 means an AppException.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				MessageDetail.this.prgressBar.setVisibility(View.INVISIBLE);
				if(msg.what > 0){
					MessageEle me = (MessageEle)msg.obj;
					// The fetched fields are copied into the existing msgele, so later checks such
					// as the status test below see the server values.
					MessageDetail.this.msgele.setContent(me.getContent());
					MessageDetail.this.msgele.setStatus(me.getStatus());
					MessageDetail.this.msgele.setTime(me.getTime());
					MessageDetail.this.msgele.setTitle(me.getTitle());
					MessageDetail.this.msgele.setUrl(me.getUrl());
					MessageDetail.this.message_content.setText(me.getContent());
					//未读消息打开后修改为已读状态
					if(msgele.getStatus() == 0){
						changeContentStatus();
					}
				}
				else if(msg.what == 0){
					Result rs = (Result) msg.obj;
					// A refusal that needs a new login opens the login dialog; any other refusal
					// is shown as a toast.
					if(rs.isShouldReLogin()) {
						//弹出窗口，要求重新登录
						UIHelper.showShouldLoginDialog(MessageDetail.this, rs.getErrorMessage());
					}else {
						UIHelper.ToastMessage(MessageDetail.this,rs.getErrorMessage());
					}
				}
				else if(msg.what == -1){
					((AppException)msg.obj).makeToast(MessageDetail.this);
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					MessageEle me = MessageDetail.this.appContext.getMessageDetail(String.valueOf(msgele.getMsgId()));
					if(me.getValidate().OK()){
						msg.what = 1;
						msg.obj = me;
					}else {
						msg.what = 0;
						msg.obj = me.getValidate();
					}
					
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					// The failure path sends its own message and returns, so exactly one message
					// reaches the handler per fetch.
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 将消息状态修改为已读，成功后发送已读广播
	 */
	public void changeContentStatus(){
		// Only what == 1 triggers the read broadcast; a refusal (0) or an exception (-1) is only
		// logged by its code.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Log.i("MsgDetail", "msg.what:" + msg.what);
				if(msg.what == 1)
					UIHelper.sendBroadCastMessageRead(MessageDetail.this, "com.almelia.yidudao.action.message_read", msgele.getMsgId());
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// Passes code 2 with the single message id as a string; readAllMessage in the
					// list screen uses code 5 with an empty id.
					Result res = MessageDetail.this.appContext.changeContentStatus(2, "" + msgele.getMsgId());
					if(res.OK()){
						msg.what = 1;
					}else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	} 
	
	/**
	 * 捕获按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//推送消息跳转后，捕捉返回事件，返回首页
		if (keyCode == KeyEvent.KEYCODE_BACK && this.isPush) {
			UIHelper.showHome(MessageDetail.this);
			// Returning true consumes the back key, so the default handling that closes this
			// screen does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
 
}
