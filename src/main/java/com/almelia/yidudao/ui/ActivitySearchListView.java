/*
 * Runs a keyword search over activities and shows the results in a pull-to-refresh list that loads
 * further pages when the user scrolls to its end. Each search, scroll load or pull is sent through
 * loadLvActivityData, which hides the keyboard and, except for a pull, fetches a page from
 * AppContext on a worker thread. The result comes back as a Message to the handler built by
 * getLvHandler. That handler passes the data to handleLvData, which replaces or merges
 * lvActivityData. It then stores a state code in the list's tag, which the scroll listener reads:
 * 1 means more pages may follow, 2 a load in progress, 3 everything loaded, 4 no results.
 */
package com.almelia.yidudao.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewActivityAdapter;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.ActivityList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialogNoBg;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every list change happens on the main thread in the handler; the worker thread only builds the
 * Message it posts.
 */
public class ActivitySearchListView extends BaseActivity {
	// 用于显示活动列表的ListView
	private PullToRefreshListView lvActivity;
	// ListView适配器
	private ListViewActivityAdapter lvActivityAdapter;
	// ListView数据
	private List<ActivityEle> lvActivityData = new ArrayList<ActivityEle>();
	// ListView底部视图
	private View lvActivity_footer;
	// ListView底部显示文字
	private TextView lvActivity_foot_more;
	// ListView底部进度条
	private ProgressBar lvActivity_foot_progress;
	// 当前ListView页面显示信息的总数
	private int lvActivitySumData;
	// ListView的消息处理器
	private Handler lvActivityHandler;
	// 搜索文本框
	private EditText searchTxt;
	// 搜索操作文本框
	private TextView cancelView;
	/**
	 * Clear button for the search box, visible only while the box holds text.
	 */
	private ImageView deleteView;
	// 搜索关键字
	private String keyword;
	private AppContext appContext;
	private LoadingDialogNoBg loading;

