/*
 * Describes one layout cell through three values fixed in the constructor and read through
 * getters.
 */
package com.valvirex.module.call.data;

/**
 * One cell of the call engine's layout: whose video, from which data source, in which state
 * (kLayoutStateReceived, kLayoutStateObserving, ...).
 */
public class SDKLayoutInfo {

    /**
     * The fields are not final but have no setters, so the constructor values are the only ones a
     * cell ever holds.
     */
    private int participantId;
    private String dataSourceID;
    private String layoutVideoState;

    public SDKLayoutInfo(int participantId, String dataSourceID, String layoutVideoState) {
        this.participantId = participantId;
        this.dataSourceID = dataSourceID;
        this.layoutVideoState = layoutVideoState;
    }

    public int getParticipantId() {
        return participantId;
    }

    public String getDataSourceID() {
        return dataSourceID;
    }

    public String getLayoutVideoState() {
        return layoutVideoState;
    }

    /**
     * Prints all three fields. For example, (3, "ds1", "kLayoutStateReceived") gives
     * SDKLayoutInfo{participantId=3, dataSourceID=ds1, layoutVideoState=kLayoutStateReceived}.
     */
    @Override
    public String toString() {
        return "SDKLayoutInfo{participantId=" + participantId + ", dataSourceID=" + dataSourceID
                + ", layoutVideoState=" + layoutVideoState + "}";
    }
}
