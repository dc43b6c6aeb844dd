// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.model.LatLng,
// a point in degrees. Only what the app and the map stand-in use.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// The real LatLng clamps latitude and wraps longitude; here both stay as given.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
