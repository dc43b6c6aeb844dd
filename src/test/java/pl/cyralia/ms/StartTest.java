/*
 * Runs two Robolectric tests of app start. The first stores earlier counts of 1 news and 2 events
 * in the preferences, then starts from the splash. It reads each dashboard tile's label and its
 * badge when shown, and expects each badge to equal the server's item count less the stored count.
 * It then checks that Kontakt24 asks a logged-out user to log in. The second removes the active
 * network and expects the splash and the dashboard to open the connection-error screen, whose
 * retry button restarts the splash only once a network is connected.
 */
package pl.cyralia.ms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.activities.ConnectionErrorActivity;
import pl.cyralia.ms.activities.UserLoginActivity;
import pl.cyralia.ms.rytwiany.R;

/** Issue 5: the splash opens the dashboard of the city's modules with its badges, or the offline screen. */
public class StartTest extends GminyTestCase {

	@Test
	public void splashOpensDashboardWithTilesAndBadges() throws Exception {
		// The counts must be committed before the dashboard opens, since the badges are derived
		// from them. With 5 news on the server the badge reads 4.
		RuntimeEnvironment.getApplication().getSharedPreferences("InformatorPrefsFile", 0).edit()
				.putInt("news_items_nr", 1).putInt("events_items_nr", 2).commit();
		GminyDashboardActivity dashboard = dashboard();

		// The header shows the city name from the server data.
		assertEquals(server.data().getJSONObject("city").getString("name"), text(dashboard, R.id.top_header_text));
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGridView);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			TextView badge = (TextView) tile.findViewById(R.id.button_indicator);
			// Badge text is appended only when the badge is visible, so a tile without new items
			// reads as its bare name.
			tiles.add(text(tile, R.id.dashGridNameTV) + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
		}
		// every is_*_on flag of the data is on; badges are the server's counts less the stored ones
		assertEquals(List.of("Informacje", "Miejsca", "Mapa",
				"Aktualności " + (server.data().getJSONArray("news").length() - 1),
				"Wydarzenia " + (server.data().getJSONArray("events").length() - 2),
				"Pogoda", "Utrudnienia", "Komunikacja", "Galeria", "Kontakt", "Kontakt24"), tiles);

		// resetSession logs out before each test, so this tile opens the login screen instead of
		// the form.
		tile(dashboard, R.string.contact24, UserLoginActivity.class);
		assertEquals(dashboard.getString(R.string.login_request), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOpensConnectionErrorUntilOnline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(SplashActivity.class);
		ConnectionErrorActivity error = next(ConnectionErrorActivity.class);
		// The dashboard checks the connection itself too, not only the splash.
		open(GminyDashboardActivity.class);
		next(ConnectionErrorActivity.class);

		error.findViewById(R.id.no_connection_button).performClick();
		assertEquals("Brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
		// While offline the retry button only shows a toast and starts nothing.
		assertEquals(null, shadowOf(error).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		error.findViewById(R.id.no_connection_button).performClick();
		// Once a network is connected, retry goes back through the splash.
		assertEquals(SplashActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
	}
}
