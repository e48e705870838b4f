// Stand-in for android-maps-utils' clustering.ClusterItem (com.google.maps.android).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
