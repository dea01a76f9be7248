/*
 * Shows the comments of one news item, whose id comes from the "newsId" intent extra, and lets the
 * user post a comment, reply to one, or toggle a praise on it. Each network call runs on its own
 * Thread and posts a Message to a Handler created on the main thread, so all list and view changes
 * happen there. For loads, what holds the fetched count (or -1 for an exception, -2 for a failed
 * result), arg1 holds the data type 7 and arg2 holds the action. The list's tag holds its paging
 * state, read by the scroll listener and written by the load handler. Unsent drafts live in the
 * app memory cache under "cmt_of_news_<newsId>", or that key plus "_<reId>" for a reply, and the
 * shadow view's visibility marks whether the composer is open.
 */
package com.almelia.yidudao.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewCommentAdapter;
import com.almelia.yidudao.bean.Comment;
import com.almelia.yidudao.bean.CommentList;
import com.almelia.yidudao.bean.CommentResult;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.CallBackRelativeLayout;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsCommentListView extends BaseActivity {

	/**
	 * Log tag; in the code shown it is used only by the null-reply log in putComments.
	 */
	private static final String TAG = "USERDISCOVERY";
	private ImageButton btnBack;
	private CallBackRelativeLayout commentsLay;
	private LinearLayout commentsSendLay;
	private ImageView shadowView;
	
	private PullToRefreshListView lvComments;
	private View lvComments_footer;
	private TextView lvComments_foot_more;
	private ProgressBar lvComments_foot_progress;
	/**
	 * Backing list shared by reference with the adapter, so every change here must be followed by
	 * notifyDataSetChanged; it is only changed inside Handlers on the main thread.
	 */
	private List<Comment> lvCommentsData = new ArrayList<Comment>();
	private ListViewCommentAdapter lvCommentsAdapter;
	/**
	 * Assigned at the end of initCommentsListView, which onCreate calls, so it is set before
	 * onResume first uses it.
	 */
	private Handler lvCommentsHandler;
	/**
	 * Count from the last full load plus the counts of every scroll page added after it.
	 */
	private int lvCommentsSumData;
	/**
	 * Given to the adapter: what 1 with a TextView in obj asks for a praise toggle, and what 2
	 * with a Comment in obj opens a reply to that comment.
	 */
	private Handler mhandler;// 消息处理

	private Button sendBtn;
	private EditText editTxt;
	private ProgressBar prgressBar;
	private ProgressBar prgressBarFresh;
	private AppContext appContext;
	private long newsId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frame_news_comments_lst);
		
		appContext = (AppContext) getApplication();
		
		// With no extra, newsId is 0 and every request and draft key uses 0.
		newsId = getIntent().getLongExtra("newsId", 0l);
		
		btnBack = (ImageButton) findViewById(R.id.comments_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before finish so it does not stay open over the previous
				// screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentsSendLay.getWindowToken(), 0);
			
				finish();
			}
		});
		
		commentsLay = (CallBackRelativeLayout) findViewById(R.id.news_comment_layout);
		
		prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar.setVisibility(View.GONE);
		prgressBarFresh = (ProgressBar) findViewById(R.id.prgressBarFresh);
		prgressBarFresh.setVisibility(View.GONE);
		
		commentsSendLay = (LinearLayout) findViewById(R.id.comments_send_lay);
		
		shadowView = (ImageView) findViewById(R.id.shadow_view);
		
		shadowView.setVisibility(View.GONE);
		// Tapping the shadow closes the composer; the draft is saved under the reply key while
		// sendBtn's tag holds a reply target, otherwise under the news key.
		shadowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Empty text is not written, so an older draft under the same key is kept.
				if(!StringUtils.isEmpty(editTxt.getText().toString())){
					if(sendBtn.getTag() != null){
						appContext.setMemCache("cmt_of_news_"+newsId+"_"+((Comment)sendBtn.getTag()).getReId(), editTxt.getText().toString());
					}else{
						appContext.setMemCache("cmt_of_news_"+newsId, editTxt.getText().toString());
					}
				}
				
				// Clearing the tag and hint drops the reply target, so the next open starts a
				// top-level comment.
				sendBtn.setTag(null);
				editTxt.setHint("发表我的看法");
				
				v.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentsSendLay.getWindowToken(), 0);
				
			}
		});
		
		editTxt = (EditText) findViewById(R.id.edit_txt);
		editTxt.setHint("发表我的看法");
		editTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only restores the top-level draft when the composer is closed; while the shadow
				// is visible the current text is left untouched.
				if(hasFocus && shadowView.getVisibility() == View.GONE){
					String hisText = (String) appContext.getMemCache("cmt_of_news_"+newsId);
					
					if(!StringUtils.isEmpty(hisText)){
						editTxt.setText(hisText);
						editTxt.setSelection(hisText.length());
					}else{
						editTxt.setText("");
					}
					shadowView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		editTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same restore as the focus listener, for taps on a field that already has focus,
				// where no focus change fires.
				if(shadowView.getVisibility() == View.GONE){
					String hisText = (String) appContext.getMemCache("cmt_of_news_"+newsId);
					
					if(!StringUtils.isEmpty(hisText)){
						editTxt.setText(hisText);
						editTxt.setSelection(hisText.length());
					}else{
						editTxt.setText("");
					}
					
					shadowView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		sendBtn = (Button) findViewById(R.id.send_btn);
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (editTxt.getText().length() == 0) {
					UIHelper.ToastMessage(NewsCommentListView.this, R.string.comment_content_not_empty);
					return;
				}
				
				// A null tag means a top-level comment; a Comment tag is the comment being replied
				// to.
				Comment comm = (Comment) v.getTag();
				putComments(comm);
			}
		});
		
		initCommentsListView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Loading only when empty makes the first resume run the initial load (action 0) and keeps
		// later resumes from refetching.
		if(lvCommentsData.isEmpty()){
			loadLvCommentsData(0, 0, lvCommentsHandler, 0);
		}
	}
	
	/**
	 * 评论LISTVIEW
	 */
	private void initCommentsListView() {
		
		mhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					setFavor((TextView)msg.obj);
				}else  if(msg.what == 2){
					Comment comm = (Comment) msg.obj;
					
					sendBtn.setTag(comm);
					// Loads the draft saved for this reply target, keyed by the target's reId.
					String s = (String) appContext.getMemCache("cmt_of_news_"+newsId+"_"+((Comment)sendBtn.getTag()).getReId());
					
					if(!StringUtils.isEmpty(s)){
						editTxt.setText(s);
					}else{
						editTxt.setText("");
					}
					editTxt.setHint("回复"+comm.getUserNickname()+":");
					editTxt.setSelection(editTxt.getText().length());
					// Shown before the focus, so the focus listener keeps the reply draft.
					shadowView.setVisibility(View.VISIBLE);
					editTxt.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					
					// Both calls are made so the keyboard opens even when requestFocus alone does
					// not bring it up.
					imm.showSoftInput(editTxt, InputMethodManager.SHOW_FORCED);  
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  
				}
			};
		};
		
		// 评论列表
		lvComments = (PullToRefreshListView) findViewById(R.id.frame_listview_comments);
		// The adapter gets mhandler so its rows can ask for praise toggles and replies.
		lvCommentsAdapter = new ListViewCommentAdapter(this, newsId, lvComments, lvCommentsData, R.layout.comment_listitem, mhandler);
		lvComments_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvComments_foot_more = (TextView) lvComments_footer.findViewById(R.id.listview_foot_more);
		lvComments_foot_progress = (ProgressBar) lvComments_footer.findViewById(R.id.listview_foot_progress);
		
		lvComments_foot_more.setVisibility(View.INVISIBLE);
		lvComments_foot_progress.setVisibility(View.INVISIBLE);
		
		lvComments.addFooterView(lvComments_footer);// 添加底部视图 必须在setAdapter前
		lvComments.setAdapter(lvCommentsAdapter);
		lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) { 
				// 点击头部、底部栏无效
				if (position == 0 || view == lvComments_footer) return;
				
				TextView comment = (TextView) view.findViewById(R.id.comment_content);
				Comment _comm = (Comment) comment.getTag();
			}
		});
		lvComments.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh list can track scroll state for its header.
				lvComments.onScrollStateChanged(view, scrollState);
				// 数据为空--不用继续下面代码了
				if (lvCommentsData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer being the last visible position means the user has scrolled to
					// the end.
					if (view.getPositionForView(lvComments_footer) == view
							.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
				}

				// 列表状态: 1 可加载更多, 2 加载中
				int lvDataState = StringUtils.toInt(lvComments.getTag());
				if (scrollEnd && lvDataState == 1) {
					// State 2 is set before the request so more scroll events do not start a
					// second page load until the handler sets state 1 or 3.
					lvComments.setTag(2);
					lvComments_foot_more.setText(R.string.load_ing);
					lvComments_foot_more.setVisibility(View.VISIBLE);
					lvComments_foot_progress.setVisibility(View.VISIBLE);
					
					// The last loaded comment's reId is the cursor for the next page; if it is
					// 120, the call asks for minId 120 with action 1.
					long minId = lvCommentsData.get(lvCommentsData.size() - 1).getReId();
					loadLvCommentsData(minId, 0, lvCommentsHandler, 1);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvComments.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvComments.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh reloads from the start (minId 0) with action 2, which replaces the list
				// and reports how many comments are new.
				loadLvCommentsData(0, 0, lvCommentsHandler, 2);
			}
		});
		// With a page size of 20, a result of exactly 20 means more may exist and fewer means all
		// are loaded.
		lvCommentsHandler = this.getLvHandler(lvComments, lvCommentsAdapter,
				lvComments_foot_more, lvComments_foot_progress,
				20);
	}
	
	private void setFavor(final TextView view){
		// The Comment to toggle comes from the view's tag, set by the adapter.
		final Comment comm = (Comment) view.getTag();
		prgressBarFresh.setVisibility(View.VISIBLE);
		
		// Built on the main thread, since setFavor is reached through mhandler, so its callback
		// can change the views.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				prgressBarFresh.setVisibility(View.INVISIBLE);
				if(msg.what > 0){
					// hasPraised still holds the state from before the request, so 0 here means
					// the user just praised and 1 means the praise was removed.
					if(comm.getHasPraised() == 0){
						comm.setRePraiseCount(comm.getRePraiseCount()+1);
						comm.setHasPraised(1);
						view.setText(String.valueOf(comm.getRePraiseCount()));
						
						final Drawable drawable = appContext.getResources().getDrawable(R.drawable.favor_orange);
						// 这一步必须要做,否则不会显示.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
						view.setCompoundDrawables(drawable,null,null,null); 
						view.setBackgroundResource(R.drawable.comment_opt_selector);
						// setBackgroundResource can replace the padding with the background
						// drawable's own, so 8dp horizontal and 2dp vertical padding is set again
						// after it.
						view.setPadding(DisplayUtil.dip2px(NewsCommentListView.this,  8), DisplayUtil.dip2px(NewsCommentListView.this,  2), DisplayUtil.dip2px(NewsCommentListView.this,  8), DisplayUtil.dip2px(NewsCommentListView.this,  2));
					}else{
						comm.setRePraiseCount(comm.getRePraiseCount()-1);
						comm.setHasPraised(0);
						view.setText(String.valueOf(comm.getRePraiseCount()));
						
						final Drawable drawable = appContext.getResources().getDrawable(R.drawable.favor_gray);
						// 这一步必须要做,否则不会显示.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
						view.setCompoundDrawables(drawable,null,null,null); 
						view.setBackgroundResource(R.drawable.comment_opt_selector);
						view.setPadding(DisplayUtil.dip2px(NewsCommentListView.this,  8), DisplayUtil.dip2px(NewsCommentListView.this,  2), DisplayUtil.dip2px(NewsCommentListView.this,  8), DisplayUtil.dip2px(NewsCommentListView.this,  2));
					}
					
				}else if(msg.what == 0){
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(view.getContext(), rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(view.getContext(), rs.getErrorMessage());
					}
				}else if(msg.what == -1){
					((AppException)msg.obj).makeToast(view.getContext());
				}
			};
		};
		
		new Thread(){
			public void run() {
				Message msg = new Message();
				// what starts at 0; on a failed result obj holds the Result, and -1 carries the
				// AppException.
				msg.what = 0;
				try {
					// The last argument asks for the opposite of the current state: "0" to remove
					// an existing praise, "1" to add one.
					Result res = appContext.setFavor("INFO", String.valueOf(newsId), String.valueOf(comm.getReId()), comm.getHasPraised() == 1 ? "0" : "1");
					if(res.OK()){
						msg.what = 1;
					}else{
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
				
			};
		}.start();
	}
	
	/**
	 * 发表评论
	 * @param reComm  回复评论
	 */
	private void putComments(final Comment reComm){
		// A null target is allowed and means a top-level comment; it is only logged.
		if(reComm == null){
			Log.e(TAG, "comm is null");
		}
		final Handler commentHandler = new Handler(){
			public void handleMessage(Message msg) {
				
				prgressBar.setVisibility(View.GONE);
				// Send is re-enabled on every outcome, since it was disabled while the request
				// ran.
				sendBtn.setEnabled(true);
				
				if(msg.what == 1){
					
					Comment comm = (Comment) msg.obj;
					
					// The new comment is put at the top locally instead of reloading the list.
					lvCommentsData.add(0, comm);
					lvCommentsAdapter.notifyDataSetChanged();
					
					editTxt.setText("");
					editTxt.setHint("发表我的看法");
					sendBtn.setTag(null);
					
					// Removes the draft under the same key it was stored under, the reply key or
					// the news key.
					if(reComm != null){
						appContext.removeMemCache("cmt_of_news_"+newsId+"_"+reComm.getReId());
					}else{
						appContext.removeMemCache("cmt_of_news_"+newsId);
					}
					
					shadowView.setVisibility(View.GONE);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentsSendLay.getWindowToken(), 0);
					
					// Makes the list visible if it was hidden.
					if(lvComments.getVisibility()==View.INVISIBLE){//以前没有评论
						lvComments.setVisibility(View.VISIBLE);
					}
					
					UIHelper.sendBroadCastNewsAction(NewsCommentListView.this, "com.almelia.yidudao.action.news_option", newsId, 3, 1);
					
				}else if(msg.what == 0){
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(NewsCommentListView.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(NewsCommentListView.this, rs.getErrorMessage());
					}
				}else if(msg.what == -1){
					((AppException)msg.obj).makeToast(NewsCommentListView.this);
				}
			}
		};
		
		// Send stays disabled until the handler runs, so one tap cannot post twice.
		prgressBar.setVisibility(View.VISIBLE);
		sendBtn.setEnabled(false);
		
		new Thread(){
			public void run() {
				String reContent = editTxt.getText().toString();
				Message msg = commentHandler.obtainMessage();
				try {
					// A top-level comment sends an empty reply id.
					CommentResult cr = appContext.putComment("INFO", String.valueOf(newsId), reComm != null ? String.valueOf(reComm.getReId()) : "", reContent);
					
					if(cr.getValidate().OK()){
						msg.what = 1;
						
						// The local Comment is built from the server's reId and the logged-in user
						// so it can be shown at once.
						Comment nc = new Comment();
						nc.setReId(cr.getReId());
						nc.setReContent(reContent);
						nc.setReTime(StringUtils.toDatetimeString(new Date()));
						nc.setRePraiseCount(0);
						// Top-level comments get target id 0 and an empty target nickname.
						nc.setReTargetReId(reComm != null ? reComm.getReId() : 0L);
						nc.setReTargetNickname(reComm != null ? reComm.getUserNickname() : "");
						User user = appContext.getLoginInfo();
						nc.setUserId(user.getUid());
						nc.setUserNickname(user.getNickName());
						nc.setUserAvatar(user.getAvatar());
						nc.setHasPraised(0);
						
						msg.obj = nc;
					}else{
						msg.what = 0;//评论失败
						msg.obj = cr.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				commentHandler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * 获取listview的初始化Handler
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				
				prgressBarFresh.setVisibility(View.INVISIBLE);
				// A non-negative what is the number of comments returned.
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// 列表状态: 1 可加载更多, 3 已全部加载
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					if(lv.getVisibility()==View.INVISIBLE){
						lv.setVisibility(View.VISIBLE);
					}
				} else if (msg.what == -2) {
					// Resetting to state 1 after a failure lets the next scroll to the end try
					// again.
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(NewsCommentListView.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(NewsCommentListView.this, rs.getErrorMessage());
					}
				}else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(NewsCommentListView.this);
				}
				// Checked after every outcome: an empty adapter sets state 4 and blanks the footer
				// text.
				if (adapter.getCount() == 0) {
					// 列表状态: 4 无数据
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Action 2 finishes the refresh header with the update time; action 3 finishes it
				// without one; both jump back to the top.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} else if (msg.arg2 == 3) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * listview数据处理
	 * @param what 数量
	 * @param obj 数据
	 * @param objtype 数据类型
	 * @param actiontype 操作类型
	 */
	@SuppressWarnings("incomplete-switch")
	private void handleLvData(int what, Object obj, int objtype,
			int actiontype) {
		// Actions 0, 2 and 3 replace the whole list; action 1 appends to it. Only data type 7 is
		// handled.
		int newdata = 0;//新加载数据-只有刷新动作才会使用到
		// 操作类型: 0 初始化, 1 滚动加载, 2 下拉刷新
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			switch (objtype) {
			case 7:
				CommentList commlist = (CommentList) obj;
				lvCommentsSumData = what;
				// New items are counted before the list is replaced, as the count needs the old
				// list; e.g. old reIds {5,4,3} and fetched {7,6,5} give newdata 2.
				if (actiontype == 2) {
					if (lvCommentsData.size() > 0) {
						for (Comment newComm : commlist.getCommentList()) {
							boolean b = false;
							for (Comment oldComm : lvCommentsData) {
								if (newComm.getReId() == oldComm.getReId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						// With an empty list every fetched comment counts as new.
						newdata = what;
					}
				}
				lvCommentsData.clear();// 先清除原有数据
				lvCommentsData.addAll(commlist.getCommentList());
				break;
			}
			if (actiontype == 2) {
				// The new-data toast may play a sound only when comments are new, as set by the
				// app's sound setting.
				if (newdata > 0) {
					NewDataToast.makeText(
						NewsCommentListView.this,
						getString(R.string.new_data_toast_message, newdata),
						appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(NewsCommentListView.this,
							getString(R.string.new_data_toast_none), false).show();
				}
			}
			break;
		case 1:
			switch (objtype) {
			case 7:
				CommentList commlist = (CommentList) obj;
				lvCommentsSumData += what;
				if (lvCommentsData.size() > 0) {
					// Only comments whose reId is not already in the list are appended, so an
					// overlapping page adds no duplicates.
					for (Comment newComm : commlist.getCommentList()) {
						boolean b = false;
						for (Comment oldComm : lvCommentsData) {
							if (newComm.getReId() == oldComm.getReId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvCommentsData.add(newComm);
					}
				} else {
					lvCommentsData.addAll(commlist.getCommentList());
				}
				break;
			}
			break;
		}
	}

	/**
	 * 线程加载listview数据
	 * @param minId
	 * @param maxId
	 * @param handler
	 * @param action
	 */
	private void loadLvCommentsData(final long minId, final long maxId, final Handler handler, final int action){
		// Only the initial load shows the top progress bar; scroll loads use the footer and
		// refresh uses the list header.
		if (action == 0) {
			prgressBarFresh.setVisibility(View.VISIBLE);
		}

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					CommentList list = appContext.getCommentList("INFO", String.valueOf(newsId), minId, maxId, action, true);
					Result rs = list.getValidate();
					if(rs.OK()){
						msg.what = list.getCommentListCount();
						msg.obj = list;
					}else{
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 7 selects the comment-list case in handleLvData, and arg2 passes the action
				// on so the handler knows how to merge and finish.
				msg.arg1 = 7;
				msg.arg2 = action;

				handler.sendMessage(msg);
			}
		}.start();
	}

}
