package com.weather.clock.LiveClockWeather.extra;

/**
 * One row of weather.csv: the latitude in the first row, the longitude in the second.
 */
public class CsvModel {
    /**
     * Kept as read and trimmed; callers parse the number.
     */
    private String strValue;

    public CsvModel(String strValue) {
        this.strValue = strValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
