/*
 * Picks the API host. The private cloud address wins whenever private cloud mode is on; otherwise
 * a static flag chooses between the test and production hosts.
 */
package com.valvirex.sdk;

import android.utils.PrivateCloudUtils;

public class ApiHostSelector {

    /**
     * This process-wide flag is ignored while private cloud mode is active.
     */
    private static boolean testServer = false;

    public static void setTestServer(boolean testServer){
        ApiHostSelector.testServer = testServer;
    }

    public static String getApiHost(){
        return PrivateCloudUtils.isPrivateCloudMode() ? PrivateCloudUtils.getPrivateCloudAddress() : (testServer ? "txdev-sdkapi.meeting.example" : "sdkapi.meeting.example");
    }
}
