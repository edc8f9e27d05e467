package com.google.android.gms.maps;

// Stand-in for Play services' UiSettings: Play services is a host program of the device. Keeps the
// my-location button setting.
public class UiSettings {
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
