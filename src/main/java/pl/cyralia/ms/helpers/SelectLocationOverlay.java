/*
 * Map overlay that marks the point the user taps and hands its coordinates to the owning
 * PickLocationOnMapActivity. Each tap clears the marker list, adds one marker at the tapped point
 * and writes latitude and longitude in degrees into the activity's fields.
 */
package pl.cyralia.ms.helpers;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import pl.cyralia.ms.activities.PickLocationOnMapActivity;

public class SelectLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	PickLocationOnMapActivity activity;

	public SelectLocationOverlay(Drawable defaultMarker,PickLocationOnMapActivity _a) {
		super(boundCenterBottom(defaultMarker));
		activity = _a;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Log.i("onTap:", (p.getLatitudeE6() / 1E6) + "," + (p.getLongitudeE6() /1E6 ));
		mOverlays.clear();
		mOverlays.add(new OverlayItem(p, null, null));
		populate();
		// Dividing microdegrees by 1E6 gives degrees: 21300000 becomes 21.3.
		activity.latitude = p.getLatitudeE6() / 1E6;
		activity.longitude = p.getLongitudeE6() / 1E6;
		
		// The tap is passed on to the base overlay, and its result is returned.
		return super.onTap(p, mapView);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
