/*
 * Shows one doctor's profile and a list of that doctor's questions, both fetched on background
 * threads and delivered to the UI thread through Handler messages. onCreate reads the doctor id
 * from the Intent and builds the list first, so that lvQuesHandler exists, then starts the profile
 * request and the first list load. A list message carries a row count or a negative code in what,
 * the action in arg1 and the object type 8 in arg2. The list handler merges rows through
 * handleLvData and keeps a paging state in the list view's tag: 1 more, 2 loading, 3 full, 4
 * empty. The unlogin flag is shared by both handlers and drops later results once a re-login
 * dialog has been shown.
 */
package com.almelia.yidudao.ui;

import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewQuestionOtherDoctorAdapter;
import com.almelia.yidudao.bean.Doctor;
import com.almelia.yidudao.bean.Question;
import com.almelia.yidudao.bean.QuestionList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DoctorDetail extends BaseActivity{

	private AppContext appContext;// 全局Context
	private BitmapManager bmpManager;//图片管理器

	private String docId;
	
	private ProgressBar prgressBar1;
	private ImageButton backBtn;
	
	private RelativeLayout doctor_detail_lay;
	private ImageView user_icon;
	private TextView user_name;
	private TextView doctor_title;
	private TextView doctor_hospital;
	private TextView doctor_intro;
	private TextView ask_ans_txt;

	/**
	 * Running count of received rows: it is replaced on a full load and added to on each scroll
	 * load.
	 */
	private int lvQuesSumData;
	/**
	 * Backing list handed to the adapter; it is changed in place, so the adapter shows new rows
	 * after notifyDataSetChanged.
	 */
	private List<Question> lvQuesData = new ArrayList<Question>();
	private ListViewQuestionOtherDoctorAdapter lvQuesAdapter;
	private PullToRefreshListView lvQues;
	private Handler lvQuesHandler;
	private View lvQues_footer;
	private TextView lvQues_foot_more;
	private ProgressBar lvQues_foot_progress;

	/**
	 * Once true, both handlers return right after hiding the progress bar, so no later response
	 * changes the screen.
	 */
	private boolean unlogin = false;// 防止未登录的用户重复弹出确认登录对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.doctor_detail);
		appContext = (AppContext)getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.my_default_icon));

		docId = this.getIntent().getStringExtra("docId");
		
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(ProgressBar.GONE);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		doctor_detail_lay=(RelativeLayout) findViewById(R.id.doctor_detail_lay);
		// Kept hidden until the profile handler fills it and makes it visible.
		doctor_detail_lay.setVisibility(View.INVISIBLE);
		user_icon=(ImageView) findViewById(R.id.user_icon);
		user_name=(TextView) findViewById(R.id.user_name);
		doctor_title=(TextView) findViewById(R.id.doctor_title);
		doctor_hospital=(TextView) findViewById(R.id.doctor_hospital);
		doctor_intro=(TextView) findViewById(R.id.doctor_intro);
		ask_ans_txt=(TextView) findViewById(R.id.ask_ans_txt);

		// Must run before the loadLvQuesData call below, which receives lvQuesHandler as an
		// argument; called earlier, that argument would still be null.
		initQuestionView();
		intitDocViewData();
		// 初始化加载
		loadLvQuesData(0, 0, 0, lvQuesHandler, 0);

	}
	private void intitDocViewData() {
		// Created on the main thread, so handleMessage runs on the UI thread. what is 1 for a
		// Doctor, 0 for a failed Result, and -1 for an AppException.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(prgressBar1!=null){
					prgressBar1.setVisibility(ProgressBar.GONE);
				}
				if (unlogin)
					return;
				if (msg.what == 1) {
					// 显示详细信息
					Doctor doc = (Doctor) msg.obj;
					if (StringUtils.isEmpty(doc.getAvatar())) {// 没有头像
						user_icon.setImageResource(R.drawable.my_default_icon);
					} else {
						bmpManager.loadCircleBitmap(doc.getAvatar(),user_icon);
					}
					user_name.setText(doc.getName());
					doctor_title.setText(doc.getPostTitle());
					doctor_hospital.setText(doc.getHospitalName());
					doctor_intro.setText("个人介绍："+doc.getIntroduction());
					doctor_detail_lay.setVisibility(View.VISIBLE);
				}else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						unlogin = true;
						UIHelper.showShouldLoginDialog(DoctorDetail.this, rs
								.getErrorMessage());
					} else {
						UIHelper.ToastMessage(DoctorDetail.this, rs
								.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(DoctorDetail.this);
				}
			}
		};
		prgressBar1.setVisibility(ProgressBar.VISIBLE);
		// The network call runs here and reaches the UI only through mHandler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Doctor doc = appContext
							.getDoctorDetail(docId, true);
					
					Result res = doc.getValidate();
					if (res.OK()) {
						msg.what = 1;
						msg.obj = doc;
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void initQuestionView() {
		// 为question listview 对象adapter
		lvQuesAdapter = new ListViewQuestionOtherDoctorAdapter(this, lvQuesData,
				R.layout.question_of_doctor_listitem);

		lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvQues_footer.setBackgroundResource(R.color.white);
		lvQues_footer.setClickable(false);
		lvQues_foot_more = (TextView) lvQues_footer
				.findViewById(R.id.listview_foot_more);
		lvQues_foot_progress = (ProgressBar) lvQues_footer
				.findViewById(R.id.listview_foot_progress);
		lvQues_foot_more.setVisibility(View.INVISIBLE);
		lvQues_foot_progress.setVisibility(View.INVISIBLE);

		lvQues = (PullToRefreshListView) findViewById(R.id.ask_ans_listview);
		lvQues.getHeadView().setVisibility(View.INVISIBLE);
		lvQues.addFooterView(lvQues_footer);// 添加底部视图 必须在setAdapter前
		lvQues.setAdapter(lvQuesAdapter);
		lvQues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvQues_footer)
					return;

				Question ques = null;
				// The row view is either the TextView itself or a layout containing question_text;
				// in both cases the Question is read from that TextView's tag.
				if (view instanceof TextView) {
					ques = (Question) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.question_text);
					ques = (Question) tv.getTag();
				}
				if (ques == null)
					return;

				// 跳转到新页面
				UIHelper.showQuestionChatHideList(view.getContext(), ques
						.getQuestId());

			}
		});
		lvQues
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						lvQues.onScrollStateChanged(view, scrollState);
						// With no rows there is nothing to page, so scroll-to-end loading is
						// skipped.
						if (lvQuesData.isEmpty())
							return;

						// 判断是否滚动到底部
						boolean scrollEnd = false;
						try {
							// The list is at its end when the footer's position is the last
							// visible one; any exception is treated as not at the end.
							if (view.getPositionForView(lvQues_footer) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception e) {
							scrollEnd = false;
						}

						int lvDataState = StringUtils.toInt(lvQues.getTag());
						// 1：可加载更多，2：加载中
						if (scrollEnd && lvDataState == 1) {
							// The state is switched to loading before the request starts, so
							// further scroll events cannot start a second page load while one is
							// running.
							lvQues.setTag(2);
							lvQues_foot_more.setText(R.string.load_ing);
							lvQues_foot_more.setVisibility(View.VISIBLE);
							lvQues_foot_progress.setVisibility(View.VISIBLE);
							// 从最后一条问题的ID继续加载
							long minId = lvQuesData.size() > 0 ? lvQuesData
									.get(lvQuesData.size() - 1).getQuestId() : 0;
							loadLvQuesData(0, minId, 0, lvQuesHandler, 1);
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						lvQues.onScroll(view, firstVisibleItem,
								visibleItemCount, totalItemCount);
					}
				});
		lvQues
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Action 2 is answered by loadLvQuesData without a network request.
						loadLvQuesData(0, 0, 0, lvQuesHandler, 2);
					}
				});
		// A page size of 20 means a response of exactly 20 rows marks more as loadable.
		lvQuesHandler = this
				.getLvHandler(lvQues, lvQuesAdapter, lvQues_foot_more, lvQues_foot_progress, 20);
	}

	// action：0 初始化，1 滚动加载，2 刷新，3 切换分类
	private void loadLvQuesData(final int catalog, final long minId,
			final long maxId, final Handler handler, final int action) {
		if (action == 0)
			prgressBar1.setVisibility(ProgressBar.VISIBLE);
		else if (action == 2) 
		{
			// 刷新时不重新请求，只结束刷新状态
			Message msg=handler.obtainMessage();
            // -3 matches none of the handler's what branches, so the handler only hides progress,
            // runs the empty check and, for arg1 2, ends the refresh and scrolls to the top; the
            // rows stay unchanged.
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
					QuestionList list = appContext
							.getDocQuestionList(docId,
									minId, maxId, action, true);

					Result rs = list.getValidate();
					if (rs.OK()) {
						// A non-negative row count is the handler's success signal; -2 carries a
						// failed Result and -1 an AppException.
						msg.what = list.getQuestionlistCount();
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
				msg.arg1 = action;
				msg.arg2 = 8;
				handler.sendMessage(msg);
			}
		}.start();
	}
	

	/**
	 * Builds the list handler around the given list, adapter and footer views, so their paging
	 * state is updated in one place.
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(prgressBar1!=null){
					prgressBar1.setVisibility(ProgressBar.GONE);
				}
				if (unlogin)
					return;
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// With pageSize 20, 7 rows mean everything is loaded (state 3), while 20 rows
					// mean another page may exist (state 1).
					if (msg.what < pageSize) {
						lv.setTag(3);// 已全部加载
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);// 可加载更多
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					ask_ans_txt.setVisibility(View.VISIBLE);
					lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1) {// 有异常
					// Resetting to state 1 lets the next scroll to the footer retry the load.
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(DoctorDetail.this);

				} else if (msg.what == -2) {
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						unlogin = true;
						UIHelper.showShouldLoginDialog(DoctorDetail.this, rs
								.getErrorMessage());
						// This return skips hiding the footer progress and ending the refresh.
						return;
					} else {
						UIHelper.ToastMessage(DoctorDetail.this, rs
								.getErrorMessage());
					}
				}
				// Runs after every message that reaches this point: an empty adapter sets state 4
				// and clears the footer text.
				if (adapter.getCount() == 0) {
					lv.setTag(4);// 无数据
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// A refresh (arg1 2) ends with an update time in the header, and arg1 3 ends
				// without one; both jump back to the first row.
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
	 * what is the row count, actiontype comes from arg1 and objtype from arg2; only objtype 8
	 * changes the data.
	 */
	private void handleLvData(int what,Object obj,int actiontype,int objtype){
		switch (actiontype) {
		case 0:
		case 2:
		case 3:
			int newdata = 0;// 新加載數據-只有刷新動作纔會使用到
			switch (objtype) {
			case 8:// 问题列表
				QuestionList queslist = (QuestionList) obj;
				lvQuesSumData = what;
				// On a refresh, rows whose question id is not yet shown are counted as new; for
				// example, 3 fetched rows with 1 already shown give newdata 2.
				if (actiontype == 2) {
					if (lvQuesData.size() > 0) {
						for (Question ques1 : queslist.getQuestionlist()) {
							boolean b = false;
							for (Question ques2 : lvQuesData) {
								if (ques1.getQuestId() == ques2.getQuestId()) {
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
				// Actions 0, 2 and 3 replace the whole list instead of merging.
				lvQuesData.clear();// 先清除原有數據
				lvQuesData.addAll(queslist.getQuestionlist());
				break;
			}
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		case 1:// 滚动加载
			switch (objtype) {
			case 8:
				QuestionList queslist = (QuestionList) obj;
				lvQuesSumData += what;
				// Scroll loads append only questions whose id is not already in the list, keeping
				// the server order; if ids 5 and 6 arrive and 5 is present, only 6 is added.
				if (lvQuesData.size() > 0) {
					for (Question ques1 : queslist.getQuestionlist()) {
						boolean b = false;
						for (Question ques2 : lvQuesData) {
							if (ques1.getQuestId() == ques2.getQuestId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvQuesData.add(ques1);
					}
				} else {
					lvQuesData.addAll(queslist.getQuestionlist());
				}
				break;
			}
			break;
		}
	}
	
}
