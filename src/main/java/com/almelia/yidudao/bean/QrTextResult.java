/*
 * Parses the server's reply for scanned QR text into a url and an openType. parseFromServer keeps
 * the parsed status in validate and reads both values from the data object only when that status
 * reports OK.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码文本内容结果实体类
 *
 */
public class QrTextResult extends Entity{

	private String url;
	
	private String openType;
	
	private Result validate;
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public Result getValidate() {
		return validate;
	}
	
	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static QrTextResult parseFromServer(String str) throws AppException {
		
		QrTextResult qrResult = new QrTextResult();
		
		try {
			JSONObject jsonObj = new JSONObject(str);
            Result res = Result.parse(jsonObj);
            qrResult.validate = res;
            if(res.OK()) {
            	JSONObject dataObj = jsonObj.getJSONObject("data");
            	// Both keys are required, so data lacking openType throws and becomes an
            	// AppException.
            	qrResult.url = dataObj.getString("url");
            	qrResult.openType = dataObj.getString("openType");
            }
            // When the status is not OK, url and openType are still null, so callers check
            // getValidate before using them.
            return qrResult;
		}
		catch(JSONException e) {
			throw AppException.json(e);
		}
	}
}
