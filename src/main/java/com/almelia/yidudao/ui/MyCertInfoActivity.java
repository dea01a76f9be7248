/*
 * Edits and submits the signed-in user's profile and certification fields: name, sex, area, unit,
 * department, title, position and identity. The User comes from AppContext.getLoginInfo. Each row
 * opens a single-field editor through one shared listener, returned values are written into that
 * User in onActivityResult, and onResume redraws the rows. The commit button requires area, unit
 * and identity. commitCert then sends the User on a worker thread, and a main-thread Handler
 * reports the result and caches all eight fields on success. No photo list takes part here.
 */
package com.almelia.yidudao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialogNoBg;

public class MyCertInfoActivity extends BaseActivity {
    private ImageButton btn_back;
    private TextView commit_txt;
    private LoadingDialogNoBg loading;
    private RelativeLayout my_name_lay;
    private TextView name_txt;
    private RelativeLayout my_sex_lay;
    private TextView sex_txt;
    private RelativeLayout my_address_lay;
    private TextView address_txt;
    private RelativeLayout my_company_lay;
    private TextView company_txt;
    private RelativeLayout my_section_lay;
    private TextView section_txt;
    private RelativeLayout my_title_lay;
    private TextView title_txt;
    private RelativeLayout my_duty_lay;
    private TextView duty_txt;
    private RelativeLayout my_identity_lay;
    private TextView identity_txt;

