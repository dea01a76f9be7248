/*
 * Lets the user edit one profile field chosen by the "type" extra: by typing, by picking from a
 * code list fetched from the server, by choosing sex or a date in a dialog, or by walking a
 * three-level area picker. onCreate sets up the input for the type. The save button either returns
 * the text to the caller when forResult is set, or validates the text and hands it to
 * changeUserInfo. Each server call runs on a new thread that builds a Message (what 1 for success,
 * 0 with a Result for a rejected request, -1 with an AppException) and posts it to a Handler that
 * updates the UI on the main thread. For the area field, the text view's tag holds the code of the
 * latest pick; that code drives the next area fetch and is what gets saved.
 */
package com.almelia.yidudao.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewCodeListAdapter;
import com.almelia.yidudao.bean.CodeList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Listeners and background threads read the screen state from fields. The intent must carry a
 * non-null "type", since onCreate calls equals on it at once.
 */
public class ChangeUserInfo extends BaseActivity {
	
	private AppContext appContext;
	private TextView change_title;
	/**
	 * Field code from the intent. It picks the input mode in onCreate, the validation on save and
	 * the settings key written after a successful change.
	 */
	private String type;
	private String typeName;
	private String value;
	/**
	 * Optional filter from the intent. When it is not empty, it is sent as the only parameter of
	 * the code list request.
	 */
	private String limit;
	/**
	 * Code list kind requested for list-backed types: type 11 asks for 11, 12 for 25, 16 for 23,
	 * 13 for 22 and 14 for 21.
	 */
	private String codeType;
	/**
	 * When true, the screen only returns the text to its caller instead of sending it to the
	 * server, and the save label reads 完成.
	 */
	private boolean forResult;
	//带自动补全的输入框
	private AutoCompleteTextView change_txt;
	private ImageButton delete_btn;
	private ImageButton change_btn_back;
	private ProgressBar prgressBar1;
	private TextView save_change_txt;
	
