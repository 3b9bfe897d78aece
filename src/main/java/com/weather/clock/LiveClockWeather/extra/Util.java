package com.weather.clock.LiveClockWeather.extra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Util {

    /**
     * Formats the instant in the given zone, or in the device's zone while no zone id is saved.
     */
    public static String getDateNew(long milliSeconds, String dateFormat, String zoneId) {
        // The pattern follows SimpleDateFormat, and an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        if (zoneId != null) {
            // An unknown zone id gives GMT, not an error.
            formatter.setTimeZone(TimeZone.getTimeZone(zoneId));
        }
        return formatter.format(new Date(milliSeconds));
    }
}
