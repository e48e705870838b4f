// Stand-in for Google Maps' GoogleMap under its obfuscated name c_2 (play-services-maps).
package com.google.android.gms.maps;

public class c_2 extends GoogleMap {
}
