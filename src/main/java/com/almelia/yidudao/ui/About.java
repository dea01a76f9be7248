/*
 * Shows the app version and rows for contacting the service team, opening the agreement and
 * privacy pages, replaying the welcome pages and sending feedback through the Umeng feedback
 * agent. The mail, web and phone rows share one listener. It first asks for confirmation in a
 * dialog that cannot be cancelled, then builds the matching intent from string resources. The
 * other rows act at once, and the log row is hidden.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.UIHelper;
import com.umeng.fb.FeedbackAgent;

/**
 * 关于我们的界面
 */
public class About extends BaseActivity {
    private AppContext appContext;
    private RelativeLayout mailLay;
    private RelativeLayout webLay;
    private RelativeLayout phoneLay;
    private RelativeLayout welcomeLay;
    private RelativeLayout feedbackLay;
    private RelativeLayout rel_user_agreement;
    private RelativeLayout rel_user_secret;
    private RelativeLayout rel_log;
    private ImageButton backBtn;
    private TextView version_txt;

    /**
     * 监听
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The id is captured as final so the dialog's OK handler, which runs later, takes the
            // same action the click chose.
            final int id = v.getId();
            AlertDialog.Builder builder = MethodsCompat
                    .getInfoAlertDialogBuilder(About.this, true);
            builder.setTitle("提示");
            switch (id) {
                case R.id.mail_lay:
                    builder.setMessage("给易督导医生版发邮件？");
                    break;
                case R.id.web_lay:
                    builder.setMessage("浏览易督导医生版网址？");
                    break;
                case R.id.phone_lay:
                    builder.setMessage("给易督导医生版打电话？");
                    break;

                // Only the three contact rows use this listener. For any other id the dialog would
                // show just the title, and OK would do nothing.
                default:
                    break;
            }
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface pDialog, int i) {
                            switch (id) {
                                case R.id.mail_lay:
                                    // A mailto: URI with ACTION_SENDTO limits matches to mail
                                    // apps. resolveActivity checks that one exists and shows a
                                    // toast otherwise, since startActivity would throw
                                    // ActivityNotFoundException.
                                    Uri uri = Uri.parse("mailto:" + appContext.getResources().getString(R.string.service_email));
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        UIHelper.ToastMessageLong(About.this, R.string.no_email_app);
                                    }

                                    break;
                                case R.id.web_lay:
                                    // uri is the variable declared in the mail case. A switch body
                                    // is one scope, so it is visible here even though that case
                                    // did not run, and it is assigned before use.
                                    uri = Uri.parse(appContext.getResources().getString(R.string.web_address));
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent2);
                                    break;
                                case R.id.phone_lay:
                                    uri = Uri.parse("tel:" + appContext.getResources().getString(R.string.service_phone));
                                    // ACTION_CALL places the call at once instead of opening the
                                    // dialer, and Android requires the CALL_PHONE permission for
                                    // it.
                                    Intent intent3 = new Intent(Intent.ACTION_CALL, uri);
                                    startActivity(intent3);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // Back presses and outside touches do not dismiss the dialog, so only OK or Cancel
            // closes it.
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // The application object is kept for reading string resources and the package version.
        appContext = (AppContext) getApplication();

        backBtn = (ImageButton) findViewById(R.id.about_us_btn_back);
        backBtn.setOnClickListener(UIHelper.finish(this));

        mailLay = (RelativeLayout) findViewById(R.id.mail_lay);
        webLay = (RelativeLayout) findViewById(R.id.web_lay);
        phoneLay = (RelativeLayout) findViewById(R.id.phone_lay);
        welcomeLay = (RelativeLayout) findViewById(R.id.welcome_lay);
        feedbackLay = (RelativeLayout) findViewById(R.id.feedback_lay);
        rel_log = (RelativeLayout) findViewById(R.id.rel_log);
        rel_user_agreement = (RelativeLayout) findViewById(R.id.rel_user_agreement);
        rel_user_secret = (RelativeLayout) findViewById(R.id.rel_user_secret);

        rel_user_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.showCaseWebview(About.this, "用户协议", "http://app.example/pub/treaty.html", 1000);
            }
        });
        rel_user_secret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.showCaseWebview(About.this, "隐私政策", "http://app.example/pub/privacy.html", 1000);
            }
        });

        mailLay.setOnClickListener(listener);
        webLay.setOnClickListener(listener);
        phoneLay.setOnClickListener(listener);
        welcomeLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showWelcomePageView(About.this); // 啟動歡迎頁面
            }
        });
        // Each tap builds a new FeedbackAgent for this Activity and opens its feedback screen.
        feedbackLay.setOnClickListener(new View.OnClickListener() { // 反饋
            @Override
            public void onClick(View v) {
                FeedbackAgent agent = new FeedbackAgent(About.this);
                agent.startFeedbackActivity();
            }
        });

        version_txt = (TextView) findViewById(R.id.version_txt);
        // The version text comes from the installed package info, not from a string resource.
        version_txt.setText(appContext.getPackageInfo().versionName);
        // The log row is looked up but hidden, and it gets no listener.
        rel_log.setVisibility(View.GONE);
    }

}
