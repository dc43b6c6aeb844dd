/*
 * Shows one month at a time. onCreate fixes the current year and month and calls buildList;
 * prevMonth and nextMonth step mMonth, wrapping at 1 and 12, before calling it again. buildList
 * reads the month's feed and fills listItems for the list adapter and, through markDays, dayEvents
 * for the calendar marks. A tap on a marked day or on a list row opens EventDetailsActivity with
 * the event id. The feeds are read with JsonReader on the thread that calls, which here is the UI
 * thread.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.cm.CalendarView;
import pl.cyralia.ms.cm.CellView;
import pl.cyralia.ms.helpers.DateHelper;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

/**
 * Events calendar: the month's days that have events are marked in the calendar, and the month's
 * events are listed below it. Opening it resets the events badge and stores how many events the
 * full list held.
 */
public class EventsActivity extends BaseGminyActivity {

	/**
	 * Indexed by mMonth - 1.
	 */
	private static final String[] MONTHS = {"Styczeń", "Luty", "Marzec", "Kwiecień", "Maj", "Czerwiec",
			"Lipiec", "Sierpień", "Wrzesień", "Październik", "Listopad", "Grudzień"};

	private ListView listView;

	private CalendarView calendarView;

	private TextView monthYear;

	/** mMonth is 1-based, as the events URL takes it. */
	private int mYear, mMonth;

	private ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();

	/** Day of the shown month to the id of the first event on that day. */
	private HashMap<Integer, String> dayEvents = new HashMap<Integer, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_calendar);

		((TextView) findViewById(R.id.top_header_text)).setText("Kalendarium");
		crestImageView = (ImageView) findViewById(R.id.crest);
		setCrest(crestImageView);
		setupUser(this, (ImageView) findViewById(R.id.session));

		// The badge is cleared before storeEventsCount reads the full list. If that read fails,
		// the stored count keeps its old value while the badge is already zero.
		GminyApplication.newItemsEvents = 0;
		storeEventsCount();

		listView = (ListView) findViewById(R.id.items_list);
		monthYear = (TextView) findViewById(R.id.month_year);
		calendarView = (CalendarView) findViewById(R.id.cvMonth);

		calendarView.setOnDayClickListener(new CalendarView.OnDayClickListener() {
			@Override
			public void onClick(int day, int month, int year, CellView cellView) {
				// On a day with several events, only the first one that markDays found for that
				// day opens.
				showEvent(dayEvents.get(day));
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position indexes listItems directly, because the adapter below is backed by
					// the same list.
					showEvent(listItems.get(position).getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so January gives 0 and becomes mMonth 1, the form the events
		// URL takes.
		mMonth = c.get(Calendar.MONTH) + 1;
		buildList(mYear, mMonth);
	}

	/**
	 * Takes a View so it can serve as a click handler. Month 1 goes back to month 12 and the year
	 * drops by one.
	 */
	public void prevMonth(View view) {
		mMonth--;
		if (mMonth < 1) {
			mMonth = 12;
			mYear--;
		}
		buildList(mYear, mMonth);
	}

	/**
	 * Month 12 steps to month 1 and the year rises by one.
	 */
	public void nextMonth(View view) {
		mMonth++;
		if (mMonth > 12) {
			mMonth = 1;
			mYear++;
		}
		buildList(mYear, mMonth);
	}

	private void showEvent(String id) {
		Intent i = new Intent(EventsActivity.this, EventDetailsActivity.class);
		i.putExtra("id", id);
		startActivity(i);
	}

	/** The badge compares this count with the full events list at the next start. */
	private void storeEventsCount() {
		try {
			// Counts the full events list, not one month. Any failure in the read or the parse
			// skips the write.
			JSONArray events = new JSONObject(JsonReader.read(GminyApplication.getEventsList())).getJSONArray("data");

			SharedPreferences settings = getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("events_items_nr", events.length());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class ViewHolder {
		TextView title, date, text;
	}

	/**
	 * listItems and dayEvents are shared with the adapter and the day listener, so they are
	 * cleared before the new month goes in. If the read or the parse fails, the month shows empty,
	 * but the title and the calendar still move to it.
	 */
	protected void buildList(int year, int month) {
		listItems.clear();
		dayEvents.clear();
		monthYear.setText(MONTHS[month - 1] + " " + year);

		String feedString = JsonReader.read(GminyApplication.getEventsByYearMonth(year, month));

		try {
			JSONObject feed = new JSONObject(feedString);

			// Only a status of "1" fills the month; getString also turns a numeric 1 into "1". Any
			// other status leaves the month empty.
			if (Integer.toString(1).equals(feed.getString("status"))) {
				JSONArray eventsArray = feed.getJSONArray("data");
				for (int i = 0; i < eventsArray.length(); i++) {
					JSONObject jsonObject = eventsArray.getJSONObject(i);
					listItems.add(jsonObject);
					markDays(jsonObject, year, month);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// CalendarView takes a 0-based month, so the month is shifted back by one. The marked days
		// are the keys of dayEvents.
		calendarView.setDate(year, month - 1, new ArrayList<Integer>(dayEvents.keySet()));
		calendarView.invalidate();

		// A new adapter for each month, always over the same listItems object.
		listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.event_list_item, listItems) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				ViewHolder holder = null;

				// Only a freshly inflated row gets a new ViewHolder; a recycled row reuses the one
				// stored in its tag.
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.event_list_item, parent, false);
					holder = new ViewHolder();
					holder.title = (TextView) row.findViewById(R.id.title);
					holder.date = (TextView) row.findViewById(R.id.date);
					holder.text = (TextView) row.findViewById(R.id.text);
					row.setTag(holder);
				} else {
					holder = (ViewHolder) row.getTag();
				}

				JSONObject item = listItems.get(position);
				try {
					holder.title.setText(item.getString("name"));
					holder.date.setText(item.getString("date_from"));
					holder.text.setText(item.getString("text"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return row;
			}

		});
	}

	/** Marks every day from date_from to date_to that falls within the shown month. */
	private void markDays(JSONObject event, int year, int month) throws JSONException {
		try {
			Calendar day = DateHelper.dateString2Calendar(event.getString("date_from"));
			Calendar to = DateHelper.dateString2Calendar(event.getString("date_to"));
			// Walks day by day from date_from to date_to inclusive and marks only days in the
			// shown month. For example, an event from the 30th of the previous month to the 2nd
			// marks days 1 and 2. An event that ends before it starts marks nothing. containsKey
			// keeps the first id put for a day, so the event earliest in the feed wins.
			while (!day.after(to)) {
				if (day.get(Calendar.YEAR) == year && day.get(Calendar.MONTH) == month - 1
						&& !dayEvents.containsKey(day.get(Calendar.DAY_OF_MONTH))) {
					dayEvents.put(day.get(Calendar.DAY_OF_MONTH), event.getString("id"));
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (ParseException e) {
			// A date that fails to parse leaves the event in the list but unmarked in the
			// calendar.
			e.printStackTrace();
		}
	}
}
