/*
 * Shows albums from a JSON feed in a two-column grid and opens the tapped album's media grid.
 * onCreate sets up the header, the click listener and the session icon, then calls buildList with
 * the albums feed address from GminyApplication. buildList fills listItems and sets the grid
 * adapter. The click handler reads listItems by grid position, so it depends on the adapter being
 * built from that same list in the same order.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.AlbumsListGridAdapter;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.items.Album;
import pl.cyralia.ms.rytwiany.R;

public class MediaActivity extends BaseGminyActivity {
	
	ListView lv;
	GridView grid;
	/**
	 * Albums in feed order; grid position N is listItems.get(N).
	 */
	public ArrayList<Album> listItems = new ArrayList<Album>();
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_list);
        ImageView crestImage = (ImageView) findViewById(R.id.crest);
        setCrest(crestImage);
        TextView header = (TextView) findViewById(R.id.top_header_text);
        header.setText(R.string.media);
        
        grid = (GridView) findViewById( R.id.gridview );
        grid.setNumColumns(2);
        
        // Passes only "id" and "name". MediaGridActivity reads a missing "album_type" as 0, so it
        // loads the album feed.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
            	Intent i = new Intent(MediaActivity.this, MediaGridActivity.class);
            	i.putExtra("id", listItems.get(position).getId());
            	i.putExtra("name", listItems.get(position).getName());
            	startActivity(i);
			}
        });
        setupUser(this,(ImageView) findViewById(R.id.session));
        // Must run after grid is assigned, because buildList sets the adapter on it.
        buildList(GminyApplication.getAlbums());

    }
    
    static class ViewHolder {
        TextView text;
        ImageView thumb;
        int position;
    }

    /**
     * Expects an object with a "data" array whose items all have "name", "id" and "file_url_mini".
     * Any failure, such as bad JSON or a missing key, stops the loop: albums added so far stay in
     * listItems, no adapter is set and a short toast appears. An empty array shows an empty grid
     * with no toast.
     */
    public void buildList(String url){
    	String readFeed = JsonReader.read(url);

		try {

			JSONObject jObject = new JSONObject(readFeed);
			JSONArray jsonArray = jObject.getJSONArray("data");

			if(jsonArray.length()>0){
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Album _ni = new Album();
					_ni.setName(jsonObject.getString("name"));
					_ni.setId(jsonObject.getString("id"));
					_ni.setFileUrlMini(jsonObject.getString("file_url_mini"));
					listItems.add(_ni);
				}
				// The adapter shares imageLoader from the base activity for loading thumbnails.
				grid.setAdapter(new AlbumsListGridAdapter(this, listItems, imageLoader));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Błąd połączenia", Toast.LENGTH_SHORT).show();
		}
    }
    

}
