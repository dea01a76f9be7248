/*
 * onCreate wires every clickable entry to onClick, builds the news and workstation lists and
 * registers one receiver for the app's broadcasts, then shows a tab and runs startSignedIn. Each
 * list or panel loads on its own worker thread and reports to a main-thread Handler, and only that
 * Handler touches the views and backing lists. The news paging state lives in the list's tag. The
 * me panel is redrawn by showUser from the stored login once refreshMe has fetched the unread
 * count. The receiver patches news rows in place for news_option broadcasts and re-runs refreshMe
 * for every other action.
 */
package com.almelia.yidudao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewNewsAdapter;
import com.almelia.yidudao.adapter.ListViewWorkStationAdapter;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.NewsList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.ShareMessageList;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.bean.WorkStationBean;
import com.almelia.yidudao.bean.WorkStationList;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.js.JavaScriptinterface;
import com.almelia.yidudao.rongim.RongIMHelper;
import com.almelia.yidudao.widget.PullToRefreshListView;
import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Home screen with three tabs, chosen by the int extra "tab": 0 information (news), 1 workstation,
 * 2 me; -1 keeps the current tab. With the boolean extra "LOGIN" (right after a sign-in) the
 * user's data is also fetched from the server. Each start connects RongIM and starts push.
 */
public class Main extends BaseActivity implements View.OnClickListener {

    /**
     * Prefix of every broadcast action this screen registers for.
     */
    private static final String ACTION = "com.almelia.yidudao.action.";
    // Entries that open their screen with no extras.
    private static final int[] ENTRY_IDS = {R.id.main_news_activity, R.id.main_news_question,
            R.id.main_news_share, R.id.main_me_answer, R.id.main_me_toanswer, R.id.main_me_patient,
            R.id.main_me_credit, R.id.main_me_amount, R.id.main_me_msg, R.id.main_me_collect,
            R.id.main_me_feed, R.id.main_me_shareapp, R.id.main_me_setting, R.id.main_me_log};
    /**
     * Index i here is the screen for ENTRY_IDS[i], so both arrays must keep the same length and
     * order.
     */
    private static final Class<?>[] ENTRY_CLASSES = {ActivityListView.class, QuestionListView.class,
            ShareListView.class, MyAnswerListView.class, ToAnswerQuestionListView.class,
            MyPatientListView.class, ScoreDetail.class, AmountDetail.class, MessageListView.class,
            CollectionListView.class, ShareMessageListView.class, ShareApp.class, Setting.class,
            LogActivity.class};
    /**
     * Handled one by one in onClick's switch; an id without a case there does nothing when tapped.
     */
    private static final int[] OTHER_IDS = {R.id.main_tab_news, R.id.main_tab_workstation,
            R.id.main_tab_me, R.id.main_me_qrcode, R.id.main_me_cert, R.id.main_me_realname,
            R.id.main_me_nickname, R.id.main_me_email, R.id.main_me_intro};

    private AppContext appContext;
    /**
     * tabViews and tabBtns are indexed by tab number, 0 to 2, as switchTab expects.
     */
    private View[] tabViews;
    private TextView[] tabBtns;
    private TextView workstationBadge;
    private TextView msgBadge;
    private TextView feedBadge;
    /**
     * The login last read from AppContext; startSignedIn and showUser replace it, and onClick
     * passes it on or reads its certification status.
     */
    private User user;
    private BitmapManager bmpManager;
    private BroadcastReceiver receiver;

    private PullToRefreshListView lvNews;
    private ListViewNewsAdapter lvNewsAdapter;
    /**
     * Banner rows shown above the news rows; the adapter holds these same lists, so they are
     * changed in place and then notified.
     */
    private List<News> lvNewsHeads = new ArrayList<News>();
    private List<News> lvNewsData = new ArrayList<News>();
    private View lvNews_footer;
    private TextView lvNews_foot_more;
    private ProgressBar lvNews_foot_progress;
    private Handler lvNewsHandler;

