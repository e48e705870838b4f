// Stand-in for Google Maps' model.BitmapDescriptor (play-services-maps): the resource id of a marker icon.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
