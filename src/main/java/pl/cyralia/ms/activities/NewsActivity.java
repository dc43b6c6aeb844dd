/*
 * Lists news items from a JSON feed and opens NewsDetailsActivity with the tapped item's "id".
 * onCreate finds the list, calls buildList with the news feed address from GminyApplication, then
 * sets the click listener. buildList fills listItems and sets an ArrayAdapter whose getView reuses
 * rows through ViewHolder tags. Both getView and the click handler read listItems by position.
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
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.items.NewsItem;
import pl.cyralia.ms.rytwiany.R;

/**
 * News list; a loaded feed resets the new-items counter and stores how many items it held.
 */
public class NewsActivity extends BaseGminyActivity {
	
	ListView lv;
	/**
	 * News in feed order, indexed by list position in getView and the click handler.
	 */
	private ArrayList<NewsItem> listItems = new ArrayList<NewsItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);
        ImageView crestImage = (ImageView) findViewById(R.id.crest);
        setCrest(crestImage);
        TextView header = (TextView) findViewById(R.id.top_header_text);
        header.setText(R.string.news);
        
        lv = (ListView) findViewById( R.id.list );
        
        // lv must be assigned before this call, because buildList sets its adapter.
        buildList(GminyApplication.getNewsList());
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
            	Intent i = new Intent(NewsActivity.this, NewsDetailsActivity.class);
            	i.putExtra("id", listItems.get(position).getId());
            	startActivity(i); 
			}
        });
        setupUser(this,(ImageView) findViewById(R.id.session));

    }
    
    /**
     * Caches a row's TextViews in its tag so reused rows skip findViewById.
     */
    static class ViewHolder {
        public TextView text;
        public TextView date;
        public TextView title;
        int position;
    }

    /**
     * Expects a "data" array whose items have "date", "title", "id" and "text_short". A parse
     * failure shows a short toast; items added before the failure stay in listItems, but no
     * adapter is set.
     */
    public void buildList(String url){
    	String readFeed = JsonReader.read(url);

		try {

			JSONObject jObject = new JSONObject(readFeed);
			JSONArray jsonArray = jObject.getJSONArray("data");

			// The count and the counter reset happen before items are parsed. A later failure on
			// one item still leaves the count stored and newItemsNews at 0. An empty feed stores
			// 0.
			SharedPreferences settings = getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("news_items_nr", jsonArray.length());
			editor.commit();
			GminyApplication.newItemsNews=0;
			if(jsonArray.length()>0){
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					NewsItem _ni = new NewsItem();
					_ni.setDate(jsonObject.getString("date"));
					_ni.setTitle(jsonObject.getString("title"));
					_ni.setId(jsonObject.getString("id"));
					_ni.setText(jsonObject.getString("text_short"));
					listItems.add(_ni);
				}
				lv.setAdapter(new ArrayAdapter<NewsItem>(this, R.layout.news_list_item, listItems) {
											
					@Override
					public View getView(int position, View convertView, final ViewGroup parent) {
						View row = convertView;
						// A null convertView means a new row: it is inflated and given a holder.
						// Otherwise the recycled row's holder is reused.
						if(row == null) {
							LayoutInflater inflater = getLayoutInflater();
		                    row = inflater.inflate(R.layout.news_list_item, parent, false);
		                    ViewHolder holder = new ViewHolder();
		                    holder.date = (TextView)row.findViewById(R.id.date);
		                    holder.title = (TextView)row.findViewById(R.id.title);
		                    holder.text = (TextView)row.findViewById(R.id.text);
		                    row.setTag(holder);
						}
						ViewHolder holder = (ViewHolder)row.getTag();
						
						NewsItem item = listItems.get(position);
						
						String title = item.getTitle();
						holder.title.setText(title); 
						String text = item.getText();
						// Text over 50 characters is cut to 50 plus "...": an 80-character text
						// shows as 53 characters. Text of 50 or fewer characters is shown
						// unchanged.
						if (text.length() > 50) {
							text = text.substring(0, 50).concat("...");
						}
						holder.text.setText(text);
						String date = item.getDate();
						holder.date.setText(date);
						
						return row;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Błąd połączenia", Toast.LENGTH_SHORT).show();
		}
    }
    

}