    private PullToRefreshListView lvWorkstation;
    private ListViewWorkStationAdapter lvWorkStationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appContext = (AppContext) getApplication();
        bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.my_default_icon));
        tabViews = new View[]{findViewById(R.id.main_news_lay), findViewById(R.id.main_workstation_listview),
                findViewById(R.id.main_me_lay)};
        tabBtns = new TextView[]{(TextView) findViewById(R.id.main_tab_news),
                (TextView) findViewById(R.id.main_tab_workstation), (TextView) findViewById(R.id.main_tab_me)};
        workstationBadge = (TextView) findViewById(R.id.main_workstation_badge);
        msgBadge = (TextView) findViewById(R.id.main_me_msg_badge);
        feedBadge = (TextView) findViewById(R.id.main_me_feed_badge);
        // Both id sets route to onClick, which checks ENTRY_IDS before its switch.
        for (int id : ENTRY_IDS) findViewById(id).setOnClickListener(this);
        for (int id : OTHER_IDS) findViewById(id).setOnClickListener(this);
        initNewsView();
        initWorkStationView();

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Every registered action except news_option only redraws the me panel, with the
                // unread count fetched again but without reading the user from the server.
                if (!(ACTION + "news_option").equals(intent.getAction())) {
                    refreshMe(false);
                    return;
                }
                // Missing extras read as 0, which matches none of the types below.
                long newsId = intent.getLongExtra("newsId", 0);
                int type = intent.getIntExtra("type", 0);
                int value = intent.getIntExtra("value", 0);
                // Only the first row with that id is changed and notified; a news id not in the
                // list changes nothing.
                for (News news : lvNewsData) {
                    if (news.getId() == newsId) {
                        // 1 collect flag, 2 one more read, 3 value more replies.
                        if (type == 1) news.setFavoriteFlag(value);
                        else if (type == 2) news.setReadCount(news.getReadCount() + 1);
                        else if (type == 3) news.setReplyCount(news.getReplyCount() + value);
                        lvNewsAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"news_option", "user_name_change", "cert_status_change",
                "action_add_new_patient", "message_read", "message_read_all", "new_feed_message"})
            filter.addAction(ACTION + a);
        registerReceiver(receiver, filter);

        // The first tab is clamped to at least 0, so a -1 here shows the news tab instead of
        // nothing.
        switchTab(Math.max(0, getIntent().getIntExtra("tab", 0)));
        startSignedIn(getIntent().getBooleanExtra("LOGIN", false));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent calls see its extras.
        setIntent(intent);
        // Here a missing tab reads as -1, and switchTab leaves the current tab as it is.
        switchTab(intent.getIntExtra("tab", -1));
        // Only an intent marked LOGIN reconnects and reloads; other re-entries only switch tabs.
        if (intent.getBooleanExtra("LOGIN", false)) startSignedIn(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A workstation page answers 10000 (JS gobackPre("yes")) when its module changed.
        if (requestCode == 1 && resultCode == JavaScriptinterface.RESULT_CODE_REFRESH) loadWorkStation();
    }

    /** The background duties of a signed-in user, then the tabs' data. */
    private void startSignedIn(boolean login) {
        // The login is read first because the RongIM connection needs its token.
        user = appContext.getLoginInfo();
        RongIMHelper.connect(this, user.getRongCloudToken());
        // 0 is the push SDK's login type "by API key".
        PushManager.startWork(getApplicationContext(), 0, getString(R.string.main_push_api_key));
        // The three loads run on their own worker threads, so their replies can arrive in any
        // order.
        loadNews(0, 0);
        loadWorkStation();
        refreshMe(login);
    }

    private void switchTab(int tab) {
        // Values outside 0 to 2, such as -1, are ignored and the current tab stays.
        if (tab < 0 || tab > 2) return;
        for (int i = 0; i < 3; i++) {
            tabViews[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            // Only the selected tab is visible and its button takes the first colour; the others
            // are GONE and take the second.
            tabBtns[i].setTextColor(i == tab ? 0xff61b651 : 0xff434343);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An entry id starts its screen and returns before the switch is reached.
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (ENTRY_IDS[i] == id) {
                startActivity(new Intent(this, ENTRY_CLASSES[i]));
                return;
            }
        }
        switch (id) {
        case R.id.main_tab_news:
            switchTab(0);
            break;
        case R.id.main_tab_workstation:
            switchTab(1);
            break;
        case R.id.main_tab_me:
            switchTab(2);
            break;
        case R.id.main_me_qrcode:
            // The cached user is passed on, so the screen shows the data from the last showUser.
            startActivity(new Intent(this, MyDimencodeView.class).putExtra("com.almelia.yidudao.user", user));
            break;
        case R.id.main_me_cert:
            // Not yet certified or refused: the certification steps; under review or certified:
            // the certification data form.
            int status = user.getCertificationStatus();
            if (status == 1 || status == 2) startActivity(new Intent(this, MyCertInfoActivity.class));
            else UIHelper.showIdentitySelection(this);
            break;
        case R.id.main_me_realname:
            // Each field passes its type code and its current value read from the stored login,
            // not from the cached user.
            changeUserInfo("02", R.string.main_name, appContext.getLoginInfo().getRealName());
            break;
        case R.id.main_me_nickname:
            changeUserInfo("06", R.string.main_nickname, appContext.getLoginInfo().getNickName());
            break;
        case R.id.main_me_email:
            changeUserInfo("05", R.string.main_email, appContext.getLoginInfo().getEmail());
            break;
        case R.id.main_me_intro:
            changeUserInfo("15", R.string.main_intro, appContext.getLoginInfo().getIntroduction());
            break;
        }
    }

    /** ChangeUserInfo in its save mode: it sends the value to the server itself. */
    private void changeUserInfo(String type, int typeName, String value) {
        startActivity(new Intent(this, ChangeUserInfo.class).putExtra("type", type)
                .putExtra("typeName", getString(typeName)).putExtra("value", value).putExtra("forResult", false));
    }

    private void initNewsView() {
        // The adapter keeps references to both lists, which the news handler edits before
        // notifying.
        lvNewsAdapter = new ListViewNewsAdapter(this, lvNewsHeads, lvNewsData, R.layout.news_listitem);
        lvNews_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvNews_foot_more = (TextView) lvNews_footer.findViewById(R.id.listview_foot_more);
        lvNews_foot_progress = (ProgressBar) lvNews_footer.findViewById(R.id.listview_foot_progress);
        lvNews_foot_more.setVisibility(View.INVISIBLE);
        lvNews_foot_progress.setVisibility(View.INVISIBLE);
        lvNews = (PullToRefreshListView) findViewById(R.id.main_news_listview);
        lvNews.setAdapter(lvNewsAdapter);
        lvNews.addFooterView(lvNews_footer);
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's headers, then the adapter's banner row, then the news rows.
                int index = position - lvNews.getHeaderViewsCount() - 1;
                // With one list header, position 2 gives index 0; the banner row gives -1 and the
                // footer gives an index equal to the size, so both are ignored.
                if (index >= 0 && index < lvNewsData.size())
                    UIHelper.showNewsDetail(view.getContext(), lvNewsData.get(index));
            }
        });
        lvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lvNews.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lvNews.onScrollStateChanged(view, scrollState);
                // Paging needs the last row's id, so an empty list never loads more.
                if (lvNewsData.isEmpty()) return;
                boolean scrollEnd = false;
                try {
                    // Any exception from the lookup counts as not at the end.
                    scrollEnd = view.getPositionForView(lvNews_footer) == view.getLastVisiblePosition();
                } catch (Exception e) {
                }
                // The list's tag holds its load state: 1 more, 2 loading, 3 all loaded, 4 empty.
                if (scrollEnd && StringUtils.toInt(lvNews.getTag()) == 1) {
                    // Setting state 2 before loading keeps further scroll events from starting
                    // another page.
                    lvNews.setTag(2);
                    lvNews_foot_more.setText(R.string.load_ing);
                    lvNews_foot_more.setVisibility(View.VISIBLE);
                    lvNews_foot_progress.setVisibility(View.VISIBLE);
                    // The next page is requested after the last news id held.
                    loadNews(lvNewsData.get(lvNewsData.size() - 1).getId(), 1);
                }
            }
        });
        lvNews.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // A refresh asks from id 0 with action 2, so the banner is fetched again as well.
                loadNews(0, 2);
            }
        });
        lvNewsHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what >= 0) {
                    // lists[0] is the news page and lists[1] the banner list, which is null when
                    // paging and is then not read.
                    Object[] lists = (Object[]) msg.obj;
                    if (msg.arg1 != 1) {
                        // A first load or refresh replaces the rows and the banner.
                        lvNewsData.clear();
                        lvNewsHeads.clear();
                        lvNewsHeads.addAll(((NewsList) lists[1]).getNewslist());
                    }
                    // A row is added only when no held row has the same id; for example, a page
                    // with ids 7 and 8 where 8 is held adds only 7.
                    for (News news : ((NewsList) lists[0]).getNewslist()) {
                        boolean have = false;
                        for (News old : lvNewsData) have |= old.getId() == news.getId();
                        if (!have) lvNewsData.add(news);
                    }
                    // what is the page's row count: fewer than 20 marks all loaded (state 3),
                    // while 20 or more leaves state 1 for more.
                    lvNews.setTag(msg.what < 20 ? 3 : 1);
                    lvNews_foot_more.setText(msg.what < 20 ? R.string.load_full : R.string.load_more);
                    lvNewsAdapter.notifyDataSetChanged();
                } else if (msg.what == -1) {
                    // A failure keeps state 1, so the next scroll to the end retries.
                    lvNews.setTag(1);
                    lvNews_foot_more.setText(R.string.load_error);
                    ((AppException) msg.obj).makeToast(Main.this);
                } else {
                    lvNews.setTag(1);
                    lvNews_foot_more.setText(R.string.load_error);
                    showError((Result) msg.obj);
                }
                // An empty list after any outcome sets state 4 and clears the footer, which stops
                // paging.
                if (lvNewsData.isEmpty()) {
                    lvNews.setTag(4);
                    lvNews_foot_more.setText("");
                }
                lvNews_foot_progress.setVisibility(View.GONE);
                // Only a refresh closes the pull header, stamped with the formatted current time,
                // and scrolls back to the top.
                if (msg.arg1 == 2) {
                    lvNews.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                            + StringUtils.dateFormaterYS.get().format(new Date()));
                    lvNews.setSelection(0);
                }
            }
        };
    }

    /** action 0 first load, 1 next page (after minId), 2 pull-to-refresh; it comes back as arg1. */
    private void loadNews(final long minId, final int action) {
        new Thread() {
            public void run() {
                // Obtained from lvNewsHandler, so sendToTarget delivers it to that handler on the
                // main thread.
                Message msg = lvNewsHandler.obtainMessage();
                msg.arg1 = action;
                try {
                    NewsList list = appContext.getNewsList("", "", "", minId, 0, action, true);
                    // The banner is fetched only for a first load or a refresh; paging leaves
                    // heads null.
                    NewsList heads = action == 1 ? null
                            : ApiClient.getRecommendNewsList(appContext, appContext.getLoginInfo().getUid(), 0, 0, 4);
                    // The first failing Result wins, news before banner; for example, a valid news
                    // list with a rejected banner sends what -2 with the banner's Result.
                    Result rs = !list.getValidate().OK() ? list.getValidate()
                            : heads != null && !heads.getValidate().OK() ? heads.getValidate() : null;
                    if (rs == null) {
                        msg.what = list.getNewsCount();
                        msg.obj = new Object[]{list, heads};
                    } else {
                        msg.what = -2;
                        msg.obj = rs;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    // An AppException from either call drops both lists and sends what -1.
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }.start();
    }

    private void initWorkStationView() {
        // The badge stays hidden until a load reports unread items.
        workstationBadge.setVisibility(View.GONE);
        lvWorkStationAdapter = new ListViewWorkStationAdapter(this);
        lvWorkstation = (PullToRefreshListView) findViewById(R.id.main_workstation_listview);
        lvWorkstation.setAdapter(lvWorkStationAdapter);
        lvWorkStationAdapter.setWorkstationOnclik(new ListViewWorkStationAdapter.WorkstationOnclik() {
            public void OnClick(WorkStationBean bean) {
                // As in WorkStationSubActivity: a module with sub-modules drills down, a leaf opens its page.
                if (bean.getSubData() != null && bean.getSubData().size() > 0) {
                    startActivity(new Intent(Main.this, WorkStationSubActivity.class).putExtra("work_station_bean", bean));
                } else {
                    UIHelper.showCaseWebview(Main.this, bean.getModuleName(), bean.getUrl(), 1);
                }
            }
        });
        lvWorkstation.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                loadWorkStation();
            }
        });
    }

    private void loadWorkStation() {
        // Handler() binds to the calling thread's looper, so loadWorkStation must run on the main
        // thread, as it does from onCreate and onActivityResult.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // The refresh header is closed on every outcome.
                lvWorkstation.onRefreshComplete();
                if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(Main.this);
                    return;
                }
                WorkStationList list = (WorkStationList) msg.obj;
                if (!list.getValidate().OK()) {
                    showError(list.getValidate());
                    return;
                }
                // A valid list replaces the adapter's data; the badge shows the unread count and
                // is hidden at 0.
                lvWorkStationAdapter.setData(list.getWorkStationList());
                int unread = list.getWorkstationUnread();
                workstationBadge.setText(String.valueOf(unread));
                workstationBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            }
        };
        new Thread() {
            public void run() {
                try {
                    // what 0 carries the WorkStationList; -1 carries the AppException.
                    handler.obtainMessage(0, ApiClient.getWorkStationList(appContext)).sendToTarget();
                } catch (AppException e) {
                    e.printStackTrace();
                    handler.obtainMessage(-1, e).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Shows the signed-in user again with the count of unread messages; with fetchUser the user's
     * data is first read from the server and stored with the login.
     */
    private void refreshMe(final boolean fetchUser) {
        // As in loadWorkStation, this handler belongs to the thread that calls refreshMe.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                showUser(msg.arg1);
            }
        };
        new Thread() {
            public void run() {
                // unread stays 0 when a call throws, and the panel is still redrawn; a failed user
                // fetch also skips the heartbeat.
                int unread = 0;
                try {
                    if (fetchUser) {
                        User login = appContext.getLoginInfo();
                        User u = ApiClient.getUserInfo(appContext, login.getUid());
                        if (u.getValidate().OK()) {
                            // Only these eight fields come from the server; the rest of the stored
                            // login, such as the email and certification status, keeps its values.
                            login.setAvatar(u.getAvatar());
                            login.setRealName(u.getRealName());
                            login.setNickName(u.getNickName());
                            login.setPostTitle(u.getPostTitle());
                            login.setIntroduction(u.getIntroduction());
                            login.setQrImage(u.getQrImage());
                            login.setCreditsCount(u.getCreditsCount());
                            login.setAmount(u.getAmount());
                            // Saved before the heartbeat, so showUser, which reads the stored
                            // login, shows the new data.
                            appContext.saveLoginInfo(login);
                        }
                    }
                    // The server counts the unread messages of every page.
                    unread = StringUtils.toInt(ApiClient.heartBeat(appContext).getMsgLst().get("msg"));
                } catch (AppException e) {
                    e.printStackTrace();
                }
                // The count travels in arg1 to showUser.
                handler.obtainMessage(0, unread, 0).sendToTarget();
            }
        }.start();
    }

    private void showUser(int unreadMessages) {
        // The user is read from the store each time, so changes saved elsewhere appear; only the
        // message count comes from the heartbeat.
        user = appContext.getLoginInfo();
        user.setMsgCount(unreadMessages);
        ImageView avatar = (ImageView) findViewById(R.id.main_me_avatar);
        // An empty avatar shows the default icon; otherwise the image is loaded through
        // BitmapManager's loadCircleBitmap.
        if (StringUtils.isEmpty(user.getAvatar())) avatar.setImageResource(R.drawable.my_default_icon);
        else bmpManager.loadCircleBitmap(user.getAvatar(), avatar);
        setText(R.id.main_me_name, user.getNickName());
        setText(R.id.main_me_title, user.getPostTitle());
        setText(R.id.main_me_cert, getString(R.string.main_me_cert, User.getCertStrByStatus(user.getCertificationStatus())));
        setText(R.id.main_me_realname, getString(R.string.main_me_realname, user.getRealName()));
        setText(R.id.main_me_nickname, getString(R.string.main_me_nickname, user.getNickName()));
        setText(R.id.main_me_email, getString(R.string.main_me_email, user.getEmail()));
        setText(R.id.main_me_answer, getString(R.string.main_me_answer, user.getAnswerCount()));
        setText(R.id.main_me_patient, getString(R.string.main_me_patient, user.getPatCount()));
        setText(R.id.main_me_credit, getString(R.string.main_me_credit, user.getCreditsCount()));
        setText(R.id.main_me_amount, getString(R.string.main_me_amount, user.getAmount()));
        msgBadge.setText(String.valueOf(user.getMsgCount()));
        // Each badge shows its count and is hidden at 0.
        msgBadge.setVisibility(user.getMsgCount() > 0 ? View.VISIBLE : View.GONE);
        // Case-share feed notifications waiting in the local store (pushed; cleared by ShareMessageListView).
        int feeds = ShareMessageList.getFromDbCache(this).getShareMsglist().size();
        feedBadge.setText(String.valueOf(feeds));
        feedBadge.setVisibility(feeds > 0 ? View.VISIBLE : View.GONE);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void showError(Result rs) {
        // A session the server rejects opens the sign-in dialog; any other error is toasted as it
        // is.
        if (rs.isShouldReLogin()) UIHelper.showShouldLoginDialog(this, rs.getErrorMessage());
        else UIHelper.ToastMessage(this, rs.getErrorMessage());
    }
}
