/*
 * Robolectric tests of WeatherActivity. One opens it from the dashboard tile and checks that each
 * of three day columns shows the test server's daily data, with the temperature converted from
 * Kelvin and the day's icon, and that the crest leads back to GminyDashboardActivity. The other
 * points the weather URL at a port with nothing listening and checks that every day shows the
 * connection error.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

/** Issue 9: three days of the city's weather, converted from Kelvin; the unreachable service. */
public class WeatherTest extends GminyTestCase {

	/**
	 * Row i holds day i's view ids in the order the assertions index them: temperature,
	 * description, pressure, clouds, wind, icon.
	 */
	private static final int[][] DAYS = {
			{ R.id.temperatureView1, R.id.descriptionView, R.id.preassureView, R.id.claudView, R.id.windView, R.id.weatherToday },
			{ R.id.temperatureView2, R.id.description2View, R.id.preassure2View, R.id.claud2View, R.id.wind2View, R.id.weatherTomorrow },
			{ R.id.temperatureView3, R.id.description3View, R.id.preassure3View, R.id.claud3View, R.id.wind3View, R.id.weatherAftertomorrow } };

	@Test
	public void showsThreeDaysOfTheCity() throws Exception {
		WeatherActivity weather = tile(dashboard(), R.string.weather, WeatherActivity.class);
		// Waits until the third day's temperature has text before any view is read.
		waitFor("the forecast", () -> text(weather, R.id.temperatureView3).length() > 0);

		JSONArray daily = server.data().getJSONObject("weather").getJSONObject("rytwiany, pl").getJSONArray("daily");
		for (int i = 0; i < 3; i++) {
			JSONObject d = daily.getJSONObject(i);
			String icon = d.getJSONArray("weather").getJSONObject(0).getString("icon");
			int[] v = DAYS[i];
			// Converts Kelvin to Celsius and rounds, so a day of 290.4 gives 17.25, shown as 17℃.
			assertEquals(Math.round(d.getJSONObject("temp").getDouble("day") - 273.15) + "℃", text(weather, v[0]));
			assertEquals("Opis: " + d.getJSONArray("weather").getJSONObject(0).getString("description"), text(weather, v[1]));
			// The value is cast to float so that it is formatted the same way as the activity's
			// text, for example 1013.0.
			assertEquals("Ciśnienie: " + (float) d.getDouble("pressure") + " hPa", text(weather, v[2]));
			assertEquals("Zachmurzenie: " + d.getInt("clouds") + "%", text(weather, v[3]));
			assertEquals("Wiatr: " + (float) d.getDouble("speed") + " m/s", text(weather, v[4]));
			// The expected drawable is the R.drawable field named w followed by the icon code. A
			// code with no such field makes getField throw, which fails the test.
			assertEquals(R.drawable.class.getField("w" + icon).getInt(null),
					shadowOf(((ImageView) weather.findViewById(v[5])).getDrawable()).getCreatedFromResId());
		}

		weather.findViewById(R.id.crest).performClick();
		next(GminyDashboardActivity.class);
	}

	@Test
	public void unreachableServiceShowsConnectionError() throws Exception {
		String url = System.getProperty("gminy.weatherUrl");
		// Port 0 takes a free port. Closing the socket at the end of the try leaves nothing
		// listening there, so the activity's connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("gminy.weatherUrl", "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			WeatherActivity weather = open(WeatherActivity.class);
			waitFor("the error", () -> text(weather, R.id.descriptionView).length() > 0);
			// One view from each of the three days is checked, so the error has to reach every
			// column.
			assertEquals("?", text(weather, R.id.temperatureView1));
			assertEquals("Błąd połączenia", text(weather, R.id.description3View));
			assertEquals("Błąd połączenia", text(weather, R.id.wind2View));
		} finally {
			System.setProperty("gminy.weatherUrl", url);
		}
	}
}
