/*
 * Reads the status envelope (runCode, runMsg) that every parser here starts from, and classifies
 * it. OK() is true only for code "0". isShouldReLogin flags the token-expired code and the
 * other-device code.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class Result extends Base{

	public static final String QUESTION_ANSWERED="3003";
	public static final String CONTENT_NOT_EXISTS="3001";
	public static final String TOKEN_OUT_OF_DATE="3101";
	public static final String ACCOUNT_LOGIN_OTHER_DEVICE="3102";
			
	/**
	 * Empty by default, so a Result that was never parsed reports OK() as false.
	 */
	private String errorCode="";
	private String errorMessage="";
	
	public Result()
	{		
	}
	
	public boolean OK(){
		return errorCode.equals("0");
	}
	
	/**
	 * True only for 3101 or 3102; a fresh Result with an empty code gives false.
	 */
	public boolean isShouldReLogin(){
		return errorCode.equals(Result.TOKEN_OUT_OF_DATE)||errorCode.equals(Result.ACCOUNT_LOGIN_OTHER_DEVICE);
	}
	
	public static Result parse(String str) throws AppException{
		Result res=new Result();
		try {
			JSONObject jsonObject = new JSONObject(str);
			res.setErrorCode(jsonObject.getString("runCode"));
			// On success runMsg is not read and a fixed success message is stored; for any other
			// code runMsg is required.
			if(res.errorCode.equals("0")){
				res.setErrorMessage("服务成功");
			}else{
				res.setErrorMessage(jsonObject.getString("runMsg"));
			}
			return res;
		} catch (JSONException e) {
			throw AppException.json(e);
		}	
	}
	
	/**
	 * Same rules as parse(String), for callers that already hold the parsed object and still need
	 * its data afterwards.
	 */
	public static Result parse(JSONObject jobj) throws AppException{
		Result res=new Result();
		try {
			res.setErrorCode(jobj.getString("runCode"));
			
			if(res.errorCode.equals("0")){
				res.setErrorMessage("服务成功");
			}else{
				res.setErrorMessage(jobj.getString("runMsg"));
			}
			return res;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		
		return String.format("RESULT: CODE:%s,MSG:%s",this.errorCode,this.errorMessage );
	}
}
