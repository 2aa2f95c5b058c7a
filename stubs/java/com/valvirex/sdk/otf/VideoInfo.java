// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): one video of a call (a participant's camera or shared content).
package com.valvirex.sdk.otf;

public class VideoInfo {
    private int participantId;
    private String dataSourceID;
    private String remoteID;
    private String remoteName;
    private String remoteAlias = "";
    private String layoutVideoState;
    private boolean content;
    private boolean audioMute;
    private boolean activeSpeaker;

    public int getParticipantId() { return participantId; }
    public void setParticipantId(int participantId) { this.participantId = participantId; }
    public String getDataSourceID() { return dataSourceID; }
    public void setDataSourceID(String dataSourceID) { this.dataSourceID = dataSourceID; }
    public String getRemoteID() { return remoteID; }
    public void setRemoteID(String remoteID) { this.remoteID = remoteID; }
    public String getRemoteName() { return remoteName; }
    public void setRemoteName(String remoteName) { this.remoteName = remoteName; }
    public String getRemoteAlias() { return remoteAlias; }
    public void setRemoteAlias(String remoteAlias) { this.remoteAlias = remoteAlias; }
    public String getLayoutVideoState() { return layoutVideoState; }
    public void setLayoutVideoState(String layoutVideoState) { this.layoutVideoState = layoutVideoState; }
    public boolean isContent() { return content; }
    public boolean isAudioMute() { return audioMute; }
    public boolean isActiveSpeaker() { return activeSpeaker; }
    public void setActiveSpeaker(boolean activeSpeaker) { this.activeSpeaker = activeSpeaker; }

    @Override
    public String toString() {
        return "VideoInfo{pid=" + participantId + ", source=" + dataSourceID + ", remoteID=" + remoteID
                + ", name=" + remoteName + ", state=" + layoutVideoState + "}";
    }
}
