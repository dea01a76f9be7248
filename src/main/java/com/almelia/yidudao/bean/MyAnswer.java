package com.almelia.yidudao.bean;

import java.io.Serializable;

/**
 * 我的回答
 */
public class MyAnswer extends Entity {

    private long questId;
    private String content;
    private String askerId;
    private String askerName;
    private String askerAvatar;
    private String answerId;
    private String answerContent;
    private String answerTime;
    private int imgFlag;
    private String appointDocId;
    private int isClosed;
    /**
     * Null when the patient has not evaluated the answer.
     */
    private PatientEvalua patEvalua;

    /**
     * 患者评价
     */
    @SuppressWarnings("serial")
    public static class PatientEvalua extends QuestionChatList.QuestionEvalute {
    }

    public long getQuestId() {
        return questId;
    }

    public void setQuestId(long questId) {
        this.questId = questId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAskerId(String askerId) {
        this.askerId = askerId;
    }

    public String getAskerName() {
        return askerName;
    }

    public void setAskerName(String askerName) {
        this.askerName = askerName;
    }

    public String getAskerAvatar() {
        return askerAvatar;
    }

    public void setAskerAvatar(String askerAvatar) {
        this.askerAvatar = askerAvatar;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public String getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(String answerTime) {
        this.answerTime = answerTime;
    }

    public int getImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(int imgFlag) {
        this.imgFlag = imgFlag;
    }

    public String getAppointDocId() {
        return appointDocId;
    }

    public void setAppointDocId(String appointDocId) {
        this.appointDocId = appointDocId;
    }

    public void setIsClosed(int isClosed) {
        this.isClosed = isClosed;
    }

    public PatientEvalua getPatEvalua() {
        return patEvalua;
    }

    public void setPatEvalua(PatientEvalua patEvalua) {
        this.patEvalua = patEvalua;
    }
}
