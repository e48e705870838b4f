// Stand-in for Google Maps' GoogleMap (play-services-maps): draws nothing; keeps the markers,
// polygons, camera, map type and listeners it is given. Obfuscated member names as the app calls them.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.g;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<Marker> markers = new ArrayList<>();
    public final List<g> polygons = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f);
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public f_2 onMapClickListener;

    /** OnMapLoadedCallback */
    public interface e_2 {
        void f();
    }

    /** OnMapClickListener */
    public interface f_2 {
        void o(LatLng latLng);
    }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** addPolygon(PolygonOptions) */
    public void b(g polygon) { polygons.add(polygon); }

    /** animateCamera(CameraUpdate) */
    public void c(CameraUpdate update) { camera = update.apply(camera); }

    /** moveCamera(CameraUpdate) */
    public void h(CameraUpdate update) { camera = update.apply(camera); }

    /** clear() */
    public void d() {
        markers.clear();
        polygons.clear();
    }

    /** setMyLocationEnabled(boolean) */
    public void i(boolean enabled) { myLocationEnabled = enabled; }

    /** setMyLocationEnabled(boolean) */
    public void l(boolean enabled) { myLocationEnabled = enabled; }

    /** setOnMapLoadedCallback: nothing to render, so the map counts as loaded on the next main-looper turn. */
    public void p(final e_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.f();
            }
        });
    }

    /** setOnMapClickListener */
    public void q(f_2 listener) { onMapClickListener = listener; }
}
