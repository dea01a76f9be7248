/*
 * Entity for one patient's profile, filled either by parse from a single-patient server reply or
 * field by field by the list parsers in PatientList. parse stores the reply status in validate and
 * copies the data object's fields only when that status reports OK. Different callers fill
 * different subsets of fields, so which getters return meaningful values depends on how the object
 * was built.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class Patient extends Entity {
	
	/**
	 * Set only by parse; patients created by the PatientList parsers leave it null.
	 */
	private Result validate;
	/**
	 * 0 until set; parse reads it from patId, and the search parser reads it from id.
	 */
	private long patientId;
	private String patName;
	/**
	 * parse never reads this; only PatientList.parseFromSearch sets it, so it is null for patients
	 * from the other parsers.
	 */
	private String nickName;
	private String patSex;
	private String patAvatar;
	private String birthDate;
	private String diagnostics;
	private String phoneNo;
	private String nation;
	private String occupation;
	private String address;
	private String areaName;
	private String department;
	/**
	 * Read with optInt, so a missing value becomes 0 in both parse and the PatientList server
	 * parser.
	 */
	private int isApp;
	/**
	 * Filled only by PatientList.parseFromSearch; every other path leaves it at 0.
	 */
	private int bindStatus;
	private int showChat;
	private String abnormalTip;
	private String medDetailUrl;
	private String tuberHosName;
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public long getPatientId() {
		return patientId;
	}

	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}

	public String getPatName() {
		return patName;
	}

	public void setPatName(String patName) {
		this.patName = patName;
	}
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPatSex() {
		return patSex;
	}

	public void setPatSex(String patSex) {
		this.patSex = patSex;
	}

	public String getPatAvatar() {
		return patAvatar;
	}

	public void setPatAvatar(String patAvatar) {
		this.patAvatar = patAvatar;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getDiagnostics() {
		return diagnostics;
	}

	public void setDiagnostics(String diagnostics) {
		this.diagnostics = diagnostics;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
	
	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getBindStatus() {
		return bindStatus;
	}

	public void setBindStatus(int bindStatus) {
		this.bindStatus = bindStatus;
	}

	public int getIsApp() {
		return isApp;
	}

	public void setIsApp(int isApp) {
		this.isApp = isApp;
	}
	
	public int getShowChat() {
		return showChat;
	}

	public void setShowChat(int showChat) {
		this.showChat = showChat;
	}
	public String getAbnormalTip() {
		return abnormalTip;
	}

	public void setAbnormalTip(String abnormalTip) {
		this.abnormalTip = abnormalTip;
	}

	public String getMedDetailUrl() {
		return medDetailUrl;
	}

	public void setMedDetailUrl(String medDetailUrl) {
		this.medDetailUrl = medDetailUrl;
	}

	public String getTuberHosName() {
		return tuberHosName;
	}

	public void setTuberHosName(String tuberHosName) {
		this.tuberHosName = tuberHosName;
	}

	/**
	 * Expects data to be a single JSON object rather than an array; getJSONObject throws when it
	 * is missing or has another type, and that failure becomes an AppException.
	 */
	public static Patient parse(String jsonStr) throws AppException {
		
		Patient pt = new Patient();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
            Result res = Result.parse(jsonObj);
            pt.validate = res;
            if(res.OK()) {
            	JSONObject dataObj = jsonObj.getJSONObject("data");
            	// patId is the only required field here; every later read uses opt, so a missing
            	// string becomes empty and a missing int becomes 0.
            	pt.patientId = dataObj.getLong("patId");
            	pt.patName = dataObj.optString("patName");
            	pt.patSex = dataObj.optString("patSex");
            	pt.patAvatar = dataObj.optString("patAvatar");
            	pt.birthDate = dataObj.optString("birthDate");
            	pt.diagnostics = dataObj.optString("diagnostics");
            	pt.isApp = dataObj.optInt("isApp");
            	pt.phoneNo = dataObj.optString("phoneNo");
            	pt.nation = dataObj.optString("nation");
            	pt.occupation = dataObj.optString("occupation");
            	pt.address = dataObj.optString("address");
            	pt.department = dataObj.optString("department");
            	pt.areaName = dataObj.optString("areaName");
            	pt.showChat = dataObj.optInt("showChat");
            	pt.medDetailUrl = dataObj.optString("medDetailUrl");
            	pt.abnormalTip = dataObj.optString("abnormalTip");
            	pt.tuberHosName = dataObj.optString("tuberHosName");
            }
            // When the status is not OK, the returned Patient carries only validate, with
            // patientId 0 and every text field still null.
            return pt;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}

}
