/*
 * Pairs two WorkStationBean values as a left and a right entry; each stays null until its setter
 * is called.
 */
package com.almelia.yidudao.bean;

public class WorkStationAdapterBean extends Entity{
    private WorkStationBean leftWS;
    private WorkStationBean rightWS;


    public WorkStationBean getLeftWS() {
        return leftWS;
    }

    public void setLeftWS(WorkStationBean leftWS) {
        this.leftWS = leftWS;
    }

    public WorkStationBean getRightWS() {
        return rightWS;
    }

    public void setRightWS(WorkStationBean rightWS) {
        this.rightWS = rightWS;
    }
}