    private User user;
    private AppContext appContext;
    private ProgressBar prgressBar1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_certinfo);
        this.appContext= (AppContext) getApplication();
        // If this is null, showUserInfo swaps in a blank User on the first onResume, so later
        // edits have an object to write into.
        user=appContext.getLoginInfo();
        this.btn_back = (ImageButton) this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(UIHelper.finish(this));
        commit_txt = (TextView) this.findViewById(R.id.commit_txt);
        commit_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only area, unit and identity are required. Name, sex, department, title and
                // position may be empty when the user submits. Checks stop at the first failure.
                if (StringUtils.isEmpty(user.getAreaName())) {
                    UIHelper.ToastMessage(v.getContext(), "请选择省市区");
                    return;
                }
                if (StringUtils.isEmpty(user.getHospitalName())) {
                    UIHelper.ToastMessage(v.getContext(), "请选择单位");
                    return;
                }
                if (StringUtils.isEmpty(user.getIdentity())) {
                    UIHelper.ToastMessage(v.getContext(), "请选择身份");
                    return;
                }
                commitCert();
            }
        });
        this.prgressBar1 = (ProgressBar) this.findViewById(R.id.prgressBar1);
        this.prgressBar1.setVisibility(ProgressBar.INVISIBLE);

        name_txt = (TextView) this.findViewById(R.id.name_txt);
        my_name_lay = (RelativeLayout) this.findViewById(R.id.my_name_lay);
        // All eight rows share the listener field, which exists before onCreate runs because it is
        // a field initializer.
        my_name_lay.setOnClickListener(listener);

        sex_txt = (TextView) this.findViewById(R.id.sex_txt);
        my_sex_lay = (RelativeLayout) this.findViewById(R.id.my_sex_lay);
        my_sex_lay.setOnClickListener(listener);

        address_txt = (TextView) this.findViewById(R.id.address_txt);
        my_address_lay = (RelativeLayout) this.findViewById(R.id.my_address_lay);
        my_address_lay.setOnClickListener(listener);

        company_txt = (TextView) this.findViewById(R.id.company_txt);
        my_company_lay = (RelativeLayout) this.findViewById(R.id.my_company_lay);
        my_company_lay.setOnClickListener(listener);

        section_txt = (TextView) this.findViewById(R.id.section_txt);
        my_section_lay = (RelativeLayout) this.findViewById(R.id.my_section_lay);
        my_section_lay.setOnClickListener(listener);

        title_txt = (TextView) this.findViewById(R.id.title_txt);
        my_title_lay = (RelativeLayout) this.findViewById(R.id.my_title_lay);
        my_title_lay.setOnClickListener(listener);

        duty_txt = (TextView) this.findViewById(R.id.duty_txt);
        my_duty_lay = (RelativeLayout) this.findViewById(R.id.my_duty_lay);
        my_duty_lay.setOnClickListener(listener);

        identity_txt= (TextView) this.findViewById(R.id.identity_txt);
        my_identity_lay = (RelativeLayout) this.findViewById(R.id.my_identity_lay);
        my_identity_lay.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after each editor returns, because onActivityResult runs before onResume, so the
        // rows reflect the latest edits.
        this.showUserInfo();
    }

    private void showUserInfo() {
        // With a null user a blank User is created and the text views keep their layout text. From
        // the next resume onward, the else branch shows the User's fields.
        if (user == null) {
            user = new User();
        }else{
            name_txt.setText(user.getRealName());
            sex_txt.setText(user.getSex());
            address_txt.setText(user.getAreaName());
            company_txt.setText(user.getHospitalName());
            section_txt.setText(user.getDepartment());
            title_txt.setText(user.getPostTitle());
            duty_txt.setText(user.getPosition());
            identity_txt.setText(user.getIdentity());

        }
    }

    private void commitCert() {
        loading = new LoadingDialogNoBg(this);
        loading.setLoadText("");
        loading.show();
        // Bound to the main thread because commitCert runs from a click. The worker posts one
        // message whose what is 1 for success, 0 for a rejected Result in obj, or -1 for an
        // AppException in obj.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loading.dismiss();
                if (msg.what > 0) {
                    // Properties are written before the broadcast and before the user info screen
                    // opens, so both happen after the local cache already holds certStatus "1".
                    saveCertInfo();
                    UIHelper.ToastMessage(MyCertInfoActivity.this, "已提交认证");
                    UIHelper.sendBroadCastCertiStatusChange(MyCertInfoActivity.this,
                            "com.almelia.yidudao.action.cert_status_change", "1");
                    UIHelper.showMyInfo(MyCertInfoActivity.this);//显示用户信息

                } else if (msg.what == 0) {
                    Result rs = ((Result) msg.obj);
                    // A Result flagged for re-login opens a login dialog instead of a toast.
                    if (rs.isShouldReLogin())
                        UIHelper.showShouldLoginDialog(MyCertInfoActivity.this,rs.getErrorMessage());
                    else
                        UIHelper.ToastMessage(MyCertInfoActivity.this, rs.getErrorMessage());
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(MyCertInfoActivity.this);
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                try {
                    AppContext ac = (AppContext) getApplication();
                    // Only the User is sent, since this screen collects no photo URLs. The
                    // Result's OK() selects code 1 or code 0.
                    Result res=ac.commitCertData(user);
                    if (res.OK()) {
                        msg.obj = res;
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
                // One message is sent whichever branch ran, which is what dismisses the loading
                // dialog.
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Stores certStatus "1" and all eight fields as app properties, one key per field.
     */
    private void saveCertInfo() {
        this.appContext.setProperty("user.certStatus", "1");//修改认证状态
        this.appContext.setProperty("user.realName", user.getRealName());//姓名
        this.appContext.setProperty("user.sex", user.getSex());//性别
        this.appContext.setProperty("user.areaName", user.getAreaName());//省市区
        this.appContext.setProperty("user.hospitalName", user.getHospitalName());//单位
        this.appContext.setProperty("user.department", user.getDepartment());//部门
        this.appContext.setProperty("user.postTitle", user.getPostTitle());//职称
        this.appContext.setProperty("user.postition", user.getPosition());//职务
        this.appContext.setProperty("user.identity", user.getIdentity());//身份
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        // Only request code 1 is handled. Results that are not OK leave user unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//如果是返回的是修改项
                String type = intentResult.getStringExtra("type");//获得返回类型
                String result = intentResult.getStringExtra("result");//获得返回值
                // Each code matches the one the listener sends for that row. For example, the name
                // row sends "02", so a returned "02" sets realName, and identity uses "16".
                // Unmatched codes change nothing.
                if(type.equals("02"))
                    this.user.setRealName(result);
                else if(type.equals("03"))
                    this.user.setSex(result);
                else if (type.equals("010"))//省市区
                    this.user.setAreaName(result);
                else if (type.equals("11"))//单位
                    this.user.setHospitalName(result);
                else if (type.equals("12"))//部门
                    this.user.setDepartment(result);
                else if (type.equals("13"))//职称
                    this.user.setPostTitle(result);
                else if (type.equals("14"))
                    this.user.setPosition(result);
                else if (type.equals("16"))
                    this.user.setIdentity(result);
            }
        }
    }

    //修改姓名性别等信息监听器
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String type = "";
            String typeName = "";
            String value = "";
            String limit = "";
            // Sets the code, label and current value for the tapped row. limit carries a
            // prerequisite value: area for unit, unit for department, and identity for title.
            switch (v.getId()) {
                case R.id.my_name_lay://姓名
                    type = "02";
                    typeName = "姓名";
                    value = user.getRealName();
                    break;
                case R.id.my_sex_lay://性别
                    type = "03";
                    typeName = "性别";
                    value = user.getSex();
                    break;
                case R.id.my_address_lay://省市区
                    type = "010";
                    typeName = "行政区域";
                    value = user.getAreaName();
                    break;
                case R.id.my_company_lay://单位
                    type = "11";
                    typeName = "单位";
                    value = user.getHospitalName();
                    //必须先设置省市区
                    limit = user.getAreaName();
                    // Unit requires an area first, and department requires a unit, so these three
                    // fill in that order. The early return keeps the editor closed.
                    if (StringUtils.isEmpty(limit)) {
                        UIHelper.ToastMessage(v.getContext(), "请先完善省市区信息");
                        return;
                    }
                    break;
                case R.id.my_identity_lay:
                    type="16";
                    typeName = "身份";
                    value=user.getIdentity();
                    break;
                case R.id.my_section_lay://科室
                    type = "12";
                    typeName = "科室";
                    value = user.getDepartment();
                    //必须先设置单位
                    limit = user.getHospitalName();
                    if (StringUtils.isEmpty(limit)) {
                        UIHelper.ToastMessage(v.getContext(), "请先完善医院信息");
                        return;
                    }
                    break;
                case R.id.my_title_lay://职称
                    type = "13";
                    typeName = "职称";
                    value = user.getPostTitle();
                    // Title gets identity as limit without an emptiness check, so its editor can
                    // open before an identity is chosen. The commit still requires identity.
                    limit = user.getIdentity();
                    break;

                case R.id.my_duty_lay://职务
                    type = "14";
                    typeName = "职务";
                    value = user.getPosition();
                    break;

            }
            // Each of the eight registered rows has a case. Name, sex, area, identity and position
            // go out with an empty limit.
            UIHelper.showChangeUserInfoForResult(MyCertInfoActivity.this, type, typeName, value, limit);
        }
    };
}
