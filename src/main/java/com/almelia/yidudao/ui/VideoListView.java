/*
 * Lists the video addresses of an ActivityEle read from AppContext storage and opens the chosen
 * one in the video player. A tap checks for a non-empty address, then appContext.isPermit(1), then
 * the network type, and for any type other than 1 asks for confirmation before launching. Each
 * launch records a count statistic on a background thread.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewVideoAdapter;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

public class VideoListView extends BaseActivity{

	private ImageButton video_btn_back;
	private AppContext appContext;
	private ListViewVideoAdapter lvVideoAdapter;
	private ListView lvVideos;
	private ActivityEle actEle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		
		appContext = (AppContext)this.getApplication();
		// A missing object or an empty list shows a toast and closes; the return stops the rest of
		// onCreate from running with no data.
		actEle = (ActivityEle)appContext.readObject("actele_for_videowatch");
		if(actEle == null || actEle.getVideoUrls().size()==0){
			UIHelper.ToastMessageLong(this, R.string.no_video_list);
			finish();
			return;
		}
		//返回按钮的监听
		video_btn_back = (ImageButton)findViewById(R.id.video_btn_back);
		video_btn_back.setOnClickListener(UIHelper.finish(this));
		lvVideoAdapter = new ListViewVideoAdapter(this, actEle.getVideoUrls(), R.layout.video_listitem);
		lvVideos = (ListView)findViewById(R.id.video_list);
		lvVideos.setAdapter(lvVideoAdapter);
		
		//每个item加监听
		lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView titleView = (TextView)view.findViewById(R.id.video_title);
				// The item's VideoUrl is read from the title view's tag, so the adapter has to
				// have set it there.
				final ActivityEle.VideoUrl vrl = (ActivityEle.VideoUrl)titleView.getTag();
				if(!StringUtils.isEmpty(vrl.url)){
					// Without permission only a hint is shown, and no player is opened.
					if(appContext.isPermit(1)){
						//判断网络
						if(appContext.getNetworkType() != 1){
							//如果可以看视频，且非wifi网络，弹出提示框
							AlertDialog.Builder builder=MethodsCompat.getInfoAlertDialogBuilder(view.getContext());
							builder.setTitle(R.string.hint);
							builder.setMessage(R.string.no_wifi_alert);
							builder.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//显示videoActivity
									UIHelper.showVideoActivity(VideoListView.this, vrl.url);
									// The statistic is recorded only when the user confirms;
									// Cancel just dismisses the dialog.
									addCountStatistics("23");
								}
							});
							builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}else{
							UIHelper.showVideoActivity(VideoListView.this, vrl.url);
							addCountStatistics("23");
						}
					}else{
						UIHelper.showNoPermitHint(VideoListView.this);
					}
				}else{
					UIHelper.ToastMessageLong(VideoListView.this, R.string.no_video_list);
				}
			}
		});
		
	}
	/**
	 * 添加访问统计
	 */
	private void addCountStatistics(final String type){
		//非UI线程发送数据
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					Result res = appContext.addCountStatistics(type, actEle.getActivityId());
					if(!res.OK()){
						Log.i(VideoListView.class.getSimpleName(), res.getErrorMessage());
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
}
