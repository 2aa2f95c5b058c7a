/*
 * Carries the fields of a start response through getters and setters. The only logic is in
 * getWebViewUrl, which picks one of three URL fields by priority. In contrast, getUrl and
 * getUrlProp return their own fields exactly as stored, with no fallback between them.
 */
package com.valvirex.sdk.model;

import android.text.TextUtils;

public class SignStartResponse {
    private boolean endAuto;
    private int duration;
    private String conferenceName;
    private int voteType;
    private String webViewUrl;
    private String questionnaireId;
    private String meetingId;
    private boolean supportFace;
    /**
     * getUrl never falls back to urlProp, and getUrlProp never falls back to url. Callers must
     * choose which one to read.
     */
    private String url;
    private String conferenceNo;
    private String newWebViewUrl;
    private String processType;
    private String urlProp;
    private String newWebViewUrlProp;


    public boolean isEndAuto() {
        return endAuto;
    }

    public void setEndAuto(boolean endAuto) {
        this.endAuto = endAuto;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    public int getVoteType() {
        return voteType;
    }

    public void setVoteType(int voteType) {
        this.voteType = voteType;
    }

    /**
     * This is the lowest-priority web view value, so getWebViewUrl may return a different field
     * than the one set here.
     */
    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public void setQuestionnaireId(String questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public boolean isSupportFace() {
        return supportFace;
    }

    public void setSupportFace(boolean supportFace) {
        this.supportFace = supportFace;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getConferenceNo() {
        return conferenceNo;
    }

    public void setConferenceNo(String conferenceNo) {
        this.conferenceNo = conferenceNo;
    }

    public void setNewWebViewUrl(String newWebViewUrl) {
        this.newWebViewUrl = newWebViewUrl;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setUrlProp(String urlProp) {
        this.urlProp = urlProp;
    }

    public void setNewWebViewUrlProp(String newWebViewUrlProp) {
        this.newWebViewUrlProp = newWebViewUrlProp;
    }

    /**
     * Priority is newWebViewUrlProp, then newWebViewUrl, then webViewUrl. TextUtils.isEmpty treats
     * null and "" the same way. For example, if newWebViewUrlProp is "" and newWebViewUrl is "a",
     * the result is "a". If both are empty, webViewUrl is returned as is, even when it is null.
     */
    public String getWebViewUrl() {
        String url;
        if(!TextUtils.isEmpty(newWebViewUrlProp)){
            url = newWebViewUrlProp;
        } else if (!TextUtils.isEmpty(newWebViewUrl)) {
            url = newWebViewUrl;
        } else {
            url = webViewUrl;
        }
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlProp() {
        return urlProp;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so the webViewUrl shown here is the stored field, not the value
        // getWebViewUrl would choose.
        return "VoteStartResponse{" +
                "endAuto=" + endAuto +
                ", duration=" + duration +
                ", conferenceName='" + conferenceName + '\'' +
                ", voteType=" + voteType +
                ", webViewUrl='" + webViewUrl + '\'' +
                ", questionnaireId='" + questionnaireId + '\'' +
                ", meetingId='" + meetingId + '\'' +
                ", supportFace=" + supportFace +
                ", url='" + url + '\'' +
                ", conferenceNo='" + conferenceNo + '\'' +
                ", newWebViewUrl='" + newWebViewUrl + '\'' +
                ", processType='" + processType + '\'' +
                ", urlProp='" + urlProp + '\'' +
                ", newWebViewUrlProp='" + newWebViewUrlProp + '\'' +
                '}';
    }
}
