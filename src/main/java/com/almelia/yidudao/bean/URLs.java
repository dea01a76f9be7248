/*
 * Builds every server address the app calls and sorts link strings into kinds. The host comes from
 * an environment flag read at class load: 0 picks the test host, 2 picks a host stored in
 * preferences, and any other value picks the production host. The API root prefers a base URL
 * stored in preferences and otherwise uses that host under /appws/. Each endpoint getter appends
 * its service code to that root, recomputed on every call. parseURL normalises a string, checks it
 * with java.net.URL and returns an instance whose key and type describe it, or null.
 */
package com.almelia.yidudao.bean;

import android.text.TextUtils;

import com.almelia.yidudao.common.HomePreferencesUtil;
import com.almelia.yidudao.common.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 功能：地址转化类
 */
public class URLs implements Serializable  {

    public final static boolean LOGIN_DEBUG = false;
    /**
     * parseURL assigns only FILE, WEBLINK and OTHER, chosen by how the path ends; the later codes
     * appear only through setObjType.
     */
    public final static int URL_OBJ_TYPE_FILE = 0x00;
    public final static int URL_OBJ_TYPE_WEBLINK = 0x01;
    public final static int URL_OBJ_TYPE_OTHER = 0x02;

    public final static int URL_OBJ_TYPE_QUESTION = 0x03;
    public final static int URL_OBJ_TYPE_ZONE = 0x04;
    public final static int URL_OBJ_TYPE_BLOG = 0x05;
    public final static int URL_OBJ_TYPE_TWEET = 0x06;
    public final static int URL_OBJ_TYPE_QUESTION_TAG = 0x07;


    public static final String URL_SPLITTER = "/";
    public static final String URL_UNDERLINE = "_";
    /**
     * Read once when the class is initialised, so a later change to the stored environment is not
     * seen until this public, non-final field is reassigned or the process restarts.
     */
    public static int DEBUG = HomePreferencesUtil.getInstance().getEnvironment();

    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String HOST = "ws.appserver.example";
    public static final String TEST_HOST = "testws.appserver.example";

    private static String getHost() {
        // With DEBUG 0 the result is TEST_HOST, with 2 the host saved in preferences, and with any
        // other value, such as 1, HOST; no scheme is added here.
        return DEBUG == 0 ? TEST_HOST : DEBUG == 2 ? HomePreferencesUtil.getInstance().getMyEnvironment() : HOST;

    }

    public static String getHostWS() {
        // For HOST this gives ws.appserver.example/appws, still without a scheme or a trailing
        // slash.
        return getHost() + "/appws";
    }

    public static String getUrlApiHostOld() {
        // Ignores any base URL stored in preferences and uses only the host DEBUG selects; within
        // this class only getLogout and getLOGIN use this root.
        return HTTPS + getHostWS() + URL_SPLITTER;
    }

    public static String getUrlApiHost() {
        String baseUrl = HomePreferencesUtil.getInstance().getBaseUrl();
        return TextUtils.isEmpty(baseUrl) ? HTTPS + getHostWS() + URL_SPLITTER : baseUrl + "/appws" + URL_SPLITTER;

    }

    public static String getHttpHost() {
        // Site root over HTTPS with a trailing slash, used by absolute and isOwnPage.
        return HTTPS + getHost() + URL_SPLITTER;
    }

    /** The server gives pictures as paths under its site root ("img/…png"), as ApiClient.getNetBitmap reads them. */
    public static String absolute(String url) {
        return url == null || url.startsWith(HTTP) || url.startsWith(HTTPS) ? url : getHttpHost() + url;
    }

    /** A page of the app's own server: the site root or the base URL the login gave; only these get the web bridge. */
    public static boolean isOwnPage(String url) {
        String baseUrl = HomePreferencesUtil.getInstance().getBaseUrl();
        return url != null && (url.startsWith(getHttpHost()) || !TextUtils.isEmpty(baseUrl) && url.startsWith(baseUrl + URL_SPLITTER));
    }

    //100001 心跳
    public static String getHeartBeat() {
        // Each endpoint getter appends a six-digit service code to the API root, which is rebuilt
        // on every call, so a base URL saved in preferences later applies to the next request.
        return getUrlApiHost() + "100001";
    }

    //100003 android百度绑定
    public static String getBaiduPushBinding() {
        return getUrlApiHost() + "100003";
    }

    //100004 Android 我的收藏
    public static String getSetFavorite() {
        return getUrlApiHost() + "100004";
    }

    //100005 Android 上传内容统计
    public static String getCountStatistics() {
        return getUrlApiHost() + "100005";
    }

    //100006 Android 更改内容状态
    public static String getChangeContentStatus() {
        return getUrlApiHost() + "100006";
    }

