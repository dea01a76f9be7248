/*
 * Builds a list of share messages either from a server JSON reply or from a cached database
 * cursor. parseFromServer fills every field and keeps the status Result. getFromDbCache rebuilds
 * reduced messages from cursor columns and leaves validate at its default, non-OK value.
 */
package com.almelia.yidudao.bean;

import android.content.Context;
import android.database.Cursor;

import com.almelia.yidudao.AppException;
import com.almelia.yidudao.common.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageList extends Entity {

	private List<ShareMessage> shareMsglist=new ArrayList<ShareMessage>();
	private Result validate=new Result();

	public List<ShareMessage> getShareMsglist() {
		return shareMsglist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static ShareMessageList parseFromServer(String str) throws AppException{
		ShareMessageList slist=new ShareMessageList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			slist.validate=res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for(int j=0;j<jsonArray.length();j++){
					ShareMessage sh=new ShareMessage();
					JSONObject shareJson=(JSONObject)jsonArray.opt(j);
					// sortId, operation, caseId, uid, userName, avatarUrl and sendTime are
					// required; the remaining fields default to an empty string.
					sh.setSortId(shareJson.getLong("sortId"));
					sh.setOperation(shareJson.getString("operation"));
					sh.setCaseId(shareJson.getLong("caseId"));
					sh.setCaseContent(shareJson.optString("caseContent"));
					sh.setCaseUrl(shareJson.optString("caseUrl"));
					sh.setUid(shareJson.getString("uid"));
					sh.setUserName(shareJson.getString("userName"));
					sh.setAvatarUrl(shareJson.getString("avatarUrl"));
					sh.setGender(shareJson.optString("gender"));
					sh.setSendTime(shareJson.getString("sendTime"));
					sh.setMessage(shareJson.optString("message"));
					
					slist.shareMsglist.add(sh);
				}
			}
			return slist;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}
	
	public static ShareMessageList getFromDbCache(Context ctx)
	{
		// The cursor is obtained here and closed by this method after the loop.
		Cursor cur = DbHelper.getInstance(ctx).getFeedNtfListCur();
		ShareMessageList slist=new ShareMessageList();
		// On an empty cursor isAfterLast is already true, so the loop body never runs and an empty
		// list is returned.
		cur.moveToFirst();
		while(!cur.isAfterLast())
		{
			ShareMessage sm=new ShareMessage();
			// Column 0 is not read; columns 1 to 5 give operation, caseId, avatar, user name and
			// message, so every other field stays unset.
			sm.setOperation(cur.getString(1));
			// caseId is read as text and parsed here; a non-numeric value throws
			// NumberFormatException, which this method does not catch.
			sm.setCaseId(Long.parseLong(cur.getString(2)));
			sm.setAvatarUrl(cur.getString(3));
			sm.setUserName(cur.getString(4));
			sm.setMessage(cur.getString(5));
			slist.getShareMsglist().add(sm);
			cur.moveToNext();
		}
		cur.close();
		return slist;
	}

}
