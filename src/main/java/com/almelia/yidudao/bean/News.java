package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯实体类
 */
public class News extends Entity {

    private Result validate;
    private String title;
    private String content;
    private String picUrl;
    private String detailUrl;
    private String pubTime;
    private int readCount;
    private int topFlag;
    private int favoriteFlag;
    private int favorCount;
    private int unFavorCount;
    private int replyCount;
    /**
     * "1" liked, "0" disliked, anything else no vote. Never null, since callers call equals on it.
     */
    private String userAction = "";

    public Result getValidate() {
        return validate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getPubTime() {
        return pubTime;
    }

    public void setPubTime(String pubTime) {
        this.pubTime = pubTime;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setTopFlag(int topFlag) {
        this.topFlag = topFlag;
    }

    public int getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavoriteFlag(int favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public int getFavorCount() {
        return favorCount;
    }

    public void setFavorCount(int favorCount) {
        this.favorCount = favorCount;
    }

    public int getUnFavorCount() {
        return unFavorCount;
    }

    public void setUnFavorCount(int unFavorCount) {
        this.unFavorCount = unFavorCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    /**
     * 解析资讯的互动信息: data {readCount, replyCount, favorCount, unFavorCount, userAction}.
     * validate is always set; the counts are read only when the result is OK.
     */
    public static News parseNewsInteractInfo(String str) throws AppException {
        News news = new News();
        try {
            JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            news.validate = res;
            if (res.OK()) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                news.readCount = dataObj.optInt("readCount");
                news.replyCount = dataObj.optInt("replyCount");
                news.favorCount = dataObj.optInt("favorCount");
                news.unFavorCount = dataObj.optInt("unFavorCount");
                news.userAction = dataObj.optString("userAction");
            }
            return news;
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }
}
