/*
 * Shows shared messages in a pull-to-refresh list, loaded page by page through AppContext; on open
 * it also clears stored feed notifications and broadcasts that they were read. Each load runs
 * loadLvShareMsgData on a worker thread, which posts a Message to the Handler built in
 * getLvHandler. That handler calls handleLvData to replace or extend lvShareMsgData, then sets the
 * footer text and the list's tag. The tag is a load state (1 can load more, 2 loading, 3 full, 4
 * empty) that the scroll listener checks before fetching the next page. initListView must run
 * before any load because it creates the handler.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.almelia.yidudao.adapter.ListViewShareMessageAdapter;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.ShareMessage;
import com.almelia.yidudao.bean.ShareMessageList;
import com.almelia.yidudao.common.DbHelper;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用于显示分享消息列表
 *
 */
public class ShareMessageListView extends BaseActivity {

	private ImageButton btnBack;
	private PullToRefreshListView lvShareMsg;
	private ListViewShareMessageAdapter lvShareMsgAdapter;
	private View lvShareMsg_footer;
	private TextView lvShareMsg_foot_more;
	private ProgressBar lvShareMsg_foot_progress;
	private ProgressBar prgressBar1;
	/**
	 * Running item count: set to the page size on a replace and increased by each appended page's
	 * size.
	 */
	private int lvShareMsgSumData=0;
	private AppContext appContext;
	private View view;
	
