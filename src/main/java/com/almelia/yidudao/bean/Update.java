package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用的最新版本信息: data {versionCode, versionName, downloadUrl, updateLog}.
 */
public class Update extends Entity {

    private Result validate;
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String updateLog;

    public Result getValidate() {
        return validate;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    /**
     * validate is always set; the version is read only when the result is OK. versionCode,
     * versionName and downloadUrl are required, updateLog becomes "" when absent.
     */
    public static Update parse(String str) throws AppException {
        Update update = new Update();
        try {
            JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            update.validate = res;
            if (res.OK()) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                update.versionCode = dataObj.getInt("versionCode");
                update.versionName = dataObj.getString("versionName");
                update.downloadUrl = dataObj.getString("downloadUrl");
                update.updateLog = dataObj.optString("updateLog");
            }
            return update;
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }
}
