/*
 * Entity for one asked question, with asker details, a follow-up ask and answer state. Equality
 * compares the id field inherited from Entity, while ordering depends on answerFlag and askTime.
 * Sorting places questions with a lower answerFlag first, then orders each flag group by ask time
 * in a direction chosen by the flag.
 */
package com.almelia.yidudao.bean;

/**
 * 提问实体类
 *
 */
public class Question extends Entity implements Comparable<Question> {
	
	private Result validate;

	private long questId;

	private String content;

	private String askerId;
	
	private String askerName;
	
	private String askerAvatar;

	private String askTime;
	
	private long reAskId;

	private String reAskContent;
	
	private String reAskTime;

	private int answerFlag;
	
	private String answerDocId;
	
	private String appointDocId;
	
	private int imgFlag;
	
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

	public String getAskerId() {
		return askerId;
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
	public String getAskTime() {
		return askTime;
	}
	public void setAskTime(String askTime) {
		this.askTime = askTime;
	}
	
	public long getReAskId() {
		return reAskId;
	}
	public void setReAskId(long reAskId) {
		this.reAskId = reAskId;
	}
	public void setReAskContent(String reAskContent) {
		this.reAskContent = reAskContent;
	}
	public String getReAskContent() {
		return reAskContent;
	}
	public void setReAskTime(String reAskTime) {
		this.reAskTime = reAskTime;
	}
	public String getReAskTime() {
		return reAskTime;
	}
	public void setAnswerFlag(int answerFlag) {
		this.answerFlag = answerFlag;
	}
	public int getAnswerFlag() {
		return answerFlag;
	}
	
	public void setAnswerDocId(String answerDocId) {
		this.answerDocId = answerDocId;
	}

	public String getAnswerDocId() {
		return answerDocId;
	}
	
	public void setAppointDocId(String appointDocId) {
		this.appointDocId = appointDocId;
	}

	public String getAppointDocId() {
		return appointDocId;
	}
	
	public void setImgFlag(int imgFlag) {
		this.imgFlag = imgFlag;
	}
	public int getImgFlag() {
		return imgFlag;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	
	@Override
	public boolean equals(Object obj) {
		// Matches on the inherited id, not on questId, so two questions with equal questId but
		// different id are unequal.
		return (obj != null && obj instanceof Question && this.id == ((Question)obj).id);
	}

	/**
	 * Lower answerFlag sorts first: a question with flag 0 comes before one with flag 1, whatever
	 * their ask times.
	 */
	@Override
	public int compareTo(Question obj) {
		if(this.answerFlag > obj.answerFlag) {
		     return 1;
		}
		else if(this.answerFlag < obj.answerFlag) {
		     return -1;
		}
		else if(this.answerFlag == obj.answerFlag) { 
			// flag 0: oldest question first
			if(this.answerFlag == 0) {
				// Times are compared as plain strings, ascending, so askTime must be non-null on
				// both questions; "09:00" sorts before "10:30".
				return this.askTime.compareTo(obj.askTime);
			}
			// flag 1: newest question first
			if(this.answerFlag == 1) {
				// Operands are swapped to reverse the order, so the later string comes first:
				// "10:30" before "09:00".
				return obj.askTime.compareTo(this.askTime);
			}
		}
		// Equal flags other than 0 and 1 are treated as ties, so their relative order is left to
		// the sort.
		return 0;
	}
	
}
