/*
 * Lists the log files reported by LogcatHelper, opens one in LogDetailActivity on tap, and deletes
 * one on long press. The same list object is handed to the adapter, so removing a name from
 * logFileList and notifying the adapter updates the rows. A tap can arrive through the ListView's
 * onItemClick or the adapter's onClickItemt callback. Both build the same intent, with the file
 * name as the title and its content as the detail.
 */
package com.almelia.yidudao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.LogAdapter;
import com.almelia.yidudao.utils.LogcatHelper;

import java.util.List;

public class LogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LogAdapter.OnItemLongClickListener, LogAdapter.OnClickItemListener {

	private ListView lv_log;
	private ImageView iv_log_activity_back;
	
	private LogAdapter adapter;
	private List<String> logFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		initView();
	}

	/**
	 * 初始化view
	 * 
	 */
	private void initView() {
		lv_log = (ListView) findViewById(R.id.lv_log);
		iv_log_activity_back = (ImageView) findViewById(R.id.iv_log_activity_back);
		// This list object is shared with the adapter, so edits to logFileList are what the rows
		// show.
		logFileList = LogcatHelper.getInstance().getLogFileList();
		adapter = new LogAdapter(this, R.layout.listview_log_item, logFileList);
		adapter.setOnItemLongClickListener(this);
		adapter.setOnClickItemListener(this);
		lv_log.setAdapter(adapter);

		iv_log_activity_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_log_activity_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes logFileList, which matches the adapter rows because both use the same
		// list.
		String logDetailTitle = logFileList.get(position);
		// The content returned for the file name is passed in full as an intent extra.
		String logDetail = LogcatHelper.getInstance().getLogContentByFileName(logDetailTitle);
		startActivity(new Intent(this, LogDetailActivity.class)
		.putExtra("log_detail", logDetail)
		.putExtra("log_detail_title", logDetailTitle));
	}

	@Override
	public void onItemLongClick(String item, int position) {
		// The list changes only when LogcatHelper reports success; a failed delete leaves the row
		// and shows no message.
		boolean isDelete = LogcatHelper.getInstance().delete(item);
		if (isDelete) {
			Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
			// remove(Object) drops the first entry equal to the name, by value rather than by
			// position.
			logFileList.remove(item);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClickItemt(String item, int position) {
		String logDetailTitle = logFileList.get(position);
		String logDetail = LogcatHelper.getInstance().getLogContentByFileName(logDetailTitle);
		startActivity(new Intent(this, LogDetailActivity.class)
		.putExtra("log_detail", logDetail)
		.putExtra("log_detail_title", logDetailTitle));
	}
}
