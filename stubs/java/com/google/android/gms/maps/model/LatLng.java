package com.google.android.gms.maps.model;

// Stand-in for Play services' LatLng: Play services is a host program of the device.
public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Keeps both values as given; Play services clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
