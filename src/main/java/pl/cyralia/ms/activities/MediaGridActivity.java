/*
 * Shows one album's media as a thumbnail grid and opens a tapped item in the image or video
 * screen. onCreate reads the "id", "name" and "album_type" extras; album_type picks the source: 1
 * loads the news media feed, 2 parses a JSON string passed in "mediaFeed", and anything else loads
 * the album feed. Both loaders append to mUrls and mMedia together, so one grid position indexes
 * the same item in both lists, and the click handler relies on that.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.ImageGridAdapter;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.rytwiany.R;

public class MediaGridActivity extends BaseGminyActivity {
	private GridView mGrid;

	private ImageLoader mImageLoader;
	
	/**
	 * Thumbnail URLs from "file_url_mini", index-aligned with mMedia.
	 */
	private ArrayList<String> mUrls = new ArrayList<String>();

	/**
	 * Raw feed items, kept so the click handler can read "file_type" and "file_url".
	 */
	private List<JSONObject> mMedia = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_grid);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		mImageLoader = imageLoader;
		setupUser(this,(ImageView) findViewById(R.id.session));
		Bundle bundle = getIntent().getExtras();
		final String album_id = bundle.getString("id");
		final String name = bundle.getString("name");
		// getInt returns 0 when the extra is absent, as from MediaActivity, which selects the
		// default branch.
		final int albumType = bundle.getInt("album_type");
		((TextView)findViewById(R.id.top_header_text)).setText(R.string.gallery);
		TextView galleryName = (TextView)findViewById(R.id.gallery_name);
		galleryName.setText(name);
		mGrid = (GridView) findViewById(R.id.gridview);

        switch (albumType){
        case 1:getImages(GminyApplication.getNewsMedia(album_id));break;
        case 2:
        	String _f = bundle.getString("mediaFeed");
        	
        	getImagesFromSentFeed(_f);
        	break;
        default:getImages(GminyApplication.getAlbum(album_id));break;
        } 
			
		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				try {
					String fileType = "";
					
					// The type is the first five characters of "file_type": "video/mp4" gives
					// "video", "image/jpeg" gives "image". A missing key or a value shorter than
					// five characters throws, and the item is treated as an image.
					try{
						if(mMedia.get(position).getString("file_type")!=null){
							fileType = mMedia.get(position).getString("file_type").substring(0,5);
						};
					}catch(Exception e){
						fileType = "image";
					}
					
					if("video".equalsIgnoreCase(fileType)){
						
						Intent videoIntent = new Intent(MediaGridActivity.this, MediaVideoActivity.class);
						// Videos use the full "file_url"; if that key is missing, the
						// JSONException is caught below and no screen opens.
						videoIntent.putExtra("url", mMedia.get(position).getString("file_url"));
						videoIntent.putExtra("album_id",album_id);
						videoIntent.putExtra("album_name",name);
						startActivity(videoIntent);
						
					}else{
						
						Intent imageIntent = new Intent(MediaGridActivity.this, MediaImageActivity.class);
						// The full-size URL comes from the thumbnail URL with each "/mini/"
						// replaced by "/", e.g. ".../mini/a.jpg" becomes ".../a.jpg".
						imageIntent.putExtra("url", mUrls.get(position).replace("/mini/", "/"));
						imageIntent.putExtra("album_id",album_id);
						imageIntent.putExtra("album_name",name);
						startActivity(imageIntent);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Same parsing as getImages, but on a feed string supplied by the caller instead of a
	 * downloaded one. On error the stack trace is printed and no adapter is set, so the grid stays
	 * empty even if some items were already appended.
	 */
	private void getImagesFromSentFeed(String feed){
		
		String readFeed = feed;

		try {

			JSONObject jObject = new JSONObject(readFeed);
			JSONArray jsonArray = jObject.getJSONArray("data");

			if(jsonArray.length()>0){
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					mUrls.add(jsonObject.getString("file_url_mini"));
					mMedia.add(jsonObject);
				}
				mGrid.setAdapter(new ImageGridAdapter(MediaGridActivity.this, mUrls, mImageLoader));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Downloads the feed through JsonReader, then parses its "data" array. Errors are printed
	 * only, with no toast, and an empty array leaves the grid without an adapter.
	 */
	private void getImages(String url){
		String readFeed = JsonReader.read(url);

		try {

			JSONObject jObject = new JSONObject(readFeed);
			JSONArray jsonArray = jObject.getJSONArray("data");

			if(jsonArray.length()>0){
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					mUrls.add(jsonObject.getString("file_url_mini"));
					mMedia.add(jsonObject);
				}
				mGrid.setAdapter(new ImageGridAdapter(MediaGridActivity.this, mUrls, mImageLoader));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
