/*
 * Gathers the app's screen navigation, toast and dialog prompts, and broadcast sending behind
 * static helpers. Most screens open through start, which adds FLAG_ACTIVITY_NEW_TASK when the
 * caller is not an Activity, so these helpers also work from receivers and the application
 * context. Arguments travel as Intent extras under the key names used here. The for-result helpers
 * need an Activity and report back to its onActivityResult under the request codes declared below.
 */
package com.almelia.yidudao.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.PictureUrlList;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.ui.About;
import com.almelia.yidudao.ui.ActivityDetail;
import com.almelia.yidudao.ui.ActivitySignup;
import com.almelia.yidudao.ui.AddPatientView;
import com.almelia.yidudao.ui.CaptureActivity;
import com.almelia.yidudao.ui.CertPhotoExample;
import com.almelia.yidudao.ui.ChangePasswd;
import com.almelia.yidudao.ui.ChangeUserInfo;
import com.almelia.yidudao.ui.DoctorDetail;
import com.almelia.yidudao.ui.IdentitySelection;
import com.almelia.yidudao.ui.InnerWebview;
import com.almelia.yidudao.ui.LoginDialog;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.ui.MessageDetail;
import com.almelia.yidudao.ui.MyBaseInfo;
import com.almelia.yidudao.ui.MyCertInfo;
import com.almelia.yidudao.ui.MyCertPhoto;
import com.almelia.yidudao.ui.NewsCommentListView;
import com.almelia.yidudao.ui.NewsDetail;
import com.almelia.yidudao.ui.PatientInfo;
import com.almelia.yidudao.ui.PictureSelect;
import com.almelia.yidudao.ui.PictureViewer;
import com.almelia.yidudao.ui.QuestionChatHideListView;
import com.almelia.yidudao.ui.QuestionChatListView;
import com.almelia.yidudao.ui.RegisterActivity1;
import com.almelia.yidudao.ui.RegisterActivity2;
import com.almelia.yidudao.ui.ResetPasswd;
import com.almelia.yidudao.ui.ScalePictureFragmentView;
import com.almelia.yidudao.ui.VideoActivity;
import com.almelia.yidudao.ui.VideoListView;
import com.almelia.yidudao.ui.WelcomePageView;

/**
 * 应用程序UI工具包：界面跳转、提示、广播
 */
public class UIHelper {

    /**
     * The caller's onActivityResult compares against these codes: 1 after ChangeUserInfo and 2
     * after MyCertPhoto.
     */
    private static final int REQUEST_CHANGE_USER_INFO = 1;
    private static final int REQUEST_MY_CERT_PHOTO = 2;

    private static void start(Context context, Intent intent) {
        // Android refuses to start an activity from a non-Activity context unless it starts a new
        // task, so the flag is added only there; an Activity keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void start(Context context, Class<?> cls) {
        start(context, new Intent(context, cls));
    }

    /* ---------- 提示 ---------- */

