package com.valvirex.module.call.data;

import java.util.List;
import java.util.Map;

/**
 * Call statistics: one entry per content and people stream, and the network figures.
 */
public class NewStatisticsInfo {

    public List<Map<String, Object>> content;
    public Map<String, Object> networkInfo;
    public List<Map<String, Object>> people;
}
