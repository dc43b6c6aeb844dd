/*
 * Robolectric tests for the events screen. The expected data comes from the server's "events"
 * list, where "month" 0 means the current month and 1 the next. The main test checks the listed
 * names, which calendar day cells are clickable, the date text on the details screen, the
 * next-month button and the newItemsEvents counter, which opening the screen must reset and a new
 * start must keep at zero. A second test opens details for an id the server does not hold.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.cm.CalendarView;
import pl.cyralia.ms.cm.InMonthCellView;
import pl.cyralia.ms.rytwiany.R;

public class EventsTest extends GminyTestCase {

	@Test
	public void monthsEventsAreListedMarkedAndOpen() throws Exception {
		List<String> names = new ArrayList<String>(), nextNames = new ArrayList<String>();
		List<Integer> days = new ArrayList<Integer>();
		JSONArray data = server.data().getJSONArray("events");
		for (int i = 0; i < data.length(); i++) {
			JSONObject e = data.getJSONObject(i);
			// Builds the expected lists: names and marked days for this month, names only for the
			// next month.
			if (e.getInt("month") == 0) {
				names.add(e.getString("name"));
				// The range is inclusive, so an event from the 12th to the 14th adds 12, 13 and
				// 14.
				for (int d = e.getInt("day_from"); d <= e.getInt("day_to"); d++) {
					days.add(d);
				}
			} else if (e.getInt("month") == 1) {
				nextNames.add(e.getString("name"));
			}
		}

		GminyDashboardActivity dashboard = dashboard();
		assertTrue(GminyApplication.newItemsEvents > 0);
		EventsActivity events = tile(dashboard, R.string.events, EventsActivity.class);
		assertEquals(0, GminyApplication.newItemsEvents);
		assertEquals(names, shownNames(events));

		// the calendar builds its day cells when drawn; only the days with events are clickable
		CalendarView month = (CalendarView) events.findViewById(R.id.cvMonth);
		// The calendar creates its cells only when drawn, so the test gives it a fixed 700x605
		// size and draws it onto an off-screen bitmap.
		month.layout(0, 0, 700, 605);
		month.draw(new Canvas(Bitmap.createBitmap(700, 605, Bitmap.Config.ARGB_8888)));
		List<Integer> marked = new ArrayList<Integer>();
		InMonthCellView twelfth = null;
		int day = 0;
		// Only InMonthCellView children are counted, so the nth such cell is day n and other
		// children do not shift the numbering.
		for (int i = 0; i < month.getChildCount(); i++) {
			if (month.getChildAt(i) instanceof InMonthCellView) {
				day++;
				if (month.getChildAt(i).isClickable()) {
					marked.add(day);
				}
				if (day == 12) {
					twelfth = (InMonthCellView) month.getChildAt(i);
				}
			}
		}
		assertEquals(days, marked);

		// day 12 opens the event that lasts from the 12th to the 14th
		assertTrue(twelfth.performClick());
		EventDetailsActivity details = next(EventDetailsActivity.class);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.getDefault());
		LocalDate today = LocalDate.now();
		assertEquals("Turniej piłki nożnej o Puchar Wójta", text(details, R.id.titleEvent));
		// A multi-day event shows "Od" and "do" with both dates in the default locale's "dd MMMM
		// yyyy" form.
		assertEquals("Od " + today.withDayOfMonth(12).format(f) + " do " + today.withDayOfMonth(14).format(f),
				text(details, R.id.date_from));

		// the first row is a one-day event: weekday and date
		clickRow((ListView) events.findViewById(R.id.items_list), 0);
		details = next(EventDetailsActivity.class);
		String oneDay = today.withDayOfMonth(5).format(DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale.getDefault()));
		// The test capitalises only the first letter of the formatted weekday and date, which is
		// what the one-day label must show.
		assertEquals(oneDay.substring(0, 1).toUpperCase() + oneDay.substring(1), text(details, R.id.date_from));
		assertTrue(text(details, R.id.text).startsWith("Koncert muzyki kameralnej"));

		events.findViewById(R.id.nextOffset).performClick();
		assertEquals(nextNames, shownNames(events));

		// the events seen are stored, so the next start shows no badge
		dashboard();
		assertEquals(0, GminyApplication.newItemsEvents);
	}

	/**
	 * Builds each row with a null convertView and reads its title, so every item is checked
	 * whether or not it is on screen.
	 */
	private static List<String> shownNames(EventsActivity events) {
		ListView list = (ListView) events.findViewById(R.id.items_list);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(text(list.getAdapter().getView(i, null, list), R.id.title));
		}
		return shown;
	}

	@Test
	public void failedDetailsFeedSaysSoAndShareDoesNotCrash() throws Exception {
		shareApp();

		// the stand-in holds no event 999, so its details feed carries no "data"
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class).putExtra("id", "999")).setup().get();
		// A details feed without "data" must show this connection-error toast.
		assertEquals("Błąd połączenia", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.shareItEvent).performClick();
		// Sharing with nothing loaded must start no activity.
		assertNull(shadowOf(details).getNextStartedActivity());
	}
}