    //100007 Android 更改软件安装状态
    public static String getSetUsageType() {
        return getUrlApiHost() + "100007";
    }

    //100008 Android 推送二维码字符串
    public static String getPutQrText() {
        return getUrlApiHost() + "100008";
    }

    //100009 Android 获取融云token
    public static String getGetRongCloudToken() {
        return getUrlApiHost() + "100009";
    }

    //100012 Android 获取最新版本接口
    public static String getAppNewestVersion() {
        return getUrlApiHost() + "100012";
    }

    //100101 Android 忘记密码或重置密码
    public static String getResetPassword() {
        return getUrlApiHost() + "100101";
    }

    //100102 Android 修改密码
    public static String getChangePassword() {
        return getUrlApiHost() + "100102";
    }

    //100103 Android 发送注册验证码
    public static String getSendCaptcha() {
        return getUrlApiHost() + "100103";
    }

    //100104 Android注销
    public static String getLogout() {
        return getUrlApiHostOld() + "100104";
    }

    //100201 Android 修改用户信息
    public static String getChangeUserInfo() {
        return getUrlApiHost() + "100201";
    }

    //100301 Android 新闻推荐列表
    public static String getRecommendNewsList() {
        return getUrlApiHost() + "100301";
    }

    //100302 Android 获取新闻列表
    public static String getNewsList() {
        return getUrlApiHost() + "100302";
    }

    //100303 Android 新闻、案例赞、收藏
    public static String getNewsInteract() {
        return getUrlApiHost() + "100303";
    }

    //100401 Android上传
    public static String getUploadFile() {
        return getUrlApiHost() + "100401";
    }

    //100501 Android 公共字典表获取
    public static String getGetCodeList() {
        return getUrlApiHost() + "100501";
    }

    //100601 Android 发布沙龙
    public static String getPublishShare() {
        return getUrlApiHost() + "100601";
    }
    //100602 Android 沙龙列表
    public static String getShareList() {
        return getUrlApiHost() + "100602";
    }
    //100603 Android 点赞接口
    public static String getLikeShare() {
        return getUrlApiHost() + "100603";
    }
    //100604 Android 在某一篇沙龙里做评论
    public static String getCommentShare() {
        return getUrlApiHost() + "100604";
    }
    //100605 Android 删除沙龙、删除评论
    public static String getDeleteShareAndComment() {
        return getUrlApiHost() + "100605";
    }
    //100606 沙龙详情
    public static String getShareDetail() {
        return getUrlApiHost() + "100606";
    }

    //100607 Android 查询沙龙消息列表
    public static String getShareMessageList() {
        return getUrlApiHost() + "100607";
    }

    //100608 Android 沙龙列表（按最热或者最新）
    public static String getShareListNew() {
        return getUrlApiHost() + "100608";
    }
    //100701 Android 医生正式信息
    public static String getDoctorDetail() {
        return getUrlApiHost() + "100701";
    }
    //100702 Android 医生问题列表
    public static String getDocQuestionList() {
        return getUrlApiHost() + "100702";
    }
    //100703 Android 患者信息
    public static String getPatientInfo() {
        return getUrlApiHost() + "100703";
    }
    //100704 Android 查询问题、回复聊天列表
    public static String getGetQuestionchatList() {
        return getUrlApiHost() + "100704";
    }
    //100705 Android 搜索医生、患者
    public static String getSearchDocPat() {
        return getUrlApiHost() + "100705";
    }
    //100706 Android 添加
    public static String getAddPatient() {
        return getUrlApiHost() + "100706";
    }
    //100801 Android 重点文章评论列表
    public static String getCommentList() {
        return getUrlApiHost() + "100801";
    }
    //100802 Android 重点文章评论操作
    public static String getPutComment() {
        return getUrlApiHost() + "100802";
    }
    //100803 Android 重点文章点赞
    public static String getSetAltitude() {
        return getUrlApiHost() + "100803";
    }
    //100901 Android 医生信息列表
    public static String getMessageList() {
        return getUrlApiHost() + "100901";
    }
    //100902 Android 消息详情页面解析
    public static String getMessageDetail() {
        return getUrlApiHost() + "100902";
    }
    //100903 Android 获取积分变化列表
    public static String getScoreList() {
        return getUrlApiHost() + "100903";
    }
    //100904 Android 获取收入纪录列表
    public static String getAmountList() {
        return getUrlApiHost() + "100904";
    }
    //100905 Android个人自定义菜单栏
    public static String getSelfDefineMenu() {
        return getUrlApiHost() + "100905";
    }

    //200101 注册
    public static String getREGISTER() {
        return getUrlApiHost() + "200101";
    }
    //200102 登录
    public static String getLOGIN() {
        // Built on the old root, so the request goes to the host DEBUG selects even when a base
        // URL is stored.
        return getUrlApiHostOld() + "200102";
    }

