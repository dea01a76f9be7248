/*
 * Shows one question's conversation, keeps it refreshed and posts replies that can carry pictures.
 * onResume starts a polling chain (getQuesAnswearChat) that loads at once and then every five
 * minutes. loadLvQuesData fetches on a worker thread and posts to mHandler, which swaps the bottom
 * area between the reply bar and the evaluation panel and refills the chatList behind the adapter;
 * a push broadcast triggers an extra load. Pictures from the camera or gallery collect as paths in
 * the static BitmapContainer lists: loadingSelectedImage turns them into thumbnails, and
 * sendQuestionChat compresses, uploads and commits them with the text. finish() sets stopThread,
 * which makes the load, send and polling handlers ignore results and ends the polling chain.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.ListViewQuestionChatAdapter;
import com.almelia.yidudao.bean.FileUploadResult;
import com.almelia.yidudao.bean.QuestionChat;
import com.almelia.yidudao.bean.QuestionChatList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapContainer;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.FileUtils;
import com.almelia.yidudao.common.ImageUtils;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuestionChatListView extends BaseActivity implements OnClickListener {
	/**
	 * Indexes 0 to 4 map to star1 to star5; an evaluation score colours the first score stars
	 * orange and the rest dark.
	 */
	private ImageView[] stars = new ImageView[5];
	private ListView talkList;
	private List<QuestionChat> chatList;
	private ListViewQuestionChatAdapter chatAdapter;
	private EditText edit;
	private User user;
	private long questId;
	private String askerName;
	/**
	 * Read from the launching extras; the value 1, when the current user has not answered this
	 * question, selects the branch in mHandler that never shows the reply bar.
	 */
	private int answerFlag;
	/**
	 * Bumped by the polling chain before each load, so it reads 1 during the first polling load;
	 * that value gates progressBar1 and the remaining-time tip.
	 */
	private int times = 0;// 已轮询加载的次数
	/**
	 * Set by finish() and cleared in onResume; the load, send and polling handlers and
	 * loadLvQuesData check it before acting.
	 */
	private boolean stopThread = false;
	private boolean isPush;// 从后台直接跳到详情

	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private ImageButton backBtn;
	private TextView titleText;
	private Button showImageBtn;
	private Button sendButton;
	private TextView star_explain;
	private TextView evaluate_content;
	private RelativeLayout evaluate_result_lay;
	private LinearLayout bottomEditLay;
	/**
	 * The list view's own layout params; handler case 1 changes its ABOVE rule and reapplies it
	 * with setLayoutParams so the list sits over whichever bottom area is shown.
	 */
	private RelativeLayout.LayoutParams layparam;
	private AlertDialog expressionDialog;
	private LinearLayout imageLay;

	/**
	 * Receives loadLvQuesData results on the main thread: what 1 carries a list whose size differs
	 * from what is shown, 0 means nothing new, -1 carries an AppException and -2 a failed Result
	 * from the server.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!stopThread) {
				// This runs for every message, including the 0 sent at the end of case 1.
				progressBar1.setVisibility(View.INVISIBLE);
				switch (msg.what) {
				// The evaluation panel replaces the reply bar when an evaluation exists and either
				// answerFlag is 1 without a self answer or the question is closed; an open
				// question in the other branch shows the reply bar with the list anchored above
				// it.
				case 1:
					qcLst = (QuestionChatList) msg.obj;
					if (answerFlag == 1 && !qcLst.isSelfAnswer(user.getUid())) {
						if (qcLst.getQuesEvaluate() != null) {
							bottomEditLay.setVisibility(View.INVISIBLE);
							evaluate_result_lay.setVisibility(View.VISIBLE);
							layparam.addRule(RelativeLayout.ABOVE,
									R.id.evaluate_result_lay);
							talkList.setLayoutParams(layparam);
							// Example: score 3 colours stars[0] to stars[2] orange, and the next
							// loop colours stars[3] and stars[4] dark, so all five are set on each
							// redraw.
							for (int i = 0; i < qcLst.getQuesEvaluate()
									.getScore(); i++) {
								stars[i].setImageResource(R.drawable.star_orange_small);
							}
							for (int i = qcLst.getQuesEvaluate().getScore(); i < 5; i++) {
								stars[i].setImageResource(R.drawable.star_dark_small);
							}
							star_explain.setText(qcLst.getQuesEvaluate()
									.getScore_explain());
							if (StringUtils.isEmpty(qcLst.getQuesEvaluate()
									.getContent())) {
								evaluate_content.setVisibility(View.GONE);
							} else {
								evaluate_content.setText(qcLst
										.getQuesEvaluate().getContent());
							}
						} else {
							// With no evaluation in this branch both bottom areas are gone, so no
							// reply input is shown.
							bottomEditLay.setVisibility(View.GONE);
							evaluate_result_lay.setVisibility(View.GONE);
						}
					} else {
						if (qcLst.getIsClosed() == 1) {
							if (qcLst.getQuesEvaluate() != null) {
								bottomEditLay.setVisibility(View.INVISIBLE);
								evaluate_result_lay.setVisibility(View.VISIBLE);
								layparam.addRule(RelativeLayout.ABOVE,
										R.id.evaluate_result_lay);
								talkList.setLayoutParams(layparam);
								for (int i = 0; i < qcLst.getQuesEvaluate()
										.getScore(); i++) {
									stars[i].setImageResource(R.drawable.star_orange_small);
								}
								for (int i = qcLst.getQuesEvaluate().getScore(); i < 5; i++) {
									stars[i].setImageResource(R.drawable.star_dark_small);
								}
								star_explain.setText(qcLst.getQuesEvaluate()
										.getScore_explain());
								if (StringUtils.isEmpty(qcLst.getQuesEvaluate()
										.getContent())) {
									evaluate_content.setVisibility(View.GONE);
								} else {
									evaluate_content.setText(qcLst
											.getQuesEvaluate().getContent());
								}
							} else {
								bottomEditLay.setVisibility(View.GONE);
								evaluate_result_lay.setVisibility(View.GONE);
							}

						} else {
							bottomEditLay.setVisibility(View.VISIBLE);
							evaluate_result_lay.setVisibility(View.GONE);
							// addRule on the same verb replaces the previous anchor, so switching
							// between evaluate_result_lay and the reply bar does not pile up
							// rules.
							layparam.addRule(RelativeLayout.ABOVE, R.id.bottm);
							talkList.setLayoutParams(layparam);
						}
					}
					// The adapter holds this same list object, so it is refilled in place before
					// notifyDataSetChanged rather than replaced.
					chatList.clear();
					chatList.addAll(qcLst.getQuestionChatList());
					chatAdapter.notifyDataSetChanged();
					// Passing the size, one past the last index, scrolls to the newest message.
					talkList.setSelection(chatList.size());
					// The server's remaining-time tip shows only while times is 1, so later polls
					// do not repeat it.
					if (!StringUtils.isEmpty(qcLst.getRemainTimeTip())
							&& times == 1) {
						UIHelper.ToastMessageBML(QuestionChatListView.this,
								qcLst.getRemainTimeTip(), 100);
					}
					mHandler.sendEmptyMessage(0);
					break;
				case -1:
					// 有异常--弹出错误消息
					((AppException) msg.obj).makeToast(QuestionChatListView.this);
					break;
				// Reached when the server answers with a failed validate; the input is cleared
				// before the error is handled.
				case -2:
					edit.setText("");
					Result rs = (Result) msg.obj;
					// For a question that no longer exists, a question_fresh broadcast with
					// questId and "D" is sent, the message is shown and this page closes.
					if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
						UIHelper.sendBroadCastQuestionRefresh(
								QuestionChatListView.this,
								"com.almelia.yidudao.action.question_fresh",
								questId, "D");
						UIHelper.ToastMessage(QuestionChatListView.this,
								rs.getErrorMessage());
						finish();
					} else if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(
								QuestionChatListView.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(QuestionChatListView.this,
								rs.getErrorMessage());
					}
					break;
				}
			}
		}
	};

	private NewInfoPushedReceiver newInfoReceiver;
	private QuestionChatList qcLst;
	AppContext appContext;

	private int allWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_chat_list);
		this.appContext = (AppContext) getApplication();

		// Extras must be present; a missing key gives 0 for questId and answerFlag and false for
		// isPush.
		Bundle bl = this.getIntent().getExtras();
		questId = bl.getLong("questId");
		askerName = bl.getString("askerName");
		answerFlag = bl.getInt("answerFlag");
		isPush = bl.getBoolean("isPush");// 从后台直接跳到详情
		// Screen width in pixels; thumbnails are allWidth / 6 square, for example 180 px on a 1080
		// px wide screen.
		allWidth = this.getWindowManager().getDefaultDisplay().getWidth();

		// The same call is repeated in the send handler after a successful send, together with
		// clearing imageLay.
		BitmapContainer.init(4);

		progressBar1 = (ProgressBar) this.findViewById(R.id.prgressBar1);
		progressBar2 = (ProgressBar) this.findViewById(R.id.prgressBar2);
		progressBar1.setVisibility(View.INVISIBLE);
		progressBar2.setVisibility(View.INVISIBLE);

		titleText = (TextView) this.findViewById(R.id.question_chat_title);
		// 先判断提问者是否有姓名
		if (!StringUtils.isEmpty(askerName)) {
			titleText.setText(askerName + "的提问");
		} else {
			titleText.setText("问题详情");
		}
		// 返回按钮
		backBtn = (ImageButton) this.findViewById(R.id.question_chat_btn_back);
		// 绑定返回事件
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When opened from a push, back goes to the home screen instead of only finishing;
				// onKeyDown does the same for the hardware back key.
				if (isPush) {
					UIHelper.showHome(QuestionChatListView.this);
				} else {
					finish();
				}
			}
		});
		edit = (EditText) this.findViewById(R.id.edit_txt);
		// 点击输入框时滚动到最后一条聊天内容
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				talkList.setSelection(chatList.size());
			}
		});
		// 选择照片
		showImageBtn = (Button) this.findViewById(R.id.showimage_btn);
		showImageBtn.setOnClickListener(this);
		bottomEditLay = (LinearLayout) this.findViewById(R.id.bottm);
		// Hidden until the first load decides, in mHandler case 1, whether the reply bar or the
		// evaluation panel belongs at the bottom.
		bottomEditLay.setVisibility(View.GONE);
		imageLay = (LinearLayout) this.findViewById(R.id.image_lay);
		// 发送
		sendButton = (Button) this.findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);

		talkList = (ListView) this.findViewById(R.id.talkmessage);
		layparam = (RelativeLayout.LayoutParams) talkList.getLayoutParams();
		chatList = new ArrayList<QuestionChat>();
		chatAdapter = new ListViewQuestionChatAdapter(this, chatList);
		talkList.setAdapter(chatAdapter);
		talkList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				UIHelper.ToastMessage(QuestionChatListView.this, "aaaaa");
			}

		});
		evaluate_result_lay = (RelativeLayout) this
				.findViewById(R.id.evaluate_result_lay);
		evaluate_result_lay.setVisibility(View.GONE);
		stars[0] = (ImageView) this.findViewById(R.id.star1);
		stars[1] = (ImageView) this.findViewById(R.id.star2);
		stars[2] = (ImageView) this.findViewById(R.id.star3);
		stars[3] = (ImageView) this.findViewById(R.id.star4);
		stars[4] = (ImageView) this.findViewById(R.id.star5);
		star_explain = (TextView) this.findViewById(R.id.star_explain);
		evaluate_content = (TextView) this.findViewById(R.id.evaluate_content);

		newInfoReceiver = new NewInfoPushedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.almelia.yidudao.action.new_info_pushed");
		// Paired with unregisterReceiver in onDestroy; each matching broadcast triggers an extra
		// loadLvQuesData(true) outside the five-minute cycle.
		registerReceiver(newInfoReceiver, filter);
	}

	@Override
	protected void onRestart() {
		// Each return to this page rebuilds the thumbnail row from the paths in BitmapContainer,
		// picking up pictures added while away.
		loadingSelectedImage();
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on each resume, so the certification status checked on send reflects login info
		// updated on other screens.
		user = appContext.getLoginInfo();
		// Re-arms the handlers after finish(). Only the first resume starts the polling chain,
		// which runs until finish(), so coming back to the page starts no second chain.
		stopThread = false;
		// 进界面，5分钟轮询一次消息
		if (times == 0)
			getQuesAnswearChat();
	}

	/**
	 * 结束
	 */
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish(); worker results still in flight then reach handlers that ignore
		// them, and the polling handler stops rescheduling.
		stopThread = true;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver call made in onCreate.
		if (newInfoReceiver != null)
			this.unregisterReceiver(newInfoReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			// Sending is refused only when the text is empty and no thumbnail has been loaded;
			// currBitmapCnt counts thumbnails produced by loadingSelectedImage, not selected
			// paths.
			if (TextUtils.isEmpty(edit.getText())
					&& BitmapContainer.currBitmapCnt == 0) {
				UIHelper.ToastMessage(appContext,
						getString(R.string.chat_content_not_null));
				return;
			}
			// (0-未申请 1-申请中 2-已通过 3-未通过)
			if (user.getCertificationStatus() != 2) {
				// 如果是审核中，不去弹出认证对话框
				if (user.getCertificationStatus() == 1) {
					UIHelper.ToastMessage(QuestionChatListView.this,
							R.string.oncert_alert);
					return;
				}

				// Reached for status 0, 3 or any value other than 1 and 2: the dialog shows the
				// failure text for 3 and the uncertified text otherwise, and offers to open
				// identity selection.
				AlertDialog.Builder builder = MethodsCompat
						.getInfoAlertDialogBuilder(v.getContext());
				builder.setTitle(R.string.hint);
				if (user.getCertificationStatus() == 3) {
					builder.setMessage(R.string.certfail_alert);
				} else {
					builder.setMessage(R.string.uncert_alert);
				}

				builder.setPositiveButton(R.string.cert,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 重定向至认证界面
								UIHelper.showIdentitySelection(QuestionChatListView.this);
							}
						});
				builder.setNegativeButton(R.string.cancle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); // 隐藏键盘
			// Only certified users get here; sendQuestionChat reads the pictures to send from
			// BitmapContainer itself.
			sendQuestionChat(edit.getText().toString());
			break;
		case R.id.showimage_btn: // 加号按钮 拍照 图库
			InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(edit.getWindowToken(), 0); // 隐藏键盘

			// The constructor shows the popup itself, so no reference is kept.
			new PopupWindows(this, showImageBtn);
			break;

		}
	}

	/**
	 * 获取某个问题的聊天记录
	 */
	private void loadLvQuesData(final boolean userCache) {
		// Runs the fetch on a new thread and posts exactly one message to mHandler; userCache is
		// passed straight to getQuestionChatList.
		Log.i("ChatList", "Flag:" + userCache);
		if (!stopThread) {
			// The spinner appears only when userCache is set and times is 1, which is during the
			// first polling load.
			if (userCache && times == 1) {
				progressBar1.setVisibility(View.VISIBLE);
			}
			new Thread() {
				public void run() {
					Message msg = mHandler.obtainMessage();

					try {
						QuestionChatList list = appContext
								.getQuestionChatList(questId, userCache);
						if (list.getValidate() != null
								&& list.getValidate().OK()) {
							// Redraws only when the count changes: with 5 messages shown and 6
							// returned, what 1 rebuilds the list; with 5 returned, what 0 only
							// hides the spinner.
							if (list.getQuestionChatListCount() != chatList
									.size()) {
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
						mHandler.sendMessage(msg);
						return;
					}
					mHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * 发送聊天内容
	 * 
	 * @param content
	 */
	public void sendQuestionChat(final String content) {

		// Stays visible until the send handler receives a result; it is hidden on what 1, 0 or -1
		// unless the page has finished.
		progressBar2.setVisibility(View.VISIBLE);
		// Created on the calling main thread, so results from the worker below update views there:
		// what 1 carries the reloaded list, 0 a failed Result, -1 an AppException.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!stopThread) {
					progressBar2.setVisibility(View.INVISIBLE);
					// 内容项
					if (msg.what == 1) {
						// On success the list, input, thumbnail row and picture selection are
						// reset, and two broadcasts go out: question_fresh with "D" and
						// reask_fresh with "U".
						QuestionChatList list = (QuestionChatList) msg.obj;
						chatList.clear();
						chatList.addAll(list.getQuestionChatList());
						chatAdapter.notifyDataSetChanged();
						edit.setText("");
						imageLay.removeAllViews();
						BitmapContainer.init(4);
						UIHelper.sendBroadCastQuestionRefresh(
								QuestionChatListView.this,
								"com.almelia.yidudao.action.question_fresh",
								questId, "D");

						UIHelper.sendBroadCastQuestionRefresh(
								QuestionChatListView.this,
								"com.almelia.yidudao.action.reask_fresh", questId,
								"U");
					}
					// 失败--弹出错误消息
					else if (msg.what == 0) {
						edit.setText("");
						Result rs = (Result) msg.obj;
						// The error text is shown as a long toast first; the branches below then
						// add a broadcast for QUESTION_ANSWERED, a login dialog, or a further
						// toast.
						UIHelper.ToastMessageLong(QuestionChatListView.this,
								rs.getErrorMessage());
						if (rs.getErrorCode().equals(Result.QUESTION_ANSWERED)) {
							UIHelper.sendBroadCastQuestionRefresh(
									QuestionChatListView.this,
									"com.almelia.yidudao.action.question_fresh",
									questId, "D");
						} else if (rs.isShouldReLogin()) {
							UIHelper.showShouldLoginDialog(
									QuestionChatListView.this,
									rs.getErrorMessage());
						} else {
							UIHelper.ToastMessage(QuestionChatListView.this,
									rs.getErrorMessage());
						}
					}
					// 有异常--弹出错误消息
					else if (msg.what == -1) {
						((AppException) msg.obj)
								.makeToast(QuestionChatListView.this);
					}
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<String> piclist = new ArrayList<String>();
					// Each selected picture is compressed into the temp folder and uploaded in
					// list order; the returned URLs are collected in piclist for the commit.
					for (int i = 0; i < BitmapContainer.selectPicPathLst.size(); i++) {
						// The temp name is the source file name without its extension plus the
						// current milliseconds, e.g. "/x/photo.jpg" becomes "photo" followed by
						// the millis, so names differ between sends.
						String Str = BitmapContainer.selectPicPathLst.get(i)
								.substring(
										BitmapContainer.selectPicPathLst.get(i)
												.lastIndexOf("/") + 1,
										BitmapContainer.selectPicPathLst.get(i)
												.lastIndexOf("."))
								+ System.currentTimeMillis();

						String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH
								+ Str + ".jpg";
						// 2097152 bytes is 2 MiB, the size limit handed to the compressor.
						ImageUtils.createCompressImage(
								QuestionChatListView.this,
								BitmapContainer.selectPicPathLst.get(i),
								compressFilePath,
								2097152L);// 图片小于2M
						File f = new File(compressFilePath);
						// A picture whose compressed file was not written is skipped, with no
						// error and no URL.
						if (f.exists()) {
							FileUploadResult fures = appContext
									.uploadFile(
											"05",
											f,
											FileUtils.getFileFormat(compressFilePath));
							// The first failed upload stops the send before the commit, reporting
							// that upload's Result as what 0.
							if (fures.getValidate().OK()) {
								piclist.add(fures.getUrl());
							} else {
								msg.what = 0;
								msg.obj = fures.getValidate();
								handler.sendMessage(msg);
								return;
							}
						}
					}
					// Commits the text with the collected URLs; on success the thread re-fetches
					// the conversation with the same true flag the polling uses.
					Result res = appContext.commitQuestionAnswer(questId,
							content, piclist);
					if (res.OK()) {
						QuestionChatList list = appContext
								.getQuestionChatList(questId, true);
						if (list.getValidate() != null
								&& list.getValidate().OK()) {
							msg.what = 1;
							msg.obj = list;
						} else {
							msg.what = 0;
							msg.obj = list.getValidate();
						}

					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = AppException.io(e);
					handler.sendMessage(msg);
					return;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Request code 0 for the camera intent; onActivityResult matches on it.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Target file of the latest camera request; onActivityResult reads it, so takePhoto must have
	 * set it before the result arrives.
	 */
	private File picFile = null;

	/**
	 * 拍照
	 */
	public void takePhoto() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// 以当前时间创建一个file文件(注意：保存路径必须存在)
		picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH, String.valueOf(System
				.currentTimeMillis()) + ".jpg");
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(this,
					"com.almelia.yidudao.fileprovider", picFile);
		} else {
			imageUri = Uri.fromFile(picFile);
		}
		// 加载路径(拍摄的照片将输出到临时存储)：
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	// 处理用户摄影后的返回动作
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			// Results are ignored once BitmapContainer already holds MAXPIC paths, so nothing is
			// added past the limit.
			if (BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC) {
				if (resultCode == Activity.RESULT_OK
						&& (picFile.exists() || data != null)) {
					Bitmap cameraBitMap = null;
					// The camera did not write to picFile. The thumbnail extra is used if present;
					// otherwise the most recently modified image in the returned or external media
					// store. Either is saved into picFile; with neither, nothing is added.
					if ((!picFile.exists()) && data != null) {
						if (data.hasExtra("data")) {
							cameraBitMap = (Bitmap) data.getParcelableExtra("data");
						} else {
							Uri uri_DCIM;
							if (null != data.getData()) {
								uri_DCIM = data.getData();
							} else {
								uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							}
							// 按照修改日期降序排列
							String query = Media.DATE_MODIFIED;
							String DCIMPath = "";
							Cursor cr = getContentResolver().query(uri_DCIM,
									new String[] { Media.DATA }, null, null,
									query + " desc");
							// Only the first, newest row is read; with a null or empty cursor
							// DCIMPath stays empty, decodeFile returns null and the break below
							// adds nothing.
							if (cr != null && cr.moveToFirst()) {
								DCIMPath = cr.getString(cr
										.getColumnIndex(Media.DATA));
							}
							if (cr != null)
								cr.close();
							cameraBitMap = BitmapFactory.decodeFile(DCIMPath);
						}
						if (cameraBitMap == null)
							break;
						try {
							// The fallback bitmap is written as JPEG at quality 100 into picFile,
							// so later steps read picFile the same way as a direct camera write.
							picFile.createNewFile();
							try (FileOutputStream fos = new FileOutputStream(
									picFile)) {
								cameraBitMap.compress(CompressFormat.JPEG, 100,
										fos);
								fos.flush();
							}
						} catch (IOException e) {
							System.out.println(this
									+ "=拍照图片保存发生异常!" + e);
							UIHelper.ToastMessage(QuestionChatListView.this, "拍照图片保存发生异常!");
						}
					} else if ((!picFile.exists()) && data == null) {
						break;
					}
					// The path is appended to the shared list; loadingSelectedImage builds the
					// thumbnail row from this list.
					BitmapContainer.selectPicPathLst.add(picFile
							.getAbsolutePath());
				}
			}
			break;
		}
	}

	public void loadingSelectedImage() {
		// Main-thread handler: a what of 0 or more is the picture's index and carries its bitmap;
		// a negative what carries an AppException whose message is toasted.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					// 取到Bitmap作处理
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							allWidth / 6, allWidth / 6);
					ImageView iv = new ImageView(QuestionChatListView.this);
					iv.setPadding(DisplayUtil.dip2px(
							QuestionChatListView.this, 1), DisplayUtil.dip2px(
							QuestionChatListView.this, 1), DisplayUtil.dip2px(
							QuestionChatListView.this, 1), DisplayUtil.dip2px(
							QuestionChatListView.this, 1)); // 图片padding
					MethodsCompat.setCompatCropToPadding(iv);
					final Bitmap bm = (Bitmap) msg.obj;
					iv.setImageBitmap(bm);
					iv.setScaleType(ScaleType.CENTER_CROP); // 图片固定大小填充View
					// The index is captured per thumbnail so a tap opens the picture viewer at
					// that picture.
					final int location = msg.what;
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							UIHelper.showPictureViewer(
									QuestionChatListView.this, location);
						}
					});
					imageLay.addView(iv, param);
				} else {
					UIHelper.ToastMessage(QuestionChatListView.this,
							((AppException) msg.obj).getMessage());
				}
			}

		};

		// Cleared before the worker starts; messages from one thread arrive in order, so
		// thumbnails are re-added by index from 0.
		imageLay.removeAllViews();
		new Thread(new Runnable() {
			public void run() {
				// Restarts the count; the loop below ends when it equals the number of selected
				// paths.
				BitmapContainer.currBitmapCnt = 0;
				while (true) {
					Message msg = handler.obtainMessage();
					if (BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst
							.size()) {
						return;
					}
					// 按索引取
					Bitmap bm = null;
					// Bitmaps already decoded are reused by index; e.g. with 3 paths and 2 cached
					// bitmaps, indexes 0 and 1 come from bmpLst and index 2 is decoded and
					// appended.
					if (BitmapContainer.bmpLst.size() > BitmapContainer.currBitmapCnt) {
						bm = BitmapContainer.bmpLst
								.get(BitmapContainer.currBitmapCnt);
					}
					if (bm == null) {
						// 尝试重新取可见项目大小范围内的最合适的图片
						try {
							String path = BitmapContainer.selectPicPathLst
									.get(BitmapContainer.currBitmapCnt);
							bm = BitmapManager.revitionImageSize(path);
							BitmapContainer.bmpLst.add(bm);
						} catch (IOException e) {
							// A path that cannot be decoded is removed, so the same index now
							// names the next path; continue skips the increment and the exit check
							// sees the shrunken size.
							BitmapContainer.selectPicPathLst
									.remove(BitmapContainer.currBitmapCnt);
							msg.what = -1;
							msg.obj = AppException.io(e);
							e.printStackTrace();
							handler.sendMessage(msg);
							continue;
						}
					}
					msg.obj = bm;
					msg.what = BitmapContainer.currBitmapCnt;
					BitmapContainer.currBitmapCnt++;
					handler.sendMessage(msg);
				}

			};
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// With isPush the back key goes home and the event is consumed; otherwise default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPush) {
			UIHelper.showHome(QuestionChatListView.this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Each call loads once on a worker and then reschedules itself through the handler; the first
	 * call loads at once, later calls first sleep 300000 ms, five minutes.
	 */
	private void getQuesAnswearChat() {
		// Created on the calling thread; the chain starts from onResume and continues from this
		// handler, so it stays on the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!stopThread) {
					getQuesAnswearChat();
				}
			}
		};
		new Thread() {
			public void run() {
				// 第一次加载不需要等5分钟，之后都隔5分钟加载
				if (times > 0) {
					try {
						// times is bumped before the sleep, so it reads 2 during the second load,
						// 3 during the third and so on.
						times++;
						sleep(300000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					times++;
				}
				// loadLvQuesData starts its own thread and returns at once, so the reschedule
				// below does not wait for the load to finish.
				loadLvQuesData(true);
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

	private class NewInfoPushedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onCreate admits only this action; the check compares it
			// again without regard to case.
			if (intent.getAction().equalsIgnoreCase(
					"com.almelia.yidudao.action.new_info_pushed")) {
				Log.i("ListView", "receive new info");
				loadLvQuesData(true);
			}
		}
	}

	/*
	 * 添加图片或者拍照
	 */
	public class PopupWindows extends PopupWindow {
		/**
		 * Shows itself on construction, full width at the bottom of parent's window; the
		 * background drawable is set so touches outside can dismiss it.
		 */
		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View
					.inflate(mContext, R.layout.share_img_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_quickly));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Camera and gallery both require mounted external storage and create
					// TEMP_IMAGE_SAVEPATH if missing, since takePhoto and sendQuestionChat write
					// files there.
					if (!Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(QuestionChatListView.this,
								"SD卡未挂载,不能操作照片");
					} else {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						takePhoto();
						dismiss();
					}
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(QuestionChatListView.this,
								"SD卡未挂载,不能操作照片");
					} else {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						UIHelper.showPictureSelect(QuestionChatListView.this);
						dismiss();
					}
				}
			});
			bt3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

}
