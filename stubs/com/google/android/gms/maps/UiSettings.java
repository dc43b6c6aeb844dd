// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.UiSettings.
// It only keeps whether the zoom controls were asked for; the stand-in map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