	/**
	 * lvActivityHandler is assigned last, but the listeners read the field only when the user
	 * acts, so it is set before any load can start.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_activity_search);
		appContext = (AppContext) getApplication(); // 保持住application
		// 初始化加载LOADING
		loading = new LoadingDialogNoBg(this);
		loading.setLoadText("加载中···");
		// Starts hidden; only a fresh search (action 0) shows it, and the handler hides it on any
		// reply.
		loading.hide();
		// 内容
		searchTxt = (EditText) findViewById(R.id.search_txt);
		searchTxt.addTextChangedListener(txWatcher);
		searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search action from the soft keyboard or a hardware Enter starts a new
				// search. An empty box returns false, so the event is not consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (searchTxt.getText().length() > 0) {
						keyword = searchTxt.getText().toString();
						loadLvActivityData(keyword, 0, 0, lvActivityHandler,
								0);
						return true;
					}
				}
				return false;
			}
		});
		searchTxt.requestFocus();
		cancelView = (TextView) findViewById(R.id.cancel_txt);
		cancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same text view acts as Cancel or Search depending on the label txWatcher has
				// set, so its current label decides the action.
				if (cancelView.getText().equals(
						v.getResources().getString(R.string.cancel))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cancelView.getWindowToken(), 0);
					finish();
				} else if (cancelView.getText().equals(
						v.getResources().getString(R.string.search))) {
					if (searchTxt.getText().length() > 0) {
						keyword = searchTxt.getText().toString();
						loadLvActivityData(keyword, 0, 0, lvActivityHandler,
								0);
					}
				}

			}
		});

		deleteView = (ImageView) findViewById(R.id.delete_view);
		deleteView.setVisibility(View.INVISIBLE);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires txWatcher, which hides this button again and restores
				// the Cancel label.
				searchTxt.setText("");
			}
		});

		lvActivityAdapter = new ListViewActivityAdapter(this, lvActivityData);
		lvActivity_footer = getLayoutInflater()
				.inflate(R.layout.listview_footer, null);
		lvActivity_footer.setBackgroundColor(Color.parseColor("#ffffff"));
		lvActivity_footer.setClickable(false);
		lvActivity_foot_more = (TextView) lvActivity_footer
				.findViewById(R.id.listview_foot_more);
		lvActivity_foot_progress = (ProgressBar) lvActivity_footer
				.findViewById(R.id.listview_foot_progress);
		lvActivity_foot_more.setVisibility(View.INVISIBLE);
		lvActivity_foot_progress.setVisibility(View.INVISIBLE);
		lvActivity = (PullToRefreshListView) findViewById(R.id.frame_activity_listview);
		// The pull header stays hidden until the user pulls.
		lvActivity.getHeadView().setVisibility(View.INVISIBLE);
		lvActivity.addFooterView(lvActivity_footer);// 添加底部视图
											// 必须在setAdapter前
		lvActivity.setAdapter(lvActivityAdapter);
		lvActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvActivity_footer)
					return;

				// The row's ActivityEle is read from the tag on its title view; a row without a
				// tag is ignored.
				TextView tv = (TextView) view.findViewById(R.id.activity_title);
				ActivityEle act = (ActivityEle) tv.getTag();
				if (act == null)
					return;

				// 打开信息详情
				UIHelper.showActivityDetail(view.getContext(), act);
			}
		});
		lvActivity.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh widget still tracks scroll state, since this
				// listener replaces any it had.
				lvActivity.onScrollStateChanged(view, scrollState);
				// 数据为空--不用继续下面代码了
				if (lvActivityData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				// Any exception while finding the footer counts as not being at the end.
				try {
					if (view.getPositionForView(lvActivity_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				// Requires state 1, then sets 2 at once, so further scroll events during the load
				// cannot start a second page request.
				int lvDataState = StringUtils.toInt(lvActivity.getTag());
				if (scrollEnd && lvDataState == 1) {
					lvActivity.setTag(2);
					lvActivity_foot_more.setText(R.string.load_ing);
					lvActivity_foot_more.setVisibility(View.VISIBLE);
					lvActivity_foot_progress.setVisibility(View.VISIBLE);
					// Paging is keyed on the last item's id. If the last shown item has id 57, the
					// next request passes minId 57 with action 1.
					long minId = lvActivityData.get(lvActivityData.size() - 1)
							.getActivityId(); //使用最后一条数据的ID
					// 下一页
					loadLvActivityData(keyword, minId, 0, lvActivityHandler,
							1);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvActivity.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		lvActivity
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						loadLvActivityData(keyword, 0, 0, lvActivityHandler,
								2);
					}
				});

		// Page size 20: a reply with fewer rows marks the list as fully loaded.
		lvActivityHandler = this.getLvHandler(lvActivity, lvActivityAdapter,
				lvActivity_foot_more, lvActivity_foot_progress,
				20);
		

	}
	
	/**
	 * searchTxt对象的文本正好变化时动作
	 */
	private TextWatcher txWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The box is reread rather than using s; both hold the same text here.
			if (searchTxt.getText().toString().length() > 0) {
				deleteView.setVisibility(View.VISIBLE);
				cancelView.setText(R.string.search);
			} else {
				deleteView.setVisibility(View.INVISIBLE);
				cancelView.setText(R.string.cancel);
			}

		}
	};

	/**
	 * 线程加载activity列表
	 */
	private void loadLvActivityData(String keyword, long minId, long maxId,
			Handler handler, int action) {
		// action codes: 0 is a new search, 1 is the next page, 2 is a pull. The keyboard is hidden
		// for all three.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
		if (action == 0) {
			lvActivity.setVisibility(View.INVISIBLE);
			loading.show();
		} else if (action == 2) {
			// A pull fetches nothing. It posts what = -3 with arg1 = 2, which matches none of the
			// handler's data or error branches and only ends the refresh header with an update
			// time.
			Message msg = handler.obtainMessage();
			msg.what = -3;
			msg.arg1 = action;
			msg.arg2 = 8;
			handler.sendMessage(msg);
			return;
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// keyword, minId and maxId are captured from the method's parameters, so the
					// thread uses the values passed at call time, not later edits.
					ActivityList list = appContext.getActivityList("", null,
							keyword, minId, maxId, action, true);
					// 处理getActivityList方法中异常信息
					Result rs = list.getValidate();
					if (rs.OK()) {
						// A successful reply carries its row count in what, so it is never
						// negative and stays apart from the error codes -1 and -2.
						msg.what = list.getActivityCount();
						msg.obj = list;
					} else {
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = 3; // 告知handler当前数据类型
				msg.arg2 = action; // 告知handler当前action为何操作
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds the main-thread handler for load replies; pageSize decides whether more pages are
	 * assumed to exist.
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			@SuppressWarnings({ "deprecation", "unchecked" })
			public void handleMessage(Message msg) {
				if (loading.isShowing()) {
					loading.hide();
				}

				if (msg.what >= 0) {
					// 列表数据处理
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// Example: 12 rows with pageSize 20 gives state 3 and "load_full", so
					// scrolling stops fetching. 20 or more rows gives state 1 and "load more".
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					} else if (msg.what > pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}

					if (lv.getVisibility() != View.VISIBLE) {
						lv.setVisibility(View.VISIBLE);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(ActivitySearchListView.this);
				} else if (msg.what == -2) {
					// A refused page leaves paging open, as an exception does: a later scroll retries.
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result res = (Result) msg.obj;
					if (res.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(ActivitySearchListView.this,
								res.getErrorMessage());
						return;
					}
					UIHelper.ToastMessage(ActivitySearchListView.this, res.getErrorMessage());
				}
				// Runs after every reply, including errors. An empty adapter always ends in state
				// 4 with a blank footer.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(View.GONE);
				// arg1 is 2 only for the pull message, which stamps the refresh time. Worker
				// replies carry arg1 = 3 and just close the header. Both scroll back to the top.
				if (msg.arg1 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(new Date()));
					lv.setSelection(0);
				} else if (msg.arg1 == 3) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * 处理ListView数据
	 * 
	 * @param what
	 *            数量
	 * @param obj
	 *            数据
	 * @param objtype
	 *            数据类型 3:活动
	 * @param actiontype
	 *            操作类型 0:初始化 1:滚动到底 2:下拉刷新
	 */
	@SuppressWarnings("unchecked")
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Actions 0, 2 and 3 replace the whole list with the fetched page; action 1 appends to it.
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			int newdata = 0; // 新数据
			switch (objtype) {
			case 3:
				ActivityList actlist = (ActivityList) obj;
				lvActivitySumData = what;
				// For a pull, counts fetched ids not already shown, for the toast. Example: shown
				// {5, 6}, fetched {7, 6, 5} gives newdata = 1.
				if (actiontype == 2) {
					if (lvActivityData.size() > 0) {
						for (ActivityEle act1 : actlist.getActivitylist()) {
							boolean b = false;
							for (ActivityEle act2 : lvActivityData) {
								if (act1.getActivityId() == act2.getActivityId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				lvActivityData.clear();// 先清除原有数据
				lvActivityData.addAll(actlist.getActivitylist());
				break;
			}

			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		// Next page: only ids not already in the list are appended. Example: shown {9, 8}, fetched
		// {8, 7} appends only 7. The sum still grows by the full fetched count.
		case 1:
			switch (objtype) {
			case 3:
				ActivityList actlist = (ActivityList) obj;
				lvActivitySumData += what;
				if (lvActivityData.size() > 0) {
					for (ActivityEle act1 : actlist.getActivitylist()) {
						boolean b = false;
						for (ActivityEle act2 : lvActivityData) {
							if (act1.getActivityId() == act2.getActivityId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvActivityData.add(act1);
					}
				} else {
					lvActivityData.addAll(actlist.getActivitylist());
				}
				break;
			}
			break;
		}
	}

}
