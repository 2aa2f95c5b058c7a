/*
 * Holds the statistics in three untyped maps, so readers must know the keys and cast the values.
 * There is no constructor, and any map that was never filled stays null.
 */
package com.valvirex.module.call.data;

import java.util.Map;

/**
 * Call statistics: the network figures, and for people and content the lists of received and sent
 * audio and video streams (audioRxInfo, audioTxInfo, videoRxInfo, videoTxInfo).
 */
public class NewStatisticsInfo {

    public Map<String, Object> content;
    public Map<String, Object> networkInfo;
    public Map<String, Object> people;
}
