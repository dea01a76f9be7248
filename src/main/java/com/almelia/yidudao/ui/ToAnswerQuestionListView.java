/*
 * Shows the signed-in user's follow-up questions in a pull-to-refresh list that pages in more rows
 * as the footer scrolls into view. Each load runs on a background thread that calls AppContext,
 * then posts a Message to a Handler built on the UI thread. The Handler passes successful results
 * to handleLvData, which replaces or merges the shared lvQuesData list, and then sets the list's
 * tag state and the footer text. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, drops a question from the list by its id.
 */
package com.almelia.yidudao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewQuestionAdapter;
import com.almelia.yidudao.bean.Question;
import com.almelia.yidudao.bean.QuestionList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *追问的问题列表，当前登录用户的问题列表
 *
 */
public class ToAnswerQuestionListView extends BaseActivity {

	private ImageButton reask_back;

	private PullToRefreshListView lvQues;
	private ListViewQuestionAdapter lvQuesAdapter;
	/**
	 * Backing list shared by the adapter, the Handler and the receiver; it is changed only from
	 * UI-thread callbacks, followed by notifyDataSetChanged.
	 */
	private List<Question> lvQuesData = new ArrayList<Question>();
	private View lvQues_footer;
	private TextView lvQues_foot_more;
	private ProgressBar lvQues_foot_progress;
	private Handler lvQuesHandler;
	
	/**
	 * Replaced by the row count on a first load and increased by each later page's count.
	 */
	private int lvQuesSumData;//查询的数据的总条数
	private int curQuesCatalog = 0;
	
