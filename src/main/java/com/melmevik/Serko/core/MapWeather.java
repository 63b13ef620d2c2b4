/*
 * Maps each weather condition to a drawable resource ID in three icon sets: large white, small
 * white and small black. The maps are built once when the class loads and held in public static
 * fields. Callers either index a map by the enum directly or, when they hold the condition as
 * text, call searchMap to find the icon by the key's string form. The three builder methods insert
 * the same twenty conditions in the same order, so a condition present in one set is present in
 * all.
 */
package com.melmevik.Serko.core;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.WeatherConditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapWeather {
    /**
     * Static initializers run in the order written, but each builder reads only resource constants
     * and never the other maps, so reordering these fields is harmless. The map instances are
     * plain LinkedHashMaps shared by every caller, so a put or remove on one is seen everywhere.
     */
    public static final Map<WeatherConditions, Integer> ForecastMapLarge = getForecastMapLarge();
    public static final Map<WeatherConditions, Integer> ForecastMapSmallWhite = getForecastMapSmallWhite();
    public static final Map<WeatherConditions, Integer> ForecastMapSmallBlack = getForecastMapSmallBlack();

    /**
     * Looks up an icon by text rather than by enum. It walks the entries in insertion order and
     * returns the first value whose key's toString() equals value exactly, case included. An
     * unmatched string yields null, not the Unknown icon, so callers must handle null themselves.
     * A null value throws NullPointerException at the first entry, and an empty map returns null.
     */
    public static Integer searchMap(Map<WeatherConditions, Integer> data, String value) {

        for (Map.Entry<WeatherConditions, Integer> item : data.entrySet()) {
            // The match is against toString(), so if the enum overrides toString() the accepted
            // strings change with it. Because entries are scanned in insertion order, finding Rain
            // takes fifteen comparisons across the twenty entries.
            if (value.equals(item.getKey().toString()))
                return item.getValue();
        }
        return null;
    }

    /**
     * Builds the large white set. LinkedHashMap keeps the insertion order below, which is the
     * order searchMap scans and the order any iteration over the map sees. A condition left out
     * here makes both searchMap and a direct get return null for it.
     */
    private static Map<WeatherConditions, Integer> getForecastMapLarge() {
        Map<WeatherConditions, Integer> forecastMap = new LinkedHashMap<>();
        forecastMap.put(WeatherConditions.ChanceFlurries, R.drawable.weather_chance_flurries_large_white);
        forecastMap.put(WeatherConditions.ChanceRain, R.drawable.weather_chance_rain_large_white);
        forecastMap.put(WeatherConditions.ChanceSleet, R.drawable.weather_chance_sleet_large_white);
        forecastMap.put(WeatherConditions.ChanceSnow, R.drawable.weather_chance_snow_large_white);
        forecastMap.put(WeatherConditions.ChanceThunderstorms, R.drawable.weather_chance_thunderstorms_large_white);
        forecastMap.put(WeatherConditions.Clear, R.drawable.weather_clear_large_white);
        forecastMap.put(WeatherConditions.Cloudy, R.drawable.weather_cloudy_large_white);
        forecastMap.put(WeatherConditions.Flurries, R.drawable.weather_flurries_large_white);
        forecastMap.put(WeatherConditions.Fog, R.drawable.weather_fog_large_white);
        forecastMap.put(WeatherConditions.Haze, R.drawable.weather_haze_large_white);
        forecastMap.put(WeatherConditions.MostlyCloudy, R.drawable.weather_mostly_cloudy_large_white);
        forecastMap.put(WeatherConditions.MostlySunny, R.drawable.weather_mostly_sunny_large_white);
        forecastMap.put(WeatherConditions.PartlyCloudy, R.drawable.weather_partly_cloudy_large_white);
        forecastMap.put(WeatherConditions.PartlySunny, R.drawable.weather_partly_sunny_large_white);
        forecastMap.put(WeatherConditions.Rain, R.drawable.weather_rain_large_white);
        forecastMap.put(WeatherConditions.Sleet, R.drawable.weather_sleet_large_white);
        forecastMap.put(WeatherConditions.Snow, R.drawable.weather_snow_large_white);
        forecastMap.put(WeatherConditions.Sunny, R.drawable.weather_sunny_large_white);
        // The singular Thunderstorm key maps to the plural thunderstorms drawable, and the two
        // small sets pair them the same way.
        forecastMap.put(WeatherConditions.Thunderstorm, R.drawable.weather_thunderstorms_large_white);
        // Unknown has its own icon in every set, but nothing here routes unmatched input to it.
        forecastMap.put(WeatherConditions.Unknown, R.drawable.weather_unknown_large_white);
        return forecastMap;
    }

    /**
     * Small white counterpart of the large set, with the same keys in the same order. Keep all
     * three builders in step when adding a condition.
     */
    private static Map<WeatherConditions, Integer> getForecastMapSmallWhite() {
        Map<WeatherConditions, Integer> forecastMap = new LinkedHashMap<>();
        forecastMap.put(WeatherConditions.ChanceFlurries, R.drawable.weather_chance_flurries_small_white);
        forecastMap.put(WeatherConditions.ChanceRain, R.drawable.weather_chance_rain_small_white);
        forecastMap.put(WeatherConditions.ChanceSleet, R.drawable.weather_chance_sleet_small_white);
        forecastMap.put(WeatherConditions.ChanceSnow, R.drawable.weather_chance_snow_small_white);
        forecastMap.put(WeatherConditions.ChanceThunderstorms, R.drawable.weather_chance_thunderstorms_small_white);
        forecastMap.put(WeatherConditions.Clear, R.drawable.weather_clear_small_white);
        forecastMap.put(WeatherConditions.Cloudy, R.drawable.weather_cloudy_small_white);
        forecastMap.put(WeatherConditions.Flurries, R.drawable.weather_flurries_small_white);
        forecastMap.put(WeatherConditions.Fog, R.drawable.weather_fog_small_white);
        forecastMap.put(WeatherConditions.Haze, R.drawable.weather_haze_small_white);
        forecastMap.put(WeatherConditions.MostlyCloudy, R.drawable.weather_mostly_cloudy_small_white);
        forecastMap.put(WeatherConditions.MostlySunny, R.drawable.weather_mostly_sunny_small_white);
        forecastMap.put(WeatherConditions.PartlyCloudy, R.drawable.weather_partly_cloudy_small_white);
        forecastMap.put(WeatherConditions.PartlySunny, R.drawable.weather_partly_sunny_small_white);
        forecastMap.put(WeatherConditions.Rain, R.drawable.weather_rain_small_white);
        forecastMap.put(WeatherConditions.Sleet, R.drawable.weather_sleet_small_white);
        forecastMap.put(WeatherConditions.Snow, R.drawable.weather_snow_small_white);
        forecastMap.put(WeatherConditions.Sunny, R.drawable.weather_sunny_small_white);
        forecastMap.put(WeatherConditions.Thunderstorm, R.drawable.weather_thunderstorms_small_white);
        forecastMap.put(WeatherConditions.Unknown, R.drawable.weather_unknown_small_white);
        return forecastMap;
    }

    /**
     * Small black counterpart, again with the same twenty keys in the same order as the other two
     * builders.
     */
    private static Map<WeatherConditions, Integer> getForecastMapSmallBlack() {
        Map<WeatherConditions, Integer> forecastMap = new LinkedHashMap<>();
        forecastMap.put(WeatherConditions.ChanceFlurries, R.drawable.weather_chance_flurries_small_black);
        forecastMap.put(WeatherConditions.ChanceRain, R.drawable.weather_chance_rain_small_black);
        forecastMap.put(WeatherConditions.ChanceSleet, R.drawable.weather_chance_sleet_small_black);
        forecastMap.put(WeatherConditions.ChanceSnow, R.drawable.weather_chance_snow_small_black);
        forecastMap.put(WeatherConditions.ChanceThunderstorms, R.drawable.weather_chance_thunderstorms_small_black);
        forecastMap.put(WeatherConditions.Clear, R.drawable.weather_clear_small_black);
        forecastMap.put(WeatherConditions.Cloudy, R.drawable.weather_cloudy_small_black);
        forecastMap.put(WeatherConditions.Flurries, R.drawable.weather_flurries_small_black);
        forecastMap.put(WeatherConditions.Fog, R.drawable.weather_fog_small_black);
        forecastMap.put(WeatherConditions.Haze, R.drawable.weather_haze_small_black);
        forecastMap.put(WeatherConditions.MostlyCloudy, R.drawable.weather_mostly_cloudy_small_black);
        forecastMap.put(WeatherConditions.MostlySunny, R.drawable.weather_mostly_sunny_small_black);
        forecastMap.put(WeatherConditions.PartlyCloudy, R.drawable.weather_partly_cloudy_small_black);
        forecastMap.put(WeatherConditions.PartlySunny, R.drawable.weather_partly_sunny_small_black);
        forecastMap.put(WeatherConditions.Rain, R.drawable.weather_rain_small_black);
        forecastMap.put(WeatherConditions.Sleet, R.drawable.weather_sleet_small_black);
        forecastMap.put(WeatherConditions.Snow, R.drawable.weather_snow_small_black);
        forecastMap.put(WeatherConditions.Sunny, R.drawable.weather_sunny_small_black);
        forecastMap.put(WeatherConditions.Thunderstorm, R.drawable.weather_thunderstorms_small_black);
        forecastMap.put(WeatherConditions.Unknown, R.drawable.weather_unknown_small_black);
        return forecastMap;
    }
}
