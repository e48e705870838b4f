// Stand-in for android-maps-utils' PolyUtil under its obfuscated name c.a.b.a.c_2: point in polygon by ray casting.
package c.a.b.a;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class c_2 {
    /** containsLocation(point, polygon, geodesic); the polygon's edges are taken as straight lines in lat/lng. */
    public static boolean a(LatLng point, List<LatLng> polygon, boolean geodesic) {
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
