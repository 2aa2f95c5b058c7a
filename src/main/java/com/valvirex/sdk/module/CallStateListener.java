package com.valvirex.sdk.module;

/**
 * Listener the call module keeps for call state changes (it does not call it yet).
 */
public interface CallStateListener {
}
