package com.almelia.yidudao.bean;

import java.util.List;

/**
 * 工作站模块. Gson fills it from the JSON keys, so each field is named after its key. It has no
 * subData field: WorkStationBean declares that one, and Gson refuses a name declared twice.
 */
public class WorkStationBaseBean extends Entity {

    private String moduleName;
    private String url;
    private String backgroudImg;
    private String icon;
    private int unread;
    private String cacheKey;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBackgroudImg() {
        return backgroudImg;
    }

    public void setBackgroudImg(String backgroudImg) {
        this.backgroudImg = backgroudImg;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * A plain module has no sub-modules; WorkStationBean overrides both.
     */
    public List<WorkStationBaseBean> getSubData() {
        return null;
    }

    public void setSubData(List<WorkStationBaseBean> subData) {
    }
}
