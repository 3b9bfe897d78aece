package com.weather.clock.LiveClockWeather.extra;

public class TempUnitConverter {

    /**
     * Degrees Celsius, as the weather service sends them, to degrees Fahrenheit; 20.6 gives 69.08.
     */
    public static Double convertToFahrenheit(String celsius) {
        // A non-numeric string throws NumberFormatException, and null throws NullPointerException.
        return Double.parseDouble(celsius) * 9 / 5 + 32;
    }
}
