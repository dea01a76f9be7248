/*
 * Models one meeting or consultation activity and parses it from a server response that wraps the
 * data in a Result node. parseFromServerString fills the full detail view, including the nested
 * detail and video lists, which are built as inner-class instances bound to the new ActivityEle.
 * Identity is the activity id alone, so equals and hashCode treat two copies of the same activity
 * as the same element in collections.
 */
package com.almelia.yidudao.bean;

import android.util.Log;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEle extends Entity {

	public static final String ACTIVITY_ALL = "";
	public static final String ACTIVITY_MINE = "M";
	public static final String ACTIVITY_FAVORITE = "F";

	// 1 会议 2 会诊
	public static final int ACTIVITY_CONFERENCE = 1;
	public static final int ACTIVITY_CONSULTATION = 2;

	// 活动的状态
	public static final int ACTIVITY_INTERVAL_UNKNOWN = -1;
	public static final int ACTIVITY_IN_PROGRESS = -2;
	public static final int ACTIVITY_END = -3;

	/**
	 * Server status of the response that produced this object; when it is not OK, every other
	 * field keeps its Java default (0 or null).
	 */
	private Result validate;

	private long queryId;// 查询ID
	private long actId; // 活动ID
	private String actType; // 活动类型
	private String actTitle;// 活动标题
	private int startHours; // 开始时间
	private int endHours; // 结束时间

	// 活动详情
	private List<ActDtl> dtlLst;

	private String address; // 会议地址
	private String timeDesc; // 时间描述
	private int browseCount; // 浏览人数
	private int downloadCount;// 下载量

	// 文件路径
	private String thumbnailImgUrl;// 缩略图url
	private String originalImgUrl; // 原图url

	// 视频地址
	private List<VideoUrl> videoUrls;// 视频列表

	// 收藏标志
	private int interestFlag;// 收藏

	private int readFlag;// 是否已阅读
	private int documentFlag;// 是否有会议通知
	private int videoFlag;// 是否有直播/回放
	private int signState; // 是否已报名
	private int umuFlag; // UMU
	private String umuName; // UMU 名称
	private String umuUrl; // UMU URL

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public long getQueryId() {
		return queryId;
	}

	public void setQueryId(long queryId) {
		this.queryId = queryId;
	}

	public long getActivityId() {
		return actId;
	}

	public void setActivityId(long actId) {
		this.actId = actId;
	}

	public String getActType() {
		return actType;
	}

	public void setActType(String actType) {
		this.actType = actType;
	}

	public String getActTitle() {
		return actTitle;
	}

	public void setActTitle(String actTitle) {
		this.actTitle = actTitle;
	}

	public int getStartHours() {
		return startHours;
	}

	public void setStartHours(int startHours) {
		this.startHours = startHours;
	}

	public int getEndHours() {
		return endHours;
	}

	public void setEndHours(int endHours) {
		this.endHours = endHours;
	}

	public List<ActDtl> getDtlLst() {
		return dtlLst;
	}

	public void setDtlLst(List<ActDtl> dtlLst) {
		this.dtlLst = dtlLst;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTimeDesc() {
		return timeDesc;
	}

	public void setTimeDesc(String timeDesc) {
		this.timeDesc = timeDesc;
	}

	public int getBrowseCount() {
		return browseCount;
	}

	public void setBrowseCount(int browseCount) {
		this.browseCount = browseCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public String getThumbnailImgUrl() {
		return thumbnailImgUrl;
	}

	public void setThumbnailImgUrl(String thumbnailImgUrl) {
		this.thumbnailImgUrl = thumbnailImgUrl;
	}

	public String getOriginalImgUrl() {
		return originalImgUrl;
	}

	public void setOriginalImgUrl(String originalImgUrl) {
		this.originalImgUrl = originalImgUrl;
	}

	public List<VideoUrl> getVideoUrls() {
		return videoUrls;
	}

	public void setVideoUrls(List<VideoUrl> videoUrls) {
		this.videoUrls = videoUrls;
	}

	public int getInterestFlag() {
		return interestFlag;
	}

	public void setInterestFlag(int interestFlag) {
		this.interestFlag = interestFlag;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}

	public int getDocumentFlag() {
		return documentFlag;
	}

	public void setDocumentFlag(int documentFlag) {
		this.documentFlag = documentFlag;
	}

	public int getVideoFlag() {
		return videoFlag;
	}

	public void setVideoFlag(int videoFlag) {
		this.videoFlag = videoFlag;
	}

	public int getSignState() {
		return signState;
	}

	public void setSignState(int signState) {
		this.signState = signState;
	}

	public int getUmuFlag() {
		return umuFlag;
	}

	public void setUmuFlag(int umuFlag) {
		this.umuFlag = umuFlag;
	}

	public String getUmuName() {
		return umuName;
	}

	public void setUmuName(String umuName) {
		this.umuName = umuName;
	}

	public String getUmuUrl() {
		return umuUrl;
	}

	public void setUmuUrl(String umuUrl) {
		this.umuUrl = umuUrl;
	}

	/**
	 * Compares only actId, so two instances parsed from different responses (list vs detail) are
	 * equal if they describe the same activity, even when their other fields differ.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof ActivityEle
				&& actId == ((ActivityEle) obj).actId;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(actId).hashCode();
	}

	/**
	 * Non-static inner class, so it can only be created through an ActivityEle instance
	 * (actele.new ActDtl()).
	 */
	public class ActDtl extends Entity {

		public String title;// 活动详情标题
		public String content;// 活动详情内容
		public String url;// 相关的链接
		public int type;// 类型
	}

	/**
	 * Also non-static, created the same way as ActDtl.
	 */
	public class VideoUrl extends Entity {

		public String name;// 视频资源名称
		public String url;// 视频地址
	}

	/**
	 * Required keys use get* and throw if absent, while optional flags use optInt and become 0
	 * when missing. The server key favoriteFlag is stored as interestFlag. The detail and video
	 * arrays are both required whenever the Result is OK.
	 */
	public static ActivityEle parseFromServerString(String str)
			throws AppException {

		ActivityEle actele = new ActivityEle();
		Result res = null;
		try {

			JSONObject jsnObj = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(jsnObj);
			// 设置Result
			actele.setValidate(res);

			if (res.OK()) {

				// The activity sits under a single data object, not an array as in ActivityList.
				JSONObject actObj = jsnObj.getJSONObject("data");

				actele.setQueryId(actObj.getLong("queryId"));// 查询编号
				actele.setActivityId(actObj.getLong("actId"));// 活动编号
				actele.setActType(actObj.getString("actType"));// 活动类型
				actele.setActTitle(actObj.getString("actTitle"));// 会议标题
				actele.setStartHours(actObj.getInt("startHours"));// 开始时间
				actele.setEndHours(actObj.getInt("endHours"));// 结束时间
				actele.setTimeDesc(actObj.getString("timeDesc"));// 时间语义描述
				actele.setAddress(actObj.getString("address"));// 地址的描述
				actele.setBrowseCount(actObj.getInt("browseCount"));// 浏览量
				actele.setDownloadCount(actObj.getInt("downloadCount"));// 下载量
				actele.setThumbnailImgUrl(actObj.getString("thumbnailImgUrl"));// 缩略图地址
				actele.setOriginalImgUrl(actObj.getString("originalImgUrl"));// 源图地址
				actele.setInterestFlag(actObj.getInt("favoriteFlag"));// 标志是否收藏
				actele.setReadFlag(actObj.optInt("readFlag"));// 标志是否阅读
				actele.setDocumentFlag(actObj.optInt("documentFlag"));// 是否有文档
				actele.setVideoFlag(actObj.optInt("videoFlag"));// 是否有视频
				actele.setSignState(actObj.optInt("signState"));// 是否已报名

				actele.setUmuFlag(actObj.optInt("umuFlag"));// 是否有UMU测试
				// umuName and umuUrl are read with getString even though umuFlag is optional, so a
				// response that lacks either key fails the whole parse.
				actele.setUmuName(actObj.getString("umuName"));// UMU 名称
				actele.setUmuUrl(actObj.getString("umuUrl"));// UMU URL

				// 设置活动详情
				List<ActDtl> dtlLst = new ArrayList<ActDtl>();
				JSONArray jsonArray = actObj.getJSONArray("detail");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject dtlJson = (JSONObject) jsonArray.opt(i);
					ActDtl dtl = actele.new ActDtl();
					dtl.title = dtlJson.getString("title");
					dtl.content = dtlJson.getString("content");
					// url and type are optional per detail entry, giving an empty string and 0
					// when missing.
					dtl.url = dtlJson.optString("url");
					dtl.type = dtlJson.optInt("type");
					dtlLst.add(dtl);
				}
				actele.setDtlLst(dtlLst);

				// 解析视频Url
				List<VideoUrl> videoUrls = new ArrayList<VideoUrl>();
				jsonArray = actObj.getJSONArray("video");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject urlJson = (JSONObject) jsonArray.opt(i);
					VideoUrl vUrl = actele.new VideoUrl();
					vUrl.name = urlJson.getString("name");
					vUrl.url = urlJson.getString("url");
					videoUrls.add(vUrl);
				}
				actele.setVideoUrls(videoUrls);
			}
		} catch (JSONException e) {
			// The raw response is logged before rethrowing so that the payload that failed can be
			// seen in the log.
			Log.e("ActivityEle", "err josn: " + str);
			throw AppException.json(e);
		}
		return actele;
	}
}
