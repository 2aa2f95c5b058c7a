package com.valvirex.sdk.model;

/**
 * Who came into or left a meeting.
 */
public class InOutMeetingInfo {
}
