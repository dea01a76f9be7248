/*
 * Shows one patient's details screen. The patient id and group id arrive as intent extras, and a
 * background thread fetches the record through AppContext. The result goes to a main-thread
 * Handler, which either fills the views or reports the error. The fetched Patient is kept in a
 * field that showDetailView and its click listeners read, so the chat and medication actions exist
 * only after a successful load. On success the worker also writes the patient's name and avatar to
 * the local database and to the RongIM user cache, keyed by patient id.
 */
package com.almelia.yidudao.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.DbHelper;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.LocalDateUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.rongim.RongIMHelper;

import io.rong.imkit.RongIM;

/**
 * 患者信息
 */
public class PatientInfo extends BaseActivity {

	private ImageButton user_dtl_btn_back;
	private TextView age_sex_txt, sex_txt, birthday_txt, diagnosis_txt,
			mobile_txt, nation_txt, occupation_txt, department_txt, area_txt,
			address_txt, user_name,talk_txt;
	private TextView tuberHosName_txt;
	private BitmapManager bmpManager;
	private ImageView user_icon, mobile_icon, gray_cutline1;
	/**
	 * Both come from the launching intent and are passed unchanged to the detail request;
	 * patientId is also the private chat target.
	 */
	private String patientId, groupId;
	private RelativeLayout patient_info_lay, med_take_lay, patient_detail_lay;
	private ProgressBar progressBar;
	/**
	 * Assigned only on the main thread when a success message arrives, so it is null until the
	 * first successful load.
	 */
	private Patient pt;
	private AppContext appContext;
	/**
	 * Created on the main thread, so messages sent from the worker are handled there and may
	 * update views. Message 1 carries a Patient, 0 a failed Result, and -1 an AppException.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply ends the loading state, whichever branch follows.
			progressBar.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				pt = (Patient) msg.obj;
				showDetailView();
			} else if (msg.what == 0) {
				Result rs = (Result) msg.obj;
				// A Result flagged for re-login opens the login prompt instead of a toast.
				if (rs.isShouldReLogin()) {
					UIHelper.showShouldLoginDialog(PatientInfo.this,
							rs.getErrorMessage());
				} else {
					if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
						UIHelper.ToastMessage(PatientInfo.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(PatientInfo.this,
								rs.getErrorMessage());
					}
				}
			} else if (msg.what == -1 && msg.obj != null) {
				progressBar.setVisibility(View.INVISIBLE);
				((AppException) msg.obj).makeToast(PatientInfo.this);
			}
		};
	};

	private TextView abnormalTip_txt_hint;

	private TextView abnormalTip_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_info);
		appContext = (AppContext) getApplication();
		// Built once for this screen from the default icon decoded from resources, and used later
		// to load the patient's avatar as a circle.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.my_default_icon));
		groupId = getIntent().getStringExtra("groupId");
		patientId = getIntent().getStringExtra("patientId");
		patient_info_lay = (RelativeLayout) findViewById(R.id.patient_info_lay);
		// The layout stays hidden so the empty template is not shown; showDetailView makes it
		// visible only after filling the fields.
		patient_info_lay.setVisibility(View.INVISIBLE);
		user_dtl_btn_back = (ImageButton) findViewById(R.id.user_dtl_btn_back);
		user_dtl_btn_back.setOnClickListener(UIHelper.finish(this));
		
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_name = (TextView) findViewById(R.id.user_name);
		mobile_icon = (ImageView) findViewById(R.id.mobile_icon);
		age_sex_txt = (TextView) findViewById(R.id.age_sex_txt);
		med_take_lay = (RelativeLayout) findViewById(R.id.med_take_lay);
		gray_cutline1 = (ImageView) findViewById(R.id.gray_cutline1);
		patient_detail_lay = (RelativeLayout) findViewById(R.id.patient_detail_lay);
		sex_txt = (TextView) findViewById(R.id.sex_txt);
		birthday_txt = (TextView) findViewById(R.id.birthday_txt);
		diagnosis_txt = (TextView) findViewById(R.id.diagnosis_txt);
		mobile_txt = (TextView) findViewById(R.id.mobile_txt);
		nation_txt = (TextView) findViewById(R.id.nation_txt);
		occupation_txt = (TextView) findViewById(R.id.occupation_txt);
		department_txt = (TextView) findViewById(R.id.department_txt);
		area_txt = (TextView) findViewById(R.id.area_txt);
		address_txt = (TextView) findViewById(R.id.address_txt);
		talk_txt = (TextView) findViewById(R.id.talk_txt);
		abnormalTip_txt_hint = (TextView) findViewById(R.id.abnormalTip_txt);
		abnormalTip_txt = (TextView) findViewById(R.id.abnormalTip_txt);
		// Both stay hidden unless a patient with a non-empty abnormal tip is shown.
		abnormalTip_txt_hint.setVisibility(View.GONE);
		abnormalTip_txt.setVisibility(View.GONE);
		tuberHosName_txt = (TextView) findViewById(R.id.tuberHosName_txt);
		progressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		// true shows the progress bar and is passed on as the refresh flag of getPatientDetail.
		showPatientInfo(true);
	}

	private void showDetailView() {
		bmpManager.loadCircleBitmap(pt.getPatAvatar(), user_icon);
		user_name.setText(pt.getPatName());
		String birthDate = pt.getBirthDate();
		// Age is computed only for a birth date that LocalDateUtil accepts; otherwise the age text
		// is left empty.
		if (LocalDateUtil.isValidDate(birthDate)) {
			age_sex_txt.setText(""
					+ LocalDateUtil.getAgeByBirthday(StringUtils
							.toDate(birthDate)));
		} else {
			age_sex_txt.setText("");
		}
		// The sex string picks a male or female icon drawn left of the age; any other value gets
		// no icon.
		if (pt.getPatSex().equals("男")) {
			Drawable topDrawable = getResources().getDrawable(R.drawable.male);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size first; without bounds the icon would not appear.
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			age_sex_txt.setCompoundDrawables(topDrawable, null, null, null);
		} else if (pt.getPatSex().equals("女")) {
			Drawable topDrawable = getResources()
					.getDrawable(R.drawable.female);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			age_sex_txt.setCompoundDrawables(topDrawable, null, null, null);
		} else {
			age_sex_txt.setCompoundDrawables(null, null, null, null);
			// With neither an icon nor an age, the view is made INVISIBLE, which keeps its space
			// in the layout. With an icon it stays visible even when the age is empty.
			if (StringUtils.isEmpty(age_sex_txt.getText().toString()))
				age_sex_txt.setVisibility(View.INVISIBLE);
		}

		sex_txt.setText(pt.getPatSex());
		birthday_txt.setText(pt.getBirthDate());
		diagnosis_txt.setText(pt.getDiagnostics());
		// The mobile icon is shown only when isApp equals 1; any other value hides it and frees
		// its space.
		if (pt.getIsApp() == 1) {
			mobile_icon.setVisibility(View.VISIBLE);
		} else {
			mobile_icon.setVisibility(View.GONE);
		}
		mobile_txt.setText(pt.getPhoneNo());
		nation_txt.setText(pt.getNation());
		occupation_txt.setText(pt.getOccupation());
		department_txt.setText(pt.getDepartment());
		area_txt.setText(pt.getAreaName());
		address_txt.setText(pt.getAddress());
		// The chat entry appears only when showChat equals 1. Its click opens a RongIM private
		// chat with patientId as the target and the patient's name as the title.
		if (pt.getShowChat() == 1) {
			talk_txt.setVisibility(View.VISIBLE);
			talk_txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click does nothing when RongIM.getInstance() returns null.
					if (RongIM.getInstance() != null) {
						RongIM.getInstance().startPrivateChat(PatientInfo.this,
								patientId, pt.getPatName());
					}
				}
			});
		} else {
			talk_txt.setVisibility(View.GONE);
		}
		if (!StringUtils.isEmpty(pt.getAbnormalTip())) {
			abnormalTip_txt.setText(pt.getAbnormalTip());
			abnormalTip_txt.setVisibility(View.VISIBLE);
			abnormalTip_txt_hint.setVisibility(View.VISIBLE);
		} else {
			abnormalTip_txt.setVisibility(View.GONE);
			abnormalTip_txt_hint.setVisibility(View.GONE);
		}
		
		// Without a medication detail URL, both the row and its divider are hidden. With one,
		// tapping the row opens that URL in the in-app web view under the medication label.
		if (!StringUtils.isEmpty(pt.getMedDetailUrl())) {
			gray_cutline1.setVisibility(View.VISIBLE);
			med_take_lay.setVisibility(View.VISIBLE);
			med_take_lay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIHelper.showInnerWebview(PatientInfo.this, "服药情况",
							pt.getMedDetailUrl());
				}
			});
		} else {
			gray_cutline1.setVisibility(View.GONE);
			med_take_lay.setVisibility(View.GONE);
		}
		tuberHosName_txt.setText(pt.getTuberHosName());
		// Revealed last so the screen appears only after every field has been filled.
		patient_info_lay.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the fetch off the main thread; the outcome comes back only through mHandler, and no
	 * views are touched here.
	 */
	private void showPatientInfo(boolean isFresh) {
		if (isFresh) {
			progressBar.setVisibility(View.VISIBLE);
		}
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// This local pt shadows the field; the field is assigned only when the handler
					// receives message 1.
					Patient pt = appContext.getPatientDetail(groupId,
							patientId, isFresh);
					// getValidate().OK() separates a usable patient from a server-side failure,
					// whose Result is forwarded as message 0.
					if (pt.getValidate().OK()) {
						msg.what = 1;
						msg.obj = pt;
						(DbHelper.getInstance(appContext)).SaveUserInfo(
								String.valueOf(pt.getPatientId()),
								pt.getPatName(), pt.getPatAvatar());
						// 刷新融云用户信息缓存
						RongIMHelper.refreshUserInfoCache(
								String.valueOf(pt.getPatientId()),
								pt.getPatName(), pt.getPatAvatar());
					} else {
						msg.what = 0;
						msg.obj = pt.getValidate();
					}

				} catch (AppException e) {
					e.printStackTrace();
					// The exception itself is sent so the handler can show its own toast text.
					msg.what = -1;
					msg.obj = e;
				}
				// Each run sends exactly one message, whether it ends in success, failure or
				// exception.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 返回TextView
	 * 
	 * @param i
	 *            0表示患者信息，其他表示服药情况
	 * @return
	 */
	public TextView getTextView(int i) {
		TextView tv = new TextView(PatientInfo.this);
		// Weight 1 with WRAP_CONTENT lets several such labels share the leftover width of a
		// horizontal LinearLayout evenly.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		param.gravity = Gravity.CENTER;
		tv.setLayoutParams(param);
		// 6 dp is converted to pixels so the padding keeps the same physical size on every screen
		// density.
		int padding = DisplayUtil.dip2px(PatientInfo.this, 6);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextColor(Color.parseColor("#434343"));
		// The unitless setTextSize overload treats 20 as scaled pixels.
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		// Any i other than 0, negative values included, yields the medication label.
		if (i == 0) {
			tv.setText("患者信息");
		} else {
			tv.setText("服药情况");
		}

		return tv;
	}

}
