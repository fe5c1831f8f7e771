package com.baidu.mapapi.model;

/**
 * Stand-in for the Baidu Map Android SDK's LatLng, which no package registry serves: a point's
 * latitude and longitude, with only the members that this plugin uses.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
