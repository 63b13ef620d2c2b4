/*
 * Twenty weather conditions as constants, with Unknown first so it takes ordinal 0.
 */
package com.melmevik.Serko.api.enums;

public enum WeatherConditions {
    Unknown, ChanceFlurries, ChanceRain, ChanceSleet, ChanceSnow, ChanceThunderstorms, Clear, Cloudy, Flurries, Fog, Haze, MostlyCloudy, MostlySunny, PartlyCloudy, PartlySunny, Rain, Sleet, Snow, Sunny, Thunderstorm
}
