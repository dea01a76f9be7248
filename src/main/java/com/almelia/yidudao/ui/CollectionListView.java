/*
 * Shows two tabbed lists of collected items, activities and news, each a pull-to-refresh list with
 * a load-more footer. Tapping a tab header slides the underline, swaps which list is visible, and
 * loads that list if it is still empty. Each load runs on a new thread that packs a Message for
 * that list's Handler: the item count or an error code, the payload, the list kind in arg1 (1
 * news, 3 activity) and the action in arg2 (0 first load, 1 load more, 2 pull refresh). The
 * handler merges the data through handleLvData and sets the list's tag, which the scroll listener
 * reads as paging state. A broadcast receiver removes or updates items changed elsewhere.
 */
package com.almelia.yidudao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewActivityAdapter;
import com.almelia.yidudao.adapter.ListViewNewsCollectedAdapter;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.ActivityList;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.NewsList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectionListView extends BaseActivity{
	private int screenW;
	/**
	 * Selected tab: 0 is activities, 1 is news. Starting at 1 means the news tab is active on
	 * open.
	 */
	private int column = 1;
	private ImageButton back_btn;
	private AppContext appContext;
	private TextView activityTxt,newsTxt;
	private ImageView  cutline;
	private DataChangeReceiver dataChangeReceiver;
	private ProgressBar prgressBar1;
	private View lvActivity_footer,lvNews_footer;
	private TextView lvActivity_foot_more,lvNews_foot_more;
	private ProgressBar lvActivity_foot_progress,lvNews_foot_progress;
	private PullToRefreshListView  lvActivity,lvNews;
	private ListViewActivityAdapter lvActAdapter;
	private ListViewNewsCollectedAdapter lvNewsAdapter;
	private List<ActivityEle> lvInterestData = new ArrayList<ActivityEle>();
	private List<News> lvNewsData = new ArrayList<News>();
	private Handler lvActivityHandler,lvNewsHandler;
	/**
	 * Item totals received so far: a replacing load sets them and a load-more adds to them.
	 */
	private int lvActivitySumData,lvNewsSumData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_my_collection);
		appContext = (AppContext)getApplication();
		DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
		back_btn = (ImageButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(UIHelper.finish(this));
		cutline = (ImageView)findViewById(R.id.green_cutline);
		ViewGroup.LayoutParams params = cutline.getLayoutParams();
		// The underline covers half the screen, one tab's width. On a 1080-pixel screen it is 540
		// pixels wide.
		params.width = screenW/2;
		cutline.setLayoutParams(params);
		activityTxt = (TextView)findViewById(R.id.activity_collected);
		activityTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(column!=0){
					column = 0;
					activityTxt.setTextColor(Color.parseColor("#61b651"));
					newsTxt.setTextColor(Color.parseColor("#434343"));
					// Slides the underline from the right half back to the left, e.g. x offset 540
					// to 0 on a 1080-pixel screen. Fill-after keeps it there once the animation
					// ends.
					Animation animation = new TranslateAnimation(screenW/2, 0, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(300);
					cutline.startAnimation(animation);
					lvActivity.setVisibility(View.VISIBLE);
					lvNews.setVisibility(View.GONE);
					prgressBar1.setVisibility(View.INVISIBLE);
					// Loads the activity list only on its first display; later switches reuse the
					// data already held.
					if(lvInterestData.isEmpty()){
						loadLvActivityData("F", 0L, 0L, lvActivityHandler, 0);
					}
				}
			}
		});
		newsTxt = (TextView)findViewById(R.id.news_collected);
		newsTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(column!=1){
					column = 1;
					activityTxt.setTextColor(Color.parseColor("#434343"));
					newsTxt.setTextColor(Color.parseColor("#61b651"));
					Animation animation = new TranslateAnimation(0, screenW/2, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(300);
					cutline.startAnimation(animation);
					lvActivity.setVisibility(View.GONE);
					lvNews.setVisibility(View.VISIBLE);
					prgressBar1.setVisibility(View.INVISIBLE);
					if(lvNewsData.isEmpty()){
						loadLvNewsData("F", 0L, 0L, lvNewsHandler, 0);
					}
				}
			}
		});
		// The tab listeners above use lvActivity, lvNews and the handlers, which are only assigned
		// below. This works because taps can only arrive after onCreate returns.
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		initNewsView();
		initActivityView();
		if(lvInterestData.isEmpty()){
			// Since column starts at 1, the news list is the one loaded here, with action 0 so the
			// centre progress bar shows.
			loadLvNewsData("F", 0L, 0L, lvNewsHandler, 0);
		}
		dataChangeReceiver = new DataChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.almelia.yidudao.action.news_option");
		intentFilter.addAction("com.almelia.yidudao.action.activity_collected");
		// The receiver stays registered for the activity's whole life and is removed in onDestroy.
		this.registerReceiver(dataChangeReceiver, intentFilter);
	}
	private void initActivityView(){
		lvActAdapter = new ListViewActivityAdapter(this,lvInterestData);
        lvActivity_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvActivity_footer.setBackgroundResource(R.color.white);
        lvActivity_foot_more = (TextView)lvActivity_footer.findViewById(R.id.listview_foot_more);
        lvActivity_foot_progress = (ProgressBar)lvActivity_footer.findViewById(R.id.listview_foot_progress);
        
        lvActivity_foot_more.setVisibility(View.INVISIBLE);
		lvActivity_foot_progress.setVisibility(View.INVISIBLE);
        
        lvActivity = (PullToRefreshListView)findViewById(R.id.activity_collected_listview);
        lvActivity.setAdapter(lvActAdapter);
        lvActivity.addFooterView(lvActivity_footer);
        lvActivity.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Position 0 and the footer row are ignored. Otherwise the item comes from the tag
        		// on the row's title TextView, and a null tag opens nothing.
        		if(position==0||view==lvActivity_footer) return;
				TextView tv = (TextView)view.findViewById(R.id.activity_title);
				ActivityEle act = (ActivityEle)tv.getTag();				
				if(act!=null)
					UIHelper.showActivityDetail(view.getContext(), act);
			}
		});
        lvActivity.setOnScrollListener(new AbsListView.OnScrollListener(){
        	public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scroll events are forwarded so the pull-to-refresh list can track its own header
				// state.
				lvActivity.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvActivity.onScrollStateChanged(view, scrollState);
				//数据为空--不用继续下面代码了
				if(lvInterestData.isEmpty()) return;
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The end is reached only when the footer is the last visible row. Any
					// exception counts as not at the end.
					if(view.getPositionForView(lvActivity_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				int lvDataState = StringUtils.toInt(lvActivity.getTag());
				//tag 1: more data available, 2: loading
				if(scrollEnd && lvDataState==1)
				{
					// Tag 2 marks a load in flight. No second request starts until the handler
					// sets the tag back to 1.
					lvActivity.setTag(2);
					lvActivity_foot_more.setText(R.string.load_ing);
					lvActivity_foot_more.setVisibility(View.VISIBLE);
					lvActivity_foot_progress.setVisibility(View.VISIBLE);				
					int startHours = lvInterestData.get(lvInterestData.size()-1).getStartHours();		
					int endHours = lvInterestData.get(lvInterestData.size()-1).getEndHours();
					// The last item's query id is sent as maxId when it has positive start or end
					// hours, and as minId otherwise.
					long maxId =0;
					long minId =0;
					// Example: if the last item has start hours 2, its query id goes out as maxId
					// with minId 0. If both hours are 0, it goes out as minId with maxId 0.
					if(startHours>0 || endHours>0){
						maxId = lvInterestData.get(lvInterestData.size()-1).getQueryId();
					}else{
						minId = lvInterestData.get(lvInterestData.size()-1).getQueryId();
					}
					loadLvActivityData("F", minId, maxId, lvActivityHandler, 1);					
				}			
			}        	
        });
        
        lvActivity.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			public void onRefresh() {
				// Action 2 reloads from scratch with both ids 0. The handler then replaces the
				// list and finishes the refresh header.
				loadLvActivityData("F", 0, 0, lvActivityHandler, 2);
			}
        });
        // Built here on the main thread, so its messages are handled there too. All list changes
        // therefore happen on the UI thread.
        lvActivityHandler = this.getLvHandler(lvActivity, lvActAdapter, lvActivity_foot_more, lvActivity_foot_progress, 20);
	}
	private void initNewsView(){
		lvNewsAdapter = new ListViewNewsCollectedAdapter(this,lvNewsData,R.layout.news_listitem);
        lvNews_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvNews_footer.setBackgroundResource(R.color.white);
        lvNews_foot_more = (TextView)lvNews_footer.findViewById(R.id.listview_foot_more);
        lvNews_foot_progress = (ProgressBar)lvNews_footer.findViewById(R.id.listview_foot_progress);
        
        lvNews_foot_more.setVisibility(View.INVISIBLE);
        lvNews_foot_progress.setVisibility(View.INVISIBLE);
        
        lvNews = (PullToRefreshListView)findViewById(R.id.news_collected_listview);
        lvNews.setAdapter(lvNewsAdapter);
        lvNews.addFooterView(lvNews_footer);
        
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// A row can be a bare TextView tagged with the News item, or a layout whose
	        	// news_title view holds the tag.
	        	if(position==0||view==lvNews_footer) return;
	        	News news = null;
				if(view instanceof TextView)
					news = (News)view.getTag();
				else{
					TextView tv = (TextView)view.findViewById(R.id.news_title);
					news = (News)tv.getTag();
				}				
				if(news!=null)
					UIHelper.showNewsDetail(view.getContext(), news);
			}
		});
        
        lvNews.setOnScrollListener(new AbsListView.OnScrollListener(){
	        public void onScroll(AbsListView view, int firstVisibleItem,
	        		int visibleItemCount, int totalItemCount) {
				lvNews.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvNews.onScrollStateChanged(view, scrollState);
				//数据为空--不用继续下面代码了
				if(lvNewsData.isEmpty()) return;
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if(view.getPositionForView(lvNews_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				int lvDataState = StringUtils.toInt(lvNews.getTag());
				if(scrollEnd && lvDataState==1)
				{
					lvNews.setTag(2);
					lvNews_foot_more.setText(R.string.load_ing);
					lvNews_foot_more.setVisibility(View.VISIBLE);
					lvNews_foot_progress.setVisibility(View.VISIBLE);
					// The last shown news id becomes minId for the next page. The zero fallback
					// only guards an empty list, which the early return above already excludes.
					long minId = lvNewsData.size()>0 ? lvNewsData.get(lvNewsData.size()-1).getId():0;
					loadLvNewsData("F", minId, 0, lvNewsHandler, 1);				
				}				
			}        	
        });
        
        lvNews.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			public void onRefresh() {
				loadLvNewsData("F", 0, 0, lvNewsHandler, 2);
			}
        });
        
        lvNewsHandler = this.getLvHandler(lvNews, lvNewsAdapter, lvNews_foot_more, lvNews_foot_progress, 20);
	}
	private void loadLvActivityData(String catalog,long minId,long maxId,final Handler handler,final int action)
	{
		// Only the first load (action 0) shows the centre progress bar. Load-more uses the footer
		// and refresh uses the list header.
		if(action==0) prgressBar1.setVisibility(View.VISIBLE);
		
		new Thread(){
			public void run() {
				Message msg = new Message();				
				try {
					// Network work runs off the UI thread. The result travels back only through
					// the Message, never by touching the lists directly.
					ActivityList list = appContext.getActivityList(catalog,null,"", minId , maxId ,action,true);
					Result rs = list.getValidate();
					if(rs.OK()){
						msg.what = list.getActivityCount();
						msg.obj = list;
					}else{
						// -2 means the server answered but refused, and the Result is passed
						// along. -1 below means an AppException was thrown.
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
		            msg.obj = e;
				}
				// arg1 = 3 tells handleLvData the payload is an ActivityList.
				msg.arg1 = 3;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	private void loadLvNewsData(String type,long minId, long maxId,final Handler handler,final int action)
	{
		if(action==0) prgressBar1.setVisibility(View.VISIBLE);
		
        new Thread(){
        	public void run() {
        		Message msg = new Message();
        		try {
        			NewsList list = appContext.getNewsList(type,"","",minId, maxId, action,true);
        			Result rs = list.getValidate();
					if(rs.OK()){
						msg.what = list.getNewsCount();					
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
        		// arg1 = 1 marks a NewsList payload.
        		msg.arg1 = 1;
        		msg.arg2 = action;
				handler.sendMessage(msg);    			
        	}        	
        }.start();
	}	
	private Handler getLvHandler(final PullToRefreshListView lv,final BaseAdapter adapter,final TextView more,final ProgressBar progress,final int pageSize){
		return new Handler(){
			public void handleMessage(Message msg) {
				// Hides the centre progress bar only for the first-load action that showed it.
				if(msg.arg2==0)
            		prgressBar1.setVisibility(View.INVISIBLE);
				
				//list tag: 1 more data, 3 all loaded, 4 empty
				if(msg.what >= 0){
					handleLvData(msg.what, msg.obj, msg.arg1,msg.arg2);
					// A short page means nothing more to fetch. E.g. 12 items with pageSize 20
					// gives tag 3 and the "full" text. Exactly 20 keeps paging open with tag 1. A
					// count above 20 matches neither branch, so the tag and footer text stay as
					// they were.
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what==-1){
					//有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// Tag 1 lets a later scroll to the end retry the failed page.
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(CollectionListView.this);
				}else if(msg.what==-2){
					// A refused page leaves paging open, as an exception does: a later scroll retries.
					lv.setTag(1);
					more.setText(R.string.load_error);
            		Result rs = (Result)msg.obj;
            		if(rs.isShouldReLogin()){
            			UIHelper.showShouldLoginDialog(CollectionListView.this, rs.getErrorMessage());
            		}else{
            			UIHelper.ToastMessage(CollectionListView.this, rs.getErrorMessage());
            		}
            	}
				// Checked after every result, errors included. An empty adapter gets tag 4 and a
				// blank footer whatever the branch above set.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				// The footer spinner is hidden in every case, including errors.
				progress.setVisibility(ProgressBar.GONE);
				if(msg.arg2==2){		
					// A pull refresh closes its header with the refresh text plus the current time
					// formatted by dateFormaterYS, then scrolls to the top.
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				}else if(msg.arg2==3){
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	private void handleLvData(int what,Object obj,int objtype,int actiontype){
		// Actions 0, 2 and 3 replace the held list with the fetched page. Action 1 appends only
		// items whose id is not yet present.
		switch (actiontype) {
			case 0:
			case 2:
			case 3:
				// Counts fetched items not already shown. Example: shown ids {5, 6} and fetched
				// ids {4, 5, 6} give newdata 1.
				int newdata = 0;//新加载数据-只有刷新动作才会使用到
				switch (objtype) {
					case 1:
						NewsList nlist = (NewsList)obj;
						lvNewsSumData = what;
						if(actiontype == 2){
							if(lvNewsData.size()>0){
								for(News news1 : nlist.getNewslist()){
									boolean b = false;
									for(News news2 : lvNewsData){
										if(news1.getId()==news2.getId()){
											b= true;
											break;
										}
									}
									if(!b) newdata++;
								}
							}
						}
						// The list object is cleared and refilled in place, not replaced, because
						// the adapter was built around this same List instance.
						lvNewsData.clear();//先清除原有数据
						lvNewsData.addAll(nlist.getNewslist());
						break;					
					case 3:
						ActivityList actlist = (ActivityList)obj;
						lvActivitySumData = what;
						if(actiontype == 2){
							if(lvInterestData.size()>0){
								for(ActivityEle act1:actlist.getActivitylist()){
									boolean b =false;
									for(ActivityEle act2:lvInterestData){
										if(act1.getActivityId()==act2.getActivityId()){
											b = true;
											break;
										}
									}
									if(!b) newdata++;
								}
							}
						}
						lvInterestData.clear();//先清除原有数据
						lvInterestData.addAll(actlist.getActivitylist());
						break;
				}
                  
				break;
			case 1:
				switch (objtype) {
					case 1:
						NewsList newslist = (NewsList)obj;
						// Load-more adds to the running total instead of resetting it.
						lvNewsSumData += what;
						// The duplicate check compares each fetched item against every held item,
						// so a page overlapping earlier results adds only its new ids.
						if(lvNewsData.size()>0){
							for(News news1 : newslist.getNewslist()){
								boolean b =false;
								for(News news2 : lvNewsData){
									if(news1.getId()==news2.getId()){
										b = true;
										break;
									}
								}
								if(!b) lvNewsData.add(news1);
							}
						}else{
							lvNewsData.addAll(newslist.getNewslist());
						}
						
						break;						
					case 3:
						ActivityList actlist =(ActivityList) obj;
						lvActivitySumData += what;
						if(lvInterestData.size()>0){
							for(ActivityEle act1:actlist.getActivitylist()){
								boolean b =false;
								for(ActivityEle act2:lvInterestData){
									if(act1.getActivityId()==act2.getActivityId()){
										b = true;
										break;
									}
								}
								// Activities are matched by activity id, not query id. Query id
								// only drives paging.
								if(!b) lvInterestData.add(act1);
							}
						}else{
							lvInterestData.addAll(actlist.getActivitylist());
						}
						break;
				}
				break;
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a failure in onCreate before the receiver was created.
		if(dataChangeReceiver!=null){
			unregisterReceiver(dataChangeReceiver);
		}
	}
	/**
	 * onReceive runs on the main thread, the same thread as the list handlers, so it can change
	 * the lists and adapters directly.
	 */
	public class DataChangeReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two actions added to the filter in onCreate reach this method.
			if(action.equalsIgnoreCase("com.almelia.yidudao.action.activity_collected")){
				long actId = intent.getLongExtra("actId", 0);
				// Only flag 0 removes the activity. Other flag values leave the list as it is.
				int flag = intent.getIntExtra("flag", 0);
				for(ActivityEle act:lvInterestData){
					if(act.getActivityId()==actId){
						if(flag==0){
							lvInterestData.remove(act);
							lvActAdapter.notifyDataSetChanged();
							// Breaking right after remove stops the for-each from advancing over a
							// changed list, which would throw ConcurrentModificationException.
							break;
						}
					}
				}
			}else if(action.equalsIgnoreCase("com.almelia.yidudao.action.news_option")){
				long newsId = intent.getLongExtra("newsId", 0);
				int type = intent.getIntExtra("type", 0);
				int value = intent.getIntExtra("value", 0);
				for(News news:lvNewsData){
					if(news.getId()==newsId){
						// type 1 removes the news item, type 2 adds one read, and type 3 adds
						// value to the reply count. The break below also ends the loop after a
						// removal.
						if(type==1)
							lvNewsData.remove(news);
						else if(type==2)
							news.setReadCount(news.getReadCount()+1);
						else if(type==3)
							news.setReplyCount(news.getReplyCount()+value);
						lvNewsAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
}
