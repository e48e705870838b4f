// Stand-in for Google Maps' model.Marker (play-services-maps); the members are on c_2, its obfuscated name.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker extends c_2 {
    public Marker(MarkerOptions options, List<? extends c_2> owner) {
        super(options, owner);
    }
}
