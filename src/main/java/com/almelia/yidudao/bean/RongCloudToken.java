/*
 * Parses the reply that carries a RongCloud token: the status first, then data.rongCloudToken when
 * the status is "0".
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class RongCloudToken extends Entity{
	
	private Result validate;
	private String rongCloudToken;
	
	
	public String getRongCloudToken() {
		return rongCloudToken;
	}

	public void setRongCloudToken(String rongCloudToken) {
		this.rongCloudToken = rongCloudToken;
	}

	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}


	public static RongCloudToken parseFromServerStr(String str)throws AppException{
		RongCloudToken rct =new RongCloudToken();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			rct.validate=res;
			// When OK, data must be present or the parse throws; the token itself defaults to an
			// empty string if absent. On failure the token stays null.
			if(res.OK()){
				JSONObject dataObj=jsonObject.getJSONObject("data");
				rct.rongCloudToken=dataObj.optString("rongCloudToken");
			}
			return rct;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}

}
