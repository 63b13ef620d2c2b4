/*
 * Metadata subtype carrying a weather report with its category, supplier and key.
 */
package com.melmevik.Serko.api;

public class WeatherMetadata extends Metadata {
    public String category;
    public WeatherReport weatherReport;
    public String supplier;
    public Object key;
    public String dataType;
}
