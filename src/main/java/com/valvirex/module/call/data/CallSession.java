/*
 * Holds the state of one call. The index, remote party and direction are fixed when the session is
 * built. The mode, state string, meeting id, acceptance, mute flags, participants, replacement
 * index and reason are changed later through setters. isOutgoing and isIncoming combine the
 * direction with the state string, so a call counts as pending in either direction only while its
 * state is not connected, idle or disconnected.
 */
package com.valvirex.module.call.data;

import java.util.HashSet;
import java.util.Set;

public class CallSession {

    public final int callIndex;
    public final String remote;
    public final int direction;
    private int callMode;
    private String mState;
    private String mMeetingId;
    private boolean isAccepted = false;
    /**
     * Uses a HashSet, so participants that are equal by Participant.equals are stored once.
     */
    private final Set<Participant> mParticipants;
    private boolean mMicMute;
    private boolean mVideoMute;
    /**
     * Starts as an empty string rather than null, so getVcNumber never returns null until a caller
     * sets null.
     */
    private String vcNumber = "";
    private int replaceCallIndex;
    private String mReason;

    public CallSession(int callIndex, String remote, int direction, int type, String initState){
        this.callIndex = callIndex;
        this.remote = remote;
        this.direction = direction;
        this.callMode = type;
        this.mState = initState;
        mParticipants = new HashSet<Participant>();
        // -1 is the initial replacement index and stays until setReplaceCallIndex is called.
        this.replaceCallIndex = -1;
    }

    public void setState(String state){
        this.mState = state;
    }

    public String state(){
        return mState;
    }

    public int callMode() {
        return this.callMode;
    }

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public void setMeetingId(String meetingId){
        this.mMeetingId = meetingId;
    }

    public String meetingId(){
        return mMeetingId;
    }

    public void setAccepted(boolean accepted) {
        this.isAccepted = accepted;
    }

    public boolean isAccepted(){
        return isAccepted;
    }

    /**
     * Returns the live set rather than a copy, so callers that add or remove entries change this
     * session directly.
     */
    public Set<Participant> participants() {
        return mParticipants;
    }

    /**
     * Direction 0 counts as outgoing only in other states. For example, direction 0 with
     * "CALL_STATE_CONNECTED" gives false, and a null state gives true because every equals check
     * fails.
     */
    public boolean isOutgoing() {
        return (direction == 0) && !("CALL_STATE_CONNECTED".equals(mState) ||
                "CALL_STATE_IDLE".equals(mState) ||
                "CALL_STATE_DISCONNECTED".equals(mState));
    }

    /**
     * Applies the same state rule as isOutgoing, but for direction 1.
     */
    public boolean isIncoming() {
        return (direction == 1) && !("CALL_STATE_CONNECTED".equals(mState) ||
                "CALL_STATE_IDLE".equals(mState) ||
                "CALL_STATE_DISCONNECTED".equals(mState));
    }

    public boolean isMicMute() {
        return mMicMute;
    }

    /**
     * Flips the flag and returns the new value, so a call that starts unmuted returns true.
     */
    public boolean switchMicMute() {
        mMicMute = !mMicMute;
        return mMicMute;
    }

    public void setMicMute(boolean micMute) {
        this.mMicMute = micMute;
    }

    public boolean isVideoMute() {
        return mVideoMute;
    }

    public boolean switchVideoMute() {
        mVideoMute = !mVideoMute;
        return mVideoMute;
    }

    public void setVideoMute(boolean videoMute) {
        this.mVideoMute = videoMute;
    }

    public String getVcNumber() {
        return vcNumber;
    }

    public void setVcNumber(String vcNumber) {
        this.vcNumber = vcNumber;
    }

    public void setReplaceCallIndex(int replaceCallIndex) {
        this.replaceCallIndex = replaceCallIndex;
    }

    public int getReplaceCallIndex() {
        return replaceCallIndex;
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    public String getRemote() {
        return remote;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The meeting id, mute flags and participants are left out of this text.
        builder.append("callIndex= ").append(callIndex)
                .append(" callState= ").append(mState)
                .append(" remote= ").append(remote)
                .append(" callMode= ").append(callMode)
                .append(" direction= ").append(direction)
                .append(" reason= ").append(mReason);
        return builder.toString();
    }
}
