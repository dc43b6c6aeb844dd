/*
 * Loads the header list once in onCreate and keeps it in listItems for the life of the activity.
 * showList and showDetails each replace the whole content view and then call setupHeader, because
 * a new layout brings new crest and session views that must be wired again. detailsShown records
 * which layout is on screen, so Back returns from details to the list instead of closing.
 * showDetails reads the page on the UI thread and switches layout only after the page has been
 * parsed.
 */
package pl.cyralia.ms.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.items.InfoHeaderDetails;
import pl.cyralia.ms.rytwiany.R;

/**
 * City information pages: the list of headers; a tap shows that page's header and text on the
 * details layout in this same activity, and Back returns to the list.
 */
public class InfoActivity extends BaseGminyActivity {

	ListView lv;
	private ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();
	private boolean detailsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// buildList only appends to listItems and runs only here, so later calls to showList
		// rebuild the view from the same data without reading the feed again.
		buildList(GminyApplication.getInfoActivityUrl());
		showList();
	}

	@Override
	public void onBackPressed() {
		// True only while the details layout is on screen; showList resets it.
		if (detailsShown) {
			showList();
		} else {
			super.onBackPressed();
		}
	}

	static class ViewHolder {
		TextView title;
	}

	private void setupHeader() {
		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		TextView header = (TextView) findViewById(R.id.top_header_text);
		header.setText(R.string.info);
		setupUser(this, (ImageView) findViewById(R.id.session));
	}

	public void buildList(String url) {
		String readFeed = JsonReader.read(url);

		try {
			JSONObject jObject = new JSONObject(readFeed);
			JSONArray jsonArray = jObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				listItems.add(jsonArray.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showList() {
		setContentView(R.layout.info_list);
		detailsShown = false;
		setupHeader();

		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Each header item carries the id of its page; when the id is missing, the
					// exception is only logged and the tap does nothing.
					showDetails(listItems.get(position).getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Rebuilt on every showList, because setContentView threw away the previous ListView and
		// its adapter.
		lv.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.info_list_item, listItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.info_list_item, parent, false);
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) row.findViewById(R.id.title);
					row.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) row.getTag();

				try {
					holder.title.setText(listItems.get(position).getString("header"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return row;
			}
		});
	}

	private void showDetails(String id) {
		String readFeed = JsonReader.read(GminyApplication.getInfoHeaderDetailsUrl(id));

		try {
			// A failed read or parse leaves the list layout and detailsShown as they were, so a
			// failed tap simply keeps the list on screen.
			JSONObject data = new JSONObject(readFeed).getJSONObject("data");
			InfoHeaderDetails details = new InfoHeaderDetails(data.getString("header"), data.getString("text"));

			setContentView(R.layout.info_details);
			detailsShown = true;
			setupHeader();

			Button tvHeader = (Button) findViewById(R.id.header);
			tvHeader.setText(details.getHeader());
			TextView tvText = (TextView) findViewById(R.id.description);
			tvText.setText(details.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
