/*
 * One comment on a news item: its id, text, time and praise count, the commenting user, the
 * comment it replies to if any, and whether the user has praised it. Every field is a plain value
 * with a getter and setter, and no logic ties one field to another.
 */
package com.almelia.yidudao.bean;

/**
 * 资讯评论
 */
public class Comment extends Entity {

    private long reId;
    private String reContent;
    private String reTime;
    /**
     * Starts at 0 and changes only through its setter; setHasPraised does not touch it.
     */
    private int rePraiseCount;
    /**
     * Above 0 when this comment replies to another one.
     */
    private long reTargetReId;
    /**
     * Paired with reTargetReId, and filled in only by its setter.
     */
    private String reTargetNickname;
    private String userId;
    private String userNickname;
    private String userAvatar;
    /**
     * 1 when the user has praised this comment, else 0.
     */
    private int hasPraised;

    public long getReId() {
        return reId;
    }

    public void setReId(long reId) {
        this.reId = reId;
    }

    public String getReContent() {
        return reContent;
    }

    public void setReContent(String reContent) {
        this.reContent = reContent;
    }

    public String getReTime() {
        return reTime;
    }

    public void setReTime(String reTime) {
        this.reTime = reTime;
    }

    public int getRePraiseCount() {
        return rePraiseCount;
    }

    public void setRePraiseCount(int rePraiseCount) {
        this.rePraiseCount = rePraiseCount;
    }

    public long getReTargetReId() {
        return reTargetReId;
    }

    public void setReTargetReId(long reTargetReId) {
        this.reTargetReId = reTargetReId;
    }

    public String getReTargetNickname() {
        return reTargetNickname;
    }

    public void setReTargetNickname(String reTargetNickname) {
        this.reTargetNickname = reTargetNickname;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public int getHasPraised() {
        return hasPraised;
    }

    /**
     * Sets the flag alone; a caller that records a praise must update rePraiseCount too, or the
     * count and the flag drift apart.
     */
    public void setHasPraised(int hasPraised) {
        this.hasPraised = hasPraised;
    }
}
