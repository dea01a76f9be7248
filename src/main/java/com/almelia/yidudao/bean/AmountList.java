/*
 * Parses a server array of amount records into Amount objects, keeping the server's status in
 * validate. The result is read-only from outside: there is no setter, and only parseFromServer
 * fills the list and status.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmountList extends Entity {

	private List<Amount> amntlst = new ArrayList<Amount>();

	private Result validate;

	public int getAmountListCount() {
		return amntlst.size();
	}

	public List<Amount> getAmountList() {
		return amntlst;
	}

	public Result getValidate() {
		return validate;
	}

	/**
	 * amountId is the only required key; title, time and amount fall back to an empty string. A
	 * non-OK Result gives an empty list.
	 */
	public static AmountList parseFromServer(String str) throws AppException {

		AmountList amntlist = new AmountList();
		Result res = null;
		try {

			JSONObject jsonObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsonObject);
			// 设置Result
			amntlist.validate = res;
			if (res.OK()) {
				// 获得data数组
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// 循环JSONArray
				for (int i = 0; i < jsonArray.length(); i++) {
					Amount amnt = new Amount();
					JSONObject obj = (JSONObject) jsonArray.opt(i);
					amnt.setAmountId(obj.getLong("amountId"));
					amnt.setTitle(obj.optString("title"));
					amnt.setTime(obj.optString("time"));
					amnt.setAmount(obj.optString("amount"));
					amntlist.amntlst.add(amnt);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return amntlist;
	}
}
