package com.google.android.gms.maps;

// Stand-in for Play services' OnMapReadyCallback: Play services is a host program of the device.
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
