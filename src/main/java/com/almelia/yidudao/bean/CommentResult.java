/*
 * Parses the reply to posting a comment, keeping the server's status and the id of the created
 * comment.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentResult extends Entity {

	private long reId;

	private Result validate;

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public long getReId() {
		return reId;
	}

	public void setReId(long reId) {
		this.reId = reId;
	}

	/**
	 * reId is read from the data object only when the Result is OK; otherwise it stays 0. A
	 * missing data object or reId then raises AppException.
	 */
	public static CommentResult parse(String jsonStr) throws AppException {

		CommentResult cr = new CommentResult();
		Result res = null;

		try {

			JSONObject jsonObj = new JSONObject(jsonStr);

			// 获得Result节点
			res = Result.parse(jsonObj);
			// 设置Result
			cr.setValidate(res);

			if (res.OK()) {
				cr.setReId(jsonObj.getJSONObject("data").getLong("reId"));
			}
		} catch (JSONException e) {

			throw AppException.json(e);
		}

		return cr;
	}
}
