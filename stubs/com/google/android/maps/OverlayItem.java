// Stand-in for the Google Maps add-on, Maps API v1: com.google.android.maps.OverlayItem,
// one item of an ItemizedOverlay. Only what the leftover overlays need.
package com.google.android.maps;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public String getTitle() {
		return mTitle;
	}
}
