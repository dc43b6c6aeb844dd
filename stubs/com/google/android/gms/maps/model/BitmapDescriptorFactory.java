// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.model.BitmapDescriptorFactory.
// Only fromBitmap, the one factory method the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
