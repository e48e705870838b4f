// Stand-in for android-maps-utils' ClusterItem under its obfuscated name c.a.b.a.h.b_2.
package c.a.b.a.h;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    /** getPosition() */
    LatLng c();
}
