/*
 * Shows the open questions, loaded in pages of 20 on a background thread whose result is posted to
 * lvQuesHandler. The list's tag holds the paging state: 1 means more can load, 2 means a load is
 * running, 3 means the last page was reached and 4 means the list is empty. Scrolling to the
 * footer while the tag is 1 loads the page after the last question's id. Pulling down reloads from
 * the top and replaces the list. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, removes a question when its "operation" extra is "D".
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewQuestionAdapter;
import com.almelia.yidudao.api.ApiClient;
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
 * 待回答的问题列表
 */
public class QuestionListView extends BaseActivity {
    private AppContext appContext;
    private PullToRefreshListView lvQues;
    private ListViewQuestionAdapter lvQuesAdapter;
    /**
     * Shared with the adapter; it changes only in the handler and the receiver, so each change is
     * followed by notifyDataSetChanged.
     */
    private List<Question> lvQuesData = new ArrayList<Question>();
    private View lvQues_footer;
    private TextView lvQues_foot_more;
    private ProgressBar lvQues_foot_progress;
    private Handler lvQuesHandler;
    private QuesDataChangeReceiver dataChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_question_lst);
        appContext = (AppContext) getApplication();
        findViewById(R.id.back_btn).setOnClickListener(UIHelper.finish(this));

        lvQuesAdapter = new ListViewQuestionAdapter(this, lvQuesData, R.layout.question_listitem);
        lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvQues_foot_more = (TextView) lvQues_footer.findViewById(R.id.listview_foot_more);
        lvQues_foot_progress = (ProgressBar) lvQues_footer.findViewById(R.id.listview_foot_progress);
        // The footer stays hidden until the first load-more starts.
        lvQues_foot_more.setVisibility(View.INVISIBLE);
        lvQues_foot_progress.setVisibility(View.INVISIBLE);
        lvQues = (PullToRefreshListView) findViewById(R.id.frame_question_listview);
        lvQues.addFooterView(lvQues_footer);
        lvQues.setAdapter(lvQuesAdapter);
        lvQues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 and the footer are ignored; the question is read from the tag on the
                // answer_txt view.
                if (position == 0 || view == lvQues_footer) return;
                Question ques = (Question) view.findViewById(R.id.answer_txt).getTag();
                if (ques != null)
                    UIHelper.showQuestionChatList(view.getContext(), ques.getQuestId(), ques.getAskerName(), 0, false);
            }
        });
        lvQues.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lvQues.onScrollStateChanged(view, scrollState);
                // An empty list never triggers load-more, since there is no last id to continue
                // from.
                if (lvQuesData.isEmpty()) return;
                boolean scrollEnd = false;
                try {
                    // If getPositionForView throws, the exception is swallowed and scrollEnd stays
                    // false, so no load starts.
                    scrollEnd = view.getPositionForView(lvQues_footer) == view.getLastVisiblePosition();
                } catch (Exception e) {
                }
                // The tag is set to 2 before the thread starts, so further scroll events cannot
                // start a second load until the handler resets it.
                if (scrollEnd && StringUtils.toInt(lvQues.getTag()) == 1) {
                    lvQues.setTag(2);
                    lvQues_foot_more.setText(R.string.load_ing);
                    lvQues_foot_more.setVisibility(View.VISIBLE);
                    lvQues_foot_progress.setVisibility(View.VISIBLE);
                    // The last question's id is passed as minId so the server continues after it.
                    loadLvQuesData(lvQuesData.get(lvQuesData.size() - 1).getQuestId(), 1);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lvQues.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        lvQues.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // A refresh starts from minId 0 and replaces the list when it completes.
                loadLvQuesData(0, 2);
            }
        });
        lvQuesHandler = new Handler() {
            public void handleMessage(Message msg) {
                // what is 0 or more only on success, where it holds the item count of the page.
                if (msg.what >= 0) {
                    List<Question> page = ((QuestionList) msg.obj).getQuestionlist();
                    int newdata = 0;
                    // Counts page items whose id is not yet in the list, and for load-more appends
                    // only those. Example: list ids 9,8 and page 8,7 appends 7 and newdata is 1.
                    for (Question q1 : page) {
                        boolean b = false;
                        for (Question q2 : lvQuesData) {
                            if (q1.getQuestId() == q2.getQuestId()) {
                                b = true;
                                break;
                            }
                        }
                        if (!b && msg.arg2 == 1) lvQuesData.add(q1);
                        if (!b) newdata++;
                    }
                    // For a first load or refresh, the page replaces the whole list; newdata was
                    // counted against the old list so the refresh toast can report it.
                    if (msg.arg2 != 1) {
                        lvQuesData.clear();
                        lvQuesData.addAll(page);
                    }
                    if (msg.arg2 == 2) {
                        NewDataToast.makeText(QuestionListView.this, newdata > 0
                                ? getString(R.string.new_data_toast_message, newdata)
                                : getString(R.string.new_data_toast_none), newdata > 0 && appContext.isAppSound()).show();
                    }
                    // A page shorter than 20 means there is nothing further, so the tag becomes 3.
                    // A full page sets it to 1, even if the next page is empty.
                    lvQues.setTag(msg.what < 20 ? 3 : 1);
                    lvQuesAdapter.notifyDataSetChanged();
                    lvQues_foot_more.setText(msg.what < 20 ? R.string.load_full : R.string.load_more);
                } else if (msg.what == -1) {
                    lvQues.setTag(1);
                    lvQues_foot_more.setText(R.string.load_error);
                    ((AppException) msg.obj).makeToast(QuestionListView.this);
                } else {
                    // Any other negative value carries the failed Result.
                    lvQues.setTag(1);
                    lvQues_foot_more.setText(R.string.load_error);
                    Result rs = (Result) msg.obj;
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(QuestionListView.this, rs.getErrorMessage());
                    } else if (!StringUtils.isEmpty(rs.getErrorMessage())) {
                        UIHelper.ToastMessage(QuestionListView.this, rs.getErrorMessage());
                    }
                }
                // An empty adapter overrides the tag set above with 4 and blanks the footer text.
                if (lvQuesAdapter.getCount() == 0) {
                    lvQues.setTag(4);
                    lvQues_foot_more.setText("");
                }
                // The spinner is hidden after every outcome, success or failure.
                lvQues_foot_progress.setVisibility(View.GONE);
                // For a refresh, the pull header is closed with the current time and the list
                // scrolls back to the top.
                if (msg.arg2 == 2) {
                    lvQues.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    lvQues.setSelection(0);
                }
            }
        };
        // Starts the first load as action 0, from minId 0.
        loadLvQuesData(0, 0);

        dataChangeReceiver = new QuesDataChangeReceiver();
        registerReceiver(dataChangeReceiver, new IntentFilter("com.almelia.yidudao.action.question_fresh"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dataChangeReceiver);
    }

    /**
     * 线程加载问题列表 action 0:初次加载 1:加载更多 2:下拉刷新
     */
    private void loadLvQuesData(final long minId, final int action) {
        // The network call runs off the main thread; the Handler, created on the main thread,
        // receives the result there.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // The page size 20 must match the below-20 check in the handler that marks the
                    // last page.
                    QuestionList list = ApiClient.getQuestionList(appContext, 0, minId, 0, 20);
                    Result rs = list.getValidate();
                    // On success, what is the page count and obj is the list; on a failed Result,
                    // what is -2 and obj is that Result.
                    msg.what = rs.OK() ? list.getQuestionlistCount() : -2;
                    msg.obj = rs.OK() ? list : rs;
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // The action is copied into arg2 on both the success and error paths, so the
                // handler always knows which load finished.
                msg.arg2 = action;
                lvQuesHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 问题已回答或已关闭（operation为D）时从列表中移除
     */
    public class QuesDataChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing id defaults to 0. Only the first question with a matching id is removed,
            // then the loop stops.
            long quesId = intent.getLongExtra("quesId", 0);
            if (!"D".equals(intent.getStringExtra("operation"))) return;
            for (int i = 0; i < lvQuesData.size(); i++) {
                if (lvQuesData.get(i).getQuestId() == quesId) {
                    lvQuesData.remove(i);
                    lvQuesAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
