/*
 * Builds a list of news items from a server JSON reply. parseFromServer keeps the parsed reply
 * status in validate and, only when it reports OK, appends one News per element of the data array
 * in the order received. The newsType field is not touched by parsing; callers set it themselves
 * with setNewsType.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsList extends Entity {
	
	private String newsType;
	private Result validate;
	private List<News> newslist = new ArrayList<News>();
	
	public String getNewsType() {
		return newsType;
	}

	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}
	
	public int getNewsCount() {
		return this.newslist.size();
	}
	
	public List<News> getNewslist() {
		return this.newslist;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static NewsList parseFromServer(String str) throws AppException {
		
		NewsList nlist = new NewsList();
		
		try {
			JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            nlist.validate = res;
            if (res.OK()) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    News ns = new News();
                    JSONObject newsObj = (JSONObject)jsonArray.opt(i);
                    // id, title, picUrl and detailUrl are required, and one item missing picUrl
                    // throws and fails the entire reply; content and pubTime become empty strings
                    // when absent.
                    ns.setId(newsObj.getLong("id"));
                    ns.setTitle(newsObj.getString("title"));
                    ns.setContent(newsObj.optString("content"));
                    ns.setPicUrl(newsObj.getString("picUrl"));
                    ns.setDetailUrl(newsObj.getString("detailUrl"));
                    ns.setPubTime(newsObj.optString("pubTime"));
                    // readCount, topFlag and favoriteFlag read as 0 when missing or not numeric.
                    ns.setReadCount(newsObj.optInt("readCount"));
                    ns.setTopFlag(newsObj.optInt("topFlag"));
                    ns.setFavoriteFlag(newsObj.optInt("favoriteFlag"));
                    nlist.newslist.add(ns);
                }
            }
            return nlist;
		} catch (JSONException e) {
			// Malformed JSON or a missing required key is rethrown through AppException.json, and
			// no partial list is returned.
			throw AppException.json(e);
		}
	}
}
