/*
 * Shows one news item: it takes the News passed in the launching Intent, renders its detail URL in
 * a WebView and fetches the item's interaction counts and the user's own choice to fill a bottom
 * bar. Every network call (view statistic, interaction info, favor/unfavor, collect) runs on a new
 * Thread and posts a Message to a Handler built on the UI thread. In that Handler, what > 0 means
 * success, 0 carries a Result error and -1 carries an AppException. The shared news field holds
 * the counts the bar shows; handlers change it first and then refresh the text views. A receiver
 * registered in onCreate and unregistered in onDestroy keeps the reply count current, and a bottom
 * popup offers sharing through the share SDK and collecting.
 */
package com.almelia.yidudao.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.AppManager;
import com.almelia.yidudao.GlobalConstant;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.UIHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * 新闻详细页面
 */
public class NewsDetail extends BaseActivity {

	/**
	 * Renders the detail page; its client hides the progress bar and reports a view statistic
	 * after each finished page.
	 */
	private WebView mWebView;
	private LinearLayout newsBottomLay;
	/**
	 * Set in initData and then updated in place by the handlers below; click listeners and the
	 * receiver read it directly, so they rely on initData having run.
	 */
	private News news;
	private ImageButton backBtn, exportBtn;
	private TextView newsTitle;
	private ProgressBar prgressBar;
	/**
	 * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private DataChangeReceiver dataChangeReceiver;
	/**
	 * Each counter also acts as a button: unfavor, favor, and open comments.
	 */
	private TextView unfavorCount, favorCount, replyCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		appContext = (AppContext) this.getApplication();
		dataChangeReceiver = new DataChangeReceiver();

		IntentFilter filter = new IntentFilter();
		// Matches the action string passed to sendBroadCastNewsAction below.
		filter.addAction("com.almelia.yidudao.action.news_option");
		registerReceiver(dataChangeReceiver, filter);
		
