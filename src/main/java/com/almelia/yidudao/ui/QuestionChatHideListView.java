/*
 * Shows the chat history of one question, identified by the questId extra, in a list. A worker
 * thread fetches the chat list through AppContext, compares its count with the rows already shown,
 * and posts a code to a main-thread Handler. Only code 1 changes the list. Code -2 either
 * broadcasts a refresh for the question or reports the error.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewQuestionChatHideAdapter;
import com.almelia.yidudao.bean.QuestionChat;
import com.almelia.yidudao.bean.QuestionChatList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 问情聊天模块
 */
public class QuestionChatHideListView extends BaseActivity {

	private ImageButton backBtn;
	private ListView talkList;
	/**
	 * This is the adapter's backing list; it is refilled in place so that notifyDataSetChanged
	 * sees the new rows.
	 */
	private List<QuestionChat> chatList;
	private ListViewQuestionChatHideAdapter chatAdapter;
	AppContext appContext;

	private ProgressBar progressBar1;
	private User user;
	private long questId;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar1.setVisibility(View.INVISIBLE);
			// Message 0 has no case, so its only effect is hiding the progress bar.
			switch (msg.what) {
			case 1:
				QuestionChatList lst = (QuestionChatList) msg.obj;
				// Rows are replaced only when the reported count exceeds the rows shown. For
				// example, 3 shown and 5 reported gives 5 rows, while a smaller count leaves the
				// list as it is.
				if (lst.getQuestionChatListCount() > chatList.size()) {
					chatList.clear();
					chatList.addAll(lst.getQuestionChatList());
					chatAdapter.notifyDataSetChanged();
					// Selecting the index equal to the size moves the list to its newest rows at
					// the bottom.
					talkList.setSelection(chatList.size());
					mHandler.sendEmptyMessage(0);
				}
				break;

			case -1:
				((AppException) msg.obj).makeToast(QuestionChatHideListView.this);
				break;
			case -2:
				Result rs = (Result) msg.obj;
				// A missing question sends the question refresh broadcast with questId and "D"
				// instead of showing an error message.
				if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
					UIHelper.sendBroadCastQuestionRefresh(
							QuestionChatHideListView.this,
							"com.almelia.yidudao.action.question_fresh",
							questId, "D");
				} else if(rs.isShouldReLogin()){				
					UIHelper.showShouldLoginDialog(QuestionChatHideListView.this, rs.getErrorMessage());
				}else {
					UIHelper.ToastMessage(QuestionChatHideListView.this, rs.getErrorMessage());
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_chat_hide_list);
		appContext = (AppContext) getApplication();

		Bundle bundle = getIntent().getExtras();
		// Read as a long; an absent key yields 0.
		questId = bundle.getLong("questId");

		progressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		progressBar1.setVisibility(View.INVISIBLE);
		backBtn = (ImageButton) findViewById(R.id.question_chat_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));

		talkList = (ListView) findViewById(R.id.talkmessage);
		chatList = new ArrayList<QuestionChat>();
		chatAdapter = new ListViewQuestionChatHideAdapter(this, chatList);
		talkList.setAdapter(chatAdapter);

		loadLvQuesData(true);
	}

	/**
	 * 得到聊天记录
	 * 
	 * @param flag
	 */
	private void loadLvQuesData(final boolean flag) {
		Log.i("ChatList", "Flag:" + flag);
		progressBar1.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				try {
					QuestionChatList list = appContext.getQuestionChatList(
							questId, flag);
					if (list.getValidate() != null && list.getValidate().OK()) {
						Integer sum = list.getQuestionChatListCount();
						// The Integer count is unboxed for the comparison. An equal count reports
						// 0, so the handler leaves the list alone.
						if (sum != chatList.size()) {
							msg.what = 1;
							msg.obj = list;
						} else {
							msg.what = 0;
						}
					} else if (list.getValidate() != null
							&& !list.getValidate().OK()) {
						msg.what = -2;
						msg.obj = list.getValidate();
					} else {
						msg.what = 0;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					// Sent here with an early return so the message is not sent a second time
					// below.
					mHandler.sendMessage(msg);

					return;
				}

				mHandler.sendMessage(msg);// 发送消息
			};
		}.start();
	}

}
