/*
 * Holds one day's weather forecast, with its date kept as a string trimmed on set.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.core.UtilsText;

public class WeatherDayReport {
    public Range temperature;
    public String conditions;
    private String date;
    public String description;
    public Range windSpeed;
    public String windDirection;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
//        Keeps only the first 23 characters of the incoming date
        if (!UtilsText.isEmpty(date)) {
            // A 25-character date becomes its first 23 characters; shorter dates are kept whole.
            if (date.length() >= 23) {
                date = date.substring(0, 23);
            }
        }
        this.date = date;
    }
}
