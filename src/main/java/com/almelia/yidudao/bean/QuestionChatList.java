/*
 * Holds one question's conversation as parsed from a server JSON reply: a status Result, the
 * ordered chat entries, closed and evaluation flags, a remaining-time tip, and optional
 * answering-doctor and evaluation blocks. parseFromServerStr builds the whole object in one pass.
 * The other fields are filled only when the status code is "0", so callers should check
 * getValidate().OK() before reading them. isSelfAnswer then scans the parsed entries to decide
 * whether a given user has answered.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionChatList extends Entity{
	
	/**
	 * Status read from runCode/runMsg; null until parseFromServerStr or setValidate runs.
	 */
	private Result validate;
	/**
	 * Entries kept in the order of the details array; getQuestionChatList returns this same list
	 * object, so changes made by callers change it here too.
	 */
	private List<QuestionChat>quesChatList= new ArrayList<QuestionChat>();
	private int isClosed;
	private int isAllowedEvaluate;
	private String remainTimeTip;
	
	/**
	 * Null unless the reply carried an answerDoctor object.
	 */
	private AnswerDoctor ansDoc;
	/**
	 * Null unless the reply carried an evaluation object.
	 */
	private QuestionEvalute quesEvaluate;
	
	@SuppressWarnings("serial")
	public static class QuestionEvalute implements Serializable {
		
		private int score;
		private String score_explain;
		private String content;	
		
		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public String getScore_explain() {
			return score_explain;
		}

		public void setScore_explain(String score_explain) {
			this.score_explain = score_explain;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}
	
	@SuppressWarnings("serial")
	public static class AnswerDoctor implements Serializable{
		private String docId;
		private String docName;
		private String docAvatar;
		private String docPostTitle;
		private String docHospitalName;
		public String getDocId() {
			return docId;
		}
		public void setDocId(String docId) {
			this.docId = docId;
		}
		public String getDocName() {
			return docName;
		}
		public void setDocName(String docName) {
			this.docName = docName;
		}
		public String getDocAvatar() {
			return docAvatar;
		}
		public void setDocAvatar(String docAvatar) {
			this.docAvatar = docAvatar;
		}
		public String getDocPostTitle() {
			return docPostTitle;
		}
		public void setDocPostTitle(String docPostTitle) {
			this.docPostTitle = docPostTitle;
		}
		public String getDocHospitalName() {
			return docHospitalName;
		}
		public void setDocHospitalName(String docHospitalName) {
			this.docHospitalName = docHospitalName;
		}
	}
	
	public int getQuestionChatListCount(){
		return quesChatList.size();
	}
	public List<QuestionChat> getQuestionChatList(){
		return this.quesChatList;
	}

	public int getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(int isClosed) {
		this.isClosed = isClosed;
	}

	public int getIsAllowedEvaluate() {
		return isAllowedEvaluate;
	}

	public void setIsAllowedEvaluate(int isAllowedEvaluate) {
		this.isAllowedEvaluate = isAllowedEvaluate;
	}

	public String getRemainTimeTip() {
		return remainTimeTip;
	}

	public void setRemainTimeTip(String remainTimeTip) {
		this.remainTimeTip = remainTimeTip;
	}

	public AnswerDoctor getAnsDoc() {
		return ansDoc;
	}

	public void setAnsDoc(AnswerDoctor ansDoc) {
		this.ansDoc = ansDoc;
	}

	public QuestionEvalute getQuesEvaluate() {
		return quesEvaluate;
	}

	public void setQuesEvaluate(QuestionEvalute quesEvaluate) {
		this.quesEvaluate = quesEvaluate;
	}

	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/**
	 * Returns true at the first entry whose optType is "A" and whose userId equals uid; an empty
	 * list, or no such entry, gives false. For entries [Q by u1, A by u2], uid u2 gives true and
	 * u1 gives false.
	 */
	public boolean isSelfAnswer(String uid){
		boolean flag=false;
		for(QuestionChat qchat: this.quesChatList){
			if(qchat.getOptType().equals("A")&&qchat.getUserId().equals(uid)){
				flag=true;
				break;
				}
			}
		return flag;
	}
	
	public static QuestionChatList parseFromServerStr(String str)throws AppException{
		QuestionChatList qlist=new QuestionChatList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			qlist.validate=res;
			// On a non-zero runCode the object is returned with only validate set: an empty list,
			// zero flags, a null tip and null doctor and evaluation blocks.
			if(res.OK()){
				JSONObject dataObj=jsonObject.getJSONObject("data");
				// optInt and optString give 0 or an empty string for absent keys, so these fields
				// never fail the parse.
				qlist.isClosed=dataObj.optInt("isClosed");
				qlist.isAllowedEvaluate=dataObj.optInt("isAllowedEvaluate");
				qlist.remainTimeTip=dataObj.optString("remainTimeTip");
				// optJSONObject returns null when the key is absent or not an object, which leaves
				// ansDoc null.
				JSONObject docObj=dataObj.optJSONObject("answerDoctor");
				if(docObj!=null){
					qlist.ansDoc=new AnswerDoctor();
					qlist.ansDoc.docId=docObj.optString("docId");
					qlist.ansDoc.docName=docObj.optString("docName");
					qlist.ansDoc.docAvatar=docObj.optString("docAvatar");
					qlist.ansDoc.docPostTitle=docObj.optString("docPostTitle");
					qlist.ansDoc.docHospitalName=docObj.optString("docHospitalName");
				}
				JSONObject evaluaObj=dataObj.optJSONObject("evaluation");
				if(evaluaObj!=null){
					qlist.quesEvaluate=new QuestionEvalute();
					qlist.quesEvaluate.score=evaluaObj.optInt("score");
					qlist.quesEvaluate.score_explain=evaluaObj.optString("score_explain");
					qlist.quesEvaluate.content=evaluaObj.optString("content");
				}
				// Unlike the fields above, details is required: a missing array throws
				// JSONException, which is rethrown as an AppException.
				JSONArray jsonArray = dataObj.getJSONArray("details");
				for (int i = 0; i<jsonArray.length(); i++) {
					QuestionChat chat=new QuestionChat();
					JSONObject chatObj = (JSONObject) jsonArray.opt(i);
					// Each of these keys is required; one missing key aborts the whole parse
					// rather than skipping that entry.
					chat.setId(chatObj.getLong("id"));
					chat.setContent(chatObj.getString("content"));
					chat.setUserId(chatObj.getString("userId"));
					chat.setUserName(chatObj.getString("userName"));
					chat.setUserAvatar(chatObj.getString("userAavatar"));
					chat.setOptTime(chatObj.getString("optTime"));
					chat.setOptType(chatObj.getString("optType"));
										
					// The image list is always set, and is empty when images is absent, so readers
					// need not null-check it.
					List<QuestionChat.QuestionImage> imageLst=new ArrayList<QuestionChat.QuestionImage>();
					JSONArray jsonInnerArray=chatObj.optJSONArray("images");
					if(jsonInnerArray!=null){
						for (int j = 0; j<jsonInnerArray.length(); j++) {
							JSONObject imgObj=(JSONObject)jsonInnerArray.opt(j);
							// QuestionImage is an inner class, so each image is created bound to
							// its own chat object.
							QuestionChat.QuestionImage image=chat.new QuestionImage();
							image.originalUrl=imgObj.getString("originalUrl");
							image.thumbUrl=imgObj.getString("thumbUrl");
							imageLst.add(image);
						}
					}
					chat.setImageLst(imageLst);
					qlist.getQuestionChatList().add(chat);
				}
			}
			return qlist;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}
}
