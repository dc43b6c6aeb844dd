// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.CameraUpdate,
// a change of the camera made by CameraUpdateFactory: a new target, a new zoom, or both
// (null where the update leaves that part as it is).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
