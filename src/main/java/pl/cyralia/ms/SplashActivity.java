/*
 * Shows the splash screen while startup data loads, then opens the dashboard. When the device is
 * offline it opens ConnectionErrorActivity instead and starts no loading. Otherwise onCreate
 * resets the shared new-item counters, records the screen size on app and runs StartupTask. That
 * task fetches the city, warms the image caches and counts new news and events in the background.
 * Back on the UI thread it starts location tracking, publishes the counts to GminyApplication and
 * replaces this screen with the dashboard.
 */
package pl.cyralia.ms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyralia.ms.activities.BaseGminyActivity;
import pl.cyralia.ms.activities.ConnectionErrorActivity;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.rytwiany.R;

public class SplashActivity extends BaseGminyActivity {

	ProgressDialog dialog;
	City city;
	ImageLoader internalImageLoader;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		if (!isOnline()) {
			Intent i = new Intent(SplashActivity.this, ConnectionErrorActivity.class);
			startActivity(i);
		}else {
			// Zeroed here, then overwritten in onPostExecute with the task's counts, which stay 0
			// for any list that cannot be read.
			GminyApplication.newItemsEvents = 0;
			GminyApplication.newItemsNews = 0;

			// A second loader kept apart from the inherited imageLoader; only the splash image is
			// fetched through it.
			internalImageLoader = new ImageLoader(this,true);
			//fetching all system data during splash screen:
			StartupTask startup = new StartupTask();
			//apps preferences
			getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
			//setting splashscreen image
			ImageView imageView = (ImageView) findViewById(R.id.splash);
			imageView.setImageResource(R.drawable.splash);
			startup.execute();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			app.screenHeight = dm.heightPixels;
			app.screenWidth  = dm.widthPixels;
		}
	}


	/**
	 * Registers a network-provider listener with zero minimum time and distance, so every fix it
	 * delivers overwrites app.currentLat and app.currentLon. If registration throws, the trace is
	 * printed and the stored coordinates keep their earlier values.
	 */
	protected void setLocationData(){

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	// Define a listener that responds to location updates
		LocationListener locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		       app.currentLat = location.getLatitude(); 
		       app.currentLon = location.getLongitude();
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    public void onProviderEnabled(String provider) {}

		    public void onProviderDisabled(String provider) {}
		  };

		  // Register the listener with the Location Manager to receive location updates
		 try{
		    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	
    @Override
    protected void onResume() {
        super.onResume();
	   
    }
	
	private class StartupTask extends AsyncTask<Void, Void, Void> {

		int newItemsNews;
		int newItemsEvents;
		String splashUrl;
		
		public void setSplashUrl(String url){
			this.splashUrl = url;
		}

        
		@Override
        protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the city is fetched first because every image URL below is
			// read from it.
			city = app.fetchCity();
			
			imageLoader.fetchAndCache(city.getCrest());
			imageLoader.fetchAndCache(city.getMainDashImage());
			
			String splash = city.getSplashImageUrl();
			// The splash image is fetched into the internal cache, and its URL saved under
			// splash_url, only when it differs from splashUrl.
			if(!splash.equals(splashUrl) || splashUrl == null){
				internalImageLoader.fetchAndCache(splash);
				SharedPreferences settings =  getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("splash_url", splash);
		        editor.commit();
			}
			
	        //get amount of new items:
	    	SharedPreferences settings =  getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
	        try{
	        int	curr = settings.getInt("news_items_nr", 0);
	    		String content = JsonReader.read(GminyApplication.getNewsList());
				JSONObject contentJSON = new JSONObject(content);
				JSONArray news = contentJSON.getJSONArray("data");
				int newsNr = news.length();
		
				// New items are the current list length minus the count stored under
				// news_items_nr, e.g. 12 listed and 9 stored gives 3; any failure leaves the field
				// at 0, and events are counted the same way below.
				newItemsNews = newsNr - curr;
	
	        }catch(Exception e){
	        	
	        }
	    	try{
	    	//events new items
		    int	curr = settings.getInt("events_items_nr", 0);
			String content = JsonReader.read(GminyApplication.getEventsList());
			JSONObject contentJSON = new JSONObject(content);
			JSONArray events = contentJSON.getJSONArray("data");
			int eventsNr = events.length();	
			newItemsEvents = eventsNr - curr;
			
	    	}catch(Exception e){
				
			}
			
			return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        	// Runs on the UI thread after the background work; the counts are published before the
        	// dashboard starts, and finish() takes the splash off the back stack.
        	setLocationData();  
   
    		GminyApplication.newItemsNews = newItemsNews;
    		GminyApplication.newItemsEvents = newItemsEvents;
    
        	
        	Intent i = new Intent(SplashActivity.this, GminyDashboardActivity.class);
	    	startActivity(i);
			finish();  	
        }     
	}
}
