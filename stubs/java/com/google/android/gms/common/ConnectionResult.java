package com.google.android.gms.common;

// Stand-in for Play services' ConnectionResult: Play services is a host program of the device. The
// stand-in client never fails, so nothing makes one.
public class ConnectionResult {
}
