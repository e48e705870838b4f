// Stand-in for android-maps-utils' PolyUtil (com.google.maps.android): point in polygon by ray casting.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class PolyUtil {
    /** The polygon's edges are taken as straight lines in lat/lng. */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng p = polygon.get(i), q = polygon.get(j);
            if ((p.latitude > point.latitude) != (q.latitude > point.latitude)
                    && point.longitude < (q.longitude - p.longitude) * (point.latitude - p.latitude) / (q.latitude - p.latitude) + p.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