		// initView must come first because initData writes into newsTitle, mWebView and
		// newsBottomLay, which initView looks up.
		initView();
		initData();

	}

	private RelativeLayout titleLay;
	private boolean isFullScreen;
	private GestureDetector gd;

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {

		titleLay = (RelativeLayout) findViewById(R.id.news_dtl_title_layout);
		newsTitle = (TextView) findViewById(R.id.news_dtl_title);
		backBtn = (ImageButton) findViewById(R.id.news_dtl_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // With more than one tracked activity, finishing returns to the screen beneath;
				 // with one or none, the home screen is opened instead.
				 if (AppManager.getAppManager().getAcitivitySize() > 1) {
					 finish();
					 } else {
						 UIHelper.showHome(NewsDetail.this);
						 }

			}
		});

		prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		mWebView = (WebView) findViewById(R.id.news_detail_webview);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDefaultFontSize(15);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Follows every link inside this WebView; returning true tells WebView the
				// navigation was handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs for every finished page, including links followed inside the view, so
				// the statistic below is sent once per page load rather than once per article.
				prgressBar.setVisibility(View.INVISIBLE);
				if (news != null) {

					// The statistic is a network call, so it runs off the UI thread; a failed
					// Result is only logged and an exception only printed.
					new Thread() {
						public void run() {
							try {
								Result res = appContext
										.addCountStatistics("10",
												news.getId());
								if (!res.OK()) {
									Log.i(NewsDetail.class.getSimpleName(),
											res.getErrorMessage());
								}
							} catch (AppException e) {
								e.printStackTrace();
							}
						}
					}.start();

				}

			}
		}); 

		exportBtn = (ImageButton) findViewById(R.id.export_btn);
		exportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The PopupWindows constructor shows itself, so creating it is all a click needs;
				// the field keeps only the latest instance.
				popupWindows = new PopupWindows(NewsDetail.this,
						exportBtn);

			}
		});

		newsBottomLay = (LinearLayout) findViewById(R.id.news_bottom_lay);
		// The bar stays hidden until interaction info loads successfully, so counters appear only
		// with server values.
		newsBottomLay.setVisibility(View.GONE);
		unfavorCount = (TextView) findViewById(R.id.unfavor_count);
		unfavorCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the choice already active does nothing: with userAction "0", another
				// unfavor click sends no request.
				if (!news.getUserAction().equals("0")) {
					setNewsFavar("0");
				}
			}
		});
		favorCount = (TextView) findViewById(R.id.favor_count);
		favorCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!news.getUserAction().equals("1")) {
					setNewsFavar("1");
				}
			}
		});
		replyCount = (TextView) findViewById(R.id.reply_count);
		replyCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.showNewsCommentListView(v.getContext(), news.getId());
			}
		});

	}

	private void initData() {
		// Expects a Serializable News under the "news" extra.
		news = (News) getIntent().getSerializableExtra("news");
		newsTitle.setText(news.getTitle());
		mWebView.loadUrl(news.getDetailUrl());
		newsBottomLay.setVisibility(View.GONE);
		loadNewsInteractionInfo();

	}

	/**
	 * 加载新闻的统计信息以及与用户关系
	 **/
	private void loadNewsInteractionInfo() {
		// Both the page load and the requests use this one progress bar, and whichever finishes
		// first hides it.
		prgressBar.setVisibility(View.VISIBLE);
		// loadNewsInteractionInfo is called from onCreate, so this Handler binds to the UI
		// thread's Looper; the worker thread only posts to it.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar.setVisibility(View.INVISIBLE);
				// Copies only the interaction fields into the existing News, keeping the title and
				// URL that came with the Intent.
				if (msg.what > 0) {
					News ns = (News) msg.obj;
					news.setReadCount(ns.getReadCount());
					news.setReplyCount(ns.getReplyCount());
					news.setFavorCount(ns.getFavorCount());
					news.setUnFavorCount(ns.getUnFavorCount());
					news.setUserAction(ns.getUserAction());

					unfavorCount.setText(String.valueOf(news.getUnFavorCount()));
					favorCount.setText(String.valueOf(news.getFavorCount()));
					replyCount.setText(String.valueOf(news.getReplyCount()));

					Drawable draw;
					// Only the active choice gets an orange icon; the other keeps the icon from
					// the layout.
					if (news.getUserAction().equals("0")) {
						draw = appContext.getResources().getDrawable(
								R.drawable.unfavor_orange);
						draw.setBounds(0, 0, draw.getMinimumWidth(),
								draw.getMinimumHeight());
						unfavorCount.setCompoundDrawables(draw, null, null,
								null);

					} else if (news.getUserAction().equals("1")) {
						draw = appContext.getResources().getDrawable(
								R.drawable.favor_orange);
						draw.setBounds(0, 0, draw.getMinimumWidth(),
								draw.getMinimumHeight());
						favorCount.setCompoundDrawables(draw, null, null, null);
					}
					newsBottomLay.setVisibility(View.VISIBLE);
					
					// Sends type 2 with value 1 for this id; the receiver in this class only acts
					// on type 3.
					UIHelper.sendBroadCastNewsAction(NewsDetail.this, 
							"com.almelia.yidudao.action.news_option",
							news.getId(), 2, 1);
					
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(NewsDetail.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(NewsDetail.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(NewsDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					News ns = appContext.getNewsInteractInfo(news.getId());
					// Success needs both no exception and an OK validate Result; otherwise that
					// Result goes to the handler for its relogin check.
					if (ns.getValidate().OK()) {
						msg.what = 1;
						msg.obj = ns;
					} else {
						msg.what = 0;
						msg.obj = ns.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}

				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * 对文章点赞
	 * 
	 * @param optType
	 *            0：点踩 1：点赞
	 */
	private void setNewsFavar(final String optType) {

		prgressBar.setVisibility(View.VISIBLE);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar.setVisibility(View.INVISIBLE);
				if (msg.what > 0) {
					Drawable draw;
					// Counts change only after the server confirms. Example: favor 5, unfavor 2,
					// userAction "1"; choosing "0" gives unfavor 3, favor 4 with a gray favor
					// icon, and userAction "0".
					if (optType.equals("0")) { // 减赞，加踩
						news.setUnFavorCount(news.getUnFavorCount() + 1);
						unfavorCount
								.setText(String.valueOf(news.getUnFavorCount()));
						draw = appContext.getResources().getDrawable(
								R.drawable.unfavor_orange);
						draw.setBounds(0, 0, draw.getMinimumWidth(),
								draw.getMinimumHeight());
						unfavorCount.setCompoundDrawables(draw, null, null,
								null);

						if (news.getUserAction().equals("1")) { // 减赞
							news.setFavorCount(news.getFavorCount() - 1);
							favorCount.setText(String.valueOf(news
									.getFavorCount()));
							draw = appContext.getResources().getDrawable(
									R.drawable.favor_gray);
							draw.setBounds(0, 0, draw.getMinimumWidth(),
									draw.getMinimumHeight());
							favorCount.setCompoundDrawables(draw, null, null,
									null);
						}
						// Set after the check above, because that check must read the previous
						// choice.
						news.setUserAction(optType);

					} else if (optType.equals("1")) { // 加赞,减踩
						news.setFavorCount(news.getFavorCount() + 1);
						favorCount
								.setText(String.valueOf(news.getFavorCount()));
						draw = appContext.getResources().getDrawable(
								R.drawable.favor_orange);
						draw.setBounds(0, 0, draw.getMinimumWidth(),
								draw.getMinimumHeight());
						favorCount.setCompoundDrawables(draw, null, null, null);

						// Example: favor 5, unfavor 2, userAction "0"; choosing "1" gives favor 6
						// and unfavor 1.
						if (news.getUserAction().equals("0")) { // 减踩
							news.setUnFavorCount(news.getUnFavorCount() - 1);
							unfavorCount.setText(String.valueOf(news
									.getUnFavorCount()));
							draw = appContext.getResources().getDrawable(
									R.drawable.unfavor_gray);
							draw.setBounds(0, 0, draw.getMinimumWidth(),
									draw.getMinimumHeight());
							unfavorCount.setCompoundDrawables(draw, null, null,
									null);
						}

						news.setUserAction(optType);
					}

				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(NewsDetail.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(NewsDetail.this,
								rs.getErrorMessage());
					}

				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(NewsDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					// optType is the chosen action; the other arguments are passed exactly as
					// written.
					Result res = appContext.setFavor("INFO",
							String.valueOf(news.getId()), "", optType);
					// No object is attached on success, so the handler derives the new counts
					// locally from optType and the previous userAction.
					if (res.OK()) {
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * 对文章收藏或取消收藏
	 * 
	 * @param optType
	 *            0:取消 1:收藏
	 */
	private void setNewsCollect(final int optType) {

		prgressBar.setVisibility(View.VISIBLE);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar.setVisibility(View.INVISIBLE);

				if (msg.what > 0) {
					// Any optType other than 1 is stored as flag 0.
					news.setFavoriteFlag(optType == 1 ? 1 : 0);

					// Type 1 broadcasts carry the new favorite flag as their value.
					UIHelper.sendBroadCastNewsAction(NewsDetail.this, 
							"com.almelia.yidudao.action.news_option",
							news.getId(), 1, news.getFavoriteFlag());
				
					UIHelper.ToastMessage(NewsDetail.this,
							optType == 1 ? "收藏成功" : "取消成功");
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(NewsDetail.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(NewsDetail.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(NewsDetail.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					Result res = appContext.setCollect(
							"10",
							String.valueOf(news.getId()),
							String.valueOf(optType));
					if (res.OK()) {
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = res;
					}

				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}

				handler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * Bottom sheet with share, collect or uncollect, and cancel buttons; it reads the outer news
	 * field to label the collect button.
	 */
	public class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {

			super(mContext);

			View view = View
					.inflate(mContext, R.layout.share_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_quickly));

			setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			// Outside touches dismiss a PopupWindow only when it has a non-null background, which
			// is why one is set alongside setOutsideTouchable.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_share);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_collect);
			
			// A new popup is built on each click, so this label follows the latest successful
			// collect result.
			if (news.getFavoriteFlag() == 1) {
				bt2.setText("取消收藏");
			} else {
				bt2.setText("收藏");
			}
			
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);

			bt1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setShare();
					dismiss();

				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flag 0 collects; any other value uncollects.
					if (news.getFavoriteFlag() == 0) {
						setNewsCollect(1);
					} else {
						setNewsCollect(0);
					}
					dismiss();

				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataChangeReceiver != null) {
			unregisterReceiver(dataChangeReceiver);
		}
	}

	/**
	 * Only type 3 broadcasts for this news item, which add value to the reply count, are handled.
	 * Any other type or item is ignored.
	 */
	public class DataChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Mirrors the filter's single action before reading extras.
			if (intent.getAction().equalsIgnoreCase(
					"com.almelia.yidudao.action.news_option")) {
				// Missing extras read as 0, and type 0 falls through the switch untouched.
				long newsId = intent.getLongExtra("newsId", 0);
				int type = intent.getIntExtra("type", 0);
				int value = intent.getIntExtra("value", 0);
				switch (type) {
				case 3:
					// Example: a type 3 broadcast for this id with value 1 turns a reply count of
					// 4 into 5.
					if (newsId == news.getId()) {
						news.setReplyCount(news.getReplyCount() + value);
						replyCount.setText(String.valueOf(news.getReplyCount()));
					}
					break;
				}
			}
		}

	}

	private PopupWindows popupWindows;

	/**
	 * Opens a share board for seven platforms; SMS and email get only a text resource, while the
	 * others get the app icon, a fixed title, the article title and a link.
	 */
	private void setShare() {
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		final UMImage localImage = new UMImage(this, bmp);


		new ShareAction(this).setDisplayList(
				 SHARE_MEDIA.WEIXIN,
                 SHARE_MEDIA.WEIXIN_CIRCLE,
                 SHARE_MEDIA.SINA,
                 SHARE_MEDIA.QQ,
                 SHARE_MEDIA.QZONE,
                 SHARE_MEDIA.SMS,
                 SHARE_MEDIA.EMAIL)
				.setShareboardclickCallback(new ShareBoardlistener() {
					@Override
					public void onclick(SnsPlatform snsPlatform,
							SHARE_MEDIA share_media) {

						if (share_media == SHARE_MEDIA.SMS
								|| share_media == SHARE_MEDIA.EMAIL) {
							new ShareAction(NewsDetail.this)
									.withText(getString(R.string.share_sms_and_email))
									.setPlatform(share_media)
									.setCallback(umShareListener).share();
						} else {
							new ShareAction(NewsDetail.this).withMedia(localImage)
									.setPlatform(share_media)
									.withTitle("易督导医生版")
									.withText(news.getTitle())
									.withTargetUrl(news.getDetailUrl()+ "&isApp="+GlobalConstant.oriSys)
									.setCallback(umShareListener).share();
						}

					}
				}).open();
		
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the share SDK so share flows that return through an activity result
        // can finish and reach umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.d("result", "onActivityResult");
    }

    
    /**
     * Each callback only logs the outcome; nothing is shown to the user.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("UMengShare", "platform:"+platform);
            // Compares the platform's enum name to single out the favorite target from ordinary
            // shares.
            if (platform.name().equals("WEIXIN_FAVORITE")){
            	Log.d("UMengShare", "微信收藏成功");
            }else {
            	Log.d("UMengShare", "分享成功啦");
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.d("UMengShare", "分享失败啦");
            if(t!=null){
                Log.d("UMengShare", "throw:"+t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        	Log.d("UMengShare", "分享取消了");
        }    
    };
    
    AppContext appContext;
    
    /**
     * Back always opens the home screen and consumes the event, unlike the title back button,
     * which finishes when a screen is beneath; every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHelper.showHome(this);
			flag = true;
		}
		return flag;
	}

}
