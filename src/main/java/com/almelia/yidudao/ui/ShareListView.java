/*
 * Shows shared cases in three category tabs, each a CaseTab that owns a pull-to-refresh list, its
 * adapter, a footer and a Handler. switchTab shows one list and loads its first page only on the
 * first visit, which it detects by a null list tag. loadLvShareData fetches a page of 20 on a new
 * thread and posts a Message to the tab's handler. In that message, what is the page size or an
 * error code (-1 exception, -2 failed result), and arg2 is the action. The handler merges or
 * replaces the rows on the UI thread and keeps the paging state in the list tag: 1 more to load, 2
 * loading, 3 all loaded, 4 empty.
 */
package com.almelia.yidudao.ui;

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
import com.almelia.yidudao.adapter.ListViewShareAdapter;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.Share;
import com.almelia.yidudao.bean.ShareList;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 病例分享列表：最新分享、最热分享、我的参与三个标签，每个标签有自己的列表和分页
 */
public class ShareListView extends BaseActivity {
    /**
     * Indexed in step with LIST_IDS and tabs, and the same index picks the category in CaseTab.
     */
    private static final int[] TAB_IDS = {R.id.share_tab_newest, R.id.share_tab_hottest, R.id.share_tab_mine};
    private static final int[] LIST_IDS = {R.id.frame_share_listview, R.id.frame_share_hottest_listview,
            R.id.frame_share_mine_listview};
    private AppContext appContext;
    private CaseTab[] tabs = new CaseTab[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_share_lst);
        appContext = (AppContext) getApplication();
        findViewById(R.id.back_btn).setOnClickListener(UIHelper.finish(this));
        for (int i = 0; i < 3; i++) {
            tabs[i] = new CaseTab(i);
            // A final copy of i for the listener, so each tab button switches to its own index.
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switchTab(tab);
                }
            });
        }
        switchTab(0);
    }

    /** Shows one tab's list; its first page loads on the first visit. */
    private void switchTab(int tab) {
        for (int i = 0; i < 3; i++) {
            tabs[i].lvShare.setVisibility(i == tab ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(i == tab ? 0xff61b651 : 0xff434343);
        }
        // A null tag means this list was never loaded; setting 2 first marks it as loading, so a
        // scroll to the end cannot start a second request, and later visits do not reload.
        if (tabs[tab].lvShare.getTag() == null) {
            tabs[tab].lvShare.setTag(2);
            // minId 0 with action 0 is the initial load.
            tabs[tab].loadLvShareData(0, 0);
        }
    }

    /** One category's list (Share.getCategoryByIndex) with its footer and paging state in the list's tag. */
    private class CaseTab {
        private final String category;
        private PullToRefreshListView lvShare;
        private ListViewShareAdapter lvShareAdapter;
        private List<Share> lvShareData = new ArrayList<Share>();
        private View lvShare_footer;
        private TextView lvShare_foot_more;
        private ProgressBar lvShare_foot_progress;
        private Handler lvShareHandler;

        CaseTab(int index) {
            category = Share.getCategoryByIndex(index);
            lvShareAdapter = new ListViewShareAdapter(ShareListView.this, lvShareData, R.layout.share_listitem);
            lvShare_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
            lvShare_foot_more = (TextView) lvShare_footer.findViewById(R.id.listview_foot_more);
            lvShare_foot_progress = (ProgressBar) lvShare_footer.findViewById(R.id.listview_foot_progress);
            lvShare_foot_more.setVisibility(View.INVISIBLE);
            lvShare_foot_progress.setVisibility(View.INVISIBLE);
            lvShare = (PullToRefreshListView) findViewById(LIST_IDS[index]);
            lvShare.addFooterView(lvShare_footer);
            lvShare.setAdapter(lvShareAdapter);
            lvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the pull-to-refresh header that PullToRefreshListView adds,
                    // and the footer is the loading row; neither holds a Share.
                    if (position == 0 || view == lvShare_footer) return;
                    // The Share comes from the tag of the row's share_title view; a null tag makes
                    // the click do nothing.
                    Share sh = (Share) view.findViewById(R.id.share_title).getTag();
                    // 跳转进入病例详情页面
                    if (sh != null) UIHelper.showCaseWebview(view.getContext(), "病例详情", sh.getCaseUrl());
                }
            });
            lvShare.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Setting this listener replaces the one the list registers on itself, so both
                    // callbacks are passed back to it.
                    lvShare.onScrollStateChanged(view, scrollState);
                    // With no rows there is no last case id to page from.
                    if (lvShareData.isEmpty()) return;
                    boolean scrollEnd = false;
                    try {
                        // If getPositionForView throws, scrollEnd stays false. The footer being
                        // the last visible position means the user reached the bottom.
                        scrollEnd = view.getPositionForView(lvShare_footer) == view.getLastVisiblePosition();
                    } catch (Exception e) {
                    }
                    // Only state 1 loads more; states 2 (loading), 3 (all loaded) and 4 (empty)
                    // block it.
                    if (scrollEnd && StringUtils.toInt(lvShare.getTag()) == 1) {
                        lvShare.setTag(2);
                        lvShare_foot_more.setText(R.string.load_ing);
                        lvShare_foot_more.setVisibility(View.VISIBLE);
                        lvShare_foot_progress.setVisibility(View.VISIBLE);
                        // Pages by the case id of the last loaded share, with action 1 (load
                        // more).
                        loadLvShareData(lvShareData.get(lvShareData.size() - 1).getCaseId(), 1);
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Keeps the list's firstItemIndex current, so a pull only starts at the top.
                    lvShare.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            });
            lvShare.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                public void onRefresh() {
                    loadLvShareData(0, 2);
                }
            });
            lvShareHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // what >= 0 means success, and it carries the page size.
                    if (msg.what >= 0) {
                        List<Share> page = ((ShareList) msg.obj).getShareList();
                        int newdata = 0;
                        // Counts page items whose case id is not already shown. For example, shown
                        // ids 10, 9, 8 and a page of 9, 7 give newdata 1; on load more (arg2 1)
                        // only 7 is appended.
                        for (Share s1 : page) {
                            boolean b = false;
                            for (Share s2 : lvShareData) {
                                if (s1.getCaseId() == s2.getCaseId()) {
                                    b = true;
                                    break;
                                }
                            }
                            if (!b && msg.arg2 == 1) lvShareData.add(s1);
                            if (!b) newdata++;
                        }
                        // For the initial load and refresh, the page replaces the list, so newdata
                        // is used only for the toast.
                        if (msg.arg2 != 1) {
                            lvShareData.clear();
                            lvShareData.addAll(page);
                        }
                        if (msg.arg2 == 2) {
                            NewDataToast.makeText(ShareListView.this, newdata > 0
                                    ? getString(R.string.new_data_toast_message, newdata)
                                    : getString(R.string.new_data_toast_none), newdata > 0 && appContext.isAppSound()).show();
                        }
                        // A page shorter than the 20 requested is the last one, so tag 3 stops
                        // paging; a full page of 20 leaves 1.
                        lvShare.setTag(msg.what < 20 ? 3 : 1);
                        lvShareAdapter.notifyDataSetChanged();
                        lvShare_foot_more.setText(msg.what < 20 ? R.string.load_full : R.string.load_more);
                    } else if (msg.what == -1) {
                        // Errors reset the tag to 1, so the next scroll to the end retries.
                        lvShare.setTag(1);
                        lvShare_foot_more.setText(R.string.load_error);
                        ((AppException) msg.obj).makeToast(ShareListView.this);
                    } else {
                        lvShare.setTag(1);
                        lvShare_foot_more.setText(R.string.load_error);
                        Result rs = (Result) msg.obj;
                        if (rs.isShouldReLogin()) {
                            UIHelper.showShouldLoginDialog(ShareListView.this, rs.getErrorMessage());
                        } else if (!StringUtils.isEmpty(rs.getErrorMessage())) {
                            UIHelper.ToastMessage(ShareListView.this, rs.getErrorMessage());
                        }
                    }
                    // Runs after every outcome: if the adapter reports no rows, tag 4 and a blank
                    // footer stop paging.
                    if (lvShareAdapter.getCount() == 0) {
                        lvShare.setTag(4);
                        lvShare_foot_more.setText("");
                    }
                    lvShare_foot_progress.setVisibility(View.GONE);
                    // After a pull refresh, the header folds back with the update time and the
                    // list returns to the top.
                    if (msg.arg2 == 2) {
                        lvShare.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                        lvShare.setSelection(0);
                    }
                }
            };
        }

        /**
         * 线程加载本标签的病例分享 action 0:初次加载 1:加载更多 2:下拉刷新
         */
        private void loadLvShareData(final long minId, final int action) {
            // Each call starts a new thread. lvShareHandler was created in onCreate on the main
            // thread, so handleMessage runs there.
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    try {
                        // Requests up to 20 shares of this tab's category after minId.
                        ShareList list = ApiClient.getShareList(appContext, category, minId, 0, 20);
                        Result rs = list.getValidate();
                        // On failure, what is -2 and obj holds the Result instead of the list.
                        msg.what = rs.OK() ? list.getPageSize() : -2;
                        msg.obj = rs.OK() ? list : rs;
                    } catch (AppException e) {
                        e.printStackTrace();
                        msg.what = -1;
                        msg.obj = e;
                    }
                    // arg2 carries the action for every outcome, so the handler knows whether to
                    // append, replace or end a refresh.
                    msg.arg2 = action;
                    lvShareHandler.sendMessage(msg);
                }
            }.start();
        }
    }
}
