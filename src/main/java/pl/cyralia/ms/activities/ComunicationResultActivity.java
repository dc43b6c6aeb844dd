/*
 * Shows the result of a route search. onCreate sets up the shared header, reads the two lists from
 * the launching intent and starts SearchRoutesTask, which calls ComunicationApi off the UI thread.
 * When routes come back, onPostExecute appends them to listItems and buildList attaches an adapter
 * that draws one row per route from that same list. An empty result only shows a toast and leaves
 * the list without an adapter.
 */
package pl.cyralia.ms.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.cyralia.ms.items.ComunicationApi;
import pl.cyralia.ms.items.ComunicationLocation;
import pl.cyralia.ms.rytwiany.R;

/**
 * Routes found for the query that ComunicationActivity passes as two parallel lists of parameter
 * names and values: the times, the bus and walk minutes and one icon per line.
 */
public class ComunicationResultActivity extends BaseGminyActivity {

	private ListView lv;
	private ArrayList<String> paramsName;
	private ArrayList<String> paramsValue;
	private ArrayList<ComunicationLocation> listItems = new ArrayList<ComunicationLocation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comunication_result);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		TextView header = (TextView) findViewById(R.id.top_header_text);
		header.setText("Komunikacja");
		setupUser(this, (ImageView) findViewById(R.id.session));

		lv = (ListView) findViewById(R.id.list);

		// getStringArrayListExtra gives null when the extra is absent; both lists go to
		// searchRoutes unchanged.
		paramsName = getIntent().getStringArrayListExtra("paramsName");
		paramsValue = getIntent().getStringArrayListExtra("paramsValue");

		SearchRoutesTask search = new SearchRoutesTask();
		search.execute();
	}

	/**
	 * Holds a row's views so that getView looks them up once, when the row is inflated, and reuses
	 * them when the list recycles the row.
	 */
	static class ViewHolder {
		TextView dateInfo, busTime, walkTime;
		LinearLayout images;
	}

	private class SearchRoutesTask extends AsyncTask<Void, Void, ArrayList<ComunicationLocation>> {

		protected ArrayList<ComunicationLocation> doInBackground(Void... params) {
			return new ComunicationApi().searchRoutes(paramsName, paramsValue);
		}

		protected void onPostExecute(ArrayList<ComunicationLocation> result) {
			// With no routes, the toast is all the user sees; buildList is not called and the list
			// stays empty.
			if (result.size() == 0) {
				Toast.makeText(ComunicationResultActivity.this, "Nie znaleziono połączeń", Toast.LENGTH_SHORT).show();
				return;
			}
			listItems.addAll(result);
			buildList();
		}
	}

	private void buildList() {
		// getView reads listItems directly, so the adapter's position is an index into the same
		// list that onPostExecute filled.
		lv.setAdapter(new ArrayAdapter<ComunicationLocation>(this, R.layout.comunication_result_item, listItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.comunication_result_item, parent, false);
					ViewHolder holder = new ViewHolder();
					holder.dateInfo = (TextView) row.findViewById(R.id.dateInfo);
					holder.busTime = (TextView) row.findViewById(R.id.calculate_bus_time);
					holder.walkTime = (TextView) row.findViewById(R.id.calculate_walk_time);
					holder.images = (LinearLayout) row.findViewById(R.id.result_images);
					row.setTag(holder);
				}
				// Read for new and recycled rows alike; the tag was set when the row was inflated.
				ViewHolder holder = (ViewHolder) row.getTag();

				ComunicationLocation item = listItems.get(position);
				holder.dateInfo.setText(item.getTraceDate() + "\n" + item.getTraceTime());

				String busTime = item.calculateBusTime();
				// A null time hides the line. Both branches set the visibility because a recycled
				// row keeps whatever state its previous route left.
				if (busTime != null) {
					holder.busTime.setText("Autobus: " + busTime + " min");
					holder.busTime.setVisibility(View.VISIBLE);
				} else {
					holder.busTime.setVisibility(View.GONE);
				}
				String walkTime = item.calculateWalkTime();
				if (walkTime != null) {
					holder.walkTime.setText("Pieszo: " + walkTime + " min");
					holder.walkTime.setVisibility(View.VISIBLE);
				} else {
					holder.walkTime.setVisibility(View.GONE);
				}

				// A recycled row still holds the icons of its previous route, so they are cleared
				// before one icon per line is added. A line whose vehicleType param is "walk" gets
				// the walk icon; any other value, or a missing key, gets the bus icon.
				holder.images.removeAllViews();
				LayoutInflater inflater = getLayoutInflater();
				for (ComunicationLocation.LocationLine line : item.getLines()) {
					// Inflated with the container as parent so it gets layout params, but not
					// attached; addView below attaches it.
					ImageView icon = (ImageView) inflater.inflate(R.layout.comunication_image_element, holder.images, false);
					if ("walk".equals(line.getParam().get("vehicleType"))) {
						icon.setImageResource(R.drawable.walk_ico);
					} else {
						icon.setImageResource(R.drawable.bus_ico);
					}
					holder.images.addView(icon);
				}

				return row;
			}
		});
	}
}
