/*
 * Holds an ordered string-to-string map parsed from a server array, plus the server's status in
 * validate. The two parsers share the response shape but read different keys: one maps codeCode to
 * codeName, the other maps title to url.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeList extends Entity {

	/**
	 * LinkedHashMap keeps the server's array order when the map is iterated. A repeated key
	 * replaces the value but keeps its first position.
	 */
	private Map<String, String> codemap = new LinkedHashMap<String, String>();

	private Result validate;

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public int getCodeListCount() {
		return codemap.size();
	}

	public Map<String, String> getCodeMap() {
		return codemap;
	}

	public void setCodeMap(Map<String, String> codemap) {
		this.codemap = codemap;
	}

	/**
	 * Entries missing codeCode or codeName are still added, using an empty string in place of the
	 * absent key or value. With a non-OK Result, the map stays empty.
	 */
	public static CodeList parseFromServer(String str) throws AppException {

		CodeList clist = new CodeList();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsonObject);
			// 设置Result
			clist.setValidate(res);
			if (res.OK()) {
				// 获得data数组
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// 循环获取JSONArray中元素
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject eleObj = (JSONObject) jsonArray.opt(i);
					clist.codemap.put(eleObj.optString("codeCode"),
							eleObj.optString("codeName"));
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return clist;
	}

	/**
	 * Same shape as parseFromServer, but keyed by title with url as the value. Two items with the
	 * same title collapse into one entry, and the later url wins.
	 */
	public static CodeList parseSelfDefineMune(String str) throws AppException {

		CodeList clist = new CodeList();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);
			
			// 获得Result节点
			res = Result.parse(jsonObject);
			// 设置Result
			clist.setValidate(res);
			if (res.OK()) {
				// 获得data数组
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// 循环获取JSONArray中元素
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject eleObj = (JSONObject) jsonArray.opt(i);
					clist.codemap.put(eleObj.optString("title"),
							eleObj.optString("url"));
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return clist;
	}
}
