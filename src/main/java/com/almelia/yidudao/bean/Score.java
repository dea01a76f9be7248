package com.almelia.yidudao.bean;

/**
 * 积分记录
 */
public class Score extends Entity {

    private long creId;
    private String title;
    private String time;
    private String credits;

    public long getCreId() {
        return creId;
    }

    public void setCreId(long creId) {
        this.creId = creId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }
}