	private LoadingDialog loading;
	private ListView content_list;
	// 列表适配器
	private ListViewCodeListAdapter listAdapter;
	// 列表数据源
	private List<String> listData = new  ArrayList<String>();
	// 地址循环点基数
	private int recurNum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_my_info);
		appContext = (AppContext)getApplication();
		type = getIntent().getStringExtra("type");
		typeName = getIntent().getStringExtra("typeName");
		value = getIntent().getStringExtra("value");
		limit = getIntent().getStringExtra("limit");
		forResult = getIntent().getBooleanExtra("forResult", false);
		prgressBar1 = (ProgressBar)this.findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
		change_btn_back = (ImageButton)this.findViewById(R.id.change_btn_back);
		// 返回按钮
		change_btn_back.setOnClickListener(UIHelper.finish(this));
		
		change_title = (TextView)this.findViewById(R.id.change_title);
		change_title.setText(typeName);
		change_txt = (AutoCompleteTextView)this.findViewById(R.id.change_txt);
		change_txt.setText(value);
		change_txt.requestFocus();
		//对不同的修改内容进行初始化参数
		if(type.equals("03") || type.equals("04") || type.equals("010")){
			change_txt.setInputType(InputType.TYPE_NULL);
		}else if(type.equals("15")){//详细介绍文本框高度设为6行
			// Six lines of 16sp text, converted to pixels for the current display.
			change_txt.setHeight(6 * DisplayUtil.sp2px(this, 16));
		}else if(type.equals("11")||type.equals("12")||type.equals("13")||type.equals("14") || type.equals("16")){
			//这里需要初始化下拉列表的内容
			if(type.equals("11")){//医院
				codeType = "11";
				//对于医院不允许手动输入
				change_txt.setEnabled(false);
			}else if(type.equals("12")){//科室
				codeType = "25";
			}else if(type.equals("16")){//工号识别码
				codeType = "23";
			}else if(type.equals("13")){//职称
				codeType = "22";
			}else if(type.equals("14")){//职务
				codeType = "21";
			}
			
			// The list shows entries of the fetched code list and follows the adapter's keyword as
			// the user types. Tapping an entry copies it into the box with the cursor at the end.
			content_list  = (ListView) this.findViewById(R.id.content_list);
			listAdapter = new ListViewCodeListAdapter(this, listData, android.R.layout.simple_list_item_1);
			content_list.setAdapter(listAdapter);
			// 重写文本适配的点击事件，用于输入
			content_list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					TextView iv = (TextView) view;
					change_txt.setText(iv.getText().toString());
					change_txt.setSelection(change_txt.getText().length());
				}
			});
			// 文本框文本变化事件
			change_txt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// 根据字段匹配查询
					String key = change_txt.getText().toString();
					// Reads the whole current text as the keyword, not just the changed span.
					listAdapter.setKeyWords(key);
					// 通知列表适配器更新数据
					listAdapter.notifyDataSetChanged();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Loading is asynchronous, so the list stays empty until its handler fills it.
			getAndSetDoctorInfo(codeType);
		}
		change_txt.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onClick(View v) {
				// Types 03 and 04 answer with dialogs, so the soft keyboard is hidden before they
				// open.
				if(type.equals("03") || type.equals("04")){
					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				if(type.equals("03")){//性别选择直接弹出选择框
					AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this, false);
					builder.setTitle("选择性别");
					final String[] sexes  = { "男","女" };
					builder.setItems(sexes, new DialogInterface.OnClickListener() { 
			            public void onClick(DialogInterface dialog, int which) { 
			            	change_txt.setText(sexes[which]);
							change_txt.setSelection(change_txt.getText().length());
			            } 
			        });
					builder.show();
				}else if(type.equals("04")){//出生年月直接弹出日期选择框
					Calendar c = Calendar.getInstance();
					// The picker opens on the fixed year 1985 with today's month and day;
					// mDateSetListener writes the chosen date.
					int mYear = 1985;
					int mMonth = c.get(Calendar.MONTH); // 当前月
					int mDay = c.get(Calendar.DAY_OF_MONTH);// 当前日
					DatePickerDialog datePickerDialog = null;
					// The themed constructor is used from Honeycomb on; older systems get the
					// default dialog style.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						datePickerDialog = new DatePickerDialog(
								ChangeUserInfo.this, AlertDialog.THEME_HOLO_LIGHT,
								mDateSetListener, mYear, mMonth, mDay);
					} else {
						datePickerDialog = new DatePickerDialog(ChangeUserInfo.this,
								mDateSetListener, mYear, mMonth, mDay);
					}
					datePickerDialog.updateDate(mYear, mMonth, mDay);
					datePickerDialog.show();
				}else if(type.equals("010")){//初始化地区列表内容
					// Resetting the level counter and the tag restarts the area walk at the top
					// level, so the first fetch goes out with no parent code.
					recurNum = 0;
					change_txt.setTag(null);
					getAndSetAreaInfo();
				}
			}
		});
		
		delete_btn = (ImageButton)this.findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the tag as well drops any area code, so an emptied area field cannot be
				// saved with a stale code.
				change_txt.setText("");
				change_txt.setTag(null);
			}
		});
		
		save_change_txt = (TextView)this.findViewById(R.id.save_change_txt);
		if(forResult){
			save_change_txt.setText("完成");
		}else{
			save_change_txt.setText("保存");
		}
		save_change_txt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(save_change_txt.getWindowToken(), 0);
				// 这里需要做两件事，正则验证，然后提交服务器修改
		        if(save_change_txt.getText().equals("完成")){
		        	Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					bundle.putString("result", change_txt.getText().toString());
					resultIntent.putExtras(bundle);
					//设置返回数据
					setResult(RESULT_OK, resultIntent);
					//关闭Activity
					finish();
		        }else{
		        	String changeContent;
		        	// The area field saves the code kept in the tag, not the displayed name. Text
		        	// without a code, such as the initial value, is cleared and a hint is shown.
		        	if(!type.equals("010")){
		        		changeContent = change_txt.getText().toString();
		        	}else{
		        		changeContent = (String)change_txt.getTag();
		        		if(StringUtils.isEmpty(changeContent) && !StringUtils.isEmpty(change_txt.getText().toString())){
		        			change_txt.setText("");
							UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.change_address_first));
							return;
		        		}
		        	}
		        	if(!StringUtils.isEmpty(changeContent)){
		        		// Only type 05 gets a format check before it is submitted.
		        		if(type.equals("05")){
							if(!StringUtils.isEmail(changeContent)){
								UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.email_bad_format));
								change_txt.requestFocus();
							}else{
								//足够后提交到服务器
								changeUserInfo(type, changeContent);
							}
						}else{
							//这部分可以直接提到服务器
							changeUserInfo(type, changeContent);
						}
		        	}else{
		        		// Empty content is never submitted; the box is reset and focused so the
		        		// user can enter something.
		        		change_txt.setText("");
						change_txt.requestFocus();
						UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.change_content_not_null));
		        	}
		        }
			}
		});
	}
	
	//将种类和值提交到服务器修改
	private void changeUserInfo(
			final String type,
			final String changeContent){
		//这里应该提交后台再返回消息
		loading = new LoadingDialog(this);
		loading.setLoadText("提交修改···");
		loading.show();
		// Runs on the main thread and first dismisses the loading dialog. On success it toasts and
		// closes the screen; on a rejected Result it shows a relogin dialog or the error text; on
		// an exception it shows that exception's toast.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				loading.dismiss();
				if (msg.what > 0) {
					UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.modify_user_info_success));
					// Types "02", "05" and "06" change what the me tab shows, so other screens are
					// told through a broadcast.
					if(type.equals("02") || type.equals("05") || type.equals("06")){//如果是姓名或者呢称，则发广播通知,变更名称
						UIHelper.sendBroadCastNewInfo(ChangeUserInfo.this, "com.almelia.yidudao.action.user_name_change");
					}
					finish();
				}
				else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					Result res = ((AppContext) getApplication())
								.changeUserInfo(type,changeContent);
					if (res.OK()) {
						// Once the server accepts, the local copy is stored under a settings key
						// chosen by type. Types with no key here keep the empty string, and
						// nothing is stored.
						String key = "";
						if(type.equals("02")){
							key = "user.realName";
						}else if(type.equals("03")){
							key = "user.sex";
						}else if(type.equals("04")){
							key = "user.birthday";
						}else if(type.equals("05")){
							key = "user.email";
						}else if(type.equals("06")){
							key = "user.nickName";
						}else if(type.equals("010")){
							key = "user.areaName";
							appContext.setProperty(key, change_txt.getText().toString());
							key = "user.areaCode";
						}else if(type.equals("11")){
							key = "user.hospitalName";
						}else if(type.equals("12")){
							key = "user.department";
						}else if(type.equals("13")){
							key = "user.postTitle";
						}else if(type.equals("14")){
							key = "user.postition";
						}else if(type.equals("15")){
							key = "user.introduction";
						}else if(type.equals("16")){
							key = "user.identity";
						}
						if(!StringUtils.isEmpty(key)) {
							appContext.setProperty(key, changeContent);
						}
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// A success, a rejection and an AppException each end in one message here, so in
				// those cases the loading dialog gets dismissed.
				handler.sendMessage(msg);
			}
		}.start();
		
	}
					
	/**
	 * Fetches the code list of the given kind and fills the suggestion list. On success the list
	 * data is replaced with all values of the code map, the keyword is cleared and the list is
	 * made visible. A rejection or exception is shown as in changeUserInfo.
	 */
	private void getAndSetDoctorInfo(final String type){
		prgressBar1.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.INVISIBLE);
				if (msg.what > 0) {
					final CodeList codelist = (CodeList) msg.obj;
					if(msg.what == 1){//这是显示内容
						listData.clear();
						listData.addAll(codelist.getCodeMap().values());
						// 重置关键字为空，以全部显示
						listAdapter.setKeyWords("");
						// 通知列表适配器更新数据
						listAdapter.notifyDataSetChanged();
						// The hospital (code type 11) stays a pick from the list, never typed.
						change_txt.setEnabled(!type.equals("11"));
						content_list.setVisibility(View.VISIBLE);
					}else if(msg.what == 2 && codelist.getCodeListCount() > 0){//选项信息
						AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this, false);
						builder.setTitle("请选择");
						final String[] items = new String[codelist.getCodeListCount()];
						codelist.getCodeMap().values().toArray(items);
						builder.setItems(items, new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int which) { 
								change_txt.setText(items[which]);
								change_txt.setSelection(change_txt.getText().length());
				            } 
				        });
						builder.show();
					}
				}
				else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					// 这是必要的筛选条件
					CodeList codelist;
					// With a limit, the limit is the only parameter; without one, null is passed
					// rather than an empty list.
					if(!StringUtils.isEmpty(limit)){
						List<String> params = new ArrayList<String>();
						params.add(limit);
						codelist = appContext.getCodeList(type, params);
					}else{
						codelist = appContext.getCodeList(type, null);
					}
					// The code list carries its own validation Result; a rejected one is passed on
					// as what 0 so the handler can show its message.
					if (codelist.getValidate().OK()) {
						msg.what = 1;
						msg.obj = codelist;
					} else {
						Result res = codelist.getValidate();
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 获得map中值对应的键
	 */
	private String getMapCode(Map<String, String> map,String value){
		// Reverse lookup by scanning entries. It returns the key of the first entry, in the map's
		// iteration order, whose value equals the text, or an empty string if none matches. For
		// example, {"3701":"A"} with "A" gives "3701".
		for (Map.Entry<String, String> item : map.entrySet()) {
			if (item.getValue().equals(value)) {
				return item.getKey();				
			}
		}
		return "";
	}
	
	/**
	 * One level of the area walk. It increments recurNum, fetches area codes under the parent code
	 * held in the tag, and shows them in a dialog. Each pick writes the name and the code, then
	 * calls this method again until three levels are done.
	 */
	private void getAndSetAreaInfo(){
		prgressBar1.setVisibility(View.VISIBLE);
		//这里需要记录是第几次地址循环    
		recurNum++;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.INVISIBLE);
				// A level that arrives after the screen was left shows no dialog on its closed window.
				if(isFinishing()) return;
				if (msg.what > 0) {
					final CodeList codelist = (CodeList) msg.obj;
					// An empty list shows no dialog, so the walk ends at that level with the last
					// picked code still in the tag.
					if(codelist.getCodeListCount() > 0){//这是显示内容
						AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this, false);
						// recurNum 1, 2 and 3 title the province, city and county levels; any
						// other value leaves the dialog untitled.
						switch (recurNum) {
						case 1:
							builder.setTitle("请选择省份");
							break;
						case 2:
							builder.setTitle("请选择地市");
							break;
						case 3:
							builder.setTitle("请选择区县");
							break;
						default:
							break;
						}
						final String[] items = new String[codelist.getCodeListCount()];
						codelist.getCodeMap().values().toArray(items);
						builder.setItems(items, new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int which) { 
				            	// The first level replaces the text and later levels append to it,
				            	// so picks A, then B, then C read "ABC" and the tag ends on C's
				            	// code.
				            	if(recurNum == 1){
				            		change_txt.setText(items[which]);
				            	}else{
				            		change_txt.append(items[which]);
				            	}
								change_txt.setSelection(change_txt.getText().length());
								change_txt.setTag(getMapCode(codelist.getCodeMap(), items[which]));
								// The walk stops after the third pick; the tag then holds the code
								// that saving sends.
								if(recurNum < 3){
									getAndSetAreaInfo();
								}
				            	
				            } 
				        });
						builder.show();
					}
				}
				else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this, rs.getErrorMessage());
					}else{
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					List<String> params = new ArrayList<String>();
					// No tag means the top level, so the request goes out with an empty parameter
					// list; otherwise the parent's code is the only parameter.
					if(change_txt.getTag() != null){
						params.add((String)change_txt.getTag());
					}
					// Every area level is requested with code list kind 01; only the parent
					// parameter changes between levels.
					CodeList codelist = appContext.getCodeList("01", params);
					if (codelist.getValidate().OK()) {
						msg.what = 1;
						msg.obj = codelist;
					} else {
						Result res = codelist.getValidate();
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Two-digit zero padding for month and day: 7 gives "07", 12 gives "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	/**
	 * 日期选择回调
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months start at 0, hence the +1: year 1985, month 0, day 5 becomes
			// "1985-01-05".
			change_txt.setText(year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth));
			change_txt.setSelection(change_txt.getText().length());
		}
	};
}
