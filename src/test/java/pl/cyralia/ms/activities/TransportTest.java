/*
 * Drives the trip planner end to end. Place names typed into both autocomplete fields bring
 * suggestions, and picking them plus a departure time opens the results screen. That screen's rows
 * are then checked one by one against the routes the test server returns for the same query. The
 * second test registers an observer on both suggestion adapters and checks that each data-change
 * notification it records ran on the main looper's thread.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

public class TransportTest extends GminyTestCase {

	@Test
	public void routesBetweenSuggestedPlacesAreListed() throws Exception {
		// Stops 1 and 4 are the places the test picks: the office is the only row left in the
		// narrowed "from" list, and the second stop is row 1 of the "to" list, as the two asserts
		// before the picks check.
		JSONArray stops = server.data().getJSONObject("transport").getJSONArray("stops");
		JSONObject office = stops.getJSONObject(1), polaniec = stops.getJSONObject(4);
		ComunicationActivity planner = tile(dashboard(), R.string.communication, ComunicationActivity.class);

		// three letters in each field bring the stand-in's matching places; "to" is typed before
		// "from" is picked, so each pick must keep its own field's places; typing on narrows "from"
		// to one row, which must still take the coordinates of the place tapped
		AutoCompleteTextView from = (AutoCompleteTextView) planner.findViewById(R.id.locationFromText);
		AutoCompleteTextView to = (AutoCompleteTextView) planner.findViewById(R.id.locationToText);
		from.setText("Ryt");
		// The counts are polled rather than asserted at once, because the suggestions arrive after
		// setText has returned.
		waitFor("the places for from", () -> from.getAdapter().getCount() == 3);
		to.setText("Ryn");
		waitFor("the places for to", () -> to.getAdapter().getCount() == 2);
		from.setText("Rytwiany, U");
		waitFor("the narrowed places for from", () -> from.getAdapter().getCount() == 1);
		assertEquals(office.getString("name"), from.getAdapter().getItem(0));
		assertEquals(polaniec.getString("name"), to.getAdapter().getItem(1));
		// Row 1 of "to" only exists if its two suggestions survived the later typing and the pick
		// in "from".
		pick(from, 0);
		pick(to, 1);

		planner.findViewById(R.id.timeHour).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 8 and minute 5 must reach the query as the zero-padded h=08:05 that the hand-built
		// URL below expects.
		time.updateTime(8, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		planner.findViewById(R.id.searchTransport).performClick();
		ComunicationResultActivity result = next(ComunicationResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.list);
		// The results screen gets its adapter only once the routes have loaded, so a null adapter
		// means they have not come back yet.
		waitFor("the routes", () -> list.getAdapter() != null);
		// Each coordinate pair is joined as "lat:lon", the form the results intent carries under
		// the names fc and tc.
		String fc = office.get("lat") + ":" + office.get("lon"), tc = polaniec.get("lat") + ":" + polaniec.get("lon");
		// The parameters travel as two parallel lists, so a name's value sits at the same index in
		// paramsValue as the name does in paramsName.
		List<String> names = result.getIntent().getStringArrayListExtra("paramsName");
		List<String> values = result.getIntent().getStringArrayListExtra("paramsValue");
		assertEquals(fc, values.get(names.indexOf("fc")));
		assertEquals(tc, values.get(names.indexOf("tc")));

		// Rebuilds the request with the same hour, ia=false, today's date in d.M.yy form (no
		// leading zeros, two-digit year) and both coordinates, so the expected routes come from
		// the same server answer the screen used.
		String query = "/transport/routes?h=08:05&ia=false&d=" + LocalDate.now().format(DateTimeFormatter.ofPattern("d.M.yy"))
				+ "&fc=" + fc + "&tc=" + tc;
		// Reads the whole response body as UTF-8 and takes its routes array.
		JSONArray routes = new JSONObject(new String(new URL(server.url() + query).openStream().readAllBytes(),
				StandardCharsets.UTF_8)).getJSONArray("routes");
		// One list row per route, in the server's order.
		assertEquals(routes.length(), list.getAdapter().getCount());
		for (int r = 0; r < routes.length(); r++) {
			View row = list.getAdapter().getView(r, null, list);
			JSONObject route = routes.getJSONObject(r);
			// Only the first line of dateInfo is compared, since it holds "start - finish" and
			// anything after the newline is ignored.
			assertEquals(route.getString("startDate") + " - " + route.getString("finishDate"), text(row, R.id.dateInfo).split("\n")[0]);
			LinearLayout icons = (LinearLayout) row.findViewById(R.id.result_images);
			JSONArray lines = route.getJSONArray("lines");
			// Each line of a route gets exactly one icon in result_images.
			assertEquals(lines.length(), icons.getChildCount());
			for (int l = 0; l < lines.length(); l++) {
				// A vehicleType of "walk" maps to the walk icon, and every other type to the bus
				// icon.
				int icon = lines.getJSONObject(l).getJSONObject("param").getString("vehicleType").equals("walk") ? R.drawable.walk_ico : R.drawable.bus_ico;
				// getCreatedFromResId names the drawable resource the ImageView was given, so the
				// icon is compared by resource id.
				assertEquals(icon, shadowOf(((ImageView) icons.getChildAt(l)).getDrawable()).getCreatedFromResId());
			}
		}
	}

	/** Opens the field's drop-down and taps its row, as a user picks a suggestion. */
	private static void pick(AutoCompleteTextView field, int row) {
		// The drop-down must be shown first so that the latest ListPopupWindow belongs to this
		// field and not to the field picked before it.
		field.showDropDown();
		clickRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), row);
	}

	@Test
	public void suggestionsReachTheFieldsOnTheMainThread() throws Exception {
		ComunicationActivity planner = tile(dashboard(), R.string.communication, ComunicationActivity.class);
		AutoCompleteTextView from = (AutoCompleteTextView) planner.findViewById(R.id.locationFromText);
		AutoCompleteTextView to = (AutoCompleteTextView) planner.findViewById(R.id.locationToText);
		// A copy-on-write list lets onChanged add threads from wherever the adapter notifies while
		// the test thread later iterates it.
		List<Thread> changedOn = new CopyOnWriteArrayList<Thread>();
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changedOn.add(Thread.currentThread());
			}
		};
		// One observer on both adapters records the notifying thread for either field.
		from.getAdapter().registerDataSetObserver(observer);
		to.getAdapter().registerDataSetObserver(observer);
		from.setText("Ryt");
		waitFor("the places for from", () -> from.getAdapter().getCount() == 3);
		to.setText("Ryn");
		waitFor("the places for to", () -> to.getAdapter().getCount() == 2);
		for (Thread t : changedOn) {
			// Every recorded notification must have come from the main looper's thread.
			assertEquals(Looper.getMainLooper().getThread(), t);
		}
	}
}
