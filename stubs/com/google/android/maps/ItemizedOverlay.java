// Stand-in for the Google Maps add-on, Maps API v1: com.google.android.maps.ItemizedOverlay,
// a list of items drawn with a default marker. Only what the leftover overlays (helpers/MapOverlays,
// ContactOverlay, SelectLocationOverlay) need to compile; nothing makes one, and no map draws it.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the drawable's bounds so that the middle of its bottom edge is the point it marks. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	/** Reads the items again through size() and createItem(int). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** An item was tapped; false: not handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** The map was tapped at p; this stand-in finds no item there, so false: not handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		// The real one hit-tests its items and calls onTap(int) for the one tapped.
		return false;
	}
}
