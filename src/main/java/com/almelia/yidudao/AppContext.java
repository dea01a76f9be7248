/*
 * Holds the app-wide state of one process and gives screens one entry point to it. Settings and
 * the logged-in user's profile live in the private "config" preferences file, read through
 * getProperty and written through setProperty or the batched editors in saveLoginInfo and
 * cleanLoginInfo, with every profile key under the "user." prefix. The login flag lives only in
 * memory: it starts false, becomes true only through initLoginInfo once a uid and tokenId are
 * stored, and returns to false on cleanLoginInfo or Logout. Alongside sit a synchronized in-memory
 * cache, serialized-object files in app storage, and a block of wrappers that hand this context,
 * and where needed the stored uid and PAGE_SIZE, to ApiClient.
 */
package com.almelia.yidudao;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.ActivityCategoryList;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.ActivityList;
import com.almelia.yidudao.bean.AmountList;
import com.almelia.yidudao.bean.CodeList;
import com.almelia.yidudao.bean.CommentList;
import com.almelia.yidudao.bean.CommentResult;
import com.almelia.yidudao.bean.Doctor;
import com.almelia.yidudao.bean.FileUploadResult;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.bean.MessageList;
import com.almelia.yidudao.bean.MyAnswerList;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.NewsList;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.PatientGroupList;
import com.almelia.yidudao.bean.PatientList;
import com.almelia.yidudao.bean.QuestionChatList;
import com.almelia.yidudao.bean.QuestionList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.RongCloudToken;
import com.almelia.yidudao.bean.ScoreList;
import com.almelia.yidudao.bean.ShareMessageList;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.HomePreferencesUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.utils.LogcatHelper;
import com.baidu.android.pushservice.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 全局应用程序类：登录信息、配置、缓存，以及对服务器接口的调用
 */
public class AppContext extends Application {

    /**
     * Number of items asked for per request by every paged list wrapper below; the callers' minId
     * and maxId are forwarded unchanged next to it.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Name of the private preferences file behind getProperty, setProperty and all the "user."
     * login keys, so every one of them shares one store.
     */
    private static final String CONFIG = "config";
    private static final String APP_UNIQUEID = "APP_UNIQUEID";
    /**
     * Stored as text like every other property; isAppSound treats only the exact value "false" as
     * off.
     */
    private static final String APP_SOUND = "app.sound";

    /**
     * Volatile so a write from one thread is seen by the others without locking. It is not
     * persisted: after a process restart it stays false until initLoginInfo runs, even if login
     * keys are stored.
     */
    private volatile boolean login = false;
    /**
     * Wrapped in a synchronized map so single get, put and remove calls from several threads do
     * not corrupt it. It lasts only as long as the process and is emptied by clearAppCache.
     */
    private final Map<String, Object> memCacheRegion = Collections.synchronizedMap(new HashMap<String, Object>());

    @Override
    public void onCreate() {
        super.onCreate();
        // URLs读取服务器环境之前必须完成
        HomePreferencesUtil.init(this);
        LogcatHelper.getInstance().start();
    }

    /**
     * 当前进程名
     */
    public static String getCurProcessName(Context context) {
        // Finds this process by matching its own pid against the running processes and returns
        // that entry's name. It returns null when no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which leads to the null result below rather than
        // a crash.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /* ---------- 配置 ---------- */

    private SharedPreferences config() {
        // Fetched on each call instead of being kept in a field, so every reader and writer goes
        // through the same named file; MODE_PRIVATE limits it to this app.
        return getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
    }

    public String getProperty(String key) {
        // A missing key gives null, and callers such as initLoginInfo and getBaseRequestJsonObject
        // rely on that to mean "not set".
        return config().getString(key, null);
    }

    /**
     * value为null时删除该项
     */
    public void setProperty(String key, String value) {
        SharedPreferences.Editor editor = config().edit();
        putOrRemove(editor, key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getProperty right after this call already sees the new value.
        editor.apply();
    }

    /**
     * Any non-null value is stored as its String.valueOf text, so an int 2 becomes "2" and
     * getLoginInfo parses it back. A null value removes the key, so for example a User whose email
     * is null drops an older "user.email" instead of leaving it behind.
     */
    private static void putOrRemove(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, String.valueOf(value));
        }
    }

