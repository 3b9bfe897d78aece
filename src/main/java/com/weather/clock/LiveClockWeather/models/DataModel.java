/*
 * Pairs a display name with an int icon, both public and mutable.
 */
package com.weather.clock.LiveClockWeather.models;

public class DataModel {
    public int icon;
    public  String name;

    public DataModel(String name,int icon){
        this.icon=icon;
        this.name=name;
    }
}
