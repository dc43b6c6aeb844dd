// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.model.Marker,
// a marker on a GoogleMap. It keeps what its MarkerOptions gave it; showInfoWindow() asks its map to
// build the info window (through the map's InfoWindowAdapter) and show it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * The real Marker has no public constructor and no getIcon.
 */
public final class Marker {

	private final GoogleMap map;
	private final String id;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker only. */
	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The icon given in its MarkerOptions, or null for the default marker; the map's view draws it. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
