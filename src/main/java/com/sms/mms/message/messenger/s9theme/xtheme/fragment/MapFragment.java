/*
 * Shows a Google map in a child SupportMapFragment, centres it on the device's last known location
 * when fine-location permission is granted, and lets the user share that location. When the map is
 * ready, onMapReady reads the location and animates the camera. Without permission,
 * updateLocationUI asks MainActivity to request it, and a LocationPermissionRequestMessageEvent
 * then reads the location again. Tapping the share row posts a
 * ShareLocationWithGoogleMapMessageEvent carrying lastKnownLocation. The fragment receives
 * EventBus events from onViewCreated until onDestroyView.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment;

import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery.IncomingSmsReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {
    private ImageView imv_share_location;
    private LinearLayout ll_share_location_container;

    private GoogleMap googleMap;
    private LatLng mDefaultLocation = null;
    /**
     * Null until a location has been read, or when no fix exists; while it is null, the share
     * click and the camera move do nothing.
     */
    private LatLng lastKnownLocation;
    /**
     * Zoom level used by moveCameraToCurrentLocation.
     */
    public static int DEFAULT_ZOOM = 16;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // The map is a child fragment declared in the layout under R.id.map; getMapAsync calls
        // onMapReady later, so googleMap stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ll_share_location_container = (LinearLayout) rootView.findViewById(R.id.ll_share_location_container);
        ll_share_location_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any location is known posts nothing.
                if (lastKnownLocation != null) {
                    EventBus.getDefault().post(new ShareLocationWithGoogleMapMessageEvent(lastKnownLocation));
                }
            }
        });
        imv_share_location = (ImageView) rootView.findViewById(R.id.imv_share_location);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so the subscriber methods run only
        // while the view exists.
        EventBus.getDefault().register(this);

        try {
            // The icon is read from the file at theme_path + "ic_send_location_map.png"; any
            // exception is printed and the image view is left unchanged.
            String theme_path = ContextSessionData.getInstance().theme_path;
            Uri uri = Uri.fromFile(new File(theme_path + "ic_send_location_map" + ".png"));
            Glide.with(getContext()).load(uri).into(imv_share_location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Location is read here when permission is already granted; a later grant reads it in
        // onMessageEvent(LocationPermissionRequestMessageEvent).
        if (isLocationPermissionGrant()) {
            lastKnownLocation = getLastKnownLocation();
            Ultility.log("lastknownlocation = " + lastKnownLocation);
            moveCameraToCurrentLocation();
        }

        updateLocationUI();
    }

    private void updateLocationUI() {
        // Guards calls that arrive before onMapReady has stored the map.
        if (googleMap == null) {
            return;
        }
        try {
            // With permission, this enables the my-location dot and button; without it, both are
            // turned off and MainActivity is asked to request permission. setMyLocationEnabled
            // throws SecurityException when permission is missing, and that is caught here.
            if (isLocationPermissionGrant()) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                ((MainActivity)getActivity()).getLocationPermission();
            }
        } catch (SecurityException e)  {
        }
    }

    public boolean isLocationPermissionGrant() {
        // Only ACCESS_FINE_LOCATION is checked; coarse permission alone counts as not granted.
        int result = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        // Each incoming SMS event refreshes the location controls, which requests permission again
        // if it is still missing.
        updateLocationUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationPermissionRequestMessageEvent event) {
        // Re-reads the location, moves the camera and refreshes the controls for the current
        // permission state.
        lastKnownLocation = getLastKnownLocation();
        moveCameraToCurrentLocation();
        updateLocationUI();
    }

    public static class LocationPermissionRequestMessageEvent {

    }

    private LatLng getLastKnownLocation() {
        // Returns the fused provider's cached fix through MainActivity's mGoogleApiClient; it may
        // be null when no fix is available.
        Location lastLocation = LocationServices.FusedLocationApi
                .getLastLocation(((MainActivity)getActivity()).mGoogleApiClient);

        if (lastLocation == null) {
            return null;
        } else {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    public void moveCameraToCurrentLocation() {
        if (lastKnownLocation != null) {
            // Example: the camera animates to zoom 16 centred on lastKnownLocation, keeping its
            // bearing and tilt at the builder defaults.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .zoom(DEFAULT_ZOOM)
                    .target(lastKnownLocation)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * EventBus payload for the share tap; latLng is the location at the moment of the tap.
     */
    public static class ShareLocationWithGoogleMapMessageEvent {
        LatLng latLng;

        public ShareLocationWithGoogleMapMessageEvent(LatLng latLng) {
            this.latLng = latLng;
        }
    }
}
