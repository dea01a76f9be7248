/*
 * Parses a server reply whose data array lists score records into Score objects, kept together
 * with the status Result.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreList extends Entity{
	
	private Result validate;
	
	private List<Score> sclst=new ArrayList<Score>();


	public int getScoreListCount(){
		return sclst.size();
	}
	
	public List<Score> getScoreList(){
		return sclst;
	}

	public Result getValidate() {
		return validate;
	}

	
	public static ScoreList parseFromServer(String str) throws AppException{
		ScoreList sclist=new ScoreList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			sclist.validate=res;
			// Only a non-zero code skips the array; when OK, data must be an array or
			// JSONException is thrown.
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i<jsonArray.length(); i++) {
					Score sc=new Score();
					JSONObject obj = (JSONObject) jsonArray.opt(i);
					// Every field uses opt accessors, so a record with missing keys still yields a
					// Score holding 0 or empty values instead of failing.
					sc.setCreId(obj.optLong("creId"));
					sc.setTitle(obj.optString("title"));
					sc.setTime(obj.optString("time"));
					sc.setCredits(obj.optString("credits"));
					sclist.sclst.add(sc);
				}
			}
			return sclist;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}
	
}
