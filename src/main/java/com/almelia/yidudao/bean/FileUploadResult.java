/*
 * Parses the server reply to a file upload, keeping the server's status and the URL returned in
 * the data object.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadResult extends Entity {

	private Result validate;

	private String url;

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The data object is required once the Result is OK. The url inside it is optional and becomes
	 * an empty string when absent. With a non-OK Result, url stays null.
	 */
	public static FileUploadResult parseFromServer(String str)
			throws AppException {

		FileUploadResult fuRes = new FileUploadResult();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsonObject);
			// 设置Result
			fuRes.setValidate(res);

			if (res.OK()) {
				// 获得data节点
				JSONObject dataJson = jsonObject.getJSONObject("data");
				fuRes.setUrl(dataJson.optString("url"));

			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return fuRes;
	}
}
