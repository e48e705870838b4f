// Stand-in for Google Maps' OnMapReadyCallback under its obfuscated name e_2 (play-services-maps).
package com.google.android.gms.maps;

public interface e_2 extends OnMapReadyCallback {
}
