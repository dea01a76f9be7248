/*
 * Builds the current user's list of answered questions from a server JSON reply.
 * parseFromServerStr stores the parsed reply status in validate and, only when it reports OK,
 * turns each element of the data array into a MyAnswer, in array order. A nested evaluation
 * object, when present, becomes a PatientEvalua attached to that answer. Any JSON error discards
 * everything parsed so far and surfaces as an AppException.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAnswerList extends Entity
{
	private Result validate;
	private List<MyAnswer> anslist = new ArrayList<MyAnswer>();
	
	public int getMyAnswerListCount() {
		return this.anslist.size();
	}
	
	public List<MyAnswer> getMyAnswerList() {
		return this.anslist;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static MyAnswerList parseFromServerStr(String str) throws AppException {
		MyAnswerList myanslist = new MyAnswerList();
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            myanslist.validate = res;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                	JSONObject ansJson;
                    MyAnswer ans = new MyAnswer();
                    ansJson = (JSONObject)jsonArray.opt(i);
                    // Everything from questId through answerTime is required: if, say, the third
                    // element lacks answerContent, getString throws and the first two answers are
                    // lost along with it.
                    ans.setQuestId(ansJson.getLong("questId"));
                    ans.setContent(ansJson.getString("content"));
                    ans.setAskerId(ansJson.getString("askerId"));
                    ans.setAskerName(ansJson.getString("askerName"));
                    ans.setAskerAvatar(ansJson.getString("askerAvatar"));
                    ans.setAnswerId(ansJson.getString("answerId"));
                    ans.setAnswerContent(ansJson.getString("answerContent"));
                    ans.setAnswerTime(ansJson.getString("answerTime"));
                    // imgFlag and isClosed read as 0 when missing, and appointDocId as an empty
                    // string, so absent values are indistinguishable from those defaults.
                    ans.setImgFlag(ansJson.optInt("imgFlag"));
                    ans.setAppointDocId(ansJson.optString("appointDocId"));
                    ans.setIsClosed(ansJson.optInt("isClosed"));
                    // optJSONObject yields null when evaluation is absent or not an object, in
                    // which case the answer's evaluation is simply never set.
                    JSONObject evalueObj = ansJson.optJSONObject("evaluation");
                    if(evalueObj != null) {
                    	MyAnswer.PatientEvalua patEvalua = new MyAnswer.PatientEvalua();
                    	// score defaults to 0 and both texts to an empty string when the
                    	// evaluation object lacks them.
                    	patEvalua.setScore(evalueObj.optInt("score"));
                    	patEvalua.setScore_explain(evalueObj.optString("score_explain"));
                    	patEvalua.setContent(evalueObj.optString("content"));
                    	ans.setPatEvalua(patEvalua);
                    }
                    myanslist.anslist.add(ans);
                }
            }
            return myanslist;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}
}
