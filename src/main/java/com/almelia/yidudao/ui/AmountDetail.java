/*
 * Shows the logged-in user's amount and a paged list of amount records in a pull-to-refresh list.
 * loadLvRecordsData fetches a page on a worker thread and posts a Message whose what is the record
 * count or -1/-2, arg1 is 11 for an AmountList and arg2 is the action: 0 initial, 1 scroll, 2
 * refresh. The handler from getLvHandler passes data to handleLvData, then keeps a paging state in
 * the list's tag: 1 more may exist, 2 loading, 3 all loaded, 4 empty. The scroll listener asks for
 * the next page only when the footer is the last visible row and the tag is 1.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewAmountAdapter;
import com.almelia.yidudao.bean.Amount;
import com.almelia.yidudao.bean.AmountList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AmountDetail extends BaseActivity {

	private AppContext appContext;// 全局Context

	private TextView amount_content;
	private ImageButton amount_dtl_btn_back;
	private ProgressBar progressBar1;

	private ListViewAmountAdapter lvRecordsAdapter;
	private List<Amount> lvRecordsData = new ArrayList<Amount>();
	private Handler lvRecordsHandler;
	private View lvRecords_footer;
	private TextView lvRecords_foot_more;
	private ProgressBar lvRecords_foot_progress;
	/**
	 * Running count of loaded records: set to a page's count on initial load or refresh, increased
	 * by each scroll page.
	 */
	private int lvRecordsSumData;
	private PullToRefreshListView lvRecords;// 信息列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.amount_detail);
		appContext = (AppContext) getApplication(); // 获取AppContext
		User user = appContext.getLoginInfo();

		// 返回按钮
		amount_dtl_btn_back = (ImageButton) findViewById(R.id.amount_dtl_btn_back);
		amount_dtl_btn_back.setOnClickListener(UIHelper.finish(this));
		// 资产数额
		amount_content = (TextView) findViewById(R.id.amount_content);
		// The header figure comes from the cached login info and is not refreshed by the list
		// loads below.
		amount_content.setText(StringUtils.getDoubleString(user.getAmount()));
		// 进度条
		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		progressBar1.setVisibility(ProgressBar.INVISIBLE);

		// 资产记录
		lvRecordsAdapter = new ListViewAmountAdapter(this, lvRecordsData, R.layout.score_listitem);// 数据列表适配器
		// 屏幕底部的“加载更多”的View
		lvRecords_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvRecords_footer.setBackgroundResource(R.color.white);
		lvRecords_foot_more = (TextView) lvRecords_footer.findViewById(R.id.listview_foot_more);
		lvRecords_foot_progress = (ProgressBar) lvRecords_footer.findViewById(R.id.listview_foot_progress);
		lvRecords_foot_more.setVisibility(View.INVISIBLE);
		lvRecords_foot_progress.setVisibility(View.INVISIBLE);
		// 记录列表
		lvRecords = (PullToRefreshListView) findViewById(R.id.frame_records_listview);
		lvRecords.getHeadView().setVisibility(View.INVISIBLE);// 隐藏下拉加载.
		lvRecords.addFooterView(lvRecords_footer);// 加入底部加载更多的视图.
		lvRecords.setAdapter(lvRecordsAdapter);// 加入数据列表适配器.
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// 点击列表项不做处理
			}
		});
		lvRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvRecords.onScrollStateChanged(view, scrollState);
				// 数据为空--不用继续下面代码了
				if (lvRecordsData.isEmpty()) {
					return;
				}

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// Reaching the footer means the list is scrolled to the bottom; a lookup that
					// throws is treated as not at the end.
					if (view.getPositionForView(lvRecords_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				int lvDataState = StringUtils.toInt(lvRecords.getTag());// 当前控件正在执行的状态
				// Setting the tag to 2 before starting the load keeps further scroll events from
				// starting a second request until the handler sets a new state.
				if (scrollEnd && lvDataState == 1) {// 1: 可加载更多
					lvRecords.setTag(2);// 转换为正在执行状态
					lvRecords_foot_more.setText(R.string.load_ing);
					lvRecords_foot_more.setVisibility(View.VISIBLE);
					lvRecords_foot_progress.setVisibility(View.VISIBLE);
					// For example, with 20 records whose last amountId is 57, this calls
					// loadLvRecordsData(57, 0, handler, 1).
					long minId = 0;// 最后一条记录的condition值，后台会从这开始取N条记录范围
					if (lvRecordsData.size() > 0) {
						minId = lvRecordsData.get(lvRecordsData.size() - 1).getAmountId();
					}
					loadLvRecordsData(minId, 0, lvRecordsHandler, 1);// 1: 滚动加载
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lvRecords.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		lvRecords.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadLvRecordsData(0, 0, lvRecordsHandler, 2);// 2: 下拉刷新
			}
		});

		// 注册handler
		lvRecordsHandler = this.getLvHandler(lvRecords, lvRecordsAdapter, lvRecords_foot_more,
				lvRecords_foot_progress, 20);
		// The handler is built before this first load; the listeners read the field only when they
		// fire, so they get it too.
		loadLvRecordsData(0, 0, lvRecordsHandler, 0);// 0: 初始加载
	}

	/**
	 * 加载资产记录列表
	 * 
	 * @param minId
	 * @param maxId
	 * @param handler
	 * @param action
	 *            0 初始加载, 1 滚动加载, 2 下拉刷新
	 */
	private void loadLvRecordsData(final long minId, final long maxId, final Handler handler, final int action) {
		// Only the initial load shows the page progress bar; the handler hides it for arg2 == 0.
		if (action == 0) {
			progressBar1.setVisibility(ProgressBar.VISIBLE);
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				// A pull-to-refresh does not fetch: it posts what = -3, which the handler only
				// uses to end the refresh animation.
				if (action == 2) {
					msg.what = -3;
					msg.arg1 = 11;
					msg.arg2 = action;
					handler.sendMessage(msg);
					return;
				}
				try {
					AmountList recordslist = appContext.getAmountList(minId, maxId, 0);
					Result res = recordslist.getValidate();
					if (res.OK()) {
						msg.what = recordslist.getAmountListCount();
						msg.obj = recordslist;
					} else {
						msg.what = -2;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = 11;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * listview加载
	 * 
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param progress
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg2 == 0) {
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
				}
				if (msg.what >= 0) {
					// 处理加载内容
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// With pageSize 20, a page of 13 sets tag 3 and the load_full text; exactly 20
					// sets tag 1 so a later scroll asks for more; a count above 20 leaves tag and
					// text as they were.
					if (msg.what < pageSize) {
						lv.setTag(3);// 数据已全部加载
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {// 当前pageIndex可能有数据
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(AmountDetail.this);
				} else if (msg.what == -2) {
					// A refused page leaves paging open, as an exception does: a later scroll retries.
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result res = (Result) msg.obj;
					if (res.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(AmountDetail.this, res.getErrorMessage());// 显示提示信息
					} else {
						UIHelper.ToastMessage(AmountDetail.this, res.getErrorMessage());// 显示提示信息
					}
				}
				// Checked after every message, so an empty initial page moves the tag from 3 to 4
				// and clears the footer text, and an error on an empty list ends the same way.
				if (adapter.getCount() == 0) {
					lv.setTag(4);// 无数据
					more.setText("");
				}

				// The footer spinner is hidden for every message, including errors.
				progress.setVisibility(ProgressBar.GONE);
				if (msg.arg2 == 2) {
					// The refresh label gets the current local time appended, and the list returns
					// to its top.
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				} else if (msg.arg2 == 3) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * 处理listview加载的数据
	 * 
	 * @param what
	 * @param obj
	 * @param objtype
	 * @param actiontype
	 */
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			// Counts returned records whose amountId is not already listed; e.g. listed ids {5, 6}
			// and returned ids {6, 7, 8} give newdata 2.
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			switch (objtype) {
			case 11:
				AmountList recordslist = (AmountList) obj;
				lvRecordsSumData = what;
				if (actiontype == 2) {
					if (lvRecordsData.size() > 0) {
						for (Amount record1 : recordslist.getAmountList()) {
							boolean b = false;
							for (Amount record2 : lvRecordsData) {
								if (record1.getAmountId() == record2.getAmountId()) {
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
				// Initial load and refresh replace the whole list with the returned page.
				lvRecordsData.clear();// 先清除原有数据
				lvRecordsData.addAll(recordslist.getAmountList());
				break;
			}
			// Both branches show the same toast, so a refresh that finds nothing new still reports
			// the count, zero.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this, getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				}
			}
			break;
		case 1:
			switch (objtype) {
			case 11:
				AmountList recordslist = (AmountList) obj;
				// Appends only records whose amountId is not already listed; e.g. if a page
				// repeats id 57, the rest of that page is appended without it.
				lvRecordsSumData += what;
				if (lvRecordsData.size() > 0) {
					for (Amount record1 : recordslist.getAmountList()) {
						boolean b = false;
						for (Amount record2 : lvRecordsData) {
							if (record1.getAmountId() == record2.getAmountId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvRecordsData.add(record1);
					}
				} else {
					lvRecordsData.addAll(recordslist.getAmountList());
				}
				break;
			}
			break;
		}
	}

}
