/*
 * Shows the signed-in user's answers in a pull-to-refresh list that pages in more rows as the
 * footer scrolls into view. Every load runs on a worker thread in loadLvAnsData, which posts a
 * Message to the main-thread Handler built by getLvHandler. That handler merges the data through
 * handleLvData, then updates the footer text and the list's tag. The tag is a small state code: 1
 * more pages, 2 loading, 3 all loaded, 4 empty. lvAnsData is the one list shared by the adapter,
 * the scroll listener and the merge code.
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
import com.almelia.yidudao.adapter.ListViewMyAnswerAdapter;
import com.almelia.yidudao.bean.MyAnswer;
import com.almelia.yidudao.bean.MyAnswerList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyAnswerListView extends BaseActivity {

    private AppContext appContext;
    private ImageButton my_answer_back;
    private PullToRefreshListView lvAns;
    private ListViewMyAnswerAdapter lvAnsAdapter;
    /**
     * The adapter is built over this same list, so handleLvData changes it in place and the rows
     * only change after notifyDataSetChanged.
     */
    private List<MyAnswer> lvAnsData = new ArrayList<MyAnswer>();
    private View lvAns_footer;
    private TextView lvAns_foot_more;
    private ProgressBar lvAns_foot_progress;
    private Handler lvAnsHandler;
    /**
     * Running total of rows reported by the server: set on a fresh load or refresh, and added to
     * on each extra page.
     */
    private int lvAnsSumData;
    /**
     * Passed as the catalog of every request and never changed in this class.
     */
    private int curAnsCatalog = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_my_answer);

        appContext = (AppContext) getApplication();
        my_answer_back = (ImageButton) findViewById(R.id.my_answer_back);
        my_answer_back.setOnClickListener(UIHelper.finish(this));

        lvAnsAdapter = new ListViewMyAnswerAdapter(this, lvAnsData, R.layout.answer_listitem);
        lvAns = (PullToRefreshListView) findViewById(R.id.my_answer_listview);
        lvAns_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvAns_foot_more = (TextView) lvAns_footer.findViewById(R.id.listview_foot_more);
        lvAns_foot_progress = (ProgressBar) lvAns_footer.findViewById(R.id.listview_foot_progress);
        // The footer stays hidden until a scroll-triggered load first shows it.
        lvAns_foot_more.setVisibility(View.INVISIBLE);
        lvAns_foot_progress.setVisibility(View.INVISIBLE);
        lvAns.addFooterView(lvAns_footer);
        lvAns.setAdapter(lvAnsAdapter);
        lvAns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position 0 and the footer row are ignored; any other row must carry its MyAnswer
                // as the tag of lookup_ques_txt.
                if (position == 0 || view == lvAns_footer) {
                    return;
                }
                TextView txt = (TextView) view.findViewById(R.id.lookup_ques_txt);
                MyAnswer qa = (MyAnswer) txt.getTag();
                if (null != qa) {
                    UIHelper.showQuestionChatList(view.getContext(), qa.getQuestId(), qa.getAskerName(), 1, false);
                }
            }
        });
        // 加载回答列表的ScrollListener
        lvAns.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lvAns.onScrollStateChanged(view, scrollState);

                // 数据为空--不用继续下面代码了
                if (lvAnsData.isEmpty())
                    return;

                // 判断是否滚动到底部
                boolean scrollEnd = false;
                // getPositionForView may throw when the footer is not attached, and that counts as
                // not at the end.
                try {
                    if (view.getPositionForView(lvAns_footer) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // The list's tag holds the paging state; a missing or non-numeric tag gives a
                // value other than 1, so no page is requested.
                int lvDataState = StringUtils.toInt(lvAns.getTag());
                // Only state 1 starts a load, and switching to 2 before the thread starts stops
                // repeated scroll events from sending the same request twice.
                if (scrollEnd && lvDataState == 1) {
                    lvAns.setTag(2);
                    lvAns_foot_more.setText(R.string.load_ing);
                    lvAns_foot_more.setVisibility(View.VISIBLE);
                    lvAns_foot_progress.setVisibility(View.VISIBLE);
                    // 最后一条的问题ID
                    long endId = lvAnsData.size() > 0 ? lvAnsData.get(
                            lvAnsData.size() - 1).getQuestId() : 0;
                    // The last row's question id goes as minId with action 1, so the server
                    // returns the page after it and handleLvData appends it.
                    loadLvAnsData(curAnsCatalog, endId, 0, lvAnsHandler,
                            1);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lvAns.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
        lvAns.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // A refresh asks from the start (both ids 0) with action 2, which replaces the
                // list and reports how many rows are new.
                loadLvAnsData(curAnsCatalog, 0, 0, lvAnsHandler,
                        2);
            }
        });
        // Built last, but every listener reads the field when it fires, and onResume runs only
        // after onCreate, so the first load already finds the handler.
        lvAnsHandler = this.getLvHandler(lvAns, lvAnsAdapter, lvAns_foot_more,
                lvAns_foot_progress, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 数据为空时加载一次数据
        if (lvAnsData.isEmpty())
            loadLvAnsData(curAnsCatalog, 0, 0, lvAnsHandler,
                    0);
    }

    /**
     * 线程加载数据
     *
     * @param catalog
     * @param minId
     * @param maxId
     * @param handler
     * @param action
     */
    private void loadLvAnsData(final int catalog, final long minId, final long maxId,
                               final Handler handler, final int action) {
        // The network call runs off the main thread; the handler was created on the main thread,
        // so the result is handled there.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    MyAnswerList list = appContext.getMyAnswerList(catalog, minId, maxId, action, true);
                    Result rs = list.getValidate();
                    if (rs.OK()) {
                        // A zero or positive what is the number of rows received; -2 marks a
                        // refused request and -1 an exception, and obj carries the matching
                        // object.
                        msg.what = list.getMyAnswerListCount();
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
                // arg1 16 selects the MyAnswerList branch in handleLvData; arg2 passes the action
                // back so the handler knows how to merge and finish.
                msg.arg1 = 16;
                msg.arg2 = action;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * listview加载handler
     *
     * @param lv
     * @param adapter
     * @param more
     * @param progress
     * @param pageSize
     * @return
     */
    private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter,
                                 final TextView more, final ProgressBar progress, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 0) {
                }
                if (msg.what >= 0) {// 如果大于等于0则表示列表已经加载完毕
                    // 复杂数据处理
                    handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

                    // With pageSize 20, a page of 12 rows sets state 3 and shows "fully loaded",
                    // and exactly 20 sets state 1 so the next scroll asks for more.
                    if (msg.what < pageSize) {// 数据加载完
                        lv.setTag(3);
                        adapter.notifyDataSetChanged();
                        more.setText(R.string.load_full);
                    } else if (msg.what == pageSize) {// 还有更多数据
                        lv.setTag(1);
                        adapter.notifyDataSetChanged();
                        more.setText(R.string.load_more);
                    }
                } else if (msg.what == -1) {
                    // 有异常--显示加载出错 & 弹出错误消息
                    lv.setTag(1);
                    more.setText(R.string.load_error);
                    ((AppException) msg.obj).makeToast(MyAnswerListView.this);
                } else if (msg.what == -2) {
                    // A refused page leaves paging open, as an exception does: a later scroll retries.
                    lv.setTag(1);
                    more.setText(R.string.load_error);
                    Result res = (Result) msg.obj;
                    if (res.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(MyAnswerListView.this, res.getErrorMessage());
                    } else UIHelper.ToastMessage(MyAnswerListView.this, res.getErrorMessage());
                }
                // An empty adapter overrides every state above with 4 and clears the footer text,
                // so scrolling starts no load; only a refresh or onResume loads again.
                if (adapter.getCount() == 0) {
                    lv.setTag(4);
                    more.setText("");
                }

                // Actions 2 and 3 came from the pull header, so its refreshing state is closed and
                // the list scrolls to the top; action 2 also shows the time of the update.
                progress.setVisibility(ProgressBar.GONE);
                if (msg.arg2 == 2) {
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                            + new Date().toLocaleString());
                    lv.setSelection(0);
                } else if (msg.arg2 == 3) {
                    lv.onRefreshComplete();
                    lv.setSelection(0);
                }
            }
        };
    }

    /**
     * 数据处理
     *
     * @param what     数量
     * @param obj      数据
     * @param objtype  数据类型
     * @param actiontype 操作类型
     */
    private void handleLvData(int what, Object obj, int objtype,
                              int actiontype) {
        // Actions 0, 2 and 3 replace the whole list; action 1 appends a further page.
        switch (actiontype) {
            case 0:
            case 2:
            case 3: {
                int newdata = 0;// 新加载数据-只有刷新动作才会使用到
                switch (objtype) {
                    case 16:
                        MyAnswerList nlist = (MyAnswerList) obj;
                        lvAnsSumData = what;
                        // Only a pull refresh counts new rows: an incoming row counts when no
                        // current row has the same question id, e.g. current {5,6} and incoming
                        // {7,6,5} give 1.
                        if (actiontype == 2) {
                            if (lvAnsData.size() > 0) {
                                for (MyAnswer item1 : nlist.getMyAnswerList()) {
                                    boolean b = false;
                                    for (MyAnswer item2 : lvAnsData) {
                                        if (item1.getQuestId() == item2.getQuestId()) {
                                            b = true;
                                            break;
                                        }
                                    }
                                    if (!b) newdata++;
                                }
                            } else {
                                // With nothing shown yet, every received row counts as new.
                                newdata = what;
                            }
                        }
                        // The list is cleared and refilled from this response, so rows that have
                        // gone from the server also leave the screen.
                        lvAnsData.clear();// 先清除原有数据
                        lvAnsData.addAll(nlist.getMyAnswerList());
                        break;
                }
                if (actiontype == 2) {
                    // After a refresh a toast reports either the number of new rows (with sound if
                    // the app setting allows) or that nothing is new.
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
            }
            case 1:
                switch (objtype) {
                    case 16:
                        MyAnswerList list = (MyAnswerList) obj;
                        // The total adds the full page count, even for rows the loop below skips
                        // as duplicates.
                        lvAnsSumData += what;
                        if (lvAnsData.size() > 0) {
                            // A row is added only if its question id is not already in the list,
                            // so a page that overlaps earlier rows does not show them twice.
                            for (MyAnswer item1 : list.getMyAnswerList()) {
                                boolean b = false;
                                for (MyAnswer item2 : lvAnsData) {
                                    if (item1.getQuestId() == item2.getQuestId()) {
                                        b = true;
                                        break;
                                    }
                                }
                                if (!b)
                                    lvAnsData.add(item1);
                            }
                        } else {
                            lvAnsData.addAll(list.getMyAnswerList());
                        }
                        break;
                }
                break;
        }
    }
}
