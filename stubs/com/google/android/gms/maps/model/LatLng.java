// Stand-in for Google Maps' model.LatLng (play-services-maps); b = latitude, c = longitude.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double b;
    public final double c;

    public LatLng(double latitude, double longitude) {
        b = latitude;
        c = longitude;
    }
}
