/*
 * Lists the places of one category in a two-column grid. onCreate takes the category "name" and
 * "id" from the intent extras, shows the name as the header and starts BuilderTask with the
 * category's places URL. BuilderTask reads and parses the feed off the UI thread into Place items.
 * Back on the UI thread it sets the grid adapter and a click listener that opens
 * PlaceMidwayActivity for the tapped place. The bundle field is kept so the task can later read
 * the category icon and name when building that intent.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.PlacesListGridAdapter;
import pl.cyralia.ms.items.Place;
import pl.cyralia.ms.rytwiany.R;

public class PlacesActivity extends BaseGminyActivity {

	private GridView grid;
	private Bundle bundle;
	private String categoryIconUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_list);

		bundle = getIntent().getExtras();

		TextView tv = (TextView) findViewById(R.id.top_header_text);
		tv.setText(bundle.getString("name"));

		grid = (GridView) findViewById(R.id.gridview);
		
		ImageView crestImage = (ImageView)findViewById(R.id.crest);
		setCrest(crestImage);
		
		setupUser(this, (ImageView) findViewById(R.id.session));

		BuilderTask task = new BuilderTask();
		task.execute(GminyApplication.getPlacesByCategory(bundle
				.getString("id")));

	}

	/*
	 * When this activity is loaded, list the items found. BuilderTask
	 * extends AsyncTask so that we can easily perform a background operation
	 * (getting the places listing) and then easily return to the GUI thread
	 * to display that listing on the screen.
	 */
	private class BuilderTask extends AsyncTask<String, Void, ArrayList<Place>> {
        /**
         * Filled in doInBackground and read again by onPostExecute and the click listener, so grid
         * positions index straight into this list.
         */
        private ArrayList<Place> listItems = new ArrayList<Place>();
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
                pd = ProgressDialog.show(PlacesActivity.this, null, null);
                pd.setContentView(new ProgressBar(PlacesActivity.this));
        }

        @Override
        protected ArrayList<Place> doInBackground(String... s) {
        	String readFeed = JsonReader.read(s[0]);
        	

         	// Places are appended one by one, so a missing key or bad value stops parsing at that
         	// item and the grid shows only the items before it. For example, a bad third item
         	// leaves two places.
         	try {
         		JSONObject jObject = new JSONObject(readFeed);
         		
         		JSONArray jsonArray = jObject.getJSONArray("data");

         		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

         		if (jsonArray.length() > 0){
         			for (int i = 0; i < jsonArray.length(); i++) {
         				JSONObject jsonObject = jsonArray.getJSONObject(i);
         				
         				Place _p = new Place();
         				_p.setName(jsonObject.getString("name"));         				
         				_p.setId(jsonObject.getString("id"));
         				_p.setLatitude(jsonObject.getDouble("latitude"));
         				_p.setLongitude(jsonObject.getDouble("longitude"));
         				_p.setFileUrlMini(jsonObject.getString("file_url_mini2"));
         				listItems.add(_p);
         			}
         		}
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
     	
         	return this.listItems;
        }

        @Override
        protected void onPostExecute(ArrayList<Place> listItems) {
        	// The category icon is read only here and forwarded to every place that is opened.
        	categoryIconUrl = bundle.getString("category_icon");

        	// The adapter gets the same list the click listener indexes into, which keeps
        	// positions aligned.
        	grid.setAdapter(new PlacesListGridAdapter(PlacesActivity.this, this.listItems, PlacesActivity.this.imageLoader));
    		grid.setNumColumns(2);
    		
                pd.dismiss();
                
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View view,
        					int position, long id) {

    		    		Intent i = new Intent(PlacesActivity.this, PlaceMidwayActivity.class);
    		    		// Forwards the tapped place's id, the category icon and the category name,
    		    		// which PlaceMidwayActivity shows as its top header.
    		    		i.putExtra("id", BuilderTask.this.listItems.get(position).getId());
    					i.putExtra("category_icon", categoryIconUrl);
    					i.putExtra("name", bundle.getString("name"));
    		    		
    		    		startActivity(i);

        			}
        		});

        }

	}

	/**
	 * Holds one grid cell's text and thumbnail views together with its position.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView thumb;
		int position;
	}
}
