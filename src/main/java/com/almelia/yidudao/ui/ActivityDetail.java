/*
 * Shows one activity's details, reloading them from the server on a background thread on every
 * resume and posting the outcome to mHandler, which fills the header, counters, sign-in and action
 * buttons and one row per detail entry. actEle stays null until the first successful load, and the
 * sign-in, action-button, link and counting handlers all read it, so they depend on that load
 * having completed. The interest icon toggles the collected state through its own thread and
 * handler, and changes the flag and icon only after the server confirms. Success and failure are
 * broadcast so other screens can refresh, mark, or drop their entries.
 */
package com.almelia.yidudao.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.FileUtils;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityDetail extends BaseActivity {
	private ImageButton backBtn;
	private TextView activityTitle;
	private ImageView interest_icon;
	/**
	 * Mirrors whether the activity is collected; set from the loaded data and changed again only
	 * after a confirmed toggle.
	 */
	private boolean interestFlag;
	private RelativeLayout activityDtlTtlLay;
	private ImageView activity_pic;
    private TextView activity_type_title;
    private TextView activity_dtl_title;
    private RelativeLayout activityOptLay;
    private TextView browse_num;
    private TextView download_num;
	private TextView signin;
    private TextView operator;
	private ScrollView mScrollView;
	private TextView activity_time;
	private TextView activity_address;
	private TextView activity_type;
	private LinearLayout activityDtlLay;
	
	private ProgressBar progressBar;
	
	/**
	 * Comes from the intent, with 0 when the extra is missing; it is the key for the detail load,
	 * the collect call and every count report.
	 */
	private long actId;
	private String actType;
	private String actTitle;
	
	private Handler mHandler;
	/**
	 * Null until a load succeeds, then replaced on each later successful load.
	 */
	private ActivityEle actEle;
	
	AppContext appContext;
	BitmapManager bmpManager;
	LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		appContext = ((AppContext)getApplication());
		actId = getIntent().getLongExtra("actId", 0);
		actType = getIntent().getStringExtra("actType");
		actTitle = getIntent().getStringExtra("actTitle");
		// The manager is given the decoded default picture, the same drawable used when an
		// activity has no image URL.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.default_pic_big));
		inflater = LayoutInflater.from(this);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Running the load here rather than in onCreate refreshes the screen each time the user
		// returns from sign-up, video or browser screens.
		initData();
	}
	
	private void initView() {
		backBtn = (ImageButton)findViewById(R.id.activity_dtl_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showHome(ActivityDetail.this);
			}
		});

		activityTitle = (TextView)findViewById(R.id.activity_title);
        
        // if activity type is blank then display activity title only
		if(!StringUtils.isEmpty(actType)){
			activityTitle.setText(actType+"："+actTitle);
		}else{
			activityTitle.setText(actTitle);
		}

		interest_icon = (ImageView)findViewById(R.id.interest_icon);
		// Kept hidden until a load succeeds, because its click handler needs actEle and a known
		// interestFlag.
		interest_icon.setVisibility(View.INVISIBLE);
		interest_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state this tap asks for; a second tap before the reply asks for the same.
				final boolean collect = !interestFlag;
				// Created on the main thread inside the click, so handleMessage runs there and may
				// touch views.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressBar.setVisibility(View.INVISIBLE);
						if(msg.what == 1) {
							// The flag and icon take the asked state only after the server confirms,
							// so a failed request leaves both as they were.
							interestFlag = collect;
							if(interestFlag) {
								interest_icon.setImageResource(R.drawable.interest_icon_fg);
							}
							else {
								interest_icon.setImageResource(R.drawable.interest_icon_bg);
							}
							// Tells listeners the new state as 1 for collected and 0 for not
							// collected.
							UIHelper.sendBroadCastActivityCollected(ActivityDetail.this, 
									"com.almelia.yidudao.action.activity_collected", actEle.getActivityId(), interestFlag ? 1 : 0);
						}
						else if(msg.what==0) {
							Result rs = (Result)msg.obj;
							// When the server says the item no longer exists, other screens are
							// told to drop it ("D") before the message is shown.
							if(rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)){
								UIHelper.sendBroadCastActivityRefresh(ActivityDetail.this,
										"com.almelia.yidudao.action.activity_fresh", actEle.getActivityId(), "D");
								UIHelper.ToastMessage(ActivityDetail.this, rs.getErrorMessage());
							}
							else if(rs.isShouldReLogin()){
								UIHelper.showShouldLoginDialog(ActivityDetail.this, rs.getErrorMessage());
							}else{
								UIHelper.ToastMessage(ActivityDetail.this, rs.getErrorMessage());
							}
						}
						else if(msg.what < 1) {
							if(!interestFlag) {
								UIHelper.ToastMessage(ActivityDetail.this, R.string.bookmark_fail);
							}
							else {
								UIHelper.ToastMessage(ActivityDetail.this, R.string.cancel_bookmark_fail);
							}
						}
					}
				};
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						// obtainMessage binds the message to this handler, so sendMessage below
						// delivers it back to the main thread.
						Message msg = handler.obtainMessage();
						Result rs;
						try {
							// Sends "1" to collect and "0" to drop it: the opposite of interestFlag
							// at the tap.
							rs = appContext.setCollect("20", String.valueOf(actId), collect? "1":"0");
							if(rs.OK()) {
								msg.what = 1;
							}
							else {
								msg.what = 0;
								msg.obj = rs;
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
		});
		
		activityDtlTtlLay = (RelativeLayout)findViewById(R.id.activity_dtl_title_layout);
		activity_pic = (ImageView)findViewById(R.id.activity_pic);
    	activity_type_title = (TextView)findViewById(R.id.activity_type_title);
    	activity_dtl_title = (TextView)findViewById(R.id.activity_dtl_title);
		activityOptLay = (RelativeLayout)findViewById(R.id.activity_operation_layout);
    	browse_num = (TextView)findViewById(R.id.browse_num);
    	download_num = (TextView)findViewById(R.id.download_num);
		signin = (TextView)findViewById(R.id.activity_signin);
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only sign state 1 opens the scanner; state 2 and any other state leave the tap
				// without effect.
				if(actEle.getSignState() == 1) {
					if(appContext.isPermit(8)){
					    UIHelper.showCaptureActivity(v.getContext(), "ACTIVE_SIGNIN");
					}else{
						UIHelper.showNoPermitHint(v.getContext());
					}
				}
			}
		});
		
        operator = (TextView)findViewById(R.id.activity_operator);
    	operator.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
			    // The action is chosen by the button's current label, which initData sets; labels
			    // such as have_begin or have_end match no branch, so tapping them does nothing.
			    String tvLabel = ((TextView)v).getText().toString();
                if(tvLabel.equals(v.getResources().getString(R.string.signup))){
    				if(appContext.isPermit(0)){
					    UIHelper.showActivitySignup(ActivityDetail.this, actEle);
    				}else{
    					UIHelper.showNoPermitHint(ActivityDetail.this);
    				}
                }else if(tvLabel.equals(v.getResources().getString(R.string.watch_video))){
                	// Guarded again here even though initData only shows this label when videos
                	// exist.
                	if(actEle.getVideoUrls().size()>0){
					    UIHelper.showVideoList(ActivityDetail.this, actEle);
                	}else{
                		UIHelper.ToastMessage(ActivityDetail.this, R.string.have_no_video);
                	}
                }else if(tvLabel.equals(actEle.getUmuName())){
                    UIHelper.showInnerWebview(v.getContext(), actEle.getUmuName(), actEle.getUmuUrl());
                }
			}
		});
        
        mScrollView = (ScrollView)findViewById(R.id.my_scrollview);
        // Hidden until the details arrive, so the user never sees empty fields.
        mScrollView.setVisibility(View.INVISIBLE);

        activity_time = (TextView)findViewById(R.id.activity_time);
        activity_address = (TextView)findViewById(R.id.activity_address);
        activity_type = (TextView)findViewById(R.id.activity_type);
        activityDtlLay = (LinearLayout)findViewById(R.id.act_dtl_lay);
        
		progressBar = (ProgressBar)findViewById(R.id.prgressBar1);
	}
	
	private void initData(){
		progressBar.setVisibility(View.VISIBLE);
        //init activity detail; started below once mHandler, which it answers to, is set
		Thread fetch = new Thread() {
			public void run() {
				Message msg = new Message();
		        try {
		        	Log.i("ActivityDetail", "actid: "+actId);
					ActivityEle actEle = appContext.getActivityDetail(actId, true);
	        	    // The returned element carries its own validation result; a failed validation
	        	    // sends that result, not the element, to the handler.
	        	    if(actEle.getValidate().OK()){
	        	    	msg.what = 1;
	        	    	msg.obj  = actEle;
		        	}else{
		        		msg.what = 0;
		        		msg.obj = actEle.getValidate();
		        	}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		};
		
		// Built on the main thread during onResume, so every branch below may update views
		// directly.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				progressBar.setVisibility(View.INVISIBLE);
		        if(msg.what == 1) {
		        	actEle = (ActivityEle)msg.obj;
		    		// Tells other screens to update ("U") their copy of this activity.
		    		UIHelper.sendBroadCastActivityRefresh(ActivityDetail.this, 
		    				"com.almelia.yidudao.action.activity_fresh", actEle.getActivityId(), "U");

					// Replaces the intent-supplied title with server values, joined with the
					// full-width colon.
					activityTitle.setText(actEle.getActType()+"："+actEle.getActTitle());
					interestFlag = actEle.getInterestFlag() == 1;
					if(actEle.getInterestFlag() == 1) {
						interest_icon.setImageResource(R.drawable.interest_icon_fg);
					}
					else {
						interest_icon.setImageResource(R.drawable.interest_icon_bg);
					}
					
					activity_type_title.setText(actEle.getActType());
					activity_dtl_title.setText(actEle.getActTitle());
					if(StringUtils.isEmpty(actEle.getOriginalImgUrl())){
						activity_pic.setImageResource(R.drawable.default_pic_big);
					}else{
						bmpManager.loadBitmap(actEle.getOriginalImgUrl(), activity_pic);
					}

					browse_num.setText(""+actEle.getBrowseCount());
					download_num.setText(""+actEle.getDownloadCount());
					
			        // Sign state 1 shows a clickable scan label, 2 shows a finished look, and any
			        // other value hides the view entirely.
			        if(actEle.getSignState() == 1){
			        	signin.setText("扫码签到");
			        	signin.setBackgroundResource(R.drawable.signin_selector);
			        	signin.setVisibility(View.VISIBLE);
			        }else if(actEle.getSignState() == 2){
			        	signin.setText("已经签到");
			        	signin.setBackgroundResource(R.drawable.activity_end);
			        	signin.setVisibility(View.VISIBLE);
			        }else{
			        	signin.setVisibility(View.GONE);
			        }
			        signin.setTag(actEle);
					
			        // startHours above 0 means not yet begun, endHours above 0 means in progress,
			        // otherwise ended. For example, startHours 0, endHours 3 and umuFlag 0 give
			        // the have_begin label with the background left as it was.
			        if(actEle.getStartHours() > 0) {
	                    if(actEle.getUmuFlag() == 1){
	                        operator.setText(actEle.getUmuName());
	                    }else{
	                        operator.setText(R.string.signup);
	                    }
						operator.setBackgroundResource(R.drawable.signup_selector);
					}else if(actEle.getEndHours() > 0) {
	                    if(actEle.getUmuFlag() == 1){
	                        operator.setText(actEle.getUmuName());
	                        operator.setBackgroundResource(R.drawable.signup_selector);
	                    }else{
	                        operator.setText(R.string.have_begin);
	                    }
					}else{
					    if(actEle.getVideoUrls().size()>0){
					    	operator.setText(R.string.watch_video);
                            operator.setBackgroundResource(R.drawable.signup_selector);
					    }else{
					        operator.setText(R.string.have_end);
						    operator.setBackgroundResource(R.drawable.activity_end);
					    }
					}
					activity_time.setText(actEle.getTimeDesc());
					activity_address.setText(actEle.getAddress());
					activity_type.setText(actEle.getActType());
					
					// Needed because this handler runs on every resume; without clearing, each
					// reload would append a second copy of all rows.
					activityDtlLay.removeAllViews();
					for(int i=0; i<actEle.getDtlLst().size(); i++){
						final ActivityEle.ActDtl dtl = actEle.getDtlLst().get(i);
						View dtlView = inflater.inflate(R.layout.activity_detail_item, null);
					    // The item layout is expected to hold the hint as child 0 and the value as
					    // child 1.
					    LinearLayout dtlItem = (LinearLayout)dtlView.findViewById(R.id.dtl_item_lay);
						TextView itemhint = (TextView)dtlItem.getChildAt(0);
						TextView itemValue = (TextView)dtlItem.getChildAt(1);
						itemhint.setText(dtl.title+":");
						// Only entries with a URL get the green underline over their whole text
						// and a click listener; others are plain text.
						if(!StringUtils.isEmpty(dtl.url)){
							SpannableString ss = new SpannableString(dtl.content);
							ss.setSpan(new ForegroundColorSpan(Color.parseColor("#62b651")), 
									0, dtl.content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							ss.setSpan(new UnderlineSpan(), 0, dtl.content.length(), 
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							itemValue.setText(ss);
							itemValue.setTag(dtl);
							itemValue.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The entry is read back from the view's tag rather than the
									// loop variable, and an entry without a URL is ignored.
									ActivityEle.ActDtl clkDtl = (ActivityEle.ActDtl)v.getTag();
									if(clkDtl == null || StringUtils.isEmpty(clkDtl.url)){
										return;
									}
									if(appContext.isPermit(2)){
										// Type 1 is a link: URLs.parseURL with object type 0 opens
										// the external browser, and anything else, including a
										// null parse, opens the in-app web view; both count as
										// "22". Other types download the file named by the content
										// and count as "21".
										if(clkDtl.type == 1){//link
											URLs urls = URLs.parseURL(clkDtl.url);
											if(urls!=null && urls.getObjType() == 0){ //http link
												UIHelper.openBrowser(v.getContext(), clkDtl.url);
											}else{
												UIHelper.showInnerWebview(v.getContext(), clkDtl.title, clkDtl.url);
											}
									        addCountStatistics("22");
										}else{//download
											FileUtils.downloadFileFromServer(v.getContext(), clkDtl.url, clkDtl.content);
									        addCountStatistics("21");
										}
									}else{
										UIHelper.showNoPermitHint(v.getContext());
									}
								}
							});
						}else{
						    itemValue.setText(dtl.content);
						}
						activityDtlLay.addView(dtlItem);
					}
					
					interest_icon.setVisibility(View.VISIBLE);
					mScrollView.setVisibility(View.VISIBLE);
					
//					触发阅读数量的自增操作
				    addCountStatistics("20");
				}else if(msg.what == 0){
					Result rs = (Result)msg.obj;
					// The broadcast uses actId because actEle may still be null when a first load
					// fails.
					if(rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)){
						UIHelper.sendBroadCastActivityRefresh(ActivityDetail.this,
								"com.almelia.yidudao.action.activity_fresh", actId, "D");
						UIHelper.ToastMessage(ActivityDetail.this, rs.getErrorMessage());
					}
					// Unlike the collect handler, this check is not chained to the one above, so a
					// missing item shows its message and then still passes through the relogin or
					// toast branch.
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ActivityDetail.this, rs.getErrorMessage());
					}
					else{
						UIHelper.ToastMessage(ActivityDetail.this, rs.getErrorMessage());
					}
				}else if(msg.what == -1 && msg.obj != null){
				    ((AppException)msg.obj).makeToast(ActivityDetail.this);
				}
			}
		};
		fetch.start();
	}
	
	private void loadfileMap(final String htmlBody){
		new Thread(){
			public void run(){
				// Captures each anchor's href as group 1 and its link text as group 2, matching
				// lazily so several anchors on one line stay separate.
				Pattern p = Pattern.compile("<a\\s.*?href=\"([^\"]+)\"[^>]*>(.*?)</a>");
				Matcher matcher = p.matcher(htmlBody);
				Map<String, String> fMap = new HashMap<String, String>();
				while(matcher.find()){
					String urlFileName = FileUtils.getFileName(matcher.group(1));
					// Keeps the URL's extension on the link text. If getFileName gives
					// "report.pdf" and the text is "Plan", the map holds "report.pdf" to
					// "Plan.pdf"; a name without a dot gives lastIndexOf -1, so the whole name is
					// appended, as in "Plan.readme".
					String displayFileName = matcher.group(2)+"."+urlFileName.substring(urlFileName
							.lastIndexOf(".")+1);
					fMap.put(urlFileName, displayFileName);
				}
				// The map is handed over only after the whole body is scanned.
				FileUtils.setFileMap(fMap);
			}
		}.start();
	}
	
	private void addCountStatistics(final String type){
		// Created on the calling thread, which is the main thread at both call sites, so the
		// broadcast below runs there.
		final Handler extHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only a read report ("20") for an activity not yet marked read makes other
				// screens mark it read ("R").
				if(type.equals("20") && actEle.getReadFlag()==0){
					UIHelper.sendBroadCastActivityRefresh(ActivityDetail.this,
						    "com.almelia.yidudao.action.activity_fresh", actId, "R");
				}
			}
		};

		new Thread(){
	        public void run(){
	            try {
	            	Result res = appContext.addCountStatistics(type, actId);
	            	// A rejected report is only logged, and an exception only printed; neither
	            	// reaches the user.
	            	if(!res.OK()){
	            		Log.i(ActivityDetail.class.getSimpleName(), res.getErrorMessage());
	            	}else{
	            		extHandler.sendEmptyMessage(1);
	            	}
				} catch (AppException e) {
					e.printStackTrace();
				}
	        }
        }.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the home screen instead of finishing the activity, matching the back
		// button; other keys return false without reaching the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			UIHelper.showHome(this);
			return true;
		}
		return false;
	}
}