    public static void ToastMessage(Context cont, String msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context cont, int msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * time is passed straight to Toast as the duration, either Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void ToastMessage(Context cont, String msg, int time) {
        Toast.makeText(cont, msg, time).show();
    }

    public static void ToastMessageLong(Context cont, String msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
    }

    public static void ToastMessageLong(Context cont, int msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 底部居中、距底边yOffset像素的长提示
     */
    public static void ToastMessageBML(Context cont, String msg, int yOffset) {
        Toast toast = Toast.makeText(cont, msg, Toast.LENGTH_LONG);
        // Because the gravity includes BOTTOM, yOffset is measured up from the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
    }

    /**
     * 返回按钮：关闭当前界面
     */
    public static View.OnClickListener finish(final Activity activity) {
        // The returned listener keeps a reference to the activity and finishes it on any click.
        return new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        };
    }

    public static void openBrowser(Context context, String url) {
        // ACTION_VIEW lets the system choose an app for the URL; from a non-Activity context that
        // app opens in a new task.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /* ---------- 登录与权限 ---------- */

    public static void showLoginDialog(Context context) {
        start(context, LoginDialog.class);
    }

    /**
     * 登录失效：提示服务器消息，确定后清除登录信息并重新登录
     */
    public static void showShouldLoginDialog(final Context context, String msg) {
        // The dialog is not cancelable and has only the sure button, so the user cannot skip the
        // confirm step.
        AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(context, false);
        builder.setTitle(R.string.hint);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs only after the user confirms: cleanLoginInfo and then Logout are called on
                // the AppContext before the login dialog opens.
                AppContext ac = (AppContext) context.getApplicationContext();
                ac.cleanLoginInfo();
                ac.Logout();
                showLoginDialog(context);
            }
        });
        builder.show();
    }

    /**
     * 未通过认证：审核中只提示，否则提示去认证
     */
    public static void showNoPermitHint(final Context context) {
        // Reads the stored login from AppContext. Status 1 shows only a toast, 3 selects the
        // certification-failed message, and any other value selects the not-permitted one.
        User user = ((AppContext) context.getApplicationContext()).getLoginInfo();
        if (user.getCertificationStatus() == 1) {
            ToastMessage(context, R.string.oncert_alert);
            return;
        }
        AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(context);
        builder.setTitle(R.string.hint);
        builder.setMessage(user.getCertificationStatus() == 3 ? R.string.certfail_alert
                : R.string.no_permit_alert);
        // The cert button opens IdentitySelection, while the cancel button has no listener and
        // only closes the dialog.
        builder.setPositiveButton(R.string.cert, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showIdentitySelection(context);
            }
        });
        builder.setNegativeButton(R.string.cancle, null);
        builder.show();
    }

    /* ---------- 界面跳转 ---------- */

    public static void showHome(Context context) {
        start(context, Main.class);
    }

    public static void showHomeByTab(Context context, int tab) {
        // The tab index travels in the "tab" extra; showMyInfo passes 2.
        start(context, new Intent(context, Main.class).putExtra("tab", tab));
    }

    public static void showMyInfo(Context context) {
        showHomeByTab(context, 2);
    }

    public static void showRegisterLink1(Context context) {
        start(context, RegisterActivity1.class);
    }

    public static void showRegisterLink2(Context context, Bundle bundle) {
        // Every entry of the bundle becomes an extra of the second registration screen.
        start(context, new Intent(context, RegisterActivity2.class).putExtras(bundle));
    }

    public static void showResetPasswdView(Context context) {
        start(context, ResetPasswd.class);
    }

    public static void showAboutUs(Context context) {
        start(context, About.class);
    }

    public static void showChangePasswd(Context context) {
        start(context, ChangePasswd.class);
    }

    public static void showWelcomePageView(Context context) {
        start(context, WelcomePageView.class);
    }

    public static void showIdentitySelection(Context context) {
        start(context, IdentitySelection.class);
    }

    public static void showAddPatientView(Context context) {
        start(context, AddPatientView.class);
    }

    public static void showCertPhotoExample(Context context) {
        start(context, CertPhotoExample.class);
    }

    public static void showCaptureActivity(Context context, String fromTag) {
        start(context, new Intent(context, CaptureActivity.class).putExtra("fromTag", fromTag));
    }

    public static void showCaseWebview(Context context, String title, String url) {
        // Without a request code, this behaves the same as showInnerWebview.
        showInnerWebview(context, title, url);
    }

    /**
     * 从Activity打开时等待返回结果（网页gobackPre("yes")返回10000）
     */
    public static void showCaseWebview(Context context, String title, String url, int requestCode) {
        Intent intent = new Intent(context, InnerWebview.class).putExtra("title", title).putExtra("url", url);
        // Only an Activity can receive a result; any other context just opens the page, and the
        // request code is dropped.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            start(context, intent);
        }
    }

    public static void showInnerWebview(Context context, String title, String url) {
        start(context, new Intent(context, InnerWebview.class).putExtra("title", title).putExtra("url", url));
    }

    public static void showVideoActivity(Context context, String url) {
        start(context, new Intent(context, VideoActivity.class).putExtra("url", url));
    }

    /**
     * The activity object does not travel in the Intent. It is stored through
     * AppContext.saveObject under "actele_for_videowatch" before VideoListView starts with no
     * extras.
     */
    public static void showVideoList(Context context, ActivityEle actEle) {
        ((AppContext) context.getApplicationContext()).saveObject(actEle, "actele_for_videowatch");
        start(context, VideoListView.class);
    }

    public static void showActivityDetail(Context context, ActivityEle actEle) {
        // The detail and signup screens get the same three extras: actId, actType and actTitle.
        start(context, new Intent(context, ActivityDetail.class).putExtra("actId", actEle.getActivityId())
                .putExtra("actType", actEle.getActType()).putExtra("actTitle", actEle.getActTitle()));
    }

    public static void showActivitySignup(Context context, ActivityEle actEle) {
        start(context, new Intent(context, ActivitySignup.class).putExtra("actId", actEle.getActivityId())
                .putExtra("actType", actEle.getActType()).putExtra("actTitle", actEle.getActTitle()));
    }

    public static void showMessageDetail(Context context, MessageEle msgEle) {
        // isPush false marks an open from inside the app; the push receiver opens the same screen
        // with true.
        start(context, new Intent(context, MessageDetail.class).putExtra("msgele", msgEle).putExtra("isPush", false));
    }

    public static void showNewsDetail(Context context, News news) {
        start(context, new Intent(context, NewsDetail.class).putExtra("news", news));
    }

    public static void showNewsCommentListView(Context context, long newsId) {
        start(context, new Intent(context, NewsCommentListView.class).putExtra("newsId", newsId));
    }

    public static void showDoctorDetail(Context context, String docId) {
        start(context, new Intent(context, DoctorDetail.class).putExtra("docId", docId));
    }

    public static void showPatientDetail(Context context, String groupId, String patientId) {
        start(context, new Intent(context, PatientInfo.class).putExtra("groupId", groupId)
                .putExtra("patientId", patientId));
    }

    public static void showQuestionChatList(Context context, long questId, String askerName,
            int answerFlag, boolean isPush) {
        // answerFlag and isPush are passed along unchanged; the push receiver calls this with
        // answerFlag 0 and isPush true.
        start(context, new Intent(context, QuestionChatListView.class).putExtra("questId", questId)
                .putExtra("askerName", askerName).putExtra("answerFlag", answerFlag).putExtra("isPush", isPush));
    }

    public static void showQuestionChatHideList(Context context, long questId) {
        start(context, new Intent(context, QuestionChatHideListView.class).putExtra("questId", questId));
    }

    public static void showScalePictureFragmentView(Context context, PictureUrlList images) {
        start(context, new Intent(context, ScalePictureFragmentView.class).putExtra("images", images));
    }

    public static void showMyBaseInfoView(Context context, User user) {
        // Both profile screens receive the user under the same key, "com.almelia.yidudao.user".
        start(context, new Intent(context, MyBaseInfo.class).putExtra("com.almelia.yidudao.user", user));
    }

    public static void showMyCertInfoView(Context context, User user) {
        start(context, new Intent(context, MyCertInfo.class).putExtra("com.almelia.yidudao.user", user));
    }

    public static void showMyCertPhotoForResult(Activity activity) {
        // The result arrives in the activity's onActivityResult with request code 2.
        activity.startActivityForResult(new Intent(activity, MyCertPhoto.class), REQUEST_MY_CERT_PHOTO);
    }

    public static void showChangeUserInfoForResult(Activity activity, String type, String typeName,
            String value, String limit) {
        // type, typeName, value and limit go as extras with forResult set to true, and the result
        // comes back under request code 1.
        activity.startActivityForResult(new Intent(activity, ChangeUserInfo.class).putExtra("type", type)
                .putExtra("typeName", typeName).putExtra("value", value).putExtra("limit", limit)
                .putExtra("forResult", true), REQUEST_CHANGE_USER_INFO);
    }

    /**
     * 图片选择：结果写入BitmapContainer.selectPicPathLst
     */
    public static void showPictureSelect(Activity activity) {
        // Because an Activity is passed, start adds no new-task flag, so the picker stays in the
        // caller's task.
        start(activity, PictureSelect.class);
    }

    public static void showPictureViewer(Context context, int position) {
        start(context, new Intent(context, PictureViewer.class).putExtra("position", position));
    }

    /* ---------- 广播 ---------- */

    public static void sendBroadCast(Context context, String action) {
        // Sends an Intent that carries only the action; the helpers below that have no extra data
        // delegate here.
        context.sendBroadcast(new Intent(action));
    }

    public static void sendBroadCastActivityCollected(Context context, String action, long actId, int flag) {
        // The extras are actId as a long and flag as an int, so receivers must read them with
        // getLongExtra and getIntExtra.
        context.sendBroadcast(new Intent(action).putExtra("actId", actId).putExtra("flag", flag));
    }

    public static void sendBroadCastActivityConditionChange(Context context, String action) {
        sendBroadCast(context, action);
    }

    public static void sendBroadCastActivityRefresh(Context context, String action, long actId, String operation) {
        context.sendBroadcast(new Intent(action).putExtra("actId", actId).putExtra("operation", operation));
    }

    public static void sendBroadCastAddNewPatient(Context context, String action) {
        sendBroadCast(context, action);
    }

    public static void sendBroadCastCertiStatusChange(Context context, String action, String status) {
        // status is sent as a String extra, not a number.
        context.sendBroadcast(new Intent(action).putExtra("status", status));
    }

    public static void sendBroadCastMessageRead(Context context, String action, long msgId) {
        context.sendBroadcast(new Intent(action).putExtra("msgId", msgId));
    }

    public static void sendBroadCastMessageReadAll(Context context, String action) {
        sendBroadCast(context, action);
    }

    public static void sendBroadCastNewInfo(Context context, String action) {
        sendBroadCast(context, action);
    }

    public static void sendBroadCastNewsAction(Context context, String action, long newsId, int type, int value) {
        // The extras are newsId as a long, and type and value as ints.
        context.sendBroadcast(new Intent(action).putExtra("newsId", newsId).putExtra("type", type)
                .putExtra("value", value));
    }

    public static void sendBroadCastQuestionRefresh(Context context, String action, long quesId, String operation) {
        // The id key here is "quesId", while screens opened by showQuestionChatList use "questId".
        context.sendBroadcast(new Intent(action).putExtra("quesId", quesId).putExtra("operation", operation));
    }
}
