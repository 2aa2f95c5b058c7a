// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): one requested video of a layout.
package com.valvirex.sdk.otf;

public class LayoutElement {
    private int participantId;
    private ResolutionRatio resolutionRatio;

    public void setParticipantId(int participantId) {
        this.participantId = participantId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public void setResolutionRatio(ResolutionRatio resolutionRatio) {
        this.resolutionRatio = resolutionRatio;
    }

    @Override
    public String toString() {
        return participantId + ":" + resolutionRatio;
    }
}
