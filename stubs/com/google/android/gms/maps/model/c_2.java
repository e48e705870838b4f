// Stand-in for Google Maps' model.Marker under its obfuscated name c_2 (play-services-maps).
package com.google.android.gms.maps.model;

import java.util.List;

public class c_2 {
    public final MarkerOptions options;
    public String title;
    public String snippet;
    private final List<? extends c_2> owner;

    public c_2(MarkerOptions options, List<? extends c_2> owner) {
        this.options = options;
        this.owner = owner;
    }

    /** getPosition() */
    public LatLng a() { return options.position; }

    /** remove() */
    public void c() { owner.remove(this); }

    /** setTitle(String) */
    public void e(String title) { this.title = title; }

    /** setSnippet(String) */
    public void f(String snippet) { this.snippet = snippet; }
}
