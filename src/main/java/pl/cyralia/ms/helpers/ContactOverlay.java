/*
 * Map overlay that marks the point the user taps and hands its coordinates to the owning
 * MapContactActivity. A tap clears the marker list, adds one marker at the tapped point, writes
 * latitude and longitude in degrees into the activity's fields and changes the background of the
 * activity's setMap button.
 */
package pl.cyralia.ms.helpers;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import pl.cyralia.ms.activities.MapContactActivity;
import pl.cyralia.ms.rytwiany.R;

public class ContactOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	MapContactActivity activity;

	public ContactOverlay(Drawable defaultMarker,MapContactActivity _a) {
		// boundCenterBottom sets the marker bounds so the bottom centre of the drawable sits on
		// the geo point.
		super(boundCenterBottom(defaultMarker));
		activity = _a;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees: 50600000 becomes 50.6.
		Log.i("onTap:", (p.getLatitudeE6() / 1E6) + "," + (p.getLongitudeE6() /1E6 ));
		mOverlays.clear();
		
		mOverlays.add(new OverlayItem(p, null, null));
		// populate has to follow every change to mOverlays so the overlay reads size and
		// createItem again.
		populate();
		activity.latitude = p.getLatitudeE6() / 1E6;
		activity.longitude = p.getLongitudeE6() / 1E6;
		
		Button location = (Button)activity.findViewById(R.id.setMap);
		
		location.setBackgroundResource(R.drawable.oznacznamapiea);
		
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
