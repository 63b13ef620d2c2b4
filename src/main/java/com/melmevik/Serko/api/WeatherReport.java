/*
 * Groups daily weather reports with the units their temperatures and wind speeds share.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class WeatherReport {
    public String temperatureUnits;
    public List<WeatherDayReport> days;
    public String windspeedUnits;


}
