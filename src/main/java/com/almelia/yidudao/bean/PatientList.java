/*
 * Parses two differently shaped server replies into lists of Patient objects. parseFromServerStr
 * reads the regular patient list keys such as patId and patName, while parseFromSearch reads
 * search result keys such as id, name and avatar. Both store the reply status in validate and fill
 * the list only when that status reports OK. Each one fills a different subset of Patient fields,
 * and neither sets each patient's own validate.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientList extends Entity {
	
	private Result validate;
	private List<Patient> patlist = new ArrayList<Patient>();
	    
	public int getPatientListCount() {
    	return this.patlist.size();
    }
	
	public List<Patient> getPatientList() {
		return this.patlist;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	/**
	 * Only patId and patName are required; the remaining fields come from opt reads and default to
	 * an empty string or 0.
	 */
	public static PatientList parseFromServerStr(String str) throws AppException {
		
		PatientList ptlst = new PatientList(); 
		
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            ptlst.validate = res;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Patient pat = new Patient();
                    JSONObject patJson = (JSONObject)jsonArray.opt(i);
                    pat.setPatientId(patJson.getLong("patId"));
                    pat.setPatName(patJson.getString("patName"));
                    pat.setPatSex(patJson.optString("patSex"));
                    pat.setBirthDate(patJson.optString("birthDate"));
                    pat.setDiagnostics(patJson.optString("diagnostics"));
                    pat.setIsApp(patJson.optInt("isApp"));
                    pat.setPhoneNo(patJson.optString("phoneNo"));
                    pat.setPatAvatar(patJson.optString("patAvatar"));
                    pat.setShowChat(patJson.optInt("showChat"));
                    pat.setAbnormalTip(patJson.optString("abnormalTip"));
                    ptlst.patlist.add(pat);
                }
            }
            return ptlst;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}
	
	/**
	 * The same Patient fields come from different keys here: id, name, sex and avatar instead of
	 * patId, patName, patSex and patAvatar.
	 */
	public static PatientList parseFromSearch(String str) throws AppException {
		
		PatientList ptlst = new PatientList(); 
		
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            ptlst.validate = res;
            if(res.OK()) {
            	JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Patient pat = new Patient();
                    JSONObject patJson = (JSONObject)jsonArray.opt(i);
                    // id is the only required key; an element missing it fails the whole search
                    // result.
                    pat.setPatientId(patJson.getLong("id"));
                    pat.setPatName(patJson.optString("name"));
                    pat.setPatSex(patJson.optString("sex"));
                    // nickName and bindStatus are set only by this search path, while birthDate,
                    // diagnostics, isApp, showChat and abnormalTip are left unset.
                    pat.setNickName(patJson.optString("nickName"));
                    pat.setPhoneNo(patJson.optString("phoneNo"));
                    pat.setPatAvatar(patJson.optString("avatar"));
                    pat.setBindStatus(patJson.optInt("bindStatus"));
                    ptlst.patlist.add(pat);
                }
            }
            return ptlst;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}
	
	
}
