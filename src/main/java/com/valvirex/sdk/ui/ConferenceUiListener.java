/*
 * One callback that asks the UI to show the conference for the given call id.
 */
package com.valvirex.sdk.ui;

/**
 * The UI side that shows the conference screen of a call.
 */
public interface ConferenceUiListener {

    void showConference(int callId);
}
