// Stand-in for the Google Maps add-on, Maps API v1: com.google.android.maps.MapView.
// Only a parameter type of the leftover overlays' onTap(GeoPoint, MapView); it shows no map.
package com.google.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {

	public MapView(Context context) {
		super(context);
	}
}
