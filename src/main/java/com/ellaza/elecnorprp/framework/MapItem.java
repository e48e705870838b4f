/*
 * Map cluster item with a fixed LatLng built from latitude and longitude, a settable index and an
 * optional data payload that is null until set.
 */
package com.ellaza.elecnorprp.framework;

import com.google.android.gms.maps.model.LatLng;

public class MapItem implements com.google.maps.android.clustering.ClusterItem {
	private final LatLng	position;
	private int				index;
	private Object			data	= null;

	public MapItem(double lat, double lng) {
		position = new LatLng(lat, lng);
	}

	
	public int getIndex() {
		return index;
	}

	public Object getData() {
		return data;
	}
	
	@Override
	public LatLng getPosition() {
		return position;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	
	public void setData(Object data) {
		this.data = data;
	}
	
}
