// Stand-in for Google Maps' model.CameraPosition (play-services-maps); b = target, c = zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng b;
    public final float c;

    public CameraPosition(LatLng target, float zoom) {
        b = target;
        c = zoom;
    }
}
