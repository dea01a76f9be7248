/*
 * Lists the child modules of one workstation entry passed in the intent, and lets the user drill
 * further down or open a module in a web view. initView wires the list, adapter and click
 * handling. initData then turns the entry's children into the items the adapter takes. That order
 * matters, because initData uses the adapter and title view that initView sets up. A child that
 * has children of its own opens another instance of this activity, so the screens nest to any
 * depth.
 */
package com.almelia.yidudao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewWorkStationAdapter;
import com.almelia.yidudao.bean.WorkStationBaseBean;
import com.almelia.yidudao.bean.WorkStationBean;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class WorkStationSubActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton reask_back;
	private TextView workstation_list_title;
	private PullToRefreshListView lvWorkstation;
	private ListViewWorkStationAdapter lvWorkStationAdapter;
	private List<WorkStationBean> workStationList = new ArrayList<WorkStationBean>();
	private List<WorkStationBaseBean> subWorkStationList = new ArrayList<WorkStationBaseBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_station_sub);
		initView();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		// Without the extra, the adapter still gets the empty list, so the screen shows an empty
		// list with no title.
		if (intent != null && intent.getSerializableExtra("work_station_bean") != null) {
			WorkStationBean bean = (WorkStationBean) intent.getSerializableExtra("work_station_bean");
			subWorkStationList = bean.getSubData();
			WorkStationBean workStationBean;
			// Each child is copied field by field into a new WorkStationBean, because the
			// adapter's list holds that type while the children are WorkStationBaseBean.
			for (WorkStationBaseBean item : subWorkStationList) {
				workStationBean = new WorkStationBean();
				workStationBean.setBackgroudImg(item.getBackgroudImg());
				workStationBean.setIcon(item.getIcon());
				workStationBean.setModuleName(item.getModuleName());
				workStationBean.setUnread(item.getUnread());
				workStationBean.setCacheKey(item.getCacheKey());
				workStationBean.setUrl(item.getUrl());
				workStationBean.setSubData(item.getSubData());
				workStationList.add(workStationBean);
			}
			workstation_list_title.setText(bean.getModuleName());
		}
		lvWorkStationAdapter.setData(workStationList);
		lvWorkStationAdapter.notifyDataSetChanged();
	}

	private void initView() {
		reask_back = (ImageButton) findViewById(R.id.reask_back);
		workstation_list_title = (TextView) findViewById(R.id.workstation_list_title);
		reask_back.setVisibility(View.VISIBLE);
		reask_back.setOnClickListener(this);

		lvWorkStationAdapter = new ListViewWorkStationAdapter(this);
		lvWorkstation = (PullToRefreshListView) findViewById(R.id.frame_workstation_listview);
		lvWorkstation.setAdapter(lvWorkStationAdapter);
		lvWorkStationAdapter.setWorkstationOnclik(new ListViewWorkStationAdapter.WorkstationOnclik() {
			@Override
			public void OnClick(WorkStationBean bean) {
				// Null or empty sub-data marks a leaf, which opens as a web view with its name and
				// URL. Otherwise the bean goes under the same extra key that initData reads.
				if (bean.getSubData() != null && bean.getSubData().size() > 0) {
					startActivity(new Intent(WorkStationSubActivity.this, WorkStationSubActivity.class).putExtra(
							"work_station_bean", bean));
				} else {
					UIHelper.showCaseWebview(WorkStationSubActivity.this, bean.getModuleName(), bean.getUrl(), 1);
				}
			}
		});
		lvWorkstation.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ends the refresh at once; the list comes only from the intent, so there is
				// nothing to reload.
				lvWorkstation.onRefreshComplete();
			}
		});
	}

	/**
	 * Only the back button is handled; finishing returns to the parent list.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reask_back:
			finish();
			break;
		default:
			break;
		}
	}

}
