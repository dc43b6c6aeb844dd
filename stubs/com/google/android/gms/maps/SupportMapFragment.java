// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.SupportMapFragment,
// the map fragment for support-v4 FragmentActivities, declared in layouts as
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../>.
// Its view is a plain surface that stands for the map (see GoogleMap); a click on the fragment's view
// (getView(), the view with the fragment's id) is a click on the map. getMap() gives the map at once,
// also before the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);
	private View mapView;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = map.createView(getActivity());
		return mapView;
	}

	/** The fragment's view may be a frame around the map's view; a click on it is a click on the map. */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view != mapView) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapView.performClick();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.destroyView();
		mapView = null;
	}

	/**
	 * The real getMap() gives null until the fragment's view and the map are ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
