/*
 * Shows the same place category list as a picker that returns the chosen category to the caller.
 * onCreate opens a progress dialog and starts BuildListTask, whose background buildList puts a
 * fixed entry with id "0" first and then the feed's categories. onPostExecute sets the adapter and
 * dismisses the dialog. A tap returns the id, icon and name with RESULT_OK and finishes.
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

public class PlaceCategoriesSelectActivity extends BaseGminyActivity {
	private ArrayList<Category> mListItems;
	private ListView mList;
	private ImageLoader mImageLoader;
	/**
	 * Opened in onCreate before the task starts, so it is non-null when onPostExecute or onDestroy
	 * checks it.
	 */
	private ProgressDialog dialog;

	public PlaceCategoriesSelectActivity() {
		mListItems = new ArrayList<Category>();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_categories_list);

		ImageView crestImage = (ImageView) findViewById( R.id.crest );
		this.setCrest(crestImage);
		mImageLoader = this.imageLoader;

		TextView t = (TextView)this.findViewById(R.id.top_header_text);
		t.setText(R.string.pick_place_category);

		this.setupUser( this, (ImageView) this.findViewById(R.id.session) );
		mList = (ListView) findViewById(R.id.list);

		mList.setTextFilterEnabled(true);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// An intent with no target class, used only to carry the result back to the
				// caller.
				Intent i = new Intent();
				i.putExtra("id", mListItems.get(position).getId());
				i.putExtra("category_icon", mListItems.get(position).getIcon());
				i.putExtra("name", mListItems.get(position).getName());
				setResult(RESULT_OK,i);
				finish();

			}
		});


		dialog = ProgressDialog.show(this, "",  "Pobieranie danych...", true);

		new BuildListTask().execute( GminyApplication.getPlacesCategories() );
	}

	@Override
	protected void onDestroy() {
		// A screen closed or rotated while the list still loads takes its dialog along.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the background thread; the fixed entry goes in before parsing, so it is listed even
	 * when the feed fails.
	 */
	public void buildList(String url) {

		String readFeed = JsonReader.read( url );

		// Entry that selects all categories
		mListItems.add(new Category("0", "Wszystkie"));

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
	
	/**
	 * Returns RESULT_OK with no extras, so the caller gets no category id.
	 */
	public void back() {
		Intent i = new Intent();
		setResult(RESULT_OK,i);
		finish();
	}
	

	private class BuildListTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... url) {
			buildList(url[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			mList.setAdapter(new ArrayAdapter<Category>(PlaceCategoriesSelectActivity.this, R.layout.place_category_list_item, mListItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView;
					if (row == null) {
						row = getLayoutInflater().inflate(R.layout.place_category_list_item, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.categoryName = (TextView)row.findViewById(R.id.category_name);
						holder.icon = (ImageView)row.findViewById(R.id.category_icon);
						row.setTag(holder);
					}

					// Holder set when the row was first inflated; recycled rows skip the view
					// lookups.
					ViewHolder holder = (ViewHolder)row.getTag();
					Category category = mListItems.get(position);		 		
					holder.categoryName.setText(category.getName());	
					mImageLoader.DisplayImage(category.getIcon(), holder.icon);
					return row;
				}
			});

			// The dialog opened in onCreate is dismissed after the adapter is set, or in onDestroy.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}

	private static class ViewHolder {
		TextView categoryName;
		ImageView icon;
	}
}
