/*
 * A bare MapActivity subclass that only reports that no route is shown.
 */
package pl.cyralia.ms.activities;

import com.google.android.maps.MapActivity;

public class MapContactActivityCOPY extends MapActivity {

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
