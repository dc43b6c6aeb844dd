/*
 * Lets the user pick a point on a map and returns it to the caller as a result. onCreate copies
 * optional "latitude"/"longitude" extras into the static lastLat/lastLong, loads the crest, and
 * sets up the map and calls overlaySinglePlace only when the network is available.
 * overlaySinglePlace puts a marker at the passed point, else at the last known device location,
 * else at the city position, and each map tap moves the marker and updates latitude and longitude.
 * Both the top-right button and back return those two values with RESULT_OK.
 */
package pl.cyralia.ms.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.SelectLocationOverlay;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.rytwiany.R;

public class PickLocationOnMapActivity extends FragmentActivity {
	private GoogleMap map;
	SelectLocationOverlay itemizedoverlay;
	public ImageLoader imageLoader; 
	public GminyApplication app;
	/**
	 * Static, so shared by every instance; overwritten in each onCreate from the extras, where 0
	 * is the default.
	 */
	public static double lastLat = 0;
	public static double lastLong = 0;
	/**
	 * The current pick; stays 0.0 when the map was never set up, and that value is what gets
	 * returned.
	 */
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	String categoryIconUrl;
	ImageView crestImageView = null;
	
	public void setCrest( ImageView crestHolder ) {
		this.crestImageView = crestHolder;
		// Before the city is fetched, the crest URL is read from the city settings feed in the
		// background; afterwards it comes from the cached City.
		if ( !this.app.isCityFetched() ) {			
			new SetCityCrestTask().execute();
		}else {
			City c = this.app.getCity();
			this.imageLoader.DisplayImage(c.getCrest(), crestImageView);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_pick_location);
		imageLoader = new ImageLoader(this);
		this.app = (GminyApplication) getApplication();
		lastLat = this.getIntent().getDoubleExtra("latitude", 0);
		lastLong = this.getIntent().getDoubleExtra("longitude", 0);
		
		ImageView crestImage = (ImageView) findViewById( R.id.crest );
		this.setCrest(crestImage);
		
		TextView t = (TextView)this.findViewById(R.id.top_header_text);
		t.setText("Mapa");
		
		Button b = (Button)findViewById(R.id.top_right_button);
		b.setText("Wybierz");
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if (map != null) map.clear();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("longitude", longitude);
				returnIntent.putExtra("latitude", latitude);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		
		GminyApplication app = (GminyApplication) getApplication();
		
		if (app.isNetworkAvailable()) {
			SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// map stays null when there is no network, and the click handler above then skips
			// map.clear().
			map = mf.getMap();
			
			map.getUiSettings().setZoomControlsEnabled(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			  
			overlaySinglePlace();
		}else {
			Toast cheers = Toast.makeText(this, "Mapa wymaga połączenia z internetem", Toast.LENGTH_SHORT);
			cheers.show();
		}
	}

	public void overlaySinglePlace() {
		
		City city = this.app.getCity();

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location location = null;
		
		// Walks the enabled providers from last to first and keeps the first non-null last known
		// location.
		for (int i=providers.size()-1; i>=0; i--) {
			location = locationManager.getLastKnownLocation(providers.get(i));
		    if (location != null) break;
		}
		
		Double currentLongitud = 0.0;
		Double currentLatitude = 0.0;
		
		// Fall back to the city position when no last known location exists
		if (location != null) {
			currentLongitud = location.getLongitude();		 
			currentLatitude = location.getLatitude();
		}else {
			currentLongitud = city.getLongitude();		 
			currentLatitude = city.getLatitude();
		}
		
		try {
			map.clear();
		  
			// Only positive values count as a passed point, so a coordinate of 0 or below falls
			// back to the current one; with lastLat 50.4 and lastLong 0, latitude 50.4 is combined
			// with the current longitude.
			longitude = (lastLong > 0) ? lastLong : currentLongitud;
			latitude = (lastLat > 0) ? lastLat : currentLatitude;
			  
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.google_marker);
		 
			MarkerOptions markerOptions=new MarkerOptions()
			.position(new LatLng(latitude,longitude)).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		 
			map.addMarker(markerOptions);
			  
			// Jumps straight to zoom 15 at the point, then animates to zoom 16 over 2000 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),15));
			map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
			  
		}catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Registered outside the try, so taps still work when the initial marker setup threw.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		 
			@Override
			public void onMapClick(LatLng latLng) {
				// Clearing first keeps a single marker; tapped markers use the default icon, not
				// the bitmap used for the starting marker.
				map.clear();
				MarkerOptions markerOptions=new MarkerOptions();
		           
				markerOptions.position(latLng);
		             
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				longitude = latLng.longitude;
				latitude = latLng.latitude;
		            
				map.addMarker(markerOptions);
		 
			}
		 });
	}
	
	/**
	 * Returns the same result as the top-right button, without clearing the map.
	 */
	public void back(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("longitude", longitude);
		returnIntent.putExtra("latitude", latitude);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	/**
	 * Reads the city settings off the main thread and returns null on any failure, in which case
	 * the crest view is left unchanged.
	 */
	private class SetCityCrestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... Url) {			
			
			String citySettings = JsonReader.read( GminyApplication.getCitySettingsUrl() );
			String crest = null;
			try {
				JSONObject jObject = new JSONObject(citySettings);
				JSONObject jObjectData = jObject.getJSONObject("data");
				crest = jObjectData.getString("crest");
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			return crest;
		}

		@Override
		protected void onPostExecute(String result) {	
			if (result != null) {
				imageLoader.DisplayImage( result, crestImageView);
			}
		}
	}
}
