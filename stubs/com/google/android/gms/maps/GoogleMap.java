// Stand-in for the Google Maps Android API v2 (Play services): com.google.android.gms.maps.GoogleMap.
// A plain map that keeps its markers, its camera (target and zoom), its map type and its listeners.
// Its view (made by SupportMapFragment) is a flat surface that draws the markers around the camera
// target with a simple linear projection. A tap on that view reaches the OnMapClickListener with the
// point under the tap (view.performClick() without a position taps the centre, i.e. the camera target).
// Marker.showInfoWindow() builds the info window through the InfoWindowAdapter (getInfoWindow, then
// getInfoContents in a default frame), shows it in the map's view, and a click on it reaches the
// OnInfoWindowClickListener with the marker. Camera moves and animations take effect at once.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private OnMapClickListener onMapClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private MapSurface view;
	private View infoWindowView;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
		invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.add(marker);
		invalidate();
		return marker;
	}

	/** The markers on the map, in the order they were added (emptied by clear()). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		if (update.zoom != null)
			cameraZoom = update.zoom;
		invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * durationMs is ignored, and onFinish runs before this returns while onCancel never runs. The
	 * real map animates for durationMs, then calls onFinish, or onCancel if the animation is
	 * interrupted.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/**
	 * The real GoogleMap has no getCameraTarget, getCameraZoom, getMarkers or getInfoWindowView;
	 * it gives target and zoom through getCameraPosition().
	 */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** The info window now shown (the view inside the map's view), or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/**
	 * What Marker.showInfoWindow() does: builds the marker's info window and shows it in the map's
	 * view in place of any other one.
	 */
	public void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		Context context = context();
		if (context == null)
			return;
		View window = null;
		View contents = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				contents = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null && contents == null && marker.getTitle() != null)
			contents = defaultContents(context, marker);
		if (window == null && contents == null)
			return;
		FrameLayout frame = new InfoWindowFrame(context);
		if (window != null) {
			frame.addView(window);
		} else {
			// the default frame around the contents
			frame.setBackgroundColor(Color.WHITE);
			int pad = dp(context, 8);
			frame.setPadding(pad, pad, pad, pad);
			frame.addView(contents);
		}
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindowView = frame;
		// The window is centred in the map's view here; the real info window sits above its
		// marker.
		if (view != null)
			view.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private void hideInfoWindow() {
		if (infoWindowView != null && view != null)
			view.removeView(infoWindowView);
		infoWindowView = null;
	}

	private View defaultContents(Context context, Marker marker) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setText(marker.getTitle());
		box.addView(title);
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(context);
			snippet.setTextColor(Color.DKGRAY);
			snippet.setText(marker.getSnippet());
			box.addView(snippet);
		}
		return box;
	}

	/** A tap on the map's view at (x, y) in its pixels. */
	private void click(float x, float y) {
		hideInfoWindow();
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(fromScreen(x, y));
	}

	// Linear projection around the camera target: at zoom z one density-independent pixel spans
	// 360 / (256 * 2^z) degrees of longitude, and that times cos(latitude) degrees of latitude.
	private double degreesPerPixel() {
		float density = view.getResources().getDisplayMetrics().density;
		return 360.0 / (256.0 * Math.pow(2, cameraZoom)) / density;
	}

	private LatLng fromScreen(float x, float y) {
		double d = degreesPerPixel();
		double lon = cameraTarget.longitude + (x - view.getWidth() / 2f) * d;
		double lat = cameraTarget.latitude - (y - view.getHeight() / 2f) * d
				* Math.cos(Math.toRadians(cameraTarget.latitude));
		return new LatLng(lat, lon);
	}

	private float[] toScreen(LatLng p) {
		double d = degreesPerPixel();
		float x = (float) (view.getWidth() / 2f + (p.longitude - cameraTarget.longitude) / d);
		float y = (float) (view.getHeight() / 2f - (p.latitude - cameraTarget.latitude)
				/ (d * Math.cos(Math.toRadians(cameraTarget.latitude))));
		return new float[] { x, y };
	}

	private Context context() {
		if (view != null)
			return view.getContext();
		return fragment.getActivity();
	}

	private static int dp(Context context, int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	private void invalidate() {
		if (view != null)
			view.invalidate();
	}

	View createView(Context context) {
		view = new MapSurface(context);
		if (infoWindowView != null)
			view.addView(infoWindowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return view;
	}

	void destroyView() {
		if (view != null && infoWindowView != null)
			view.removeView(infoWindowView);
		view = null;
	}

	/** The view that stands for the map. */
	private final class MapSurface extends FrameLayout {

		private final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapSurface(Context context) {
			super(context);
			setBackgroundColor(0xFFE8E4DA);
			setWillNotDraw(false);
			pin.setColor(0xFFD94434);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(getWidth() / 2f, getHeight() / 2f);
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				click(event.getX(), event.getY());
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float r = dp(getContext(), 6);
			for (Marker m : markers) {
				if (m.getPosition() == null)
					continue;
				float[] p = toScreen(m.getPosition());
				Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
				if (b != null)
					canvas.drawBitmap(b, p[0] - b.getWidth() / 2f, p[1] - b.getHeight(), null);
				else
					canvas.drawCircle(p[0], p[1] - r, r, pin);
			}
		}
	}

	/** The shown info window: it is drawn as one piece, so a touch anywhere on it is a click on it. */
	private static final class InfoWindowFrame extends FrameLayout {

		InfoWindowFrame(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return true;
		}
	}
}
