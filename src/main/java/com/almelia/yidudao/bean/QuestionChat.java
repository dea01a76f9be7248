package com.almelia.yidudao.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 问题聊天记录中的一条
 */
public class QuestionChat extends Entity {

    private String content;
    private String userId;
    private String userName;
    private String userAvatar;
    private String optTime;
    /**
     * "A" is a doctor's answer, anything else the asker.
     */
    private String optType;
    private List<QuestionImage> imageLst = new ArrayList<QuestionImage>();

    /**
     * 聊天中的图片
     */
    @SuppressWarnings("serial")
    public class QuestionImage implements Serializable {
        public String originalUrl;
        public String thumbUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getOptTime() {
        return optTime;
    }

    public void setOptTime(String optTime) {
        this.optTime = optTime;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public List<QuestionImage> getImageLst() {
        return imageLst;
    }

    public void setImageLst(List<QuestionImage> imageLst) {
        this.imageLst = imageLst;
    }
}
