// Stand-in for Google Maps' model.Marker (play-services-maps): its options, title and snippet;
// remove() takes it off the map that made it.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    public final MarkerOptions options;
    public String title;
    public String snippet;
    private final List<? extends Marker> owner;

    public Marker(MarkerOptions options, List<? extends Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() { return options.position; }

    public void remove() { owner.remove(this); }

    public void setTitle(String title) { this.title = title; }

    public void setSnippet(String snippet) { this.snippet = snippet; }
}
