/*
 * Describes one shared case and its doctor details as a plain bean, together with the category
 * codes used to request share lists.
 */
package com.almelia.yidudao.bean;

public class Share extends Entity{
	
	public static final String SHARETYPE_NEWEST = "NEW";//最新分享
	public static final String SHARETYPE_HOTTEST = "HOT";//最热分享
	public static final String SHARETYPE_MYPART = "IN";//我的参与

	private Result validate;
	
	private long caseId; 
	private String caseTitle; 
	private String caseUrl; 
	private String docImgUrl;
	private String docIntroduce;
	/**
	 * Parsed with optInt, so it is 0 when the server omits it.
	 */
	private int visitorCount;
	private String tipInfo;
	
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	public long getCaseId() {
		return caseId;
	}
	public void setCaseId(long caseId) {
		this.caseId = caseId;
	}
	public String getCaseTitle() {
		return caseTitle;
	}
	public void setCaseTitle(String caseTitle) {
		this.caseTitle = caseTitle;
	}
	public String getCaseUrl() {
		return caseUrl;
	}
	public void setCaseUrl(String caseUrl) {
		this.caseUrl = caseUrl;
	}
	public String getDocImgUrl() {
		return docImgUrl;
	}
	public void setDocImgUrl(String docImgUrl) {
		this.docImgUrl = docImgUrl;
	}
	public String getDocIntroduce() {
		return docIntroduce;
	}
	public void setDocIntroduce(String docIntroduce) {
		this.docIntroduce = docIntroduce;
	}
	
	public int getVisitorCount() {
		return visitorCount;
	}
	public void setVisitorCount(int visitorCount) {
		this.visitorCount = visitorCount;
	}
	
	public String getTipInfo() {
		return tipInfo;
	}
	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}
	
	/**
	 * Maps a tab index to its category code: 0 gives NEW, 1 gives HOT, 2 gives IN; any other
	 * index, negative ones included, gives an empty string.
	 */
	public static String getCategoryByIndex(int i){
		return i==0?SHARETYPE_NEWEST:i==1?SHARETYPE_HOTTEST:i==2?SHARETYPE_MYPART:"";
	}
	
	/**
	 * Two shares are equal when their caseIds match, whatever their other fields hold, so lookups
	 * such as List.contains treat re-fetched copies of a case as the same item.
	 */
	@Override
	public boolean equals(Object obj){
		return obj!=null&&obj instanceof Share&&caseId==((Share)obj).caseId;
	}

}
