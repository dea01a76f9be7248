/*
 * Lets the user search patients by a typed query and shows the matches in a list. Typing toggles
 * the clear icon and switches the right-hand button between its cancel and search labels. The
 * button in search mode and the keyboard send or enter action both call searchResultList, which
 * queries appContext.searchDocOrPat on a worker thread. A Handler made on the UI thread receives
 * the outcome: a non-negative what is the match count with a PatientList, -2 a refused Result, -1
 * an AppException.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewPatientSearchAdapter;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.PatientList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class AddPatientView extends BaseActivity {

	private AppContext appContext;// 全局Context
	private ImageView deleteView;
	private EditText searchTxt;
	private TextView cancelView;
	private ListView lvPats;
	private ProgressBar prgressBar1;

	private ListViewPatientSearchAdapter lvpatSearchAdapter;
	/**
	 * The adapter is built on this same list object, so results are swapped in place and shown
	 * after notifyDataSetChanged.
	 */
	private List<Patient> lvPatsData = new ArrayList<Patient>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_patient);

		appContext = (AppContext) getApplication(); // 获取AppContext

		// 搜索输入框
		searchTxt = (EditText) findViewById(R.id.search_txt);
		searchTxt.addTextChangedListener(txWatcher);
		searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_SEND comes from the soft keyboard, while a hardware enter key arrives
				// with a non-null event; with empty text the method returns false so the default
				// editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (searchTxt.getText().length() > 0) {
						searchResultList(searchTxt.getText().toString());
						return true;
					}
				}
				return false;
			}
		});
		searchTxt.requestFocus();// 获得焦点

		// 取消/搜索按钮
		cancelView = (TextView) findViewById(R.id.cancel_txt);
		cancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label decides the button's role; txWatcher sets it to search whenever the
				// field has text and to cancel when it is empty.
				if (cancelView.getText().equals(v.getResources().getString(R.string.cancel))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);// 隐藏软件盘
					imm.hideSoftInputFromWindow(cancelView.getWindowToken(), 0);
					finish();
				} else if (cancelView.getText().equals(v.getResources().getString(R.string.search))) {
					if (searchTxt.getText().length() > 0) {
						searchResultList(searchTxt.getText().toString());
					}
				}

			}
		});

		// 清除搜索框内容按钮
		deleteView = (ImageView) findViewById(R.id.delete_view);
		deleteView.setVisibility(View.INVISIBLE);
		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which hides this icon again and turns the
				// button back into cancel.
				searchTxt.setText("");
			}
		});

		// 初始化结果ListView
		lvpatSearchAdapter = new ListViewPatientSearchAdapter(this, lvPatsData, R.layout.patient_search_listitem);
		lvPats = (ListView) findViewById(R.id.frame_patient_listview);
		lvPats.setAdapter(lvpatSearchAdapter);

		// 进度条
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(ProgressBar.INVISIBLE);
	}

	/** 键入时触发 **/
	private TextWatcher txWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * 正在输入
		 **/
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field rather than s, but both hold the text just changed, so any non-empty
			// input (even one character) shows the clear icon.
			if (searchTxt.getText().toString().length() > 0) {
				deleteView.setVisibility(View.VISIBLE);
				cancelView.setText(R.string.search);
			} else {
				deleteView.setVisibility(View.INVISIBLE);
				cancelView.setText(R.string.cancel);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private void searchResultList(final String str) {
		prgressBar1.setVisibility(ProgressBar.VISIBLE);
		// 关闭输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);

		// Created on the UI thread, since every caller is a view listener, so handleMessage can
		// update views posted to from the worker thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(ProgressBar.INVISIBLE);

				// A count of zero still clears the old rows, leaving an empty list for a search
				// with no matches.
				if (msg.what >= 0) {
					PatientList patList = (PatientList) msg.obj;
					lvPatsData.clear();// 先清除原有数据
					lvPatsData.addAll(patList.getPatientList());
					lvpatSearchAdapter.notifyDataSetChanged();
				} else if (msg.what == -2) {// 有异常--显示验证错误
					Result res = (Result) msg.obj;
					if (res.isShouldReLogin()) {// 需要重新登陆
						UIHelper.showShouldLoginDialog(AddPatientView.this, res.getErrorMessage());// 显示提示信息
					} else {
						UIHelper.ToastMessage(AddPatientView.this, res.getErrorMessage());// 显示提示信息
					}
				} else if (msg.what == -1) {// 有异常--显示异常信息
					((AppException) msg.obj).makeToast(AddPatientView.this);
				}
			}
		};

		// 开线程加载列表数据
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Runs on the worker thread because the search may block; str is final so the
					// thread can capture it.
					PatientList patList = appContext.searchDocOrPat("P", "MOBILE", str);
					Result res = patList.getValidate();
					if (res.OK()) {
						msg.what = patList.getPatientListCount();
						msg.obj = patList;
					} else {
						msg.what = -2;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Every path sets what before sending, so the handler always hides the progress
				// bar.
				handler.sendMessage(msg);
			}
		}.start();

	}

}
