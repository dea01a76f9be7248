/*
 * Lists the user's messages in a pull-to-refresh list with a footer that loads further pages.
 * Every load runs loadLvMsgData on a worker thread, which posts the result with arg1 = 6 and the
 * action in arg2 (0 first load, 1 next page, 2 pull refresh) to the handler from getLvHandler.
 * That handler merges the data through handleLvData and keeps a paging state in the list view's
 * tag: 1 more may follow, 2 loading, 3 full, 4 empty. The scroll listener starts a next-page load
 * only in state 1. The read-all button marks every message read on the server and then in the
 * loaded list.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.almelia.yidudao.adapter.ListViewMessageAdapter;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.bean.MessageList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListView extends BaseActivity implements View.OnClickListener {

	private AppContext appContext;
	
	private ImageButton backBtn;
	private TextView tv_read_all;
	private ProgressBar prgressBar1;
	// Message list Start
	private PullToRefreshListView lvMsg;
	private ListViewMessageAdapter lvMsgAdapter;
	private ProgressBar lvMsg_foot_progress;
	private TextView lvMsg_foot_more;
	private Handler lvMsgHandler;
	private View lvMsg_footer;
	private int lvSumData;
	/**
	 * The adapter holds this same list object; handleLvData changes it in place, never replacing
	 * it, so notifyDataSetChanged shows the new contents.
	 */
	private List<MessageEle> lvMsgData = new ArrayList<MessageEle>();
	private boolean isPush;
	// Message list End
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_message_lst);
		this.appContext = (AppContext)getApplication();
		this.isPush = getIntent().getBooleanExtra("isPush", false);
		this.backBtn = (ImageButton) findViewById(R.id.frame_back_btn);
		this.backBtn.setOnClickListener(UIHelper.finish(this));
		this.tv_read_all = (TextView)this.findViewById(R.id.tv_read_all);
		this.tv_read_all.setOnClickListener(this);
		
		this.prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		this.prgressBar1.setVisibility(View.INVISIBLE);
		initMessageListView();
		// Action 0 with both ids 0 is the first load, the only one that shows the central progress
		// bar.
		loadLvMsgData(0, 0, this.lvMsgHandler, 0);
		
	}
	
	private void initMessageListView() {
		this.lvMsgAdapter = new ListViewMessageAdapter(this, this.lvMsgData, R.layout.message_listitem);
		this.lvMsg_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		this.lvMsg_footer.setBackgroundResource(R.color.white);
		this.lvMsg_foot_more = (TextView) this.lvMsg_footer.findViewById(R.id.listview_foot_more);
		this.lvMsg_foot_progress = (ProgressBar) this.lvMsg_footer.findViewById(R.id.listview_foot_progress);
		this.lvMsg_foot_more.setVisibility(View.INVISIBLE);
		this.lvMsg_foot_progress.setVisibility(View.INVISIBLE);
		
		this.lvMsg = (PullToRefreshListView) findViewById(R.id.massge_listview);
		this.lvMsg.setAdapter(this.lvMsgAdapter);
		this.lvMsg.addFooterView(this.lvMsg_footer);
		this.lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Clicks at position 0 or on the footer are ignored; for other rows the message is
				// read from the title view's tag, and a row with a null tag does nothing.
				if (position == 0 || view == lvMsg_footer) return;
				
				TextView tv = (TextView)view.findViewById(R.id.message_title_text);
				MessageEle msgEle = (MessageEle)tv.getTag();
				if (msgEle != null) {
					UIHelper.showMessageDetail(view.getContext(), msgEle);
					// The row is marked read locally at once, so the list shows it read without
					// waiting for the detail screen's server update.
					if(msgEle.getStatus() == 0){
						msgEle.setStatus(1);
						lvMsgAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		this.lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each scroll-state change is forwarded to the pull-to-refresh list before the
				// paging check runs.
				MessageListView.this.lvMsg.onScrollStateChanged(view, scrollState);

				if (MessageListView.this.lvMsgData.isEmpty())
					return;

				boolean scrollEnd = false;
				try {
					// The end is reached when the footer is the last visible row; any exception
					// here leaves scrollEnd false.
					if (view.getPositionForView(MessageListView.this.lvMsg_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				int lvDataState = StringUtils.toInt(MessageListView.this.lvMsg.getTag());
				if ((scrollEnd) && (lvDataState == 1)) {
					// Setting state 2 before starting the load keeps later scroll events from
					// starting a second page load until the handler sets a new state.
					MessageListView.this.lvMsg.setTag(2);
					MessageListView.this.lvMsg_foot_more.setText(R.string.load_ing);
					MessageListView.this.lvMsg_foot_more.setVisibility(View.VISIBLE);
					MessageListView.this.lvMsg_foot_progress.setVisibility(View.VISIBLE);

					// The next page is keyed by the id of the last loaded message: if the list
					// ends with id 120, the request is sent with minId 120 and action 1.
					long minId = MessageListView.this.lvMsgData.get(MessageListView.this.lvMsgData.size() - 1).getMsgId();
					MessageListView.this.loadLvMsgData(minId, 0, MessageListView.this.lvMsgHandler, 1);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				MessageListView.this.lvMsg.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		this.lvMsg.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				MessageListView.this.loadLvMsgData(0L, 0L, MessageListView.this.lvMsgHandler, 2);
			}
		});
		// Page size 20 decides between states 1 and 3. The listeners above read lvMsgHandler only
		// when they fire, so creating it after them still works.
		this.lvMsgHandler = getLvHandler(this.lvMsg, this.lvMsgAdapter,	this.lvMsg_foot_more, this.lvMsg_foot_progress,	20);
	}

	private void loadLvMsgData(final long minId, final long maxId, final Handler handler, final int action) {
		if(action == 0){
			this.prgressBar1.setVisibility(View.VISIBLE);
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					MessageList list = MessageListView.this.appContext.getMyMessageList(minId, maxId, action, true);
					Result rs = list.getValidate();
					if(rs.OK()){
						// what holds the item count, so 0 is a valid empty page; a refusal
						// therefore uses -2 and an exception uses -1.
						msg.what = list.getMessageListCount();
						msg.obj = list;
					}else {
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 and arg2 are set on every path, errors included, so the handler can always
				// tell the action apart.
				msg.arg1 = 6;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter,
			final TextView more,
			final ProgressBar progress, 
			final int pageSize) {
		
		return new Handler() {
			public void handleMessage(Message msg) {
				// Only the first load (action 0) showed the central progress bar, so only its
				// result hides it.
				if (msg.arg2 == 0) {
					MessageListView.this.prgressBar1.setVisibility(View.INVISIBLE);
				}
					
				if (msg.what >= 0) {
					MessageListView.this.handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					// With a page size of 20, a page of 20 items sets state 1 (more may follow)
					// and a page of 7 sets state 3 (full).
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					if (lv.getVisibility() != View.VISIBLE)
						lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(MessageListView.this);
				} else if (msg.what == -2) {
					// A refused page leaves paging open, as an exception does: a later scroll retries.
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						// 弹出窗口，要求重新登录
						UIHelper.showShouldLoginDialog(MessageListView.this, rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(MessageListView.this,
								rs.getErrorMessage());
					}
				}
				// An empty adapter overrides any state set above with 4 and a blank footer, even
				// after an error.
				if (adapter.getCount() == 0) {
					// 无数据--显示数据为空
					lv.setTag(4);
					more.setText("");
				}

				// The footer spinner is hidden after every result, whatever the outcome.
				progress.setVisibility(View.GONE);
				// 刷新完成后回到列表顶部
				if (msg.arg2 == 2) {
					// A pull refresh (2) ends with a label followed by the current time. Action 3
					// ends without it, though no call in this file passes 3. Both scroll back to
					// the top.
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} else if (msg.arg2 == 3) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * Actions 0, 2 and 3 replace the whole list; action 1 appends only messages whose id is not
	 * already loaded. For a refresh it also counts the new ids: with loaded ids {5,4,3} and a
	 * result of {7,6,5,4}, newdata is 2.
	 */
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			int newdata = 0;
			switch (objtype) {
			case 6:
				MessageList msglist = (MessageList) obj;
				// lvSumData is reset to the fetched count here, but action 1 adds each page's
				// count to it.
				this.lvSumData = what;
				if (actiontype == 2) {
					if (this.lvMsgData.size() > 0) {
						for (MessageEle msg1 : msglist.getMessageList()) {
							boolean b = false;
							for (MessageEle msg2 : this.lvMsgData) {
								if (msg1.getMsgId() == msg2.getMsgId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						// With nothing loaded yet, every fetched item counts as new.
						newdata = what;
					}
				}

				this.lvMsgData.clear();
				this.lvMsgData.addAll(msglist.getMessageList());
				break;
			}
			
			// 下拉刷新时提示新数据条数
			if (actiontype == 2) {
				if (newdata > 0) {
					// The new-data toast plays a sound only when the app sound setting is on; the
					// no-new-data toast never does.
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata),
							this.appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this, getString(R.string.new_data_toast_none), false).show();
				}
			}
			break;
		case 1:
			switch (objtype) {
			case 6:
				MessageList msglist = (MessageList) obj;
				// Each incoming id is compared with every loaded id, so one page costs a scan of
				// the whole list per item.
				this.lvSumData += what;
				if (this.lvMsgData.size() > 0) {
					for (MessageEle msg1 : msglist.getMessageList()) {
						boolean b = false;
						for (MessageEle msg2 : this.lvMsgData) {
							if (msg1.getMsgId() == msg2.getMsgId()) {
								b = true;
								break;
							}
						}
						if (!b)
							this.lvMsgData.add(msg1);
					}
				} else {
					this.lvMsgData.addAll(msglist.getMessageList());
				}
				break;
			}
		}
	}
	
	/**
	 * 捕获按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//推送消息跳转后，捕捉返回事件，返回首页
		if (keyCode == KeyEvent.KEYCODE_BACK && this.isPush) {
			UIHelper.showHome(MessageListView.this);
			// Returning true consumes the back key; after a push launch the home screen is opened
			// instead of closing this one.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_read_all:
			readAllMessage();
			break;
		}
	}
	
	/**
	 * 将全部消息置为已读
	 */
	public void readAllMessage(){
		// On success the read-all broadcast is sent and every loaded message is set to status 1. A
		// refusal or an exception is only logged by its code.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Log.i("MsgDetail", "msg.what:" + msg.what);
				if(msg.what == 1) {
					//发送全部已读广播
					UIHelper.sendBroadCastMessageReadAll(MessageListView.this, "com.almelia.yidudao.action.message_read_all");
					//显示所有消息已为已读
					for (MessageEle bean : lvMsgData) {
						bean.setStatus(1);
					}
					lvMsgAdapter.notifyDataSetChanged();
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// Code 5 with an empty id covers all messages, unlike code 2 with one id in
					// the detail screen.
					Result res = appContext.changeContentStatus(5, "");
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
}
