/*
 * Shows a list of warnings loaded from a JSON feed and opens the details for a tapped row.
 * onCreate records the current year and month and calls buildList. buildList reads the feed
 * synchronously from the URL given by GminyApplication.getWarningList, accepts it only when status
 * is "1", stores the item count in preferences, and fills listItems. An adapter renders each
 * item's name, date_from and text. The row click listener reads the id from the same listItems at
 * the clicked position, so both depend on the list and the adapter staying in the same order.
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

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

public class WarningActivity extends BaseGminyActivity {

	private ListView listView;

	/**
	 * mMonth is 1-based: Calendar.MONTH counts from 0, so January becomes 0 + 1 = 1.
	 */
	private int mYear, mMonth;

	private String mFeedString = "";

	/**
	 * Backs both the adapter and the click listener. A row's position is an index into this list.
	 */
	private ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_list);

		((TextView) findViewById(R.id.top_header_text)).setText("Kalendarium");
		crestImageView = (ImageView) findViewById(R.id.crest);
		setCrest(crestImageView);
		setupUser(this, (ImageView) findViewById(R.id.session));

		listView = (ListView) findViewById(R.id.items_list);

		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;
		buildList(mYear, mMonth);
		
		((TextView) findViewById(R.id.top_header_text)).setText("Utrudnienia");
		(findViewById(R.id.month_year)).setVisibility(View.GONE);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(WarningActivity.this, WarningDetailsActivity.class);
				try {
					// If the item has no "id", the extra is left out but the details screen is
					// still started.
					i.putExtra("id", listItems.get(position).getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(i);
			}

		});
	}

	/**
	 * Holds a row's text views so that recycled rows skip repeated findViewById lookups.
	 */
	static class ViewHolder {
		TextView title, date, text;
		int position;
	}
	protected void buildList(final int year, final int month) {

		// The feed is fetched on the thread running onCreate, before any list is shown.
		mFeedString = JsonReader.read(GminyApplication.getWarningList());

		try {
			JSONObject feed = new JSONObject(mFeedString);

			// Android's getString turns a numeric 1 into "1", so both a number and a string status
			// pass.
			if (Integer.toString(1).equals(feed.getString("status"))) {

				JSONArray eventsArray;
				eventsArray = feed.getJSONArray("data");

				SharedPreferences settings = getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The count is saved even when it is zero, before the empty check.
				editor.putInt("warnings_items_nr", eventsArray.length());
				editor.commit();

				// For an empty data array no adapter is set, and the list stays blank.
				if (eventsArray.length() > 0) {
					for (int i=0; i < eventsArray.length(); i++) {
						final JSONObject jsonObject = eventsArray.getJSONObject(i);
						// Items are appended and listItems is not cleared here, so each call adds
						// to what is already there.
						listItems.add(jsonObject);
					}

					listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.warning_list_item, listItems) {
						public View getView(int position, View convertView, ViewGroup parent) {
							View row = convertView;
							ViewHolder holder = null;

							// A new row is inflated only when there is no recycled view to reuse.
							if(row == null)
							{
								LayoutInflater inflater = getLayoutInflater();
								row = inflater.inflate(R.layout.warning_list_item, parent, false);
								holder = new ViewHolder();
								holder.title = (TextView)row.findViewById(R.id.title);
								holder.date = (TextView)row.findViewById(R.id.date);
								holder.text = (TextView) row.findViewById(R.id.text);
								row.setTag(holder);
							}
							else
							{
								holder = (ViewHolder)row.getTag();
							}

							JSONObject item = listItems.get(position);
							try {
								String title = item.getString("name");  
								holder.title.setText(title);
								holder.date.setText(item.getString("date_from"));
								holder.text.setText(item.getString("text"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return row;
						}

					});

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addWarning(View view) {
		Intent i = new Intent(this, Contact24WarningActivity.class);
		// The opened screen is kept out of the recent-apps list.
		i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}
}
