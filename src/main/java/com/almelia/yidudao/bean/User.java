/*
 * Holds a signed-in user's profile, counters and session tokens, filled from server JSON by two
 * static parsers. Both parse the Result first and store it in validate, then read the data object
 * only when that Result is OK, so after a failed reply every other field keeps its default.
 * parseFromLogin also reads the identifier, tokenId, rongCloudToken and the counters, and marks
 * the user as remembered; parseFromServerStr fills only profile fields. Any JSONException,
 * including one from a missing required key, is rethrown as AppException.json.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;
import com.almelia.yidudao.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户实体类
 */
public class User extends Base {

    /**
     * Profile strings the parsers fill come from optString, so a missing key gives an empty string
     * rather than null; fields neither parser reads, such as id_no, stay null until they are set.
     */
    private String id_no;
    private String sex;
    private String birthDate;
    private String phoneNo;

    /**
     * account is set only through setAccount, never by either parser, and is the fallback for
     * getNickName.
     */
    private String account;
    private String realName;
    private String avatar;
    private String position;
    private String email;
    /**
     * uid, tokenId and rongCloudToken are read only by parseFromLogin, where uid (key id) and
     * tokenId are required and throw if absent.
     */
    private String uid;
    private String rongCloudToken;
    private String feedBgImgUrl;
    /**
     * Taken from the reply; URLs builds its API root from the base URL kept in preferences, not
     * from this field directly.
     */
    private String baseUrl;
    private String identity;

    private String areaName;
    private String tokenId;
    /**
     * Set to true only by a successful parseFromLogin; neither parser sets everLogin.
     */
    private boolean isRememberMe;
    private boolean everLogin;

    private String nickName;
    /**
     * Read with optInt, so a missing key gives 0, which getCertStrByStatus shows as not certified.
     */
    private int certificationStatus;//认证状态
    /**
     * Held only through setPassWd; the parsers never fill it.
     */
    private String passwd;//用户密码
    private String postTitle;//职称
    private String department;//科室
    private String hospitalName;//医院
    private String introduction;//简介
    /**
     * answerCount and patCount are required in the login reply, where getInt throws when they are
     * missing; parseFromServerStr leaves them at 0.
     */
    private int answerCount;//回答问题数
    private int patCount;//患者数
    /**
     * Read with optDouble, so a missing or non-numeric value becomes NaN, not 0; the same holds
     * for amount.
     */
    private double creditsCount; //我的积分
    private double amount; //账户余额
    private String qrImage;//二维码
    private int msgCount;
    /**
     * 验证
     */
    private Result validate;

    public String getIdNo() {
        return id_no;
    }

