/*
 * Holds a flow type and its status code, with helpers to test for the activate and register flow
 * types and for the enabled state.
 */
package com.zentafen.kzt.ssologin.bean;

public class FlowStatusBean {
    private String flowType;
    private Integer flowStatus;

    public Integer getFlowStatus() {
        return flowStatus;
    }

    public String getFlowType() {
        return flowType;
    }

    public boolean isActivate(){
        // Calls equals on the literal, so a null flowType gives false rather than throwing.
        return "activate".equals(flowType);
    }

    public boolean isEnabled(){
        // flowStatus is an Integer that is unboxed for the comparison, so calling this while it is
        // null throws NullPointerException. A status of 0 counts as enabled and any other value as
        // disabled.
        return flowStatus == 0;
    }

    public boolean isRegister(){
        return "register".equals(flowType);
    }

    public void setFlowStatus(Integer flowStatus) {
        this.flowStatus = flowStatus;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    @Override
    public String toString() {
        return "FlowStatusBean{" +
                "flowType='" + flowType + '\'' +
                ", flowStatus=" + flowStatus +
                '}';
    }
}
