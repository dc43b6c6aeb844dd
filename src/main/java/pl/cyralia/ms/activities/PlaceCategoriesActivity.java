/*
 * Lists place categories and opens PlacesActivity for the tapped one. onCreate wires the list view
 * and starts BuildListTask. The task shows a progress dialog, fills mListItems from the categories
 * feed in the background through buildList, then dismisses the dialog and sets an adapter over
 * that same list. The click handler indexes mListItems by position, so the list and the adapter
 * rows share one order.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.Category;
import pl.cyralia.ms.rytwiany.R;

public class PlaceCategoriesActivity extends BaseGminyActivity {
	/**
	 * Filled only by buildList on the task's background thread; read by the adapter and the click
	 * handler once onPostExecute has run.
	 */
	private ArrayList<Category> mListItems;
	private ListView mList;
	private ImageLoader mImageLoader;
	private ProgressDialog pd = null;

	public PlaceCategoriesActivity() {
		mListItems = new ArrayList<Category>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_categories_list);
		
		ImageView crestImage = (ImageView) findViewById( R.id.crest );
		this.setCrest(crestImage);
		// Reuses the image loader from the base activity for the row icons.
		mImageLoader = this.imageLoader;
		
		TextView t = (TextView)this.findViewById(R.id.top_header_text);
		t.setText(R.string.pick_place_category);
		
		this.setupUser( this, (ImageView) this.findViewById(R.id.session) );
		mList = (ListView) findViewById(R.id.list);

		mList.setTextFilterEnabled(true);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Passes the tapped category's id, name and icon to the places screen.
				Intent i = new Intent(PlaceCategoriesActivity.this, PlacesActivity.class);
				i.putExtra("id", mListItems.get(position).getId());
				i.putExtra("name", mListItems.get(position).getName());
				i.putExtra("category_icon", mListItems.get(position).getIcon());
		  	  	startActivity(i);
			}
		});
		 
		new BuildListTask().execute( GminyApplication.getPlacesCategories() );
	}

	@Override
	protected void onDestroy() {
		// A screen closed or rotated while the list still loads takes its dialog along.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the background thread; an empty "data" array leaves the list empty, and a JSON error
	 * keeps any entries parsed before it.
	 */
	public void buildList(String url) {
		String readFeed = JsonReader.read( url );
		try{
			JSONObject jObject = new JSONObject(readFeed);
			
			JSONArray jsonArray = jObject.getJSONArray("data");			
	
			if (jsonArray.length() > 0) {
				for (int i=0; i < (jsonArray.length()) ;i++ ) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);								
					mListItems.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("icon")));
				}			
			}
		}catch(JSONException e){        
			e.printStackTrace();        
		} 
	}

	private class BuildListTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
	       	// Dialog with no title or message whose content is replaced by a bare spinner.
	       	pd = ProgressDialog.show(PlaceCategoriesActivity.this, null, null);
	       	pd.setContentView(new ProgressBar(PlaceCategoriesActivity.this));
		}

		@Override
		protected Void doInBackground(String... url) {
			buildList(url[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			mList.setAdapter(new ArrayAdapter<Category>(PlaceCategoriesActivity.this, R.layout.place_category_list_item, mListItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView;
					// Inflates a row and tags it with its holder only once; recycled rows reuse
					// the stored view lookups.
					if (row == null) {
						row = getLayoutInflater().inflate(R.layout.place_category_list_item, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.categoryName = (TextView)row.findViewById(R.id.category_name);
						holder.icon = (ImageView)row.findViewById(R.id.category_icon);
						row.setTag(holder);
					}

					ViewHolder holder = (ViewHolder)row.getTag();
					Category category = mListItems.get(position);		 		
					holder.categoryName.setText(category.getName());
					// Icons load through the shared image loader.
					mImageLoader.DisplayImage(category.getIcon(), holder.icon);
					return row;
				}
			});
		}
	}
	
	private static class ViewHolder {
		TextView categoryName;
		ImageView icon;
	}
}
