/*
 * Builds one log entry for upload: a list of event messages plus operator, time, source and
 * terminal fields. The constructor fills most of these fields itself. It stamps the current time,
 * maps the EventType enum to a string, fixes the OS type and log source, and reads the terminal id
 * and name from DeviceUtils once, so those values reflect the device at construction time.
 * EventMsgBean is the element type of the list; each one carries a message, a policy code and a
 * numeric risk status.
 */
package com.zentafen.kzt.ssologin.bean;

import com.zentafen.common.utils.DeviceUtils;

import java.util.List;

public class RiskUploadLogBean {

    /**
     * Only two constants. The constructor turns them into the strings kept in eventType.
     */
    public enum EventType {
        CLIENT, RISK,
    }

    public static class EventMsgBean {
        private String eventMsg;
        private String policyCode;
        /**
         * A primitive int, so the no-arg constructor leaves it at 0.
         */
        private int riskStatusCode;

        public EventMsgBean() {
        }

        public EventMsgBean(String eventMsg, String policyCode, int riskStatusCode) {
            this.eventMsg = eventMsg;
            this.policyCode = policyCode;
            this.riskStatusCode = riskStatusCode;
        }

        public String getEventMsg() {
            return eventMsg;
        }

        public String getPolicyCode() {
            return policyCode;
        }

        public int getRiskStatusCode() {
            return riskStatusCode;
        }

        public void setEventMsg(String eventMsg) {
            this.eventMsg = eventMsg;
        }

        public void setPolicyCode(String policyCode) {
            this.policyCode = policyCode;
        }

        public void setRiskStatusCode(int riskStatusCode) {
            this.riskStatusCode = riskStatusCode;
        }

        @Override
        public String toString() {
            return "EventMsgBean{" +
                    "eventMsg='" + eventMsg + '\'' +
                    ", policyCode='" + policyCode + '\'' +
                    ", riskStatusCode=" + riskStatusCode +
                    '}';
        }
    }

    private List<EventMsgBean> eventMsgList;
    private String eventType;
    private String logSource;
    private long operateId;
    private String operateName;
    private long operateTime;
    /**
     * Final and assigned only in the constructor, and it has no setter, so every instance reports
     * "Android".
     */
    private final String osType;
    private String terminalId;
    private String terminalType;

    public RiskUploadLogBean(List<EventMsgBean> eventMsgList, EventType type, long operateId, String operateName) {
        // Milliseconds since the epoch at the moment of construction, not at the moment of upload.
        // setOperateTime can overwrite it.
        this.operateTime = System.currentTimeMillis();
        this.osType = "Android";
        // CLIENT gives "clientLog" and RISK gives "riskLog". The enum has only those two values,
        // so the else branch runs only when type is null, giving "terminalLog".
        if (EventType.CLIENT == type)
            this.eventType = "clientLog";
        else if (EventType.RISK == type)
            this.eventType = "riskLog";
        else
            this.eventType = "terminalLog";

        this.logSource = "clientUpload";
        // The list is stored by reference, so later edits to the caller's list change this log
        // entry.
        this.eventMsgList = eventMsgList;
        this.operateId = operateId;
        this.operateName = operateName;
        // Both DeviceUtils values are read once here. A later change on the device is not
        // reflected unless setTerminalId or setTerminalType is called.
        this.terminalId = DeviceUtils.getDeviceId();
        this.terminalType = DeviceUtils.getDeviceName();
    }

    public List<EventMsgBean> getEventMsgList() {
        return eventMsgList;
    }

    public String getEventType() {
        return eventType;
    }

    public String getLogSource() {
        return logSource;
    }

    public long getOperateId() {
        return operateId;
    }

    public String getOperateName() {
        return operateName;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public String getOsType() {
        return osType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setEventMsgList(List<EventMsgBean> eventMsgList) {
        this.eventMsgList = eventMsgList;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setLogSource(String logSource) {
        this.logSource = logSource;
    }

    public void setOperateId(long operateId) {
        this.operateId = operateId;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    @Override
    public String toString() {
        return "UploadLogBean{" +
                "eventMsg='" + eventMsgList + '\'' +
                ", eventType='" + eventType + '\'' +
                ", logSource='" + logSource + '\'' +
                ", operateId=" + operateId +
                ", operateName='" + operateName + '\'' +
                ", operateTime=" + operateTime +
                ", terminalId='" + terminalId + '\'' +
                ", terminalType='" + terminalType + '\'' +
                '}';
    }
}
