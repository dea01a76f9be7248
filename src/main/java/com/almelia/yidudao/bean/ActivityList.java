/*
 * Parses a server response holding an array of activities into ActivityEle objects for list
 * display. Each element gets only the summary fields. The detail text, video list, original image,
 * favorite flag and UMU fields stay unset, so callers needing those must parse the detail response
 * with ActivityEle instead.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议/会诊列表数据实体
 */
public class ActivityList extends Entity {

	private List<ActivityEle> actlist = new ArrayList<ActivityEle>();

	/**
	 * Starts as an empty Result rather than null, so getValidate returns an object even on a list
	 * that was never parsed.
	 */
	private Result validate = new Result();

	public int getActivityCount() {
		return actlist.size();
	}

	public List<ActivityEle> getActivitylist() {
		return actlist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/**
	 * When the Result is not OK, the returned list is empty but validate still holds the server
	 * status. The fields from queryId through downloadCount are required and throw if missing. The
	 * thumbnail and the three flags are optional.
	 */
	public static ActivityList parseFromServer(String str) throws AppException {

		ActivityList actList = new ActivityList();
		Result res = null;
		try {

			JSONObject lstObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(lstObject);
			// 设置Result
			actList.setValidate(res);

			if (res.OK()) {

				// 获得data数组
				JSONArray actArray = lstObject.getJSONArray("data");
				// 循环JSONArray
				for (int i = 0; i < actArray.length(); i++) {
					ActivityEle actele = new ActivityEle();
					JSONObject jsnObj = (JSONObject) actArray.opt(i);
					actele.setQueryId(jsnObj.getLong("queryId"));// 查询编号
					actele.setActivityId(jsnObj.getLong("actId"));// 活动编号
					actele.setActType(jsnObj.getString("actType"));// 活动类型
					actele.setActTitle(jsnObj.getString("actTitle"));// 会议标题
					actele.setStartHours(jsnObj.getInt("startHours"));// 开始时间
					actele.setEndHours(jsnObj.getInt("endHours"));// 结束时间
					actele.setTimeDesc(jsnObj.getString("timeDesc"));// 时间语义描述
					actele.setAddress(jsnObj.getString("address"));// 地址的描述
					actele.setBrowseCount(jsnObj.getInt("browseCount"));// 浏览量
					actele.setDownloadCount(jsnObj.getInt("downloadCount"));// 下载量
					// Read with optString here, unlike the detail parser, so list items may lack a
					// thumbnail.
					actele.setThumbnailImgUrl(jsnObj
							.optString("thumbnailImgUrl"));// 缩略图地址
					actele.setReadFlag(jsnObj.optInt("readFlag"));// 是否阅读标识
					actele.setDocumentFlag(jsnObj.optInt("documentFlag"));// 是否存在会议通知
					actele.setVideoFlag(jsnObj.optInt("videoFlag"));// 是否直播/回放
					actList.actlist.add(actele);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return actList;
	}
}
