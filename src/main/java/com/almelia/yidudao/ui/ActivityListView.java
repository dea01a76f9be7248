/*
 * Shows a paged list of activities filtered by a category and its conditions. onCreate wires up
 * the list and then fetches the categories on a worker thread; condHandler picks the selected
 * category, rebuilds the condition bar with showConditions and starts the first load. Every load
 * runs loadLvActivityData on a worker thread and hands its result to lvActivityHandler on the main
 * thread, which merges the rows into lvActivityData and records the paging state in the list's
 * tag. Tapping a condition opens a popup or ActivityConditionSelect, whose result replaces
 * actCtgLst. Broadcasts received through DataChangeReceiver delete, mark read or refetch single
 * rows.
 */
package com.almelia.yidudao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewActivityAdapter;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.ActivityCategory;
import com.almelia.yidudao.bean.ActivityCategoryList;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.ActivityList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.ListSelectPopup;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 活动列表：按分类与条件筛选，搜索入口，下拉刷新与滚动加载更多
 */
public class ActivityListView extends BaseActivity {
    private AppContext appContext;
    private LinearLayout condition_lay;
    private PullToRefreshListView lvActivity;
    private ListViewActivityAdapter lvActivityAdapter;
    /**
     * Backing list shared with the adapter; it is only changed on the main thread, and each change
     * is followed by notifyDataSetChanged.
     */
    private List<ActivityEle> lvActivityData = new ArrayList<ActivityEle>();
    private View lvActivity_footer;
    private TextView lvActivity_foot_more;
    private ProgressBar lvActivity_foot_progress;
    private Handler lvActivityHandler;
    // 分类与条件，选中项记在其selected字段中
    private ActivityCategoryList actCtgLst;
    // what=1:分类已加载 what=2:条件已选择，都要重建条件栏并重新加载
    private Handler condHandler;
    // 二级条件已确认，回到本页时按新条件重新加载
    private boolean condChanged;
    private DataChangeReceiver dataChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_activity_lst);
        appContext = (AppContext) getApplication();
        findViewById(R.id.back_btn).setOnClickListener(UIHelper.finish(this));
        findViewById(R.id.search_entry).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), ActivitySearchListView.class));
            }
        });
        condition_lay = (LinearLayout) findViewById(R.id.condition_lay);

        lvActivityAdapter = new ListViewActivityAdapter(this, lvActivityData);
        lvActivity_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvActivity_foot_more = (TextView) lvActivity_footer.findViewById(R.id.listview_foot_more);
        lvActivity_foot_progress = (ProgressBar) lvActivity_footer.findViewById(R.id.listview_foot_progress);
        lvActivity_foot_more.setVisibility(View.INVISIBLE);
        lvActivity_foot_progress.setVisibility(View.INVISIBLE);
        lvActivity = (PullToRefreshListView) findViewById(R.id.frame_activity_listview);
        lvActivity.addFooterView(lvActivity_footer);
        lvActivity.setAdapter(lvActivityAdapter);
        lvActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 and the footer row are skipped; the tapped row's ActivityEle is read
                // from the tag on its title view, and a row without one opens nothing.
                if (position == 0 || view == lvActivity_footer) return;
                ActivityEle act = (ActivityEle) view.findViewById(R.id.activity_title).getTag();
                if (act != null) UIHelper.showActivityDetail(view.getContext(), act);
            }
        });
        lvActivity.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lvActivity.onScrollStateChanged(view, scrollState);
                // Paging needs the last row's id, so an empty list never loads more.
                if (lvActivityData.isEmpty()) return;
                boolean scrollEnd = false;
                try {
                    // The end is reached when the footer is the last visible row; any exception
                    // from the lookup counts as not at the end.
                    scrollEnd = view.getPositionForView(lvActivity_footer) == view.getLastVisiblePosition();
                } catch (Exception e) {
                }
                // The tag is the load state: 1 more can be loaded, 2 loading, 3 all loaded, 4
                // empty. Only state 1 starts a page, and switching to 2 first keeps repeated
                // scroll events from starting a second load.
                if (scrollEnd && StringUtils.toInt(lvActivity.getTag()) == 1) {
                    lvActivity.setTag(2);
                    lvActivity_foot_more.setText(R.string.load_ing);
                    lvActivity_foot_more.setVisibility(View.VISIBLE);
                    lvActivity_foot_progress.setVisibility(View.VISIBLE);
                    // The next page is requested after the id of the last row held.
                    loadLvActivityData(lvActivityData.get(lvActivityData.size() - 1).getActivityId(), 1);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lvActivity.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        lvActivity.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // A refresh asks from id 0 with action 2, so the handler replaces the rows and
                // reports how many are new.
                loadLvActivityData(0, 2);
            }
        });
        lvActivityHandler = new Handler() {
            public void handleMessage(Message msg) {
                // msg.what is the row count of a valid result, -1 for an AppException and -2 for a
                // Result the server rejected; arg2 is the action that made the request.
                if (msg.what >= 0) {
                    ActivityList list = (ActivityList) msg.obj;
                    // Loading more appends only rows not already held, so a page that overlaps the
                    // current rows adds nothing twice.
                    if (msg.arg2 == 1) {
                        for (ActivityEle act : list.getActivitylist())
                            if (!lvActivityData.contains(act)) lvActivityData.add(act);
                    } else {
                        // A first load or refresh counts the rows not held before and then
                        // replaces the whole list; for example, 20 rows of which 3 are unknown
                        // give newdata 3.
                        int newdata = 0;
                        for (ActivityEle act : list.getActivitylist())
                            if (!lvActivityData.contains(act)) newdata++;
                        lvActivityData.clear();
                        lvActivityData.addAll(list.getActivitylist());
                        if (msg.arg2 == 2) {
                            // Only a refresh shows the toast, and its sound plays only when there
                            // are new rows and the app's sound setting is on.
                            NewDataToast.makeText(ActivityListView.this, newdata > 0
                                    ? getString(R.string.new_data_toast_message, newdata)
                                    : getString(R.string.new_data_toast_none), newdata > 0 && appContext.isAppSound()).show();
                        }
                    }
                    // A batch of fewer than 20 rows is taken as the last page: 12 rows set state 3
                    // and the footer to load_full, while 20 rows set state 1 and load_more.
                    lvActivity.setTag(msg.what < 20 ? 3 : 1);
                    lvActivityAdapter.notifyDataSetChanged();
                    lvActivity_foot_more.setText(msg.what < 20 ? R.string.load_full : R.string.load_more);
                } else if (msg.what == -1) {
                    // After a failure the state returns to 1, so the next scroll to the end
                    // retries.
                    lvActivity.setTag(1);
                    lvActivity_foot_more.setText(R.string.load_error);
                    ((AppException) msg.obj).makeToast(ActivityListView.this);
                } else {
                    lvActivity.setTag(1);
                    lvActivity_foot_more.setText(R.string.load_error);
                    Result rs = (Result) msg.obj;
                    // A session the server rejects asks the user to sign in again; other errors
                    // are shown only when they carry a message.
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(ActivityListView.this, rs.getErrorMessage());
                    } else if (!StringUtils.isEmpty(rs.getErrorMessage())) {
                        UIHelper.ToastMessage(ActivityListView.this, rs.getErrorMessage());
                    }
                }
                // Whatever the outcome, an empty adapter sets state 4 and clears the footer text,
                // which also stops paging.
                if (lvActivityAdapter.getCount() == 0) {
                    lvActivity.setTag(4);
                    lvActivity_foot_more.setText("");
                }
                lvActivity_foot_progress.setVisibility(View.GONE);
                // Only a pull-to-refresh closes the refresh header, stamped with the current time,
                // and scrolls back to the top.
                if (msg.arg2 == 2) {
                    lvActivity.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    lvActivity.setSelection(0);
                }
            }
        };
        condHandler = new Handler() {
            public void handleMessage(Message msg) {
                // A category list that failed to load or is empty leaves actCtgLst unchanged, yet
                // the bar is still rebuilt and the list still loaded.
                if (msg.what == 1 && msg.obj != null) {
                    ActivityCategoryList list = (ActivityCategoryList) msg.obj;
                    if (list.getValidate().OK() && list.getActivityCtgCount() > 0) {
                        // 无默认分类时选第一个
                        ActivityCategoryList.initActivityCategoryList(list, list.selected < 0 ? 0 : -1);
                        actCtgLst = list;
                    }
                }
                showConditions();
                // Any condition change reloads from the start with action 0, dropping the pages
                // loaded so far.
                loadLvActivityData(0, 0);
            }
        };

        dataChangeReceiver = new DataChangeReceiver();
        // The receiver stays registered from onCreate to onDestroy, so it also hears broadcasts
        // while another screen is in front.
        IntentFilter filter = new IntentFilter("com.almelia.yidudao.action.activity_fresh");
        filter.addAction("com.almelia.yidudao.action.activity_condition_change");
        registerReceiver(dataChangeReceiver, filter);

        new Thread() {
            public void run() {
                ActivityCategoryList list = null;
                try {
                    list = ApiClient.getActivityCategoryList(appContext);
                } catch (AppException e) {
                    e.printStackTrace();
                }
                // On failure the message still goes out with a null list, so the activity list
                // loads even without categories.
                condHandler.obtainMessage(1, list).sendToTarget();
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so by this point actCtgLst already
        // holds the list returned by ActivityConditionSelect.
        if (condChanged) {
            condChanged = false;
            condHandler.sendEmptyMessage(2);
        }
    }

    /**
     * ActivityConditionSelect确认后带回它修改过的条件列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without the extra keeps the current conditions.
        if (data != null && data.getSerializableExtra("actCtgLst") != null)
            actCtgLst = (ActivityCategoryList) data.getSerializableExtra("actCtgLst");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dataChangeReceiver);
    }

    /**
     * 条件栏：第一项为分类，其后每个一级条件一项
     */
    private void showConditions() {
        // Old items are removed first so that rebuilding after each change does not stack them;
        // without categories the bar stays empty.
        condition_lay.removeAllViews();
        if (actCtgLst == null) return;
        ActivityCategory actCtg = actCtgLst.getActivityCategoryList().get(actCtgLst.selected);
        addCondition(actCtg.getCategoryName(), -1);
        for (int j = 0; j < actCtg.getCond1Lst().size(); j++) {
            ActivityCategory.Condition1 cond1 = actCtg.getCond1Lst().get(j);
            // A condition with optType 1 shows the name of its selected option; any other shows
            // the condition's own name.
            addCondition(cond1.optType == 1 ? cond1.cond2Lst.get(cond1.selected).name : cond1.name, j);
        }
    }

    private void addCondition(final String name, final int condOrder) {
        TextView tv = new TextView(this);
        tv.setText(name);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        // Width 0 with weight 1 gives every item an equal share of the bar.
        condition_lay.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // condOrder -1 marks the category item, which opens a popup over the whole
                // category list and hands it condHandler.
                if (condOrder < 0) {
                    new ListSelectPopup(v.getContext(), name, actCtgLst, condHandler).show(condition_lay);
                    return;
                }
                // The condition is looked up again from actCtgLst at tap time, so it reflects any
                // list returned since the bar was built.
                ActivityCategory.Condition1 cond1 = actCtgLst.getActivityCategoryList()
                        .get(actCtgLst.selected).getCond1Lst().get(condOrder);
                if (cond1.optType == 1) {
                    new ListSelectPopup(v.getContext(), cond1.name, cond1, condHandler).show(condition_lay);
                } else {
                    // Other conditions are edited in ActivityConditionSelect under request code 1;
                    // it receives the whole list and this condition's index.
                    startActivityForResult(new Intent(v.getContext(), ActivityConditionSelect.class)
                            .putExtra("condOrder", condOrder).putExtra("actCtgLst", actCtgLst), 1);
                }
            }
        });
    }

    /**
     * 线程加载活动列表 action 0:初次加载 1:加载更多 2:下拉刷新
     */
    private void loadLvActivityData(final long minId, final int action) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // actCtgLst is read when the thread runs, so a load uses the conditions
                    // current at that moment.
                    ActivityList list = appContext.getActivityList(ActivityEle.ACTIVITY_ALL, actCtgLst, "",
                            minId, 0, action, true);
                    Result rs = list.getValidate();
                    // An invalid result is sent as its Result with what -2; a valid one is sent as
                    // the list with its row count.
                    msg.what = rs.OK() ? list.getActivityCount() : -2;
                    msg.obj = rs.OK() ? list : rs;
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                // The action travels in arg2 so the handler can tell append, replace and refresh
                // apart.
                msg.arg2 = action;
                lvActivityHandler.sendMessage(msg);
            }
        }.start();
    }

    public class DataChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.almelia.yidudao.action.activity_condition_change")) {
                condChanged = true;
                return;
            }
            // An element carrying only the id from the actId extra serves as the key for indexOf;
            // ids not in the list are ignored.
            final ActivityEle key = new ActivityEle();
            key.setActivityId(intent.getLongExtra("actId", 0));
            final int i = lvActivityData.indexOf(key);
            if (i < 0) return;
            String op = intent.getStringExtra("operation");
            // Operation D removes the row, R marks it read and U refetches it in the background;
            // any other value only refreshes the view.
            if ("D".equals(op)) {
                lvActivityData.remove(i);
            } else if ("R".equals(op)) {
                lvActivityData.get(i).setReadFlag(1);
            } else if ("U".equals(op)) {
                updateActivity(key.getActivityId());
            }
            lvActivityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 重新获取活动详情替换列表中的该行
     */
    private void updateActivity(final long actId) {
        new Thread() {
            public void run() {
                try {
                    // The detail is fetched off the main thread; an invalid result or an
                    // AppException leaves the row as it was.
                    final ActivityEle act = appContext.getActivityDetail(actId, true);
                    if (!act.getValidate().OK()) return;
                    // The list and adapter are touched only on the main thread. The row is looked
                    // up again because the list may have been replaced or shortened while the
                    // detail was loading.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            int i = lvActivityData.indexOf(act);
                            if (i < 0) return;
                            // 已读标记只会由未读变已读
                            if (lvActivityData.get(i).getReadFlag() == 1) act.setReadFlag(1);
                            lvActivityData.set(i, act);
                            lvActivityAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
