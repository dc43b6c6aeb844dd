/*
 * Robolectric tests for the three Kontakt24 forms (place, news and event), each opened from the
 * hub screen that a logged-in user reaches through a dashboard tile. Each test types into the
 * form, may attach media through PickedMedia and may pick a location, then presses send. It then
 * reads the record the server received and compares its fields with what was entered. A successful
 * send must show the thanks toast and close the form, while a failed upload must leave the form
 * open with its text. The helpers depend on one another: hub stores the logged-in e-mail in mail,
 * and send uses it to find the record, so hub must run before send.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

public class Contact24Test extends GminyTestCase {

	/**
	 * E-mail of the user that hub logged in, or null until hub runs; send relies on it to find the
	 * submission.
	 */
	private String mail;

	/** A logged-in user's Kontakt24 screen, from the dashboard tile. */
	private Contact24Activity hub() {
		// loggedInUser returns the account's e-mail, which the server stores with each Kontakt24
		// record under the "user" key.
		mail = loggedInUser("k24");
		return tile(dashboard(), R.string.contact24, Contact24Activity.class);
	}

	/** Sends the form and returns what the stand-in stored under the user, checking the picked place. */
	private JSONObject send(Activity form, String kind, double[] at) throws Exception {
		clickText(form, form.getString(R.string.send));
		// Looks up the record of this kind whose "user" field equals the logged-in e-mail, so a
		// record left by another test with a different user cannot match.
		JSONObject sent = received(kind, "user", mail);
		// A tolerance of 1e-9 only allows for floating-point rounding, so the picked coordinates
		// must reach the server without being moved or truncated.
		assertEquals(at[0], sent.getDouble("latitude"), 1e-9);
		assertEquals(at[1], sent.getDouble("longitude"), 1e-9);
		// The thanks toast is polled for instead of asserted at once, because the test must not
		// depend on it already being shown when the click returns.
		waitFor("the thanks", () -> "Dziękujemy!".equals(ShadowToast.getTextOfLatestToast()));
		return sent;
	}

	/**
	 * Clicks the date field and casts the latest dialog, so the field must open a DatePickerDialog
	 * or the cast fails. The month is zero-based, as in Calendar. The positive button commits the
	 * date, and idling the main looper runs posted work before the caller goes on.
	 */
	private static void pickDate(Activity form, int field, int year, int month, int day) {
		form.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placeReachesTheServerWithItsCategories() throws Exception {
		Contact24Activity hub = hub();
		hub.findViewById(R.id.contact_place).performClick();
		Contact24PlaceActivity form = next(Contact24PlaceActivity.class);
		type(form, R.id.editText1, "Źródło pod lipą");
		type(form, R.id.editText2, "Czysta woda");
		type(form, R.id.editText3, "tel. 600 100 200");
		// Picks categories 0 and 2 in one dialog, so the record must carry both ids in that order.
		choose(form, form.getString(R.string.place_category), 0, 2);
		JSONObject sent = send(form, "place", pickLocation(form));
		assertEquals("Źródło pod lipą", sent.getString("name"));
		assertEquals("Czysta woda", sent.getString("description"));
		assertEquals("tel. 600 100 200", sent.getString("contact"));
		// The expected value is the two ids joined by a single comma with no spaces; ids "a" and
		// "c" would give "a,c".
		assertEquals(server.data().getJSONArray("place_categories").getJSONObject(0).getString("id") + ","
				+ server.data().getJSONArray("place_categories").getJSONObject(2).getString("id"), sent.getString("categories"));
		assertTrue(form.isFinishing());

		// the category dialog never opened: the place is still sent, without categories
		hub.findViewById(R.id.contact_place_icon).performClick();
		Contact24PlaceActivity plain = next(Contact24PlaceActivity.class);
		// Waits until the latest dialog has closed before typing into the form.
		waitFor("the categories", () -> !ShadowDialog.getLatestDialog().isShowing());
		type(plain, R.id.editText1, "Ławka");
		type(plain, R.id.editText2, "Nad rzeką");
		clickText(plain, plain.getString(R.string.send));
		// When no category is chosen the "categories" field is an empty string, not a missing key.
		// No location was picked here, and the place is still recorded.
		assertEquals("", received("place", "name", "Ławka").getString("categories"));
	}

	@Test
	public void newsReachesTheServerWithTodaysDate() throws Exception {
		hub().findViewById(R.id.contact_news).performClick();
		Contact24NewsActivity form = next(Contact24NewsActivity.class);
		type(form, R.id.editText1, "Nowy chodnik");
		type(form, R.id.editText2, "Ułożono chodnik przy szkole");
		JSONObject sent = send(form, "news", pickLocation(form));
		assertEquals("Nowy chodnik", sent.getString("title"));
		assertEquals("Ułożono chodnik przy szkole", sent.getString("text"));
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1, and nothing is zero-padded: day 4 of month
		// index 4 is written as year, then ".5.4".
		assertEquals(c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH),
				sent.getString("date"));
		// After a news item is sent, the hub is the next activity started.
		next(Contact24Activity.class);
	}

	@Test
	public void eventReachesTheServerWithDatesAndCategories() throws Exception {
		hub().findViewById(R.id.contact_event_icon).performClick();
		Contact24EventActivity form = next(Contact24EventActivity.class);
		type(form, R.id.editText1, "Dożynki");
		type(form, R.id.editText2, "Święto plonów");
		// Month index 7 is the eighth month; the form sends year-month-day with the month plus one
		// and no padding, so 7 and 29 become "-8-29".
		pickDate(form, R.id.editText3, 2026, 7, 29);
		pickDate(form, R.id.editText4, 2026, 7, 30);
		// The event form's dialog is titled with the place_category string, but the expected id
		// comes from event_categories. A single choice gives a bare id with no comma.
		choose(form, form.getString(R.string.place_category), 1);
		JSONObject sent = send(form, "event", pickLocation(form));
		assertEquals("Dożynki", sent.getString("name"));
		assertEquals("Święto plonów", sent.getString("text"));
		assertEquals("2026-8-29", sent.getString("date_from"));
		assertEquals("2026-8-30", sent.getString("date_to"));
		assertEquals(server.data().getJSONArray("event_categories").getJSONObject(1).getString("id"), sent.getString("categories"));
		assertTrue(form.isFinishing());
		next(Contact24Activity.class);
	}


	/** The place form, opened from the hub once its categories have loaded. */
	private Contact24PlaceActivity placeForm() {
		hub().findViewById(R.id.contact_place).performClick();
		Contact24PlaceActivity form = next(Contact24PlaceActivity.class);
		// The form is returned only after the latest dialog has closed, so tests start from a form
		// whose categories have loaded.
		waitFor("the categories", () -> !ShadowDialog.getLatestDialog().isShowing());
		return form;
	}

	@Test
	public void placeIsSentAfterACameraPhotoWithoutUri() throws Exception {
		Contact24PlaceActivity form = placeForm();
		// A camera result with a bitmap under "data" and no Uri, which the form must accept and
		// still send.
		Intent photo = new Intent();
		photo.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		PickedMedia.deliver(form, form.getString(R.string.make_photo), photo);
		type(form, R.id.editText1, "Kapliczka");
		type(form, R.id.editText2, "Przy drodze");
		clickText(form, form.getString(R.string.send));
		assertEquals("Przy drodze", received("place", "name", "Kapliczka").getString("description"));
	}

	@Test
	public void placeIsSentAfterAPickThatShowsNoPreview() throws Exception {
		Contact24PlaceActivity form = placeForm();
		// A pick from the documents provider that yields no preview; sending must still succeed.
		PickedMedia.deliver(form, form.getString(R.string.pick_photo),
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A12")));
		type(form, R.id.editText1, "Stary młyn");
		type(form, R.id.editText2, "Nad stawem");
		clickText(form, form.getString(R.string.send));
		assertEquals("Nad stawem", received("place", "name", "Stary młyn").getString("description"));
	}

	@Test
	public void placeFormStaysWhenTheUploadFails() throws Exception {
		Contact24PlaceActivity form = placeForm();
		// the picked photo's file cannot be found, so the upload fails
		PickedMedia.deliver(form, form.getString(R.string.pick_photo),
				new Intent().setData(Uri.parse("content://media/external/images/media/12")));
		type(form, R.id.editText1, "Przystanek");
		type(form, R.id.editText2, "Nowa wiata");
		clickText(form, form.getString(R.string.send));
		// The upload error is reported through this toast. The form must not finish, and both text
		// fields must keep what was typed so the user can retry.
		waitFor("the error", () -> "Wystąpił nieznany błąd".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals("Przystanek", text(form, R.id.editText1));
		assertEquals("Nowa wiata", text(form, R.id.editText2));
	}

	@Test
	public void eventWithACameraThumbnailIsStillSent() throws Exception {
		hub().findViewById(R.id.contact_event_icon).performClick();
		Contact24EventActivity form = next(Contact24EventActivity.class);
		type(form, R.id.editText1, "Kiermasz");
		type(form, R.id.editText2, "Na rynku");
		PickedMedia.deliver(form, form.getString(R.string.make_photo), PickedMedia.thumbnailOnly());
		clickText(form, form.getString(R.string.send));
		// A thumbnail-only camera result adds nothing to "files", but the event is still recorded
		// and thanked.
		assertEquals(0, received("event", "name", "Kiermasz").getJSONArray("files").length());
		waitFor("the thanks", () -> "Dziękujemy!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newsWithACameraThumbnailIsStillSent() throws Exception {
		hub().findViewById(R.id.contact_news).performClick();
		Contact24NewsActivity form = next(Contact24NewsActivity.class);
		type(form, R.id.editText1, "Nowa ławka");
		type(form, R.id.editText2, "Przy kościele");
		PickedMedia.deliver(form, form.getString(R.string.make_photo), PickedMedia.thumbnailOnly());
		clickText(form, form.getString(R.string.send));
		assertEquals(0, received("news", "title", "Nowa ławka").getJSONArray("files").length());
		waitFor("the thanks", () -> "Dziękujemy!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eventThatIsNotSentKeepsTheForm() throws Exception {
		hub().findViewById(R.id.contact_event_icon).performClick();
		Contact24EventActivity form = next(Contact24EventActivity.class);
		type(form, R.id.editText1, "Koncert");
		type(form, R.id.editText2, "W parku");
		// A photo Uri that no provider here resolves makes the send fail.
		PickedMedia.deliver(form, form.getString(R.string.pick_photo), PickedMedia.unresolvedPhoto());
		clickText(form, form.getString(R.string.send));
		waitFor("the error", () -> "Wystąpił nieznany błąd".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals("Koncert", text(form, R.id.editText1));
		assertEquals("W parku", text(form, R.id.editText2));
	}

	@Test
	public void newsThatIsNotSentKeepsTheForm() throws Exception {
		hub().findViewById(R.id.contact_news).performClick();
		Contact24NewsActivity form = next(Contact24NewsActivity.class);
		type(form, R.id.editText1, "Zebranie");
		type(form, R.id.editText2, "W świetlicy");
		PickedMedia.deliver(form, form.getString(R.string.pick_photo), PickedMedia.unresolvedPhoto());
		clickText(form, form.getString(R.string.send));
		waitFor("the error", () -> "Wystąpił nieznany błąd".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Zebranie", text(form, R.id.editText1));
		assertEquals("W świetlicy", text(form, R.id.editText2));
		// Besides keeping its text, the failed news form starts no other activity.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void eventWithAPickedVideoReachesTheServer() throws Exception {
		hub().findViewById(R.id.contact_event_icon).performClick();
		Contact24EventActivity form = next(Contact24EventActivity.class);
		type(form, R.id.editText1, "Festyn");
		type(form, R.id.editText2, "Film z zeszłego roku");
		// PickedMedia.file makes a provider report a real cached file for this Uri, and the server
		// records the file's name.
		PickedMedia.deliver(form, form.getString(R.string.pick_video), new Intent().setData(PickedMedia.file("festyn 2025.mp4")));
		clickText(form, form.getString(R.string.send));
		assertEquals("festyn 2025.mp4", received("event", "name", "Festyn").getJSONArray("files").getString(0));
	}

	@Test
	public void newsSecondVideoReplacesTheFirst() throws Exception {
		hub().findViewById(R.id.contact_news).performClick();
		Contact24NewsActivity form = next(Contact24NewsActivity.class);
		type(form, R.id.editText1, "Dożynki");
		type(form, R.id.editText2, "Dwa filmy");
		PickedMedia.deliver(form, form.getString(R.string.pick_video), new Intent().setData(PickedMedia.file("pierwszy.mp4")));
		PickedMedia.deliver(form, form.getString(R.string.pick_video), new Intent().setData(PickedMedia.file("drugi.mp4")));
		ViewGroup videos = (ViewGroup) form.findViewById(R.id.vidHolder);
		// The second video replaces the first in the preview holder, so exactly one view remains.
		assertEquals(1, videos.getChildCount());
		clickText(form, form.getString(R.string.send));
		JSONArray files = received("news", "title", "Dożynki").getJSONArray("files");
		// Only the last picked video is uploaded.
		assertEquals(1, files.length());
		assertEquals("drugi.mp4", files.getString(0));
	}

	@Test
	public void eventMapButtonPicksAgainAfterClearing() throws Exception {
		hub().findViewById(R.id.contact_event_icon).performClick();
		Contact24EventActivity form = next(Contact24EventActivity.class);
		pickLocation(form);
		View mapButton = form.findViewById(R.id.mapIco);
		// With a location already picked, the first click of the map button clears it and hides
		// the map preview.
		mapButton.performClick();
		assertEquals(View.GONE, form.findViewById(R.id.mapHolder).getVisibility());
		mapButton.performClick();
		// The second click, with no location set, starts the location picker again.
		Intent again = shadowOf(form).getNextStartedActivity();
		assertNotNull(again);
		assertEquals(PickLocationOnMapActivity.class.getName(), again.getComponent().getClassName());
	}
}
