/*
 * Holds a city name with two coordinate strings, cityLat and cityLog, set by the constructor and
 * left public.
 */
package com.weather.clock.LiveClockWeather.models;

public class HistoryData {

    public String cityName;
    public String cityLat;
    public String cityLog;

    public HistoryData(String cityName, String cityLat, String cityLog) {
        this.cityName = cityName;
        this.cityLat = cityLat;
        this.cityLog = cityLog;
    }
}
