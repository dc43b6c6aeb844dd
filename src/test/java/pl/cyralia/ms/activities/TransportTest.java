package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

public class TransportTest extends GminyTestCase {

	@Test
	public void routesBetweenSuggestedPlacesAreListed() throws Exception {
		JSONArray stops = server.data().getJSONObject("transport").getJSONArray("stops");
		JSONObject hermitage = stops.getJSONObject(2), polaniec = stops.getJSONObject(4);
		ComunicationActivity planner = tile(dashboard(), R.string.communication, ComunicationActivity.class);

		// three letters in each field bring the stand-in's matching places; "to" is typed before
		// "from" is picked, so each pick must keep its own field's places
		AutoCompleteTextView from = (AutoCompleteTextView) planner.findViewById(R.id.locationFromText);
		AutoCompleteTextView to = (AutoCompleteTextView) planner.findViewById(R.id.locationToText);
		from.setText("Pus");
		waitFor("the places for from", () -> from.getAdapter().getCount() == 1);
		to.setText("Ryn");
		waitFor("the places for to", () -> to.getAdapter().getCount() == 2);
		assertEquals(hermitage.getString("name"), from.getAdapter().getItem(0));
		assertEquals(polaniec.getString("name"), to.getAdapter().getItem(1));
		from.getOnItemClickListener().onItemClick(null, null, 0, 0);
		to.getOnItemClickListener().onItemClick(null, null, 1, 1);

		planner.findViewById(R.id.timeHour).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		planner.findViewById(R.id.searchTransport).performClick();
		ComunicationResultActivity result = next(ComunicationResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.list);
		waitFor("the routes", () -> list.getAdapter() != null);

		String query = "/transport/routes?h=08:05&ia=false&d=" + LocalDate.now().format(DateTimeFormatter.ofPattern("d.M.yy"))
				+ "&fc=" + hermitage.get("lat") + ":" + hermitage.get("lon") + "&tc=" + polaniec.get("lat") + ":" + polaniec.get("lon");
		JSONArray routes = new JSONObject(new String(new URL(server.url() + query).openStream().readAllBytes(),
				StandardCharsets.UTF_8)).getJSONArray("routes");
		assertEquals(routes.length(), list.getAdapter().getCount());
		for (int r = 0; r < routes.length(); r++) {
			View row = list.getAdapter().getView(r, null, list);
			JSONObject route = routes.getJSONObject(r);
			assertEquals(route.getString("startDate") + " - " + route.getString("finishDate"), text(row, R.id.dateInfo).split("\n")[0]);
			LinearLayout icons = (LinearLayout) row.findViewById(R.id.result_images);
			JSONArray lines = route.getJSONArray("lines");
			assertEquals(lines.length(), icons.getChildCount());
			for (int l = 0; l < lines.length(); l++) {
				int icon = lines.getJSONObject(l).getJSONObject("param").getString("vehicleType").equals("walk") ? R.drawable.walk_ico : R.drawable.bus_ico;
				assertEquals(icon, shadowOf(((ImageView) icons.getChildAt(l)).getDrawable()).getCreatedFromResId());
			}
		}
	}
}
