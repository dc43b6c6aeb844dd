/*
 * Covers traffic warnings. It checks the list and detail screens built from the server's traffic
 * data, and the add form of a logged-in user. The form's text, dates, category, map location and
 * media picks are checked in the record the server receives. A shared helper logs in a fresh user,
 * opens the form, waits for its categories and fills the title and text, and three tests start
 * from it. The first test also checks that GminyApplication.newItemsEvents keeps its value when
 * warnings are viewed.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

public class WarningsTest extends GminyTestCase {

	@Test
	public void warningsAreListedAndShown() throws Exception {
		JSONArray traffic = server.data().getJSONArray("traffic");
		GminyDashboardActivity dashboard = dashboard();
		// The badge count is read before the warnings tile is opened, so any change made by
		// opening it would show.
		int events = GminyApplication.newItemsEvents;
		WarningActivity warnings = tile(dashboard, R.string.warrning, WarningActivity.class);
		ListView list = (ListView) warnings.findViewById(R.id.items_list);
		// One list row per traffic item from the server data.
		assertEquals(traffic.length(), list.getAdapter().getCount());
		JSONObject first = traffic.getJSONObject(0);
		View row = list.getAdapter().getView(0, null, list);
		// The data gives dates as day offsets from today: days_from of 2 means today plus two
		// days, shown in ISO form by LocalDate.toString.
		LocalDate from = LocalDate.now().plusDays(first.getInt("days_from"));
		assertEquals(first.getString("name"), text(row, R.id.title));
		assertEquals(from.toString(), text(row, R.id.date));
		assertEquals(first.getString("text"), text(row, R.id.text));

		clickRow(list, 0);
		WarningDetailsActivity details = next(WarningDetailsActivity.class);
		assertEquals(first.getString("name"), text(details, R.id.title));
		// The details screen joins the from and to dates with " - ".
		assertEquals(from + " - " + LocalDate.now().plusDays(first.getInt("days_to")), text(details, R.id.date_from));
		assertEquals(first.getString("text"), text(details, R.id.text));

		// the warnings leave the events badge alone, now and at the next start
		assertTrue(events > 0);
		assertEquals(events, GminyApplication.newItemsEvents);
		// Rebuilding the dashboard acts as the next start.
		dashboard();
		assertEquals(events, GminyApplication.newItemsEvents);
	}

	@Test
	public void loggedInUsersWarningReachesTheServer() throws Exception {
		String mail = loggedInUser("kierowca");
		WarningActivity warnings = tile(dashboard(), R.string.warrning, WarningActivity.class);
		button(warnings, "Dodaj").performClick();
		Contact24WarningActivity form = next(Contact24WarningActivity.class);
		// The form shows a dialog while categories load, so the wait ends once the latest dialog
		// is hidden.
		waitFor("the categories", () -> !ShadowDialog.getLatestDialog().isShowing());

		((EditText) form.findViewById(R.id.editText1)).setText("Dziura w jezdni");
		((EditText) form.findViewById(R.id.editText2)).setText("Głęboka dziura przy szkole.");
		// The picker's month is zero-based, so a month of 6 is sent as 7, without zero padding, in
		// date_from and date_to.
		pickDate(form, R.id.editText3, 2026, 6, 15);
		pickDate(form, R.id.editText4, 2026, 6, 17);

		button(form, form.getString(R.string.place_category)).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists category names, but the id of the chosen category is what must reach
		// the server.
		JSONObject roads = server.data().getJSONArray("traffic_categories").getJSONObject(1);
		assertEquals(roads.getString("name"), categories.getListView().getAdapter().getItem(1));
		// Selecting row 1 alone does not pick it; the positive button then confirms the choice.
		categories.getListView().performItemClick(null, 1, 1);
		categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		form.findViewById(R.id.setMap).performClick();
		// The request intent is kept so that the picker's result can be handed back to the form by
		// hand through receiveResult.
		Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
		PickLocationOnMapActivity picker = next(PickLocationOnMapActivity.class);
		((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getView().performClick();
		picker.findViewById(R.id.top_right_button).performClick();
		shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		button(form, form.getString(R.string.send)).performClick();
		next(Contact24Activity.class);
		// Only warnings sent by this test's user are kept, so warnings from other tests cannot
		// count, and exactly one is expected.
		List<JSONObject> mine = server.received("traffic").stream().filter(w -> w.optString("user").equals(mail)).collect(Collectors.toList());
		assertEquals(1, mine.size());
		JSONObject sent = mine.get(0);
		JSONObject city = server.data().getJSONObject("city");
		assertEquals("Dziura w jezdni", sent.getString("name"));
		assertEquals("Głęboka dziura przy szkole.", sent.getString("text"));
		assertEquals("2026-7-15", sent.getString("date_from"));
		assertEquals("2026-7-17", sent.getString("date_to"));
		assertEquals(roads.getString("id"), sent.getString("categories"));
		// Coordinates arrive as strings and are compared as doubles within 1e-9.
		assertEquals(city.getDouble("latitude"), Double.parseDouble(sent.getString("latitude")), 1e-9);
		assertEquals(city.getDouble("longitude"), Double.parseDouble(sent.getString("longitude")), 1e-9);
	}

	/** Taps the date field and sets the date in its picker, as the picker's button does. */
	private static void pickDate(Activity form, int field, int year, int month, int day) {
		// DatePickerDialog months are zero-based, so month is passed on exactly as the picker
		// takes it.
		form.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * findViewsWithText with FIND_VIEWS_WITH_TEXT gathers views whose text contains the label,
	 * ignoring case; the first match is used, and an empty result fails with the label as the
	 * message.
	 */
	private static View button(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertFalse(label, found.isEmpty());
		return found.get(0);
	}

	/** A logged-in user's new warning form, from the warnings list, with its categories loaded. */
	private static Contact24WarningActivity warningForm(String title, String text) {
		// Each call logs in a fresh user, so repeated forms never share one account.
		loggedInUser("zglaszajacy");
		button(tile(dashboard(), R.string.warrning, WarningActivity.class), "Dodaj").performClick();
		Contact24WarningActivity form = next(Contact24WarningActivity.class);
		waitFor("the categories", () -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) form.findViewById(R.id.editText1)).setText(title);
		((EditText) form.findViewById(R.id.editText2)).setText(text);
		return form;
	}

	@Test
	public void warningWithACameraThumbnailIsStillSent() throws Exception {
		Contact24WarningActivity form = warningForm("Zalana droga", "Po burzy");
		// A camera result carrying only a thumbnail must not stop the warning from being sent.
		PickedMedia.deliver(form, form.getString(R.string.make_photo), PickedMedia.thumbnailOnly());
		button(form, form.getString(R.string.send)).performClick();
		next(Contact24Activity.class);
		assertEquals("Po burzy", received("traffic", "name", "Zalana droga").getString("text"));
	}

	@Test
	public void warningThatIsNotSentKeepsTheForm() throws Exception {
		Contact24WarningActivity form = warningForm("Remont mostu", "Objazd przez wieś");
		// A photo that cannot be resolved makes the send fail, and the form must stay open with
		// its title and text intact.
		PickedMedia.deliver(form, form.getString(R.string.pick_photo), PickedMedia.unresolvedPhoto());
		button(form, form.getString(R.string.send)).performClick();
		// The failure toast is polled for because it appears only after the send has been
		// attempted.
		waitFor("the error", () -> "Wystąpił nieznany błąd".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals("Remont mostu", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
		assertEquals("Objazd przez wieś", ((EditText) form.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void warningWithARecordedClipReachesTheServer() throws Exception {
		Contact24WarningActivity form = warningForm("Korek", "Nagranie z ronda");
		// Two clips are delivered, from the gallery and then from the camera; the sent files hold
		// only the camera clip, so the later pick replaces the earlier one.
		PickedMedia.deliver(form, form.getString(R.string.pick_video), new Intent().setData(PickedMedia.file("z galerii.mp4")));
		PickedMedia.deliver(form, "Nagraj film", new Intent().setData(PickedMedia.file("z kamery.mp4")));
		button(form, form.getString(R.string.send)).performClick();
		next(Contact24Activity.class);
		JSONArray files = received("traffic", "name", "Korek").getJSONArray("files");
		assertEquals(1, files.length());
		assertEquals("z kamery.mp4", files.getString(0));
	}
}