	private AppContext appContext;// 全局Context
	private ReAskDataChangeReceiver dataChangeReceiver;// 追问数据改变广播
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_to_answer_lst);
		//初始化控件数据
		appContext = (AppContext)getApplication();
		
		reask_back = (ImageButton)findViewById(R.id.reask_back);
		reask_back.setOnClickListener(UIHelper.finish(this));
		
		lvQuesAdapter = new ListViewQuestionAdapter(this, lvQuesData, R.layout.question_listitem);
		lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvQues_foot_more = (TextView)lvQues_footer.findViewById(R.id.listview_foot_more);
		lvQues_foot_progress = (ProgressBar)lvQues_footer.findViewById(R.id.listview_foot_progress);
        lvQues_foot_more.setVisibility(View.INVISIBLE);
		lvQues_foot_progress.setVisibility(View.INVISIBLE);
		
		//下拉列表
		lvQues = (PullToRefreshListView)findViewById(R.id.frame_question_listview);
		// The pull header is hidden, but pulling still fires onRefresh, which only ends the
		// refresh animation (see loadLvQuesData).
		lvQues.getHeadView().setVisibility(View.INVISIBLE);//设置下拉的头不显示
		lvQues.addFooterView(lvQues_footer);
		lvQues.setAdapter(lvQuesAdapter);
		lvQues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list's header row and the footer holds no question, so neither
				// opens a chat.
				if(position == 0 || view == lvQues_footer) return;
				//点开某个问题，查看聊天记录
				TextView answeetxt = (TextView)view.findViewById(R.id.answer_txt);
				// The question is read from the tag the adapter puts on the row's answer_txt view,
				// not from lvQuesData by position.
				Question ques = (Question)answeetxt.getTag();
				if(ques!=null){
					UIHelper.showQuestionChatList(view.getContext(), ques.getQuestId(),ques.getAskerName(), 0, false);
				}
			}
		});
		lvQues.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvQues.onScrollStateChanged(view, scrollState);
				//数据为空--不用继续下面代码了
				if(lvQuesData.isEmpty()) return;
				
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer's position equals the last visible position only when the list is
					// scrolled to the bottom; any failure of the lookup counts as not at the
					// bottom.
					if(view.getPositionForView(lvQues_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// The list tag holds the paging state: 1 means more can be loaded, 2 a load is
				// running, 3 all rows are loaded, 4 the list is empty.
				int lvDataState = StringUtils.toInt(lvQues.getTag());
				if(scrollEnd && lvDataState==1) {
					// Setting state 2 before starting the thread stops further scroll events from
					// starting a second page request.
					lvQues.setTag(2);
					lvQues_foot_more.setText(R.string.load_ing);
					lvQues_foot_more.setVisibility(View.VISIBLE);
					lvQues_foot_progress.setVisibility(View.VISIBLE);
					// 当前列表最后一条问题的ID
					long questid = lvQuesData.size()>0?lvQuesData.get(lvQuesData.size()-1).getQuestId():0;
					loadLvQuesData(curQuesCatalog, questid, 0, lvQuesHandler, 1);
				}				
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lvQues.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
        });		
		lvQues.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadLvQuesData(curQuesCatalog, 0, 0, lvQuesHandler, 2);
			}
		});
		// Page size 20: a result of 20 rows means more may follow, fewer than 20 means the end has
		// been reached.
		lvQuesHandler = getLvHandler(lvQues, lvQuesAdapter, lvQues_foot_more, lvQues_foot_progress, 
				20);
		// Runs after lvQuesHandler is assigned because the thread posts to the handler it is
		// given; the listeners read the field only when they fire.
		loadLvQuesData(curQuesCatalog, 0, 0, lvQuesHandler, 0);
		
		dataChangeReceiver = new ReAskDataChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.almelia.yidudao.action.reask_fresh");
		registerReceiver(dataChangeReceiver, filter);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataChangeReceiver != null){
			unregisterReceiver(dataChangeReceiver);
		}
	}
	
	/**
	 * 线程加载问题列表数据
	 * @param catalog
	 * @param minQuesId
	 * @param maxQuesId
	 * @param handler
	 * @param action 0:初次加载 1:加载更多 2:下拉刷新
	 */
	private void loadLvQuesData(final int catalog, final long minQuesId, final long maxQuesId, 
			final Handler handler, final int action) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				// isRefresh is false only for the first load (action 0); load more passes true.
				boolean isRefresh = true;
				if(action == 0)
					isRefresh = false;
				else if(action == 2){
					//下拉刷新不加载数据，只结束刷新状态
					msg.arg1 = 8;
					// what -3 carries no data, so the Handler only updates the footer and ends the
					// pull-refresh animation because arg2 is 2.
					msg.arg2 = action;
					msg.what = -3;
					handler.sendMessage(msg);
					return;
				}
				try {
					QuestionList queslist = appContext.getReAskQuestionList(catalog, minQuesId, maxQuesId, action, isRefresh);
					Result rs = queslist.getValidate();
					if(rs.OK()){
						// On success, what is the number of rows returned, which the Handler
						// compares with the page size.
						msg.what = queslist.getQuestionlistCount();
						msg.obj = queslist;
					} else {
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 8 tells handleLvData that obj is a QuestionList; arg2 carries the action so
				// the Handler can choose between replacing and appending.
				msg.arg1 = 8;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * msg.what>=0:成功获取到数据,值为数据条数
	 * msg.what==-1:有异常
	 * msg.what==-2:服务器返回校验失败
	 * msg.what==-3:未加载数据
	 */
	private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter, 
			final TextView more, final ProgressBar progress, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Merges the data before the tag and footer text are set, so notifyDataSetChanged
				// shows the new rows.
				if(msg.what>=0){
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					
					//listview数据处理
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						// A full page leaves state 1, so the next scroll to the footer loads
						// again.
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					
				}else if(msg.what == -1){
					//有异常--显示加载出错 & 弹出错误消息						
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(ToAnswerQuestionListView.this);
				}else if(msg.what == -2){
					// A failed validation returns to state 1, so scrolling to the bottom can retry
					// the load.
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ToAnswerQuestionListView.this, rs.getErrorMessage());
					}else{
						if(!StringUtils.isEmpty(rs.getErrorMessage())){
							UIHelper.ToastMessage(ToAnswerQuestionListView.this, rs.getErrorMessage());
						}
					}
				}
				// This runs after every message, including errors and -3, so an empty adapter
				// always ends in state 4 with a blank footer.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Actions 2 and 3 come from pull-refresh, so the header is reset and the list
				// scrolls back to the top.
				if(msg.arg2==2){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					lv.setSelection(0);
				}else if(msg.arg2==3){
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * 处理各个问题列表数据
	 */
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Actions 0, 2 and 3 replace the list; action 1 appends to it.
		int newdata = 0;//新加载数据-只有刷新动作才会使用到
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			switch (objtype) {
			case 8:
				QuestionList queslist = (QuestionList)obj;
				lvQuesSumData = what;
				// For a refresh, counts returned questions whose id is not already listed; an
				// empty list counts all of them. Example: the list holds 5,4,3 and the result is
				// 6,5,4, which gives 1 new.
				if(actiontype == 2){
					//检测到新数据
					if(lvQuesData.size() > 0){
						for(Question question1 : queslist.getQuestionlist()){
							boolean b = false;
							for(Question question2 : lvQuesData){
								if(question1.getQuestId() == question2.getQuestId()){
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
				// The list is replaced only after the new-data count is taken, because that count
				// compares against the old contents.
				lvQuesData.clear();//先清除原有数据
				lvQuesData.addAll(queslist.getQuestionlist());
				break;
			}
			if(actiontype == 2){
				if(newdata>0){
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata), appContext.isAppSound())
							.show();//提示新加载数据
				}else{
					NewDataToast.makeText(this, getString(R.string.new_data_toast_none), false).show();//提示--没有最新数据刷新
				}
			}		
			break;
		case 1:
			switch (objtype) {
			case 8:
				QuestionList queslist = (QuestionList)obj;
				lvQuesSumData += what;
				// Appends only ids not already shown. Example: the list holds 5,4,3 and the page
				// returns 3,2,1, so 2 and 1 are added.
				if(lvQuesData.size() > 0){
					for(Question question1 : queslist.getQuestionlist()){
						boolean b = false;
						for(Question question2 : lvQuesData){
							if(question1.getQuestId() == question2.getQuestId()){
								b = true;
								break;
							}
						}
						if(!b) lvQuesData.add(question1);
					}
				}else{
					lvQuesData.addAll(queslist.getQuestionlist());
				}
				break;
			}
			break;
		}
	}

	public class ReAskDataChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction is compared ignoring case with the action registered in onCreate; a
			// missing quesId extra defaults to 0.
			if (intent.getAction()
					.equalsIgnoreCase("com.almelia.yidudao.action.reask_fresh")) {
				long quesId = intent.getLongExtra("quesId", 0);
				for(int i=0; i<lvQuesData.size();i++){
					if(lvQuesData.get(i).getQuestId() == quesId){
						// Removes only the first matching row and returns at once, which also
						// avoids skipping an index after the removal.
						lvQuesData.remove(i);
						lvQuesAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
}
