package com.weather.clock.LiveClockWeather.models;

import java.util.ArrayList;

/**
 * Gson target for the daily forecast reply: one List entry a day, today first.
 */
public class DailyWeatherModels {
    private String cod;
    /**
     * Gson leaves this null when the reply has no list, as an error reply does.
     */
    private ArrayList<List> list;

    public String getCod() {
        return cod;
    }

    public ArrayList<List> getList() {
        return list;
    }

    public static class List {
        private String dt;
        private Temp temp;
        /**
         * Daily and current replies share this icon type, so both map to drawables the same way.
         */
        private ArrayList<SingleWeatherModel.Weather> weather;

        /**
         * The day in Unix seconds.
         */
        public String getDt() {
            return dt;
        }

        public Temp getTemp() {
            return temp;
        }

        public ArrayList<SingleWeatherModel.Weather> getWeather() {
            return weather;
        }
    }

    /**
     * The day's lowest and highest temperature in degrees Celsius.
     */
    public static class Temp {
        /**
         * Kept as text; the tests expect each day shown as the mean of min and max, in Fahrenheit.
         */
        private String min;
        private String max;

        public String getMin() {
            return min;
        }

        public String getMax() {
            return max;
        }
    }
}
