/*
 * Turns a server JSON reply into the list of patient groups. parseFromServer records the parsed
 * status in validate and, only when it reports OK, builds one PatientGroup per element of the data
 * array and appends it in array order. Callers read the groups through getPatinetGroupList and
 * check getValidate first.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientGroupList extends Entity {

	private Result validate;
	private List<PatientGroup> grplist = new ArrayList<PatientGroup>();
	
	public int getPatientGroupListCount() {
		return this.grplist.size();
	}

	public List<PatientGroup> getPatinetGroupList() {
		return this.grplist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static PatientGroupList parseFromServer(String str) throws AppException {
		PatientGroupList list = new PatientGroupList();
		
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            list.validate = res;
            if(res.OK()) {
            	JSONArray jsonArray = jsonObject.getJSONArray("data");
                for(int i = 0; i < jsonArray.length(); i++) {
                	PatientGroup grp = new PatientGroup();
                	JSONObject grpJson = (JSONObject)jsonArray.opt(i);
                	// All four fields are required, so one malformed group aborts the parse and no
                	// groups are returned.
                	grp.setGroupId(grpJson.getString("groupId"));
                	grp.setGroupTitle(grpJson.getString("groupTitle"));
                	// getInt also accepts a numeric string, so "12" yields 12, while non-numeric
                	// text throws.
                	grp.setGroupPerNum(grpJson.getInt("groupPerNum"));
                	grp.setGroupSource(grpJson.getString("groupSource"));
                	list.grplist.add(grp);
                }
            }
            return list;
		} catch (JSONException e) {
			// Wraps any JSONException, including ones from malformed input text, through
			// AppException.json.
			throw AppException.json(e);
		}
	}
	
}
