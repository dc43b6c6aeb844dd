package pl.cyralia.ms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

/**
 * Shows one place by the "id" extra; the fetched feed is parsed on the calling thread inside
 * onCreate, so the screen waits for the network read.
 */
public class PlaceDetailsActivity extends BaseGminyActivity  {
	
	JSONObject details;
	
	/**
	 * Reads "name" and "description" from the "data" object of details, as onCreate does; a
	 * missing key skips the rest of the extras but the chooser still opens. Nothing is shared
	 * when the feed could not be read.
	 */
	public void shareIt() {
	    if (details == null) return;
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    try {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, details.getJSONObject("data").getString("name"));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, details.getJSONObject("data").getString("description"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	  
	    startActivity(Intent.createChooser(sharingIntent, "Udostępnij"));
	}
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.place_details_temp);
	      
		TextView tv = (TextView) findViewById(R.id.top_header_text);
		tv.setText(R.string.description);
		ImageView crestImage = (ImageView)findViewById(R.id.crest);
		setCrest(crestImage);
		
		// The launching intent must carry extras with "id"; without extras this line throws before
		// anything is fetched.
		Bundle bundle = getIntent().getExtras();
	    String id = bundle.getString("id");
	    
	    setupUser(this, (ImageView)findViewById(R.id.session));
	    
	    String url = GminyApplication.getPlaceDetailsUrl(id);
		String readFeed = JsonReader.read(url);
		
     	// Any parse failure or missing key is only printed, leaving the header and description as
     	// laid out, and details may stay null, in which case shareIt shares nothing.
     	try {
     		details = new JSONObject(readFeed); 
     	
     		// extract values from position of placeholder in JSON
     		JSONObject headerDetails=details.getJSONObject("data");
     		
     		Button tvHeader=(Button)findViewById(R.id.header);
       		tvHeader.setText(headerDetails.getString("name"));
       		
       		TextView tvText=(TextView)findViewById(R.id.description);
       		tvText.setText(headerDetails.getString("description"));
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
     	
	}
	
}
