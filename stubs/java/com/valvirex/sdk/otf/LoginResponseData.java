// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): what a login returns.
package com.valvirex.sdk.otf;

public class LoginResponseData {
    private final String callNumber;
    private final long userId;
    private final String displayName;

    public LoginResponseData(String callNumber, long userId, String displayName) {
        this.callNumber = callNumber;
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getCallNumber() {
        return callNumber;
    }

    @Override
    public String toString() {
        return "LoginResponseData{callNumber=" + callNumber + ", userId=" + userId + ", displayName=" + displayName + "}";
    }
}
