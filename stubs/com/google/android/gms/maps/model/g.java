// Stand-in for Google Maps' model.PolygonOptions under its obfuscated name g (play-services-maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class g {
    public final List<LatLng> points = new ArrayList<>();
    public int fillColor;

    /** addAll(Iterable<LatLng>) */
    public g g(Iterable<LatLng> latLngs) {
        for (LatLng p : latLngs) points.add(p);
        return this;
    }

    /** fillColor(int) */
    public g h(int color) {
        fillColor = color;
        return this;
    }
}
