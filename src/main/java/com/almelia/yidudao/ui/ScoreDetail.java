/*
 * Shows the logged-in user's credit balance, opens the credit mall in CreditActivity, and lists
 * credit records in a pull-to-refresh list that loads page by page. Each load calls
 * loadLvRecordsData on a worker thread, which posts a Message to the handler built by
 * getLvHandler. On the main thread, that handler calls handleLvData to merge the records into
 * lvRecordsData, the list the adapter reads, and then updates the adapter and the footer. The
 * Message carries the record count or a negative error code in what, data kind 10 in arg1 and the
 * action in arg2. The list view's tag holds the load state: 1 can load more, 2 loading, 3 all
 * loaded, 4 empty.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewScoreAdapter;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.Score;
import com.almelia.yidudao.bean.ScoreList;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * 积分明细页面
 *
 */
public class ScoreDetail extends BaseActivity {

	private AppContext appContext;
	private TextView exchange_txt;
	
	private TextView score_content;	//积分内容
	private ProgressBar progressBar1;
	private PullToRefreshListView lvRecords;	//积分记录列表
	private ListViewScoreAdapter lvRecordsAdapter; 
	/**
	 * Backing list handed to the adapter; handleLvData changes it in place, and the change shows
	 * only after the handler calls notifyDataSetChanged.
	 */
	private List<Score> lvRecordsData = new ArrayList<Score>();  
	private View lvRecords_footer;
	private TextView lvRecords_foot_more;
	private ProgressBar lvRecords_foot_progress;
	private Handler lvRecordsHandler;
	/**
	 * Running total of record counts received: set on an initial load or refresh, and increased by
	 * each scroll-loaded page.
	 */
	private int lvRecordsSumData;
	
