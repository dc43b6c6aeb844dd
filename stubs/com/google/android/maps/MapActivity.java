// Stand-in for the Google Maps add-on, Maps API v1: com.google.android.maps.MapActivity.
// Only what the leftover activities/MapContactActivityCOPY needs to compile; nothing starts it.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
