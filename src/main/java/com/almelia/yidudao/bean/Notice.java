/*
 * Reads a server JSON reply into a map of notice texts. parseFromServer keeps the parsed status in
 * validate and, only when it reports OK, copies each data element's key and value strings into
 * msgLst. When the status is not OK the map stays empty.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 通知消息实体类
 *
 */
public class Notice extends Entity {

	private Result validate;
	/**
	 * Backed by a HashMap, so iteration order does not follow the order of the server's array.
	 */
	private Map<String, String> msgLst = new HashMap<String, String>();
	
    public Result getValidate() {
        return validate;
    }

    public void setValidate(Result validate) {
        this.validate = validate;
    }
    
	public Map<String, String> getMsgLst() {
		return msgLst;
	}

	public void setMsgLst(Map<String, String> msgLst) {
		this.msgLst = msgLst;
	}
	
	public static Notice parseFromServer(String str) throws AppException {
		Notice notice = new Notice();
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            notice.validate = res;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                	JSONObject msgObj = (JSONObject)jsonArray.opt(i);

                	// Both key and value are required; one element lacking value fails the whole
                	// parse.
                	String key = msgObj.getString("key");
                	String value = msgObj.getString("value");
                	// A repeated key overwrites the earlier entry: for elements {key "k", value
                	// "a"} then {key "k", value "b"}, the map ends with "k" mapped to "b".
                	notice.msgLst.put(key, value);
                }
            }
            return notice;
		}
		catch (JSONException e) {
            throw AppException.json(e);
        }
	}
}