    public PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks for the basic package data only.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty PackageInfo instead of null, so callers reading its fields do
            // not get a NullPointerException; its fields then hold null or 0.
            return new PackageInfo();
        }
    }

    /**
     * 本安装的唯一标识
     */
    public String getAppId() {
        String uniqueID = getProperty(APP_UNIQUEID);
        // The first call generates a random UUID and stores it; later calls return that stored
        // value until the app's data is cleared.
        if (StringUtils.isEmpty(uniqueID)) {
            uniqueID = UUID.randomUUID().toString();
            setProperty(APP_UNIQUEID, uniqueID);
        }
        return uniqueID;
    }

    /**
     * 有新数据提示时是否播放声音（默认开启）
     */
    public boolean isAppSound() {
        // An unset property is null, which is not "false", so sound is on by default; a value such
        // as "FALSE" also leaves it on.
        return !"false".equals(getProperty(APP_SOUND));
    }

    /* ---------- 网络 ---------- */

    public boolean isNetworkConnected() {
        // True for Wi-Fi and for any other connected network type alike.
        return getNetworkType() != 0;
    }

    /**
     * 0 无网络，1 WIFI，2 其他网络
     */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is still connecting, both count as no network.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, such as mobile data, maps to 2.
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public boolean isPushServiceRunning() {
        return PushManager.isPushEnabled(this);
    }

    /* ---------- 登录信息 ---------- */

    /**
     * 保存登录用户的信息（不保存密码）
     */
    public void saveLoginInfo(User user) {
        // All fields go through one editor and one apply, so they are stored together. A null
        // getter result removes its key, so a new login never keeps fields left over from an
        // earlier user. Each key string here must stay identical to the one read in getLoginInfo
        // and must keep the "user." prefix that cleanLoginInfo removes by.
        SharedPreferences.Editor editor = config().edit();
        putOrRemove(editor, "user.uid", user.getUid());
        putOrRemove(editor, "user.tokenId", user.getTokenId());
        putOrRemove(editor, "user.account", user.getAccount());
        putOrRemove(editor, "user.realName", user.getRealName());
        putOrRemove(editor, "user.nickName", user.getNickName());
        putOrRemove(editor, "user.avatar", user.getAvatar());
        putOrRemove(editor, "user.sex", user.getSex());
        putOrRemove(editor, "user.birthday", user.getBirthDate());
        putOrRemove(editor, "user.phoneNo", user.getPhoneNo());
        putOrRemove(editor, "user.email", user.getEmail());
        putOrRemove(editor, "user.hospitalName", user.getHospitalName());
        putOrRemove(editor, "user.department", user.getDepartment());
        putOrRemove(editor, "user.postTitle", user.getPostTitle());
        putOrRemove(editor, "user.postition", user.getPosition());
        putOrRemove(editor, "user.introduction", user.getIntroduction());
        putOrRemove(editor, "user.areaName", user.getAreaName());
        putOrRemove(editor, "user.identity", user.getIdentity());
        putOrRemove(editor, "user.certStatus", user.getCertificationStatus());
        putOrRemove(editor, "user.answerCount", user.getAnswerCount());
        putOrRemove(editor, "user.patCount", user.getPatCount());
        putOrRemove(editor, "user.creditsCount", user.getCreditsCount());
        putOrRemove(editor, "user.amount", user.getAmount());
        putOrRemove(editor, "user.qrImage", user.getQrImage());
        putOrRemove(editor, "user.rongCloudToken", user.getRongCloudToken());
        putOrRemove(editor, "user.feedBgImgUrl", user.getFeedBgImgUrl());
        putOrRemove(editor, "user.baseUrl", user.getBaseUrl());
        editor.apply();
    }

    /**
     * 读取保存的登录用户信息；未登录时返回空的User
     */
    public User getLoginInfo() {
        // Builds a fresh User on every call from the stored keys; a key that is not stored leaves
        // its text field null.
        User user = new User();
        user.setUid(getProperty("user.uid"));
        user.setTokenId(getProperty("user.tokenId"));
        user.setAccount(getProperty("user.account"));
        user.setRealName(getProperty("user.realName"));
        user.setNickName(getProperty("user.nickName"));
        user.setAvatar(getProperty("user.avatar"));
        user.setSex(getProperty("user.sex"));
        user.setBirthDate(getProperty("user.birthday"));
        user.setPhoneNo(getProperty("user.phoneNo"));
        user.setEmail(getProperty("user.email"));
        user.setHospitalName(getProperty("user.hospitalName"));
        user.setDepartment(getProperty("user.department"));
        user.setPostTitle(getProperty("user.postTitle"));
        user.setPosition(getProperty("user.postition"));
        user.setIntroduction(getProperty("user.introduction"));
        user.setAreaName(getProperty("user.areaName"));
        user.setIdentity(getProperty("user.identity"));
        user.setCertificationStatus(StringUtils.toInt(getProperty("user.certStatus")));
        user.setAnswerCount(StringUtils.toInt(getProperty("user.answerCount")));
        user.setPatCount(StringUtils.toInt(getProperty("user.patCount")));
        // The numeric fields were stored as text by putOrRemove and are parsed back here, so a
        // stored "12.5" becomes 12.5.
        user.setCreditsCount(toDouble(getProperty("user.creditsCount")));
        user.setAmount(toDouble(getProperty("user.amount")));
        user.setQrImage(getProperty("user.qrImage"));
        user.setRongCloudToken(getProperty("user.rongCloudToken"));
        user.setFeedBgImgUrl(getProperty("user.feedBgImgUrl"));
        user.setBaseUrl(getProperty("user.baseUrl"));
        return user;
    }

    /**
     * Returns 0 both for a missing key (null) and for text that is not a number, such as "abc",
     * instead of throwing.
     */
    private static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 从保存的信息初始化登录状态：有uid和tokenId即为已登录
     */
    public void initLoginInfo() {
        // Both values must be non-empty: a stored uid without a tokenId leaves the user logged
        // out. This is the only place that sets login to true.
        login = !StringUtils.isEmpty(getProperty("user.uid"))
                && !StringUtils.isEmpty(getProperty("user.tokenId"));
    }

    public boolean isLogin() {
        return login;
    }

    /**
     * 清除登录信息
     */
    public void cleanLoginInfo() {
        // Removes every key starting with "user." and leaves other properties such as
        // APP_UNIQUEID, "app.sound" and "cookie" in place. The removals are applied in one batch
        // after the loop has finished.
        SharedPreferences sp = config();
        SharedPreferences.Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("user.")) {
                editor.remove(key);
            }
        }
        editor.apply();
        // Set at once, without waiting for the background write started by apply.
        login = false;
    }

    /**
     * 本地退出：清除cookie与登录状态
     */
    public void Logout() {
        // Clears the cookie in ApiClient and the stored "cookie" property but keeps the "user."
        // keys, unlike cleanLoginInfo; if a uid and tokenId are still stored, initLoginInfo at the
        // next start sets login true again.
        ApiClient.cleanCookie();
        setProperty("cookie", null);
        login = false;
    }

    /**
     * 已通过医生认证才有权限（报名、看视频、打开附件、签到）
     */
    public boolean isPermit(int permission) {
        // Reads the stored certification status through getLoginInfo each time and grants
        // permission only when it equals 2.
        return getLoginInfo().getCertificationStatus() == 2;
    }

    /**
     * 每次新建的请求对象：当前登录用户的uid和tokenId（未登录为空串）、客户端系统
     */
    public JSONObject getBaseRequestJsonObject() throws JSONException {
        // A new object on each call, so a caller can add its own fields without affecting other
        // requests. A missing uid or tokenId is sent as an empty string, so both keys are always
        // present.
        JSONObject obj = new JSONObject();
        String uid = getProperty("user.uid");
        String tokenId = getProperty("user.tokenId");
        obj.put("uid", uid == null ? "" : uid);
        obj.put("tokenId", tokenId == null ? "" : tokenId);
        obj.put("oriSys", GlobalConstant.oriSys);
        return obj;
    }

    private String loginUid() {
        // Reads the saved profile on every call, so it reflects the latest saveLoginInfo and is
        // null when no uid is stored.
        return getLoginInfo().getUid();
    }

    /* ---------- 缓存 ---------- */

    public Object getMemCache(String key) {
        // Returns null both for a key never set and for one that was removed or cleared.
        return memCacheRegion.get(key);
    }

    public void setMemCache(String key, Object value) {
        memCacheRegion.put(key, value);
    }

    public void removeMemCache(String key) {
        memCacheRegion.remove(key);
    }

    /**
     * 保存对象到应用私有文件
     */
    public boolean saveObject(Serializable ser, String file) {
        // MODE_PRIVATE replaces any existing file of that name. The stream is closed by
        // try-with-resources even when writing fails, and any IOException, including
        // NotSerializableException for an object that cannot be serialized, gives false.
        try (ObjectOutputStream oos = new ObjectOutputStream(openFileOutput(file, Context.MODE_PRIVATE))) {
            oos.writeObject(ser);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取saveObject保存的对象，不存在或无法读取时返回null
     */
    public Serializable readObject(String file) {
        // A missing file returns null without opening a stream.
        if (!getFileStreamPath(file).exists()) {
            return null;
        }
        // The catch below takes every Exception, so class-not-found, I/O errors and a stored
        // object that is not Serializable all end in null.
        try (ObjectInputStream ois = new ObjectInputStream(openFileInput(file))) {
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // 类版本变化导致无法读取时删除旧文件
            if (e instanceof InvalidClassException) {
                // Only a class-version mismatch deletes the file; a file that fails for any other
                // reason is kept.
                getFileStreamPath(file).delete();
            }
            return null;
        }
    }

    /**
     * 清除内存缓存与缓存目录（含WebView缓存、图片）
     */
    public void clearAppCache() {
        // Empties the memory cache first, then the contents of the internal and external cache
        // directories; the directories themselves are kept.
        memCacheRegion.clear();
        clearDir(getCacheDir());
        clearDir(getExternalCacheDir());
    }

    private static void clearDir(File dir) {
        // getExternalCacheDir can return null when external storage is unavailable, and listFiles
        // returns null for a non-directory or on an I/O error; both cases end the call quietly.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subdirectory is emptied before its own delete, since File.delete does not
                // remove a directory that still has entries.
                clearDir(file);
            }
            file.delete();
        }
    }

    /* ---------- 服务器接口 ---------- */

    public User loginVerify(String account, String pwd, String type, String captcha) throws AppException {
        // Each method below passes this context to the matching ApiClient call and lets its
        // AppException reach the caller; the ones acting for the current user add loginUid().
        return ApiClient.login(this, account, pwd, type, captcha);
    }

    public Result logout() throws AppException {
        // Only the server request; local state is cleared separately by Logout or cleanLoginInfo.
        return ApiClient.logout(this);
    }

    public Result sendCaptcha(String mobile, String type, String mode) throws AppException {
        return ApiClient.sendCaptcha(this, mobile, type, mode);
    }

    public Result completeRegister(String mobile, String checkCode, String passwd) throws AppException {
        return ApiClient.completeRegister(this, mobile, checkCode, passwd);
    }

    public Result resetPassWord(String mobile, String newPwd, String checkCode) throws AppException {
        return ApiClient.resetPassWord(this, mobile, newPwd, checkCode);
    }

    public Result changePassWord(String oriPassWord, String newPassWord) throws AppException {
        // The uid comes from the saved login info, so it is null when no one is logged in.
        return ApiClient.changePassWord(this, loginUid(), oriPassWord, newPassWord);
    }

    public Result changeUserInfo(String type, String value) throws AppException {
        return ApiClient.changeUserInfo(this, loginUid(), type, value);
    }

    public Result commitBaseInfo(User user) throws AppException {
        return ApiClient.commintBaseInfo(this, user);
    }

    public Result commitCert(User user, List<String> images) throws AppException {
        return ApiClient.commitCert(this, user, images);
    }

    public Result commitCertData(User user) throws AppException {
        return ApiClient.commitCertData(this, user);
    }

    public CodeList getCodeList(String type, List<String> queryParams) throws AppException {
        return ApiClient.getCodeList(this, type, queryParams);
    }

    public FileUploadResult uploadFile(String type, File file, String extName) throws AppException {
        return ApiClient.uploadFile(this, type, file, extName);
    }

    public RongCloudToken getRongCloudToken() throws AppException {
        return ApiClient.getRongCloudToken(this);
    }

    public Doctor getDoctorDetail(String docId, boolean isRefresh) throws AppException {
        return ApiClient.getDoctorDetail(this, loginUid(), docId);
    }

    public QuestionList getDocQuestionList(String docId, long minId, long maxId, int action,
            boolean isRefresh) throws AppException {
        // The paged list wrappers from here on all send PAGE_SIZE as the page size.
        return ApiClient.getDocQuestionList(this, docId, minId, maxId, PAGE_SIZE);
    }

    public QuestionChatList getQuestionChatList(long questId, boolean isRefresh) throws AppException {
        return ApiClient.getQuestionChatList(this, loginUid(), questId);
    }

    public Result commitQuestionAnswer(long questId, String content, List<String> images) throws AppException {
        return ApiClient.commitQuestionAnswer(this, questId, content, images);
    }

    public QuestionList getReAskQuestionList(int catalog, long minId, long maxId, int action,
            boolean isRefresh) throws AppException {
        return ApiClient.getReAskQuestionList(this, loginUid(), minId, maxId, PAGE_SIZE);
    }

    public MyAnswerList getMyAnswerList(int catalog, long minId, long maxId, int action,
            boolean isRefresh) throws AppException {
        return ApiClient.getMyAnswerList(this, loginUid(), catalog, minId, maxId, PAGE_SIZE);
    }

    public MessageList getMyMessageList(long minId, long maxId, int action, boolean isRefresh)
            throws AppException {
        return ApiClient.getMyMessageList(this, loginUid(), minId, maxId, PAGE_SIZE);
    }

    public MessageEle getMessageDetail(String msgId) throws AppException {
        return ApiClient.getMyMessageDetail(this, msgId);
    }

    public Result changeContentStatus(int type, String id) throws AppException {
        return ApiClient.changeContentStatus(this, loginUid(), type, id);
    }

    public ScoreList getScoreList(long minId, long maxId, int type) throws AppException {
        return ApiClient.getScoreList(this, minId, maxId, type, PAGE_SIZE);
    }

    public AmountList getAmountList(long minId, long maxId, int type) throws AppException {
        return ApiClient.getAmountList(this, minId, maxId, type, PAGE_SIZE);
    }

    public ShareMessageList getShareMessageList(long minId, long maxId) throws AppException {
        return ApiClient.getShareMessageList(this, minId, maxId, PAGE_SIZE);
    }

    public PatientGroupList getPatientGroupList() throws AppException {
        return ApiClient.getPatientGroupList(this);
    }

    public PatientList getPatientList(String groupId, long minId, long maxId, int action,
            boolean isRefresh) throws AppException {
        return ApiClient.getPatientList(this, groupId, minId, maxId, PAGE_SIZE);
    }

    public Patient getPatientDetail(String groupId, String patientId, boolean isRefresh) throws AppException {
        return ApiClient.getPatientDetail(this, groupId, patientId);
    }

    public PatientList searchDocOrPat(String queryType, String matchType, String keyWord) throws AppException {
        return ApiClient.searchDocOrPat(this, queryType, matchType, keyWord);
    }

    public Result addPatient(String qrText, String targetId) throws AppException {
        return ApiClient.addPatient(this, qrText, targetId);
    }

    public NewsList getNewsList(String type, String tabId, String keyWord, long minId, long maxId,
            int action, boolean isRefresh) throws AppException {
        return ApiClient.getNewsList(this, type, tabId, keyWord, minId, maxId, PAGE_SIZE);
    }

    public News getNewsInteractInfo(long newsId) throws AppException {
        return ApiClient.getNewsInteractInfo(this, newsId);
    }

    public CommentList getCommentList(String targetType, String targetId, long minId, long maxId,
            int action, boolean isRefresh) throws AppException {
        return ApiClient.getCommentList(this, targetType, targetId, minId, maxId, PAGE_SIZE);
    }

    public CommentResult putComment(String targetType, String targetId, String targetReId,
            String reContent) throws AppException {
        return ApiClient.putComment(this, targetType, targetId, targetReId, reContent);
    }

    public Result setFavor(String targetType, String targetId, String targetReId, String action)
            throws AppException {
        return ApiClient.setFavor(this, targetType, targetId, targetReId, action);
    }

    public Result setCollect(String type, String id, String optType) throws AppException {
        return ApiClient.setCollect(this, type, id, optType);
    }

    public Result addCountStatistics(String type, long id) throws AppException {
        return ApiClient.addCountStatistics(this, type, id);
    }

    public ActivityList getActivityList(String catalog, ActivityCategoryList actCtgLst, String keyWord,
            long minId, long maxId, int action, boolean isRefresh) throws AppException {
        return ApiClient.getActivityList(this, catalog, actCtgLst, keyWord, minId, maxId, PAGE_SIZE);
    }

    public ActivityEle getActivityDetail(long actId, boolean isRefresh) throws AppException {
        return ApiClient.getActivityDetail(this, loginUid(), actId);
    }

    public Result setActivitySignupInfo(Map<String, String> signupInfo) throws AppException {
        return ApiClient.setActivitySignupInfo(this, signupInfo);
    }
}
