// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.model.BitmapDescriptor,
// a marker icon. Here it simply holds the Bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The real BitmapDescriptor has no getBitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
