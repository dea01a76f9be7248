/*
 * Extends the base bean with its own list of sub-entries, which the overridden getter and setter
 * read and write.
 */
package com.almelia.yidudao.bean;

import java.util.List;

public class WorkStationBean extends WorkStationBaseBean{
    private List<WorkStationBaseBean> subData;

    @Override
    public List<WorkStationBaseBean> getSubData() {
        return subData;
    }

    @Override
    public void setSubData(List<WorkStationBaseBean> subData) {
        this.subData = subData;
    }
}