	private ImageButton score_dtl_btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_detail);
		appContext = (AppContext)getApplication();
		final User user = appContext.getLoginInfo();
		
		score_dtl_btn_back = (ImageButton) findViewById(R.id.score_dtl_btn_back);
		score_dtl_btn_back.setOnClickListener(UIHelper.finish(this));
		score_content = (TextView) findViewById(R.id.score_content);
		// The balance comes from the User returned by getLoginInfo and is set only once here; it
		// is not reloaded with the record list.
		score_content.setText(StringUtils.getDoubleString(user.getCreditsCount()));
		
		//兑换积分
		exchange_txt = (TextView) findViewById(R.id.exchange_txt);
		exchange_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ScoreDetail.this, CreditActivity.class); // 跳转
				intent.putExtra("navColor", "#60b93d");
				intent.putExtra("titleColor", "#ffffff");
				// The mall URL passes the user's id and token as the query parameters u and t.
				intent.putExtra("url", URLs.getHttpHost()+"pub/mall/m.jsp?u="+user.getUid()+"&t="+user.getTokenId());
				startActivity(intent);
				
				// Each click builds a new listener and assigns it to the static
				// CreditActivity.creditsListener, replacing any earlier one.
				CreditActivity.CreditsListener creditsListener = new CreditActivity.CreditsListener() {
					@Override
					public void onShareClick(WebView webView, String url,
							String thumbnail, String title, String summary) {
						new AlertDialog.Builder(webView.getContext())
					    .setTitle("分享信息")
					    .setItems(new String[] { "标题：" + title, "副标题：" + summary,
								"缩略图地址：" + thumbnail, "链接：" + url },
								null).setNegativeButton("确定", null).show();
					}
					@Override
					public void onLoginClick(WebView webView, String tourl) {
						// Both buttons have null listeners, so either one only closes the dialog.
						new AlertDialog.Builder(webView.getContext())
					    .setTitle("跳转登录")
					    .setMessage("跳转到登录页面？")
					    .setPositiveButton("是", null).setNegativeButton("否", null).show();
					}
					
					@Override
					public void onCopyCode(WebView webView, String code) {
						new AlertDialog.Builder(webView.getContext())
						.setTitle("复制券码")
						.setMessage("已复制，券码为："+code)
						.setPositiveButton("是", null)
						.setNegativeButton("否", null).show();
					}
					
					@Override
					public void onLocalRefresh(WebView mWebView, String credits) {
						// The credits value is only shown in a toast; score_content is not updated
						// here.
						Toast.makeText(getApplicationContext(), "触发本地刷新积分："+credits,
								 Toast.LENGTH_SHORT).show();
					}
				};
				CreditActivity.creditsListener = creditsListener;
			}
		});
		
		//加载进度条
		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		// Made visible only for the initial load (action 0), and hidden again when the handler
		// gets a reply with arg2 0.
		progressBar1.setVisibility(View.INVISIBLE);
		
		//积分记录列表
		lvRecordsAdapter = new ListViewScoreAdapter(this, lvRecordsData, R.layout.score_listitem);
		lvRecords_footer = getLayoutInflater().inflate(R.layout.listview_footer, null); 
		lvRecords_footer.setBackgroundResource(R.color.white);  
		lvRecords_foot_more = (TextView)lvRecords_footer.findViewById(R.id.listview_foot_more);
		lvRecords_foot_progress = (ProgressBar)lvRecords_footer.findViewById(R.id.listview_foot_progress);
		lvRecords_foot_more.setVisibility(View.INVISIBLE);
		lvRecords_foot_progress.setVisibility(View.INVISIBLE);
		lvRecords = (PullToRefreshListView)findViewById(R.id.frame_records_listview);
		lvRecords.getHeadView().setVisibility(View.INVISIBLE);
		lvRecords.addFooterView(lvRecords_footer);//添加底部视图  必须在setAdapter前
		lvRecords.setAdapter(lvRecordsAdapter);
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击头部、底部栏无效
				if(position == 0 || view == lvRecords_footer) return;
			}
		});
		lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passed on to PullToRefreshListView first, so it still runs when the data is
				// empty and the method returns early.
				lvRecords.onScrollStateChanged(view, scrollState);
				//数据为空不滚动加载
				if(lvRecordsData.isEmpty()) return;
			
				//判断是否滚动到底部
				boolean scrollEnd = false;
				// Any exception while locating the footer counts as not being at the end, so no
				// load starts.
				try {
					if(view.getPositionForView(lvRecords_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// Reads the state tag that the handler set after the previous reply.
				int lvDataState = StringUtils.toInt(lvRecords.getTag());
				// 1：可加载更多
				if(scrollEnd && lvDataState==1)
				{
					// 2：加载中
					lvRecords.setTag(2);
					// Tag 2 is set just above, before the thread starts, so scroll events during
					// the load fail the tag 1 test and cannot start a second request.
					lvRecords_foot_more.setText(R.string.load_ing);
					lvRecords_foot_more.setVisibility(View.VISIBLE);
					lvRecords_foot_progress.setVisibility(View.VISIBLE);
					// The last held record's creId becomes minId for the next page; for example,
					// records ending at creId 120 request with minId 120 and maxId 0.
					long lvcId = lvRecordsData.size() > 0 ? lvRecordsData.get(lvRecordsData.size()-1).getCreId() : 0;
					loadLvRecordsData(lvcId,0,lvRecordsHandler,1);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
    	});
		lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Action 2 makes no request: the worker posts code -3, which the handler uses only
				// to end the refresh and show the update time.
				loadLvRecordsData(0,0,lvRecordsHandler,2);
			}
		});
		// Built after the listeners are set, which is fine because they read the field only when
		// they fire; the initial load below needs it to exist.
		lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter, lvRecords_foot_more, lvRecords_foot_progress, 20);
		loadLvRecordsData(0, 0, lvRecordsHandler,0);
		
		
	}
	
	/**
	 * 线程加载积分记录数据
	 * @param action 0：初始化，1：滚动加载，2：下拉刷新
	 */
	private void loadLvRecordsData(final long minId, final long maxId, final Handler handler, final int action)
	{
		if(action == 0)
			progressBar1.setVisibility(View.VISIBLE);
		new Thread(){
		public void run() {
				Message msg = new Message();
				if(action == 2){
					// Code -3 matches none of the handler's data or error branches, so only its
					// common tail runs.
					msg.what = -3;
					msg.arg1 = 10;
					msg.arg2 = action;
					handler.sendMessage(msg);
					return;
				}else{ 
					try {
						ScoreList list = appContext.getScoreList(minId,maxId,0);
						//处理listview数据
						Result rs = list.getValidate();
						if(rs.OK()){
							// On success, what holds the number of records returned, which the
							// handler compares with the page size of 20.
							msg.what = list.getScoreListCount();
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
					// Set after the try, so success, failure and exception replies all carry the
					// data kind and the action.
					msg.arg1 = 10;
					msg.arg2 = action;
					handler.sendMessage(msg);
				}
			}
		}.start();	
	}
	
	/**
	 * listview数据加载-handler方法
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		// A no-argument Handler binds to the looper of the creating thread, here the main thread
		// from onCreate, so handleMessage can touch views.
		return new Handler() {
			public void handleMessage(Message msg) {
				if(msg.arg2==0)
					progressBar1.setVisibility(View.INVISIBLE);
				if(msg.what >= 0){
					ScoreDetail.this.handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					// With pageSize 20, a page of 7 sets tag 3 and shows the full text, while
					// exactly 20 sets tag 1 so the next scroll to the footer loads more.
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
					//有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// Both error branches reset the tag to 1, so scrolling to the footer again
					// retries the load.
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(ScoreDetail.this);
				}else if(msg.what == -2){
					//请求失败--需要重新登录或弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result)msg.obj;
					// A Result that needs a new login gets the login dialog; any other failure
					// only shows its message as a toast.
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ScoreDetail.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(ScoreDetail.this, rs.getErrorMessage());
					}
				}
				// Runs after every reply, so an empty list ends in state 4 with a blank footer
				// even after an error.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Action 2 ends the refresh with the update time added, action 3 ends it without
				// text, and both scroll back to the top.
				if(msg.arg2==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				}else if(msg.arg2==3){
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * listview数据处理方法
	 */
	private void handleLvData(int what,Object obj,int objtype,int actiontype)
	{
		// Actions 0, 2 and 3 replace the whole list with the reply, while action 1 appends to it;
		// only data kind 10 is handled, and any other kind leaves the list unchanged.
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			int newdata = 0;//新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 10:
				ScoreList recordslist = (ScoreList)obj;
				lvRecordsSumData = what;
				if(actiontype == 2){
					// New records are counted by creId: for example, held ids 9, 8, 7 and a reply
					// of 11, 10, 9 give newdata 2. With an empty list, the reply count is used.
					if(lvRecordsData.size() > 0){
						for(Score record1 : recordslist.getScoreList()){
							boolean b = false;
							for(Score record2 : lvRecordsData){
								if(record1.getCreId() == record2.getCreId()){
									b = true;
									break;
								}
							}
							if(!b) newdata++;
						}
					}else{
						newdata = what;
					}
				}
				// Cleared only after counting, because the count compares against the old
				// contents.
				lvRecordsData.clear();//先清除原有数据
				lvRecordsData.addAll(recordslist.getScoreList());
				break;
			}
			if(actiontype == 2){
				if(newdata > 0){
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				}else{
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				}
			}
			break;
		case 1:
			switch (objtype) {
			case 10:
				ScoreList recordslist = (ScoreList)obj;
				lvRecordsSumData += what;
				// Appends only records whose creId is not already held: for example, held 5, 4, 3
				// and a page of 3, 2, 1 appends 2 and then 1, keeping reply order. Each check
				// scans the whole list.
				if(lvRecordsData.size() > 0){
					for(Score record1 : recordslist.getScoreList()){
						boolean b = false;
						for(Score record2 : lvRecordsData){
							if(record1.getCreId() == record2.getCreId()){
								b = true;
								break;
							}
						}
						if(!b) lvRecordsData.add(record1);
					}
				}else{
					lvRecordsData.addAll(recordslist.getScoreList());
				}
				break;
			}
			break;
		}
	}
}
