/*
 * Analytics event payload with activity identity fields, UTC start and end strings, and a metadata
 * map that starts empty.
 */
package com.melmevik.Serko.api.requests;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReqObj {

    public String activityCode;
    public String activityId;
    public String activityName;
    public String endDateTimeUtc;
    public Map<String, String> metadata = new HashMap<>();
    public String startDateTimeUtc;
}