    //200201 活动列表
    public static String getActivityList() {
        return getUrlApiHost() + "200201";
    }

    //200202 活动详情
    public static String getActivityDetail() {
        return getUrlApiHost() + "200202";
    }
    //200203 报名参加活动
    public static String getActivitySignup() {
        return getUrlApiHost() + "200203";
    }
    //200205 获取参加活动的分类，参加字典表
    public static String getActivityCategoryList() {
        return getUrlApiHost() + "200205";
    }

    //200301 获取问题列表
    public static String getQuestionList() {
        return getUrlApiHost() + "200301";
    }
    //200302 获取追问列表
    public static String getReaskQuestionList() {
        return getUrlApiHost() + "200302";
    }
    //200304 回答患者问题
    public static String getCommitQuestionAnswer() {
        return getUrlApiHost() + "200304";
    }
    //200305 回答问题列表
    public static String getMyanswerList() {
        return getUrlApiHost() + "200305";
    }
    //200400 获取集团分组列表
    public static String getPatientGroupList() {
        return getUrlApiHost() + "200400";
    }
    //200401 获取用户集团下成员列表
    public static String getPatientList() {
        return getUrlApiHost() + "200401";
    }

    //200501 获取用户信息-包含从个人详情页进入的医生个人信息--根据点击的不同id（医生、问题\追问等）
    public static String getGetUserInfo() {
        return getUrlApiHost() + "200501";
    }

    //200602 获取所有用户角色列表
    public static String getCertCommitBaseInfo() {
        return getUrlApiHost() + "200602";
    }
    //200603 认证提交资料(手机号验证，提交资料第一步)
    public static String getCertCommit() {
        return getUrlApiHost() + "200603";
    }
    //200604 认证提交资料 第二步提交信息
    public static String getCertCommitData() {
        return getUrlApiHost() + "200604";
    }
    //200701 分享只看
    public static String getShareMedicalList() {
        return getUrlApiHost() + "200701";
    }
    //200703 查询消息列表
    public static String getShareMedicalMessageList() {
        return getUrlApiHost() + "200703";
    }


    //200801 工作站列表
    public static String getWorkstationList() {
        return getUrlApiHost() + "200801";
    }


    public int getObjId() {
        return objId;
    }

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public String getObjKey() {
        return objKey;
    }

    public void setObjKey(String objKey) {
        this.objKey = objKey;
    }

    public int getObjType() {
        return objType;
    }

    public void setObjType(int objType) {
        this.objType = objType;
    }

    private int objId;

    /**
     * Starts as the empty string; parseURL stores the normalised, lowercased full URL here, query
     * string included.
     */
    private String objKey = "";

    /**
     * One of the URL_OBJ_TYPE codes; the default 0 equals URL_OBJ_TYPE_FILE.
     */
    private int objType;


    public static final URLs parseURL(String fpath) {
        if (StringUtils.isEmpty(fpath))
            return null;
        // Backslashes are turned into forward slashes first, so they count as separators when the
        // last segment is taken below.
        fpath = fpath.replaceAll("\\\\", "/");
        fpath = formatURL(fpath);
        // Both the type test and the stored key use the lowercased string, so a .HTML suffix is
        // still seen as a web link.
        String tempPath = fpath.toLowerCase();
        URLs url = null;
        try {
            // Built only as a check: a malformed URL throws, the catch returns null, and the
            // object itself is discarded.
            new URL(tempPath);
            url = new URLs();
            String urlfile = tempPath;
            if (tempPath.indexOf("?") > 0)
                urlfile = tempPath.substring(0, tempPath.lastIndexOf("?"));
            if (urlfile.endsWith(".htm")
                    || urlfile.endsWith(".html")
                    || urlfile.endsWith(".do")
                    || urlfile.endsWith(".php")
                    || urlfile.endsWith(".js")
                    || urlfile.endsWith(".jsp")
                    || urlfile.endsWith(".asp")) {
                url.setObjKey(tempPath);
                url.setObjType(URL_OBJ_TYPE_WEBLINK);
            } else {
                int splitterIndex = urlfile.lastIndexOf("/");
                // The last path segment decides: pic.png has a dot after its first character and
                // becomes FILE, list has no dot and becomes OTHER, and a segment such as .hidden,
                // whose dot is at index 0, also becomes OTHER.
                String repath = urlfile.substring(splitterIndex + 1, urlfile.length());
                if (repath.indexOf(".") > 0) {
                    url.setObjKey(tempPath);
                    url.setObjType(URL_OBJ_TYPE_FILE);
                } else {
                    url.setObjKey(tempPath);
                    url.setObjType(URL_OBJ_TYPE_OTHER);
                }
            }
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String formatURL(String url) {
        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            return HTTP + URLEncoder.encode(url);
        }
        return url;
    }


}
