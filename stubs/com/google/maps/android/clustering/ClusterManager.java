// Stand-in for android-maps-utils' clustering.ClusterManager (com.google.maps.android): keeps the items it is given.
package com.google.maps.android.clustering;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager {
    public final List<ClusterItem> items = new ArrayList<>();

    public void addItem(ClusterItem item) { items.add(item); }
}
