/*
 * Parses a page of shared cases from data.caseList into Share objects, kept together with the
 * status Result. pageSize counts the cases read in this parse.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareList extends Entity{
	private String catalog;
	private int pageSize = 0;
	private List<Share> sharelist = new ArrayList<Share>();
	/**
	 * Starts as an unparsed Result whose OK() is false, so a list that was never parsed reads as
	 * failed rather than null.
	 */
	private Result validate = new Result();
	
	public String getCatalog() {
		return catalog;
	}
	
	public int getPageSize() {
		return this.pageSize;
	}
	
	public List<Share> getShareList(){
		return this.sharelist;
	}
	
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static ShareList parseFromServer(String str) throws AppException{
		ShareList slist=new ShareList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res= Result.parse(jsonObject);
			slist.validate=res;
			if(res.OK()){
				JSONObject dataObj=jsonObject.getJSONObject("data");
				// The cases sit one level down, in data.caseList; a missing data object or a
				// missing array throws.
				JSONArray jsonArray = dataObj.getJSONArray("caseList");
				for(int j=0;j<jsonArray.length();j++){
					Share sh=new Share();
					JSONObject shareJson=(JSONObject)jsonArray.opt(j);
					// caseId, caseTitle, caseUrl and docIntroduce are required; the other fields
					// default to 0 or an empty string when absent.
					sh.setCaseId(shareJson.getLong("caseId"));
					sh.setCaseTitle(shareJson.getString("caseTitle"));
					sh.setCaseUrl(shareJson.getString("caseUrl"));
					sh.setDocImgUrl(shareJson.optString("docImgUrl"));
					sh.setDocIntroduce(shareJson.getString("docIntroduce"));
					sh.setVisitorCount(shareJson.optInt("visitorCount"));
					sh.setTipInfo(shareJson.optString("tipInfo"));
					
					slist.sharelist.add(sh);
					// Incremented once per added case, so after parsing it equals
					// sharelist.size(); three cases give 3.
					slist.pageSize++;
				}
			}
			return slist;
		} catch (JSONException e) {
			throw AppException.json(e);		
		}
	}

}
