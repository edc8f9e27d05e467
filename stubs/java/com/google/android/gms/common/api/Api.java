package com.google.android.gms.common.api;

// Stand-in for Play services' Api: Play services is a host program of the device. Names an API a client asks for.
public final class Api {
}
