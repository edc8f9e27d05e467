package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

// Stand-in for Play services' GoogleMap: Play services is a host program of the device. Keeps its camera
// and my-location settings and writes the camera target on its plain view.
public class GoogleMap {
    private final TextView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    /**
     * Sets the camera at once, while Play services animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        show();
    }

    private void show() {
        String target = cameraPosition == null ? "" : cameraPosition.target.latitude + ", " + cameraPosition.target.longitude;
        view.setText(myLocationEnabled ? "\u25CE " + target : target);
    }
}
