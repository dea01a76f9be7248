/*
 * Parses a server array of comments into Comment objects, keeping the server's status in validate.
 * Each comment carries its author, praise count and an optional reference to the comment it
 * replies to.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends Entity {

	private List<Comment> commlist = new ArrayList<Comment>();

	private Result validate;

	public int getCommentListCount() {
		return commlist.size();
	}

	public List<Comment> getCommentList() {
		return commlist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/**
	 * reId, reContent, reTime, rePraiseCount, userId and userNickname are required and throw if
	 * missing. The rest are optional. A non-OK Result leaves the list empty.
	 */
	public static CommentList parseFromServer(String str) throws AppException {

		CommentList list = new CommentList();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsonObject);
			// 设置Result
			list.setValidate(res);

			if (res.OK()) {
				// 获得data数组
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// 循环JSONArray
				for (int i = 0; i < jsonArray.length(); i++) {
					Comment comm = new Comment();
					JSONObject commJson = (JSONObject) jsonArray.opt(i);
					comm.setReId(commJson.getLong("reId"));
					comm.setReContent(commJson.getString("reContent"));
					comm.setReTime(commJson.getString("reTime"));
					comm.setRePraiseCount(commJson.getInt("rePraiseCount"));
					// optLong gives 0 when the comment does not reply to another one, and
					// reTargetNickname then becomes an empty string.
					comm.setReTargetReId(commJson.optLong("reTargetReId"));
					comm.setReTargetNickname(commJson
							.optString("reTargetNickname"));
					comm.setUserId(commJson.getString("userId"));
					comm.setUserNickname(commJson.getString("userNickname"));
					comm.setUserAvatar(commJson.optString("userAvatar"));
					// 0 when the key is absent.
					comm.setHasPraised(commJson.optInt("hasPraised"));
					list.commlist.add(comm);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return list;
	}
}