	private Handler lvShareMsgHandler;
	/**
	 * Backing list handed to the adapter, which shares it; it is only changed inside
	 * handleMessage, so adapter updates stay on the thread that created the handler.
	 */
	private List<ShareMessage> lvShareMsgData = new ArrayList<ShareMessage>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_share_msg_lst);
        appContext = (AppContext)getApplication();
        //清空数据库中指定用户的feed 通知消息
        DbHelper.getInstance(this).deleteFeedNtfList();
        //已读该用户的feed 消息
        UIHelper.sendBroadCast(this,"com.almelia.yidudao.action.new_feed_message");
        btnBack=(ImageButton)findViewById(R.id.back_btn);
        btnBack.setOnClickListener(UIHelper.finish(this));
        prgressBar1=(ProgressBar)findViewById(R.id.prgressBarFresh);
        prgressBar1.setVisibility(View.GONE);
        // Builds lvShareMsgHandler, which onResume passes to the first load; onResume comes after
        // onCreate, so the handler is set by then.
        initListView();
    }

    /**
     * 每次页面显示出来的时候都要判断一下有没有数据
     * 如果没有就默认加载
     */
    @Override
    public void onResume(){
    	super.onResume();
    	if(lvShareMsgData.isEmpty())
    	{
    		// Action 0 is the first load: minId and maxId of 0 ask for the newest page, and the
    		// top spinner is shown.
    		loadLvShareMsgData(0, 0, lvShareMsgHandler, 0);
    		
    	}
    }
    
    
    /**
     * 初始化列表
     */
    private void initListView()
	{
    	lvShareMsg=(PullToRefreshListView)findViewById(R.id.frame_listview_sharemsg);
		lvShareMsgAdapter=new ListViewShareMessageAdapter(this, lvShareMsgData,R.layout.share_msg_listitem);
		
		lvShareMsg_footer=getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvShareMsg_foot_more=(TextView)lvShareMsg_footer.findViewById(R.id.listview_foot_more);
		lvShareMsg_foot_progress=(ProgressBar)lvShareMsg_footer.findViewById(R.id.listview_foot_progress);
		
		// Footer text and spinner stay hidden until a scroll-triggered load shows them.
		lvShareMsg_foot_more.setVisibility(View.INVISIBLE);
		lvShareMsg_foot_progress.setVisibility(View.INVISIBLE);
		
		// The footer goes in before setAdapter, the order older ListView versions require.
		lvShareMsg.addFooterView(lvShareMsg_footer);
		lvShareMsg.setAdapter(lvShareMsgAdapter);
		lvShareMsg
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 点击头部、底部栏无效
						if (position == 0 || view == lvShareMsg_footer) {
							return;
						}
						ShareMessage share_msg=null;
						
							// The ShareMessage is read from the portrait view's tag; if it has
							// none, the click is ignored.
							ImageView iv = (ImageView) view
									.findViewById(R.id.user_portrait);
							share_msg = (ShareMessage) iv.getTag();
						
						if (share_msg == null)
							return;
						// 跳转进入病例详情页面
						UIHelper.showCaseWebview(view.getContext(),"病例详情",share_msg.getCaseUrl());
					}
				});
		/**
		 * 屏幕滚动事件
		 */
		lvShareMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Events are forwarded first so the pull-to-refresh widget keeps tracking scroll
				// state.
				lvShareMsg.onScrollStateChanged(view, scrollState);
				
				// 数据为空--不用继续下面代码了
				if (lvShareMsgData.isEmpty()) {
					return;
				}
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The bottom is reached when the footer's position is the last visible one; if
					// the lookup throws, scrollEnd stays false and nothing loads.
					if (view.getPositionForView(lvShareMsg_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				int lvDataState = StringUtils.toInt(lvShareMsg.getTag());
				// Only state 1 starts a load, and switching to 2 at once stops repeated scroll
				// events from sending duplicate requests until the handler sets a new state.
				if (scrollEnd && lvDataState == 1) {
					lvShareMsg.setTag(2);
					lvShareMsg_foot_more.setText(R.string.load_ing);
					lvShareMsg_foot_more.setVisibility(View.VISIBLE);
					lvShareMsg_foot_progress.setVisibility(View.VISIBLE);
					// 以最后一条数据的sortId为起点加载更多
					long sortId = lvShareMsgData.size() > 0 ? lvShareMsgData
							.get(lvShareMsgData.size() - 1).getSortId() : 0;
					// Example: if the last item has sortId 1050, the request uses minId 1050 and
					// maxId 0, and action 1 makes handleLvData append the result.
					loadLvShareMsgData(sortId, 0, lvShareMsgHandler,
							1);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvShareMsg.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);

			}
		});
		/**
		 * 刷新控件下拉事件
		 */
		lvShareMsg
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						
						// Action 2 fetches the first page again; handleLvData replaces the list
						// and counts items not seen before.
						loadLvShareMsgData(0, 0, lvShareMsgHandler,
								2);

					}
				});
		// 20 is the page size that each response's item count is compared with to decide whether
		// more pages exist.
		lvShareMsgHandler = this.getLvHandler(lvShareMsg, lvShareMsgAdapter,
				lvShareMsg_foot_more, lvShareMsg_foot_progress,
				20);


	}
    /**
     *  响应handler事件--显示数据<br/>
     *  动作值：0:初始化数据，1:滚动加载更多，2:下拉刷新
     *
     * @param lv
     * @param adapter
     * @param more
     * @param progress
     * @param pageSize
     * @return
     */
    private Handler getLvHandler(final PullToRefreshListView lv,
    		final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Hides the top spinner that action 0 showed; error results hide it too.
				prgressBar1.setVisibility(View.INVISIBLE);
				// what is the item count on success, -2 on a failed validation and -1 on an
				// exception; arg1 is the data type (17) and arg2 is the action.
				if (msg.what >= 0) {
					//获取到数据了--设置object
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					
					
					// Example: 7 items (fewer than 20) set tag 3 with the "full" text, so
					// scrolling stops loading; exactly 20 sets tag 1 and leaves paging open.
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
						
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
						
					}
					lv.setVisibility(View.VISIBLE);

				} else if (msg.what == -1) {
					// 数据异常--有可能是网络错误
					lv.setTag(1);
					// With the tag back at 1, a later scroll to the bottom retries the failed
					// page; msg.obj holds the worker's AppException.
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(ShareMessageListView.this);

				} else if (msg.what == -2) {
					// 校验失败--显示加载出错 & 弹出提示
					lv.setTag(1);
					more.setText(R.string.load_error);
					// On a failed validation, msg.obj is the Result; it decides whether to ask for
					// a new login or only show its message.
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(ShareMessageListView.this, rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(ShareMessageListView.this, rs.getErrorMessage());
					}
				}
				if (adapter.getCount() == 0) {// 表示没有任何数据
					// 避免因没有数据，而不断加载更多的死循环
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// Only a pull refresh ends the refresh header with the current time and scrolls
				// back to the top.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} 
			}
		};
	}
    /**
     * 处理数据的handler
     *
     * @param what
     * @param obj
     * @param objtype
     * @param actiontype
     */
    @SuppressWarnings("incomplete-switch")
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
    	// Actions 0 and 2 replace the list and action 1 appends to it; 17 is the only data type
    	// handled.
    	switch (actiontype) {
		case 0:
		case 2:
		case 3:
			int newdata = 0;// 新增数据--即不在原来的数据中的（根据ID比较）
			switch (objtype) {
			
			case 17:
				ShareMessageList shlist=(ShareMessageList) obj;
				lvShareMsgSumData=what;
				if (actiontype == 2) {
					// Counts fetched items whose sortId is not in the current list. Example: 20
					// fetched, 17 already shown, newdata 3.
					if (lvShareMsgData.size() > 0) {// 如果已经展示过了
						for (ShareMessage sh1 : shlist
								.getShareMsglist()) {
							boolean b = false;
							for (ShareMessage sh2 : lvShareMsgData) {
								if (sh1.getSortId() == sh2
										.getSortId()) {
									b = true;
									break;
								}
							}
							if (b == false){
								newdata++;
							}
						}
					} else {
						newdata = what;
					}
				}

				// Replacing comes after the count, so the count is taken against the old contents.
				lvShareMsgData.clear();//先清除原有数据
				lvShareMsgData.addAll(shlist.getShareMsglist());//再同步到缓存中
				
				
				break;
			}

			if (actiontype == 2) {
				if (newdata > 0) {
					// The new-items toast plays sound only if the app setting allows it; the
					// "nothing new" toast never does.
					NewDataToast.makeText(ShareMessageListView.this, getString(
							R.string.new_data_toast_message, newdata),
							appContext.isAppSound())
							.show();
				} else {
					NewDataToast.makeText(ShareMessageListView.this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		case 1:
			switch (objtype) {
			
			case 17:
				ShareMessageList shList = (ShareMessageList) obj;
				lvShareMsgSumData = lvShareMsgSumData + what;
				if (lvShareMsgData.size() > 0) {
					// Appends only items whose sortId is not already in the list, so a page that
					// overlaps the last one adds no duplicates.
					for (ShareMessage sh1 : shList.getShareMsglist()) {
						boolean b = false;
						for (ShareMessage sh2 : lvShareMsgData) {
							if (sh1.getSortId() == sh2
									.getSortId()) {
								b = true;
								break;
							}
						}
						if (b == false)
							lvShareMsgData.add(sh1);
					}
				} else {
					lvShareMsgData.addAll(shList.getShareMsglist());
				}
				
				break;
			}
			break;
		}
    }
    /**
     * 分享消息数据操作
     * @param minId 起始sortId
     * @param maxId 结束sortId
     * @param handler
     * @param action 动作标识
     */
    private void loadLvShareMsgData(final long minId,final long maxId,final Handler handler,final int action){
    	if (action == 0){
			prgressBar1.setVisibility(View.VISIBLE);
		}
    	// The fetch runs off the UI thread; the outcome goes back to the handler as a Message,
    	// with no shared state.
    	new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// A thrown AppException becomes what -1; a response that fails validation
					// becomes -2; otherwise what is the item count.
					ShareMessageList list = appContext.getShareMessageList(minId,maxId);
					Result rs = list.getValidate();
					if (rs.OK()) { // 成功执行---返回 数据条数
						msg.what = list.getShareMsglist().size();
						msg.obj = list;
					} else { // 返回失败信息
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;// 表示异常，异常中断
					msg.obj = e;
				}
				msg.arg1 = 17;// 返回数据类型
				msg.arg2 = action;// 返回动作值
				// The handler runs handleMessage on its own thread, where the list and views are
				// updated.
				handler.sendMessage(msg);// 把返回的数据存入到消息队列中
			}
		}.start();
    }
}
