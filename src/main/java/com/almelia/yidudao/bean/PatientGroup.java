package com.almelia.yidudao.bean;

/**
 * 患者分组
 */
public class PatientGroup extends Entity {

    private String groupId;
    private String groupTitle;
    private int groupPerNum;
    private String groupSource;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setGroupPerNum(int groupPerNum) {
        this.groupPerNum = groupPerNum;
    }

    public void setGroupSource(String groupSource) {
        this.groupSource = groupSource;
    }
}