    public void setIdNo(String id_no) {
        this.id_no = id_no;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getNickName() {
        // Falls back to account when the nickname is empty; because the parsers use optString, a
        // missing nickName key also leads to the account, which may itself be null.
        return StringUtils.isEmpty(nickName) ? account : nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getRongCloudToken() {
        return rongCloudToken;
    }

    public void setRongCloudToken(String rongCloudToken) {
        this.rongCloudToken = rongCloudToken;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFeedBgImgUrl() {
        return feedBgImgUrl;
    }

    public void setFeedBgImgUrl(String feedBgImgUrl) {
        this.feedBgImgUrl = feedBgImgUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAccount() {
        return account;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassWd() {
        return passwd;
    }

    public void setPassWd(String passwd) {
        this.passwd = passwd;
    }

    public double getCreditsCount() {
        return creditsCount;
    }

    public void setCreditsCount(double creditsCount) {
        this.creditsCount = creditsCount;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getQrImage() {
        return qrImage;
    }

    public void setQrImage(String qrImage) {
        this.qrImage = qrImage;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public int getPatCount() {
        return patCount;
    }

    public void setPatCount(int patCount) {
        this.patCount = patCount;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public int getCertificationStatus() {
        return certificationStatus;
    }

    public void setCertificationStatus(int certificationStatus) {
        this.certificationStatus = certificationStatus;
    }

    public Result getValidate() {
        return validate;
    }

    public void setValidate(Result validate) {
        this.validate = validate;
    }

    public boolean isRememberMe() {
        return isRememberMe;
    }

    public void setRememberMe(boolean isRememberMe) {
        this.isRememberMe = isRememberMe;
    }

    public boolean isEverLogin() {
        return everLogin;
    }

    public void setEverLogin(boolean everLogin) {
        this.everLogin = everLogin;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static String getCertStrByStatus(int certStatus) {
        String certStr = "";
        // Maps 0 to 3 to their labels; any other value, such as 7 or -1, falls to the default and
        // reads the same as 0.
        switch (certStatus) {
            case 0:
                certStr = "未认证";
                break;
            case 1:
                certStr = "认证中";
                break;
            case 2:
                certStr = "已认证";
                break;
            case 3:
                certStr = "认证失败";
                break;
            default:
                certStr = "未认证";
                break;
        }
        return certStr;
    }


    public static User parseFromLogin(String result) throws AppException {
        User user = new User();
        try {
            // new JSONObject throws on text that is not a JSON object; that and every failing getX
            // call below become AppException.json.
            JSONObject jsonObject = new JSONObject(result);
            Result res = Result.parse(jsonObject);
            user.validate = res;
            if (res.OK()) {
                // getJSONObject throws when data is missing or is not an object, even though the
                // Result is OK.
                JSONObject userObject = jsonObject.getJSONObject("data");
                user.uid = userObject.getString("id");
                user.tokenId = userObject.getString("tokenId");
                user.realName = userObject.optString("realName");
                // If realName is empty or missing, name is used instead, so a data object holding
                // only name X gives realName X.
                if (StringUtils.isEmpty(user.realName)) {
                    user.realName = userObject.optString("name");
                }
                user.nickName = userObject.optString("nickName");
                user.avatar = userObject.optString("avatar");
                user.answerCount = userObject.getInt("answerCount");
                user.patCount = userObject.getInt("patCount");
                user.certificationStatus = userObject.optInt("certificationStatus");
                user.sex = userObject.optString("sex");
                user.birthDate = userObject.optString("birthDate");
                user.phoneNo = userObject.optString("phoneNo");
                user.email = userObject.optString("email");
                user.hospitalName = userObject.optString("hospitalName");
                user.department = userObject.optString("department");
                user.postTitle = userObject.optString("postTitle");
                user.position = userObject.optString("position");
                user.introduction = userObject.optString("introduction");
                user.areaName = userObject.optString("areaName");
                user.creditsCount = userObject.optDouble("creditsCount");
                user.amount = userObject.optDouble("amount");
                user.qrImage = userObject.optString("qrImage");
                user.identity = userObject.optString("identity");
                user.rongCloudToken = userObject.optString("rongCloudToken");
                user.feedBgImgUrl = userObject.optString("feedBgImgUrl");
                user.baseUrl = userObject.optString("baseUrl");
                // Only a successful login marks the user remembered; after a failed Result it
                // stays false.
                user.isRememberMe = true;
            }
        } catch (JSONException e) {
            throw AppException.json(e);
        }

        return user;
    }

    public static User parseFromServerStr(String result) throws AppException {
        User user = new User();
        try {
            JSONObject jsonObject = new JSONObject(result);
            Result res = Result.parse(jsonObject);
            user.validate = res;
            // Unlike parseFromLogin, this reads no id, tokens or counters, so those stay null or 0
            // on the returned object.
            if (res.OK()) {
                // The data object is required here too, so a reply without it throws even when the
                // Result is OK.
                JSONObject userObject = jsonObject.getJSONObject("data");
                user.avatar = userObject.optString("avatar");
                user.realName = userObject.optString("realName");
                if (StringUtils.isEmpty(user.realName)) {
                    user.realName = userObject.optString("name");
                }
                user.nickName = userObject.optString("nickName");
                user.sex = userObject.optString("sex");
                user.birthDate = userObject.optString("birthDate");
                user.phoneNo = userObject.optString("phoneNo");
                user.email = userObject.optString("email");
                user.hospitalName = userObject.optString("hospitalName");
                user.department = userObject.optString("department");
                user.postTitle = userObject.optString("postTitle");
                user.position = userObject.optString("position");
                user.introduction = userObject.optString("introduction");
                user.areaName = userObject.optString("areaName");
                user.qrImage = userObject.optString("qrImage");
                user.identity = userObject.optString("identity");
                user.creditsCount = userObject.optDouble("creditsCount");
                user.amount = userObject.optDouble("amount");
                user.feedBgImgUrl = userObject.optString("feedBgImgUrl");
                user.baseUrl = userObject.optString("baseUrl");
            }
        } catch (JSONException e) {
            throw AppException.json(e);
        }

        return user;
    }

}
