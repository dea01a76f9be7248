package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体类
 */
public class MessageEle extends Entity {

    private Result validate;
    private long msgId;
    /**
     * 0 unread, 1 read.
     */
    private int status;
    private String title;
    private String content;
    private String time;
    private String url;

    public Result getValidate() {
        return validate;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 解析消息详情: data {msgId, status, title, content, time, url}, the keys of a MessageList
     * entry. validate is always set; the fields are read only when the result is OK.
     */
    public static MessageEle parseFromServer(String str) throws AppException {
        MessageEle ms = new MessageEle();
        try {
            JSONObject jsonObject = new JSONObject(str);
            Result res = Result.parse(jsonObject);
            ms.validate = res;
            if (res.OK()) {
                JSONObject obj = jsonObject.getJSONObject("data");
                ms.msgId = obj.optLong("msgId");
                ms.status = obj.getInt("status");
                ms.title = obj.getString("title");
                ms.content = obj.optString("content");
                ms.time = obj.optString("time");
                ms.url = obj.optString("url");
            }
            return ms;
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }
}
