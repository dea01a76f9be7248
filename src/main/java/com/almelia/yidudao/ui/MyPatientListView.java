/*
 * Shows patients split into up to six group tabs, each tab a pull-to-refresh list page inside a
 * ViewPager with a sliding underline. onCreate wires the views and starts a background fetch of
 * the groups. The reply reaches tabHandler on the main thread, which builds the tabs, pages,
 * adapters and per-tab handlers, then loads the first tab. Each patient load runs loadLvPatData on
 * a worker thread and replies to that tab's handler from getLvHandler, which calls handleLvData to
 * merge rows and then sets the list's load state. Each list's plain tag holds that state and its
 * tag keyed by R.id.patPagers holds its tab index, while mCurTab picks which tab's arrays the
 * listeners use.
 */
package com.almelia.yidudao.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewPatientAdapter;
import com.almelia.yidudao.adapter.PagerViewAdapter;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.PatientGroup;
import com.almelia.yidudao.bean.PatientGroupList;
import com.almelia.yidudao.bean.PatientList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.DbHelper;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.rongim.RongIMHelper;
import com.almelia.yidudao.widget.NewDataToast;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyPatientListView extends BaseActivity {

	private AppContext appContext;
	
	private ImageButton backBtn;
	
	//父标签ViewGroup
	private ViewGroup tabGroup;
	
	//绿色标签线
	private ImageView greenTabLine;
	
	//当前标签选项
	private int mCurTab=0;
	
	//tab标签列表
	private TextView[] tabViews;
	
	//当前屏幕宽度
	private int screenW;
	
	//viewPager
	private ViewPager viewPager;
	
	private ArrayList<View> pageViewLists;
	
	private ProgressBar prgressBar1;
	
	//患者数据
	private List<PatientGroup> patGrpLst = new ArrayList<PatientGroup>();
	/**
	 * One patient list per tab, indexed like patGrpLst; each inner list is the list handed to that
	 * tab's adapter, so handleLvData edits it in place with clear, add and addAll rather than
	 * swapping it out.
	 */
	private List<List<Patient>> lvPatData = new ArrayList<List<Patient>>();
	/**
	 * These per-tab arrays are sized in tabHandler, and index i in each of them belongs to tab i.
	 */
	private PullToRefreshListView lvPat[];
	private ListViewPatientAdapter lvPatAdapter[];
	private View lvPat_footer[];
	private TextView lvPat_foot_more[];
	private ProgressBar lvPat_foot_progress[];
	/**
	 * Row count of the last replacing load plus the row counts of later page loads; one value
	 * shared by all tabs.
	 */
	private int lvPatSumData;
	/**
	 * One handler per tab from getLvHandler; loadLvPatData replies to whichever one it is given.
	 */
	private Handler lvPatHandler[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_my_patient);
		appContext = (AppContext)getApplication(); 
		
		// The screen width in pixels sets both the underline width and its animation offsets.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels; 
		
		//返回按钮
		backBtn = (ImageButton) findViewById(R.id.my_patient_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		//tab容器
		tabGroup = (ViewGroup) findViewById(R.id.viewGroup);
		//跟随tab的浮动层
		greenTabLine = (ImageView) findViewById(R.id.green_tabline);
		viewPager = (ViewPager)findViewById(R.id.patPagers);
		
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		
		// Tabs don't exist until the group fetch returns, so everything else is built in
		// tabHandler.
		initListView();
	}
	
	private void initListView(){
		prgressBar1.setVisibility(View.VISIBLE);
		 // The fetch runs off the main thread, and the Message goes to tabHandler, which runs on
		 // the main thread where views may be touched.
		 new Thread(){
			public void run() {
				Message msg = new Message();
				try{
					PatientGroupList patGrpList = appContext.getPatientGroupList();
					if(patGrpList.getValidate().OK()){
						msg.obj = patGrpList;
						msg.what = patGrpList.getPatientGroupListCount();//返回组大小
					}else{    
						msg.what = -2;
						msg.obj = patGrpList.getValidate();
					}
				}catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;					
				}
				tabHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * msg.what 0 or above is the group count, -2 means the result failed validation, and -1 means
	 * an exception. No group builds no tabs.
	 */
	private final Handler tabHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Hides the spinner shown by initListView in every outcome.
			prgressBar1.setVisibility(View.INVISIBLE);
			if(msg.what == -1){
				((AppException)msg.obj).makeToast(MyPatientListView.this);
			}else if(msg.what == -2){	
				Result rs = (Result)msg.obj;
				if(rs.isShouldReLogin()){
					UIHelper.showShouldLoginDialog(MyPatientListView.this,rs.getErrorMessage());
				}else{
					UIHelper.ToastMessage(MyPatientListView.this, rs.getErrorMessage());
				}
			
			}else if(msg.what > 0){
				// The group count is capped at 6, and only the first 6 groups get tabs. It also
				// sets the tab line width, e.g. 1080 px across 4 groups gives a 270 px line. This
				// branch is only reached when msg.what is above 0, so the division never sees zero.
				if(msg.what > 6)
					msg.what = 6;
				patGrpLst.clear();
				// Only the first msg.what groups are copied into patGrpLst with addAll.
				patGrpLst.addAll(((PatientGroupList)msg.obj).getPatinetGroupList().subList(0, msg.what));
				
				
				tabViews = new TextView[patGrpLst.size()];
				
				//list初始化
				lvPat = new PullToRefreshListView[patGrpLst.size()];
				lvPatAdapter = new ListViewPatientAdapter[patGrpLst.size()];
				
				ViewGroup.LayoutParams params = greenTabLine.getLayoutParams();
				params.width = (screenW / msg.what);
				greenTabLine.setLayoutParams(params);
				
				for(int i=0, len = patGrpLst.size(); i<len;i++){
					PatientGroup patGrp = patGrpLst.get(i);
					tabViews[i] = getTextView(patGrp);
					// The tag holds the tab index that the click listener reads back.
					tabViews[i].setTag(i);
					// The first tab starts highlighted to match the initial mCurTab of 0.
					if(i == 0){
						tabViews[i].setTextColor(Color.parseColor("#61b651"));
					}else{
						tabViews[i].setTextColor(Color.parseColor("#434343"));
					}
					tabViews[i].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int mNewTab = (Integer)v.getTag();
							// Clicking the tab that is already current does nothing.
							if(mNewTab != mCurTab){
								for(int j=0;j<tabViews.length;j++){
									if(j == mNewTab){
										tabViews[j].setTextColor(Color.parseColor("#61b651"));
									}else{
										tabViews[j].setTextColor(Color.parseColor("#434343"));
									}
								}
								
								// Moves the underline from the old tab's offset to the new one:
								// with 1080 px and 3 tabs, going from tab 0 to tab 2 translates
								// from 0 to 720 px.
								Animation animation = new TranslateAnimation(screenW / tabViews.length * mCurTab, screenW / tabViews.length * mNewTab, 0, 0);
								animation.setFillAfter(true);// True:图片停在动画结束位置
								animation.setDuration(300);
								greenTabLine.startAnimation(animation);
								// mCurTab changes before setCurrentItem, so the onPageSelected
								// that follows clicks a tab equal to mCurTab and stops there.
								mCurTab = mNewTab;
								viewPager.setCurrentItem(mCurTab);
								
								//首次切换到该标签时初始加载
								if(lvPatData.get(mCurTab).isEmpty()){
									loadLvPatData(0, 0, lvPatHandler[mCurTab], 0);
								}
									
							}
							
							
						}
					});
					tabGroup.addView(tabViews[i]);
				}
				pageViewLists = new ArrayList<View>();
				lvPatAdapter = new ListViewPatientAdapter[msg.what];
				lvPatHandler = new Handler[msg.what];
				lvPat_footer = new View[msg.what];
				lvPat_foot_more = new TextView[msg.what];
				lvPat_foot_progress = new ProgressBar[msg.what];
				lvPatData.clear();
				for(int i=0;i<msg.what;i++){
					lvPat[i] = (PullToRefreshListView)getPageView();
					// The keyed tag stores the tab index, which leaves the plain tag free for the
					// load state read by the scroll listener and the handler.
					lvPat[i].setTag(R.id.patPagers,i);
					lvPatData.add(new ArrayList<Patient>());
					lvPatAdapter[i] = new ListViewPatientAdapter(MyPatientListView.this, lvPatData.get(i), R.layout.patient_listitem);
					lvPat_footer[i] = getLayoutInflater().inflate(R.layout.listview_footer, null);
					lvPat_foot_more[i] = (TextView)lvPat_footer[i].findViewById(R.id.listview_foot_more);
					lvPat_foot_progress[i] = (ProgressBar)lvPat_footer[i].findViewById(R.id.listview_foot_progress);
					lvPat_foot_more[i].setVisibility(View.INVISIBLE);
					lvPat_foot_progress[i].setVisibility(View.INVISIBLE);
					lvPat[i].addFooterView(lvPat_footer[i]);//添加底部视图  必须在setAdapter前
					lvPat[i].setAdapter(lvPatAdapter[i]);
					lvPat[i].setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Position 0 and the footer row aren't patients, so clicks on them are
							// ignored.
							if(position == 0 || view == lvPat_footer[mCurTab]) 
								return;
							
							ImageView iv = (ImageView)view.findViewById(R.id.user_icon);
							// The patient comes from the tag on the row's user_icon view; a row
							// with no tag opens nothing.
							Patient pat = (Patient)iv.getTag();
							if(pat != null){//跳转到详细界面
								// Opens the detail screen with the current tab's group id and the
								// patient id as a string.
								UIHelper.showPatientDetail(MyPatientListView.this,patGrpLst.get(mCurTab).getGroupId(), String.valueOf(pat.getPatientId()));
							}
						}
					});
					lvPat[i].setOnScrollListener(new AbsListView.OnScrollListener(){
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							// Events are passed to the list of the current tab rather than to
							// lvPat[i].
							lvPat[mCurTab].onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);					
						}

						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							lvPat[mCurTab].onScrollStateChanged(view, scrollState);
							// An empty list has no last patient to page after, and the lookup
							// below needs one.
							if(lvPatData.get(mCurTab).isEmpty()){
								return;
							}
							
							boolean scrollEnd = false;
							try {
								// The list is at its end when the footer's position is the last
								// visible one; any exception from the lookup counts as not at the
								// end.
								if(view.getPositionForView(lvPat_footer[mCurTab]) == view.getLastVisiblePosition()){
									scrollEnd = true;
								}
							} catch (Exception e) {
								scrollEnd = false;
							}
							
							int lvDataState = StringUtils.toInt(lvPat[mCurTab].getTag());
							//滚动到底部且还有更多数据（状态1）时加载下一页
							if(scrollEnd && lvDataState==1)
							{
								//标记为加载中（状态2）
								lvPat[mCurTab].setTag(2);
								// State 2 is set first, so further scroll events start no second
								// page load until the handler resets the tag.
								lvPat_foot_more[mCurTab].setText(R.string.load_ing);
								lvPat_foot_more[mCurTab].setVisibility(View.VISIBLE);
								lvPat_foot_progress[mCurTab].setVisibility(View.VISIBLE);
								long minId = 0;
								// The last loaded patient's id is sent as the minId argument to
								// fetch the next page.
								Patient inpatientMore = lvPatData.get(mCurTab).get(lvPatData.get(mCurTab).size()-1);
								minId = inpatientMore.getPatientId();
								// Action 1 makes handleLvData append rather than replace.
								loadLvPatData(minId,0, lvPatHandler[mCurTab], 1);
							}
						}
						
					});
					lvPat[i].setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						public void onRefresh() {
							// Action 2 reloads from the start, replacing the list and counting new
							// patients for a toast.
							loadLvPatData(0,0, lvPatHandler[mCurTab], 2);
						}
					});
					// With a page size of 20, a reply with exactly 20 rows marks more pages and
					// fewer rows mark the list complete.
					lvPatHandler[i] = getLvHandler(lvPat[i], lvPatAdapter[i], lvPat_foot_more[i], lvPat_foot_progress[i], 20);	
					
					pageViewLists.add(lvPat[i]);
				}			
				viewPager.setAdapter(new PagerViewAdapter(pageViewLists));
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
					//state的状态有三个，0表示什么都没做，1正在滑动，2滑动完毕
					public void onPageScrollStateChanged(int arg0) {
						
					}
					//当前页面，及你点击滑动的页面
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						
					}
					//arg0是你当前选中的页面的Position，调用该函数的时候，page界面已经显示你选中的界面
					public void onPageSelected(int arg0) {
						// A swipe runs the same path as tapping the tab, so the highlight, the
						// underline and the lazy load stay in step.
						tabViews[arg0].performClick();
					}
					
					
				});			
			
				// Tab 0 is current here, so its list loads now and the other tabs wait for their
				// first visit.
				lvPat[0].setVisibility(View.VISIBLE);
				loadLvPatData(0, 0, lvPatHandler[0], 0);
			}
			
			
		}
	};
	
	/**
	 * Builds one tab label with weight 1.0, so all labels share the row's width equally, with 6 dp
	 * padding and the unselected grey.
	 */
	public TextView getTextView(PatientGroup  docGrp){
		//新建一个可以添加属性的文本对象
		TextView tv = new TextView(this);
		//新建一个属性对象,设置文字对象的长度
		LinearLayout.LayoutParams param  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		//设置整个属性的对齐方式
		param.gravity = Gravity.CENTER;
		//把param这个属性加入到tv这个对象当中
		tv.setLayoutParams(param);
		
		int padd6 = DisplayUtil.dip2px(this, 6F);
		tv.setPadding(padd6, padd6, padd6, padd6);
		tv.setTextColor(Color.parseColor("#434343"));
		tv.setTextSize(20);
		//设置文字居中
		tv.setGravity(Gravity.CENTER);
		//设置文字
		tv.setText(docGrp.getGroupTitle());
		//返回tv
		return tv;
	}

	public View getPageView(){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
		// The parser is moved to the first start tag because the AttributeSet gives the attributes
		// of the element the parser stands on; parse errors are only printed and the list is still
		// built.
		XmlPullParser parser =  getResources().getXml(com.almelia.yidudao.R.xml.base_pull_listview);
		//  解析这个View
		AttributeSet attributes = Xml.asAttributeSet(parser);
		try{
		 
		while(true){
		  int type = parser.next();
		  if(type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT){
		    //  已经到结尾了
		    break;
		  }
		  // Logs once for each event before the first start tag.
		  Log.e("", "attribute type " + "\n");
		}
		}catch(XmlPullParserException e){
		  e.printStackTrace();
		}catch(IOException e){
		  e.printStackTrace();
		}
		
		PullToRefreshListView pullListView = new PullToRefreshListView(this,attributes);
		// Each page fills its parent and has no dividers.
		pullListView.setDivider(null);
		pullListView.setLayoutParams(params);
		return pullListView;
	}
	
	//action: 0初始化 1滚动加载 2下拉刷新 3切换
	private void loadLvPatData(final long minId,final long maxId,final Handler handler,final int action){
    	// Only the initial load shows the full-screen spinner; a page load shows the footer's
    	// progress instead.
    	if(action == 0)
    		prgressBar1.setVisibility(View.VISIBLE);
		// The group is that of the tab current when the load is asked for.
		final String groupId = patGrpLst.get(mCurTab).getGroupId();
    	new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					PatientList patlist = appContext.getPatientList(groupId, minId, maxId, action, true);
					Result rs = patlist.getValidate();
					if(rs.OK()){
						msg.what = patlist.getPatientListCount();
						msg.obj = patlist;
						// On success each patient's id, name and avatar go to the local database
						// and to the chat user cache before the reply is sent.
						for(Patient pt : patlist.getPatientList()){
							DbHelper.getInstance(appContext).SaveUserInfo(String.valueOf(pt.getPatientId()), pt.getPatName(), pt.getPatAvatar());
							RongIMHelper.refreshUserInfoCache(String.valueOf(pt.getPatientId()), pt.getPatName(), pt.getPatAvatar());
						}
					}else{
						msg.what = -2;//数据获取失败……
						msg.obj = rs;
					}
					
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;//异常
					msg.obj = e;
				}
				// arg1 9 marks patient data for handleLvData's objtype switch, and arg2 tells the
				// handler which merge and which refresh ending to apply.
				msg.arg1 = 9;//患者信息
            	msg.arg2 = action;//告知handler当前动作
            	handler.sendMessage(msg);
			}
		}.start();
	}
	
	//列表状态tag: 1还有更多 3已全部加载 4无数据
	private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress,final int pageSize){
    	// Each returned handler is bound to one tab's list, adapter and footer views.
    	return new Handler(){
        	@Override
			public void handleMessage(Message msg) {
        		// The shared spinner is hidden only when the reply belongs to the tab on screen.
        		if(( Integer) lv.getTag(R.id.patPagers) == mCurTab){
        			prgressBar1.setVisibility(View.INVISIBLE);
        		}
				if(msg.what >= 0){
					// The tab index comes from this list's keyed tag, so rows go to the tab that
					// asked even if the user has switched since.
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2, (Integer) lv.getTag(R.id.patPagers));
					// With a page size of 20, a reply of 20 rows sets state 1 and a reply of 7
					// rows sets state 3; a count above the page size leaves the tag unchanged.
					if(msg.what < pageSize){
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){
					//有异常--显示加载出错
					lv.setTag(1);
					// The state of 1 set above lets the next scroll to the end try the load again
					// after this error.
					more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(MyPatientListView.this);
				}else if(msg.what == -2){
					//数据获取失败--提示
					lv.setTag(1);
					more.setText(R.string.load_error);
					Result rs = (Result)msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(MyPatientListView.this,rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(MyPatientListView.this, rs.getErrorMessage());
					}
				}
				// This runs after every outcome: an empty adapter overrides the state with 4 and
				// blanks the footer text, which also stops paging.
				if(adapter.getCount()==0){
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(View.GONE);
            	// A pull refresh ends with the update label plus the current time and jumps back
            	// to the top.
            	if(msg.arg2==2){
            		lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
            		lv.setSelection(0);
            	}else if(msg.arg2==3){
            		lv.onRefreshComplete();
            		lv.setSelection(0);
            	} 
			}
        };
    }
	
	 /**
	  * Every write goes to the list of the tab whose load this reply answers.
	  */
	 private void handleLvData(int what,Object obj,int objtype,int actiontype,int tab){
			// Actions 0, 3 and 2 replace the tab's rows with the reply, and action 1 appends; only
			// objtype 9 changes any data.
			switch (actiontype) {
			case 0:
			case 3:
			case 2:
				int newdata = 0;
				switch (objtype) {
				case 9:
					PatientList patlist = (PatientList)obj;
					lvPatSumData = what;
					if(actiontype == 2 ){
						// For a refresh, the new-patient count is the number of reply ids missing
						// from the old list: old ids {1,2,3} and reply {0,1,2} give 1. An empty
						// old list counts the whole reply.
						if(lvPatData.get(tab).size() > 0){
							for(Patient pat1 : patlist.getPatientList()){
								boolean b = false;
								for(Patient pat2 : lvPatData.get(tab)){
									if(pat1.getPatientId() == pat2.getPatientId()){
										b = true;
										break;
									}
								}
								if(!b) newdata++;
							}
						}else{
							newdata = what;
						}
					}
					// clear and addAll keep the same list object the adapter holds.
					lvPatData.get(tab).clear();//先清除原有数据
					lvPatData.get(tab).addAll(patlist.getPatientList());
					break;
				default:
					break;
				}
				
				// A toast with the count follows every refresh, even when the count is zero.
				if(actiontype == 2){
					if(newdata>0){
						NewDataToast.makeText(this,getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
					}else{
						NewDataToast.makeText(this,getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
					}
				}
				break;
				
			case 1:
				switch (objtype) {
				case 9:
					PatientList patlist = (PatientList)obj;
					// The running total grows by this page's row count.
					lvPatSumData += what;
					if(lvPatData.size() > 0){
						// Each patient in the page is appended only if its id isn't already in the
						// tab's list, so the list {5,4} with a page of {4,3} ends as {5,4,3}.
						for(Patient pat1 : patlist.getPatientList()){
							boolean b = false;
							for(Patient pat2 : lvPatData.get(tab)){
								if(pat1.getPatientId() == pat2.getPatientId()){
									b = true;
									break;
								}
							}
							if(!b) lvPatData.get(tab).add(pat1);
						}
					}else{
						lvPatData.get(tab).addAll(patlist.getPatientList());
					}
					
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
}
