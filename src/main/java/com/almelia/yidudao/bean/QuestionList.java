/*
 * Parses a server reply whose data is an array of questions into Question objects, paired with the
 * status Result. Three static parsers read the same envelope but different field sets, one per
 * reply shape: a general question list, a list with re-ask fields, and a short list with only id,
 * content, time and image flag. Each parser returns an empty list when runCode is not "0".
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionList extends Entity{

	private Result validate;
	
	/**
	 * Filled only by the parsers; getQuestionlist returns this same list object.
	 */
	private List<Question> queslist= new ArrayList<Question>();
	
	public int getQuestionlistCount(){
		return queslist.size();
	}
	
	public List<Question> getQuestionlist(){
		return this.queslist;
	}
	
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static QuestionList parseQuestionFromServer(String str) throws AppException{
		QuestionList quesLst=new QuestionList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			quesLst.validate=res;
			// A failed status skips the data array entirely, so a reply with no data key still
			// parses.
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i<jsonArray.length(); i++) {
					Question ques= new Question();
					JSONObject quesJson = (JSONObject) jsonArray.opt(i);
					// Keys read with getLong/getString are required and throw if absent; those
					// read with optInt/optString default to 0 or an empty string.
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskerId(quesJson.getString("askerId"));
					ques.setAskerName(quesJson.getString("askerName"));
					ques.setAskerAvatar(quesJson.getString("askerAvatar"));	
					ques.setAskTime(quesJson.getString("askTime"));
					ques.setAnswerFlag(quesJson.optInt("answerFlag"));
					// answerDocId is required here while appointDocId is optional, so a question
					// without answerDocId fails the whole parse.
					ques.setAnswerDocId(quesJson.getString("answerDocId"));
					ques.setAppointDocId(quesJson.optString("appointDocId"));
					ques.setImgFlag(quesJson.optInt("imgFlag"));
					
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
		
	}
	
	public static QuestionList parseReAskQuestionFromServer(String str) throws AppException{
		QuestionList quesLst=new QuestionList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			quesLst.validate=res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i<jsonArray.length(); i++) {
					Question ques= new Question();
					JSONObject quesJson = (JSONObject) jsonArray.opt(i);
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskTime(quesJson.getString("askTime"));
					ques.setAskerId(quesJson.getString("askerId"));
					ques.setAskerName(quesJson.getString("askerName"));
					ques.setAskerAvatar(quesJson.getString("askerAvatar"));
					// The re-ask fields are optional, so a question that was never re-asked gets
					// reAskId 0 and empty re-ask text.
					ques.setReAskId(quesJson.optLong("reAskId"));
					ques.setReAskContent(quesJson.optString("reAskContent"));
					ques.setReAskTime(quesJson.optString("reAskTime"));
					ques.setAppointDocId(quesJson.optString("appointDocId"));
					ques.setImgFlag(quesJson.optInt("imgFlag"));	
					
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
		
	}
	
	public static QuestionList parseDocQuestionList(String str) throws AppException{
		QuestionList quesLst=new QuestionList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			quesLst.validate=res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i<jsonArray.length(); i++) {
					Question ques= new Question();
					JSONObject quesJson = (JSONObject) jsonArray.opt(i);
					// Only four fields are read here; the asker and answer fields of each Question
					// stay at their defaults.
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskTime(quesJson.getString("askTime"));	
					ques.setImgFlag(quesJson.optInt("imgFlag"));
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}
}
