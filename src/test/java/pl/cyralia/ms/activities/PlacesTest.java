/*
 * Robolectric tests for the places screens. They follow categories to a place and its details,
 * with linked contact text, directions from a simulated location, sharing, the header image and
 * the map. Other tests cover the places map with its markers, the category filter and info
 * windows, the location picker without network, a place missing from the server, and the empty
 * panorama adapter. Two tests hold AsyncTask work in a PausedExecutorService to control when
 * loading runs, and they restore the executor in finally.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.helpers.PanoListAdapter;
import pl.cyralia.ms.rytwiany.R;

public class PlacesTest extends GminyTestCase {

	@Test
	public void placesListToPlaceDetails() throws Exception {
		JSONObject nature = server.data().getJSONArray("place_categories").getJSONObject(1);
		JSONObject data = server.data().getJSONArray("places").getJSONObject(2);
		PlaceCategoriesActivity categories = tile(dashboard(), R.string.places, PlaceCategoriesActivity.class);
		ListView list = (ListView) categories.findViewById(R.id.list);
		waitFor("categories", () -> list.getAdapter() != null);
		// The server's data holds three place categories, and the category at index 1 is the one
		// shown in row 1.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(nature.getString("name"), text(list.getAdapter().getView(1, null, list), R.id.category_name));

		clickRow(list, 1);
		PlacesActivity places = next(PlacesActivity.class);
		assertEquals(nature.getString("name"), text(places, R.id.top_header_text));
		GridView grid = (GridView) places.findViewById(R.id.gridview);
		waitFor("places", () -> grid.getAdapter() != null);
		// That category holds two places, and places[2] comes first in the grid.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(data.getString("name"), text(grid.getAdapter().getView(0, null, grid), R.id.gallery_title));

		clickRow(grid, 0);
		PlaceMidwayActivity place = next(PlaceMidwayActivity.class);
		assertEquals(nature.getString("name"), text(place, R.id.top_header_text));
		assertEquals(data.getString("name"), text(place, R.id.title));
		assertEquals(data.getString("description"), text(place, R.id.text));
		TextView contact = (TextView) place.findViewById(R.id.contact_details);
		assertEquals(data.getString("contact"), contact.getText().toString());
		// The contact text is linkified, so the first URL span must carry the web address found in
		// it.
		URLSpan[] links = ((Spanned) contact.getText()).getSpans(0, contact.length(), URLSpan.class);
		assertEquals("http://pustelnia.example", links[0].getURL());

		// The buttons are located by their position under the map button's parent: child 1 gives
		// directions and child 2 shares. Changing the layout order breaks these lookups.
		ViewGroup buttons = (ViewGroup) place.findViewById(R.id.map_button).getParent();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(50.41);
		here.setLongitude(21.2);
		shadowOf((LocationManager) place.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The simulated fix must reach the app's currentLat before the directions button can build
		// its URL.
		waitFor("location", () -> place.app.currentLat != null);
		buttons.getChildAt(1).performClick();
		// The directions URL uses the current position as saddr and the place's coordinates as
		// daddr.
		assertEquals("http://maps.google.com/maps?saddr=50.41,21.2&daddr=" + data.getString("latitude") + ","
				+ data.getString("longitude"), shadowOf(place).getNextStartedActivity().getDataString());
		shareApp();
		buttons.getChildAt(2).performClick();
		Intent shared = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(data.getString("name"), shared.getStringExtra(Intent.EXTRA_SUBJECT));

		View header = place.findViewById(R.id.place_header_image);
		waitFor("header image", () -> header.hasOnClickListeners());
		header.performClick();
		MediaImageActivity image = next(MediaImageActivity.class);
		assertEquals(server.url() + data.getJSONArray("media").getJSONObject(0).getString("file_url"), image.getIntent().getStringExtra("url"));

		place.findViewById(R.id.map_button).performClick();
		PlacesMapActivity map = next(PlacesMapActivity.class);
		// Opened from a place, the map shows only that place's marker.
		assertEquals(1, map(map).getMarkers().size());
		assertEquals(data.getDouble("latitude"), map(map).getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(data.getString("name"), map(map).getMarkers().get(0).getTitle());
	}

	@Test
	public void mapShowsPlacesByCategoryAndOpensThem() throws Exception {
		JSONArray places = server.data().getJSONArray("places");
		JSONObject nature = server.data().getJSONArray("place_categories").getJSONObject(1);
		PlacesMapActivity map = tile(dashboard(), R.string.map, PlacesMapActivity.class);
		GoogleMap gmap = map(map);
		// With no filter, the map gets one marker per place, in the data's order.
		waitFor("markers", () -> gmap.getMarkers().size() == places.length());
		for (int i = 0; i < places.length(); i++) {
			assertEquals(places.getJSONObject(i).getString("name"), gmap.getMarkers().get(i).getTitle());
		}
		// the category icon drawn on marker1, scaled to 64x75
		assertEquals(75, gmap.getMarkers().get(0).getIcon().getBitmap().getHeight());

		map.findViewById(R.id.catSelect).performClick();
		// The request is peeked before next() takes it, so the picker's result can later be
		// delivered back to the map.
		Intent request = shadowOf(map).peekNextStartedActivityForResult().intent;
		PlaceCategoriesSelectActivity select = next(PlaceCategoriesSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.list);
		waitFor("categories", () -> list.getAdapter() != null);
		// Row 0 is "Wszystkie", so every category is shifted down by one and row 2 is category
		// index 1.
		assertEquals("Wszystkie", text(list.getAdapter().getView(0, null, list), R.id.category_name));
		clickRow(list, 2);
		// The picker's result code and intent are forwarded to the map by hand.
		shadowOf(map).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(nature.getString("name"), ((TextView) map.findViewById(R.id.catSelect)).getText().toString());
		// The filter leaves the two places of that category, and places[3] is the second marker.
		waitFor("filtered markers", () -> gmap.getMarkers().size() == 2);
		String name = places.getJSONObject(3).getString("name");
		assertEquals(name, gmap.getMarkers().get(1).getTitle());

		gmap.getMarkers().get(1).showInfoWindow();
		View window = gmap.getInfoWindowView();
		assertEquals(name, text(window, R.id.head));
		window.performClick();
		PlaceMidwayActivity place = next(PlaceMidwayActivity.class);
		assertEquals(name, text(place, R.id.title));
		assertEquals(nature.getString("name"), text(place, R.id.top_header_text));
		// The place opened from the info window receives the category icon as the server url plus
		// the icon path.
		assertEquals(server.url() + nature.getString("icon"), place.getIntent().getStringExtra("category_icon"));
	}

	private static GoogleMap map(PlacesMapActivity map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void pickerWithoutNetworkStillReturnsOnChoose() throws Exception {
		loggedInUser("mapa");
		MapContactActivity form = tile(dashboard(), R.string.contact, MapContactActivity.class);
		// A null active network simulates being offline when the picker opens.
		shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		form.findViewById(R.id.setMap).performClick();
		PickLocationOnMapActivity picker = next(PickLocationOnMapActivity.class);
		assertEquals("Mapa wymaga połączenia z internetem", ShadowToast.getTextOfLatestToast());
		// Even offline, the top-right button finishes the picker with RESULT_OK.
		picker.findViewById(R.id.top_right_button).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
	}

	@Test
	public void placeDetailsShareTheNameAndDescription() throws Exception {
		JSONObject data = server.data().getJSONArray("places").getJSONObject(2);
		dashboard();
		// The details screen is opened directly with the place's id from the data.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaceDetailsActivity.class).putExtra("id", data.getString("id"));
		PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class, open).setup().get();
		assertEquals(data.getString("name"), text(details, R.id.header));
		details.shareIt();
		Intent shared = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(data.getString("name"), shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(data.getString("description"), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void placeGoneFromTheServerStopsLoadingAndSharesNothing() throws Exception {
		JSONObject nature = server.data().getJSONArray("place_categories").getJSONObject(1);
		dashboard();
		// Id "99" is not among the server's places.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaceMidwayActivity.class).putExtra("id", "99")
				.putExtra("name", nature.getString("name"));
		PlaceMidwayActivity place = Robolectric.buildActivity(PlaceMidwayActivity.class, open).setup().get();
		// The progress bar is hidden even though no place was found.
		assertEquals(View.GONE, place.findViewById(R.id.progressbar_downloading).getVisibility());
		ViewGroup buttons = (ViewGroup) place.findViewById(R.id.map_button).getParent();
		// Share (child 2) must start nothing when there is no place.
		buttons.getChildAt(2).performClick();
		assertNull(shadowOf(place).getNextStartedActivity());
	}

	@Test
	public void panoListIsEmptyBeforeAnyPanorama() throws Exception {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		PanoListAdapter adapter = new PanoListAdapter(RuntimeEnvironment.getApplication());
		list.setAdapter(adapter);
		// A new panorama adapter has no rows.
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void categoryScreensClosedWhileLoadingTakeTheirDialogs() throws Exception {
		GminyDashboardActivity dashboard = dashboard();
		PausedExecutorService background = new PausedExecutorService();
		// Background AsyncTask work now waits in this executor, so both screens stay in their
		// loading state.
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGridView);
			// Dashboard row 1 is expected to start the place categories screen, which is checked
			// by class name.
			clickRow(grid, 1);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(PlaceCategoriesActivity.class.getName(), started.getComponent().getClassName());
			ActivityController<PlaceCategoriesActivity> categories = Robolectric.buildActivity(PlaceCategoriesActivity.class, started).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Destroying the screen while it loads must dismiss its loading dialog.
			categories.pause().stop().destroy();
			assertFalse(loading.isShowing());

			PlacesMapActivity map = tile(dashboard, R.string.map, PlacesMapActivity.class);
			map.findViewById(R.id.catSelect).performClick();
			Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
			ActivityController<PlaceCategoriesSelectActivity> select = Robolectric.buildActivity(PlaceCategoriesSelectActivity.class, request).setup();
			Dialog selectLoading = ShadowDialog.getLatestDialog();
			assertTrue(selectLoading.isShowing());
			select.pause().stop().destroy();
			assertFalse(selectLoading.isShowing());

			// The held tasks run only after both screens are gone, and idling delivers their
			// results, which must not crash.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Resetting restores the normal executor for later tests.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void categoryPickedWhileMarkersLoadShowsOnlyThatCategory() throws Exception {
		JSONArray places = server.data().getJSONArray("places");
		JSONObject nature = server.data().getJSONArray("place_categories").getJSONObject(1);
		GminyDashboardActivity dashboard = dashboard();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			PlacesMapActivity map = tile(dashboard, R.string.map, PlacesMapActivity.class);
			GoogleMap gmap = map(map);
			// all places' markers are built, not yet put on the map
			background.runAll();
			map.findViewById(R.id.catSelect).performClick();
			Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
			Intent picked = new Intent().putExtra("id", nature.getString("id")).putExtra("name", nature.getString("name"))
					.putExtra("category_icon", server.url() + nature.getString("icon"));
			// The category is picked before the all-places markers have been put on the map.
			shadowOf(map).receiveResult(request, Activity.RESULT_OK, picked);
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			waitFor("filtered markers", () -> gmap.getMarkers().size() >= 2);
			// Waiting for at least two markers and then asserting exactly two shows that the
			// earlier unfiltered load added nothing; only places[2] and places[3] remain.
			assertEquals(2, gmap.getMarkers().size());
			assertEquals(places.getJSONObject(2).getString("name"), gmap.getMarkers().get(0).getTitle());
			assertEquals(places.getJSONObject(3).getString("name"), gmap.getMarkers().get(1).getTitle());
			gmap.getMarkers().get(1).showInfoWindow();
			assertEquals(places.getJSONObject(3).getString("name"), text(gmap.getInfoWindowView(), R.id.head));
		} finally {
			ShadowPausedAsyncTask.reset();
		}
	}
}
