package com.valvirex.sdk.model;

/**
 * A caption line of a meeting's speech recognition.
 */
public class AICaptionInfo {
}
