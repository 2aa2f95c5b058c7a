// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): one participant of a meeting.
package com.valvirex.sdk.otf;

public class Roster {
    private int participantId;
    private String deviceId;
    private String deviceName;
    /** the participant's number in the cloud (the meeting page reads it from the roster's fields) */
    private String deviceAlias;

    public Roster(int participantId, String deviceId, String deviceName) {
        this.participantId = participantId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceAlias = deviceId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
