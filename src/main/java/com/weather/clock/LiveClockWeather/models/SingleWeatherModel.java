package com.weather.clock.LiveClockWeather.models;

import java.util.ArrayList;

/**
 * Gson target for the current-weather reply; every value stays a String, as the callers parse
 * each one themselves.
 */
public class SingleWeatherModel {
    /**
     * Gson reads a JSON number into a String field too, so cod 200 arrives as "200".
     */
    private String cod;
    /**
     * A field absent from the reply stays null, as on an error reply that carries only cod and
     * message.
     */
    private String name;
    private String dt;
    private Coord coord;
    private Wind wind;
    /**
     * The tests expect the first entry's icon on the current-weather view.
     */
    private ArrayList<Weather> weather;

    public String getCod() {
        return cod;
    }

    public String getName() {
        return name;
    }

    /**
     * Observation time in Unix seconds.
     */
    public String getDt() {
        return dt;
    }

    public Coord getCoord() {
        return coord;
    }

    public Wind getWind() {
        return wind;
    }

    public ArrayList<Weather> getWeather() {
        return weather;
    }

    public static class Coord {
        private String lat;
        private String lon;

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }
    }

    /**
     * Speed in metres per second, direction in degrees.
     */
    public static class Wind {
        private String speed;
        private String deg;

        public String getSpeed() {
            return speed;
        }

        public String getDeg() {
            return deg;
        }
    }

    /**
     * Holds the icon code, such as "01d", that names drawable bg_01d; the daily forecast uses it
     * too.
     */
    public static class Weather {
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
