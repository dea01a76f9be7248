/*
 * Parses a server array of doctor profiles into Doctor objects, keeping the server's status in
 * validate.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorList extends Entity {

	private List<Doctor> doclist = new ArrayList<Doctor>();

	private Result validate;

	public int getDoctorListCount() {
		return doclist.size();
	}

	public List<Doctor> getDoctorList() {
		return doclist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/**
	 * docId is the only required key per entry. Avatar, name, hospital, department, title and
	 * introduction become an empty string when missing. A non-OK Result gives an empty list.
	 */
	public static DoctorList parseFromServer(String str) throws AppException {

		DoctorList list = new DoctorList();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsonObject);
			list.setValidate(res);

			if (res.OK()) {
				// 获得data数组
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// 循环JSONArray
				for (int i = 0; i < jsonArray.length(); i++) {
					Doctor doc = new Doctor();
					JSONObject quesJson = (JSONObject) jsonArray.opt(i);
					doc.setDocId(quesJson.getLong("docId"));
					doc.setAvatar(quesJson.optString("avatar"));
					doc.setName(quesJson.optString("name"));
					doc.setHospitalName(quesJson.optString("hospitalName"));
					doc.setDepartment(quesJson.optString("department"));
					doc.setPostTitle(quesJson.optString("postTitle"));
					doc.setIntroduction(quesJson.optString("introduction"));
					list.doclist.add(doc);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return list;
	}
}
