/*
 * Turns a server JSON reply into a list of messages. parseFromServer reads the reply status
 * through Result.parse and keeps it in validate. Only when that result reports OK does it walk the
 * data array, building one MessageEle per element in array order. Otherwise the list stays empty,
 * so callers check getValidate before reading the messages.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends Entity
{
	private Result validate;
	private List<MessageEle> msglist = new ArrayList<MessageEle>();  
	
	public Result getValidate() {
		return validate;
	}
	
	public int getMessageListCount() {
		return this.msglist.size();
	}
	
	public List<MessageEle> getMessageList() {
		return this.msglist;
	}
	
	public static MessageList parseFromServer(String str) throws AppException {
		MessageList mlist = new MessageList();  
		
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            mlist.validate = res;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    MessageEle ms = new MessageEle();
                    JSONObject obj = (JSONObject)jsonArray.opt(i);
                    // msgId, status and title are required, and a missing one throws
                    // JSONException, which abandons the whole reply rather than skipping that
                    // element; content, time and url fall back to an empty string when absent.
                    ms.setMsgId(obj.getLong("msgId"));
                    ms.setStatus(obj.getInt("status"));
                    ms.setTitle(obj.getString("title"));
                    ms.setContent(obj.optString("content"));
                    ms.setTime(obj.optString("time"));
                    ms.setUrl(obj.optString("url"));
                    mlist.msglist.add(ms);
                }
            }
            return mlist;
		}
		catch (JSONException e) {
            // No partial list survives a failure; malformed text or a missing required key ends up
            // here and is rethrown through AppException.json.
            throw AppException.json(e);
        }
	}
}
