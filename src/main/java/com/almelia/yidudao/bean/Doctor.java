package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生实体类
 */
public class Doctor extends Entity {

    private Result validate;
    private long docId;
    private String avatar;
    private String name;
    private String hospitalName;
    private String department;
    private String postTitle;
    private String introduction;

    public Result getValidate() {
        return validate;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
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

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    /**
     * 解析医生详情: data {docId, avatar, name, hospitalName, department, postTitle, introduction},
     * the keys of a DoctorList entry. validate is always set; the fields are read only when the
     * result is OK, and a missing text field becomes "".
     */
    public static Doctor parseFromServer(String str) throws AppException {
        Doctor doc = new Doctor();
        try {
            JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            doc.validate = res;
            if (res.OK()) {
                JSONObject docJson = jsonObject.getJSONObject("data");
                doc.docId = docJson.optLong("docId");
                doc.avatar = docJson.optString("avatar");
                doc.name = docJson.optString("name");
                doc.hospitalName = docJson.optString("hospitalName");
                doc.department = docJson.optString("department");
                doc.postTitle = docJson.optString("postTitle");
                doc.introduction = docJson.optString("introduction");
            }
            return doc;
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }
}
