// Stand-in for Google Maps' GoogleMap (play-services-maps): draws nothing; keeps the markers,
// polygons, camera, map type and listeners it is given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<Marker> markers = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f);
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public OnMapClickListener onMapClickListener;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolygon(PolygonOptions polygon) { polygons.add(polygon); }

    /**
     * Applies at once, as moveCamera does; Google Maps animates over time.
     */
    public void animateCamera(CameraUpdate update) { camera = update.apply(camera); }

    public void moveCamera(CameraUpdate update) { camera = update.apply(camera); }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /**
     * No permission check here; Google Maps throws SecurityException without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** Nothing to render, so the map counts as loaded on the next main-looper turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
}
