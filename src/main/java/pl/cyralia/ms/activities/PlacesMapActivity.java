/*
 * Shows the current city's places as markers on a hybrid Google map. It shows either a single
 * place, whose id and category icon arrive as intent extras, or a whole list read as JSON from
 * GminyApplication's place URLs, optionally narrowed to a category chosen in
 * PlaceCategoriesSelectActivity. overlayPlaces clears the map, cancels the previous
 * overlayPlacesTask and starts a new one. That task builds MarkerOptions in the background,
 * downloading category icons and compositing them onto the marker1 background, and then adds the
 * markers on completion, recording each marker id against its JSON place in listMarkers. The info
 * window adapter and click listener read listMarkers to fill the popup and to open
 * PlaceMidwayActivity, while the header crest and the session icon are set up in onCreate from the
 * application's City and the shared User.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.Category;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class PlacesMapActivity extends FragmentActivity {

	private GoogleMap map;	
	private ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();
	/**
	 * Keyed by Marker.getId(), valued by the place JSON the marker was built from; filled in
	 * overlayPlacesTask.onPostExecute and read back by the info window adapter and click listener.
	 */
	private Map<String,JSONObject> listMarkers = new HashMap<String,JSONObject>();

	
	public ImageLoader imageLoader;
	/**
	 * Null until a category is picked; both null and "0" mean all places, as the checks in
	 * overlayPlaces and doInBackground show.
	 */
	private String categoryId = null;
	/**
	 * When non-null, every marker uses this one icon instead of each place's own first category
	 * icon.
	 */
	private String categoryIco = null;
	private static final int CATEGORY = 5;
	public GminyApplication app;
	public RelativeLayout over;
	/**
	 * Icon URL from the launching intent, used only for the single-place marker.
	 */
	String categoryIconUrl;
	ProgressDialog dialog;
	User user;
	/**
	 * Latest started task, kept so the next overlayPlaces call can cancel it.
	 */
	overlayPlacesTask overlayTask;
	
	ImageView crestImageView;

	protected boolean isRouteDisplayed() {
		return true;
	}

	/**
	 * The view is stored first because SetCityCrestTask.onPostExecute writes into crestImageView
	 * later; with the city already fetched the crest URL comes straight from City, otherwise the
	 * settings JSON is read in the background.
	 */
	public void setCrest(ImageView iv)
	{
		crestImageView = iv;
		if(!app.isCityFetched())
			new SetCityCrestTask().execute();
		else
		{
			City c = app.getCity();
			imageLoader.DisplayImage(c.getCrest(), crestImageView);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		imageLoader = new ImageLoader(this);
		
		// app must be assigned before setCrest, which reads it.
		app = (GminyApplication) getApplication();
		
		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		TextView t = (TextView)findViewById(R.id.top_header_text);
        t.setText("Mapa");
        GminyApplication app = (GminyApplication) getApplication();
		boolean showSelectedPlace = false;
		String id = "";
		Bundle bundle = getIntent().getExtras();
		// With no extras, bundle is null and getString throws, so the catch leaves
		// showSelectedPlace false and the full map is shown; a bundle without "id" still sets
		// showSelectedPlace to true, with id null.
		try {
			id = bundle.getString("id");
			categoryIconUrl = bundle.getString("category_icon");
			showSelectedPlace = true;
		} catch (Exception e) {

		}
		
        map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
        map.getUiSettings().setZoomControlsEnabled(true);
    	map.setMapType(GoogleMap.MAP_TYPE_HYBRID);        

		// The siteOverlay view is looked up only in the full-map branch, so over stays null for a
		// single place.
		if (showSelectedPlace) {		
			overlaySinglePlace(id);
		} else {
			over = (RelativeLayout)findViewById(R.id.siteOverlay);			

		    City currentCity = app.getCity();
		    double lat = currentCity.getLatitude();
		    double lon = currentCity.getLongitude();
			// Jumps to the city centre at zoom 15, then runs a 2000 ms zoom animation to the same
			// level.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon), 15));
	    	map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null); 
	    	
	    	// categoryId is still null here, so all places are loaded.
	    	overlayPlaces(currentCity);
		}
		
		user = BaseGminyActivity.user;
    	// Refreshes the shared static user before isLogged is checked.
    	user.setUserData();
    	if(!user.isLogged()) // mamy usera który nie jest zalogowany
	    {	    
		    // próbujemy zalogować go po cichu
		    SharedPreferences userPref = getSharedPreferences(
					User.preferences, MODE_PRIVATE);
			String mail = userPref.getString("mail", "none");
			// "none" is the default for a missing mail, so a silent login is tried only when a
			// mail was saved; setUserData runs again so the isLogged check below sees the result.
			if(mail.compareTo("none")!=0){ // pobieranie danych użytkownika
				String pass = userPref.getString("pass", "pass");
				User.login(mail, pass);
				user.setUserData();
			}
	    }
		ImageView session = (ImageView) findViewById(R.id.session);
		session.setClickable(true);
		// The session icon's target is decided once here: the login screen when logged out, or the
		// account screen with the av image when logged in.
		if(!user.isLogged())
		{
			session.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PlacesMapActivity.this,
							UserLoginActivity.class);
					startActivity(i);
				}
			});
		}
		else
		{
			
			session.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PlacesMapActivity.this,
							UserAccountActivity.class);
					startActivity(i);
				}
			});
			session.setImageResource(R.drawable.av);
		}
	}
	
	public void selectCategories(View v)
	{
		Intent i = new Intent(this, PlaceCategoriesSelectActivity.class);
		// The chosen category comes back in onActivityResult.
		startActivityForResult(i, CATEGORY);
	}

	/**
	 * Each axis is scaled on its own, so aspect ratio is not kept; a 200x100 bitmap with newHeight
	 * 50 and newWidth 50 gets scaleWidth 0.25 and scaleHeight 0.5 and ends up 50x50. Note the
	 * height-then-width parameter order.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * Reads the place synchronously and expects {"data":{latitude, longitude, name, description}};
	 * any exception stops the remaining steps and is only printed.
	 */
	public void overlaySinglePlace(String id) {
		String url = GminyApplication.getPlaceDetailsUrl(id);

		String readFeed = JsonReader.read(url);

		try {
			JSONObject details = new JSONObject(readFeed);
			details = details.getJSONObject("data");

			
			// A null result, for example when the category_icon extra was missing, leaves the
			// default map marker.
			Bitmap drawable = bitmapFromUrl(categoryIconUrl);
			MarkerOptions markerOptions = new MarkerOptions().position(
					new LatLng(details.getDouble("latitude"), details
							.getDouble("longitude"))).title(
					details.getString("name")).snippet(
					details.getString("description"));

			if (drawable != null)
				markerOptions.icon(BitmapDescriptorFactory
						.fromBitmap(drawable));

			map.addMarker(markerOptions);
 
			// Centres at zoom 15, then animates to 16 over 2000 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(details.getDouble("latitude"), details
							.getDouble("longitude")), 15));
			
	    	map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the URL synchronously, expects a top-level object with a "data" array, and returns its
	 * objects in order. The same fresh list is also stored in listItems, and on a parse error the
	 * list holds only what was added before it, possibly nothing.
	 */
	public ArrayList<JSONObject> buildList(String url) {
		
		String readFeed = JsonReader.read(url);
		ArrayList<JSONObject> items = listItems = new ArrayList<JSONObject>();
		try {
			JSONArray jsonArray = new JSONObject(readFeed).getJSONArray("data");
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					items.add(jsonObject);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	List<Category> mCategories = new ArrayList<Category>();
	List<String> mOptions = new ArrayList<String>();
	protected boolean _selections[];
	
	/**
	 * Scales the background to 64x75 and the icon to 48x48 and draws the icon at (8,8), so it
	 * covers x and y 8 to 56, leaving 8 px at the sides and top and 19 px below; the result is a
	 * new ARGB_8888 bitmap.
	 */
	public static Bitmap combineImages(Bitmap background, Bitmap icon) {
	
		background = Bitmap.createScaledBitmap(background,64,75,true);
		icon = Bitmap.createScaledBitmap(icon,48,48,true);
		
	    Bitmap cs = null;		
	    cs = Bitmap.createBitmap(64, 75, Bitmap.Config.ARGB_8888);
	 
	    Canvas comboImage = new Canvas(cs);
	 
	    comboImage.drawBitmap(background, 0f, 0f, null);
	    comboImage.drawBitmap(icon, 8f, 8f, null);
	 
	    return cs;
	}	

	/**
	 * Downloads and decodes the image, then composites it onto marker1 through combineImages. Any
	 * exception gives null; if decoding yields null, the scaling in combineImages throws and the
	 * catch returns null.
	 */
	public Bitmap bitmapFromUrl(String url)
	{
		Bitmap x;
	    
	    Bitmap drawable = null;
	 
	    try {
	            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
	            connection.connect();
	            InputStream input = connection.getInputStream();
	 
	            x = BitmapFactory.decodeStream(input);
	            input.close();
	            connection.disconnect();
	            
	    	    Bitmap bg = BitmapFactory.decodeResource(getResources(),R.drawable.marker1);
	    	    Bitmap fin = combineImages(bg, x);	
	            drawable = (new BitmapDrawable(fin)).getBitmap();	
	            
	    } catch (Exception e) {
	            e.printStackTrace();   
	    }	    
	    return drawable;
	}

	/**
	 * Same download without the marker background; on failure it returns an empty BitmapDrawable,
	 * so callers never get null.
	 */
	private Drawable drawableFromUrl(String url)
	{
		Bitmap x;
	 
	    HttpURLConnection connection;
	    BitmapDrawable drawable;
	    try {
	            connection = (HttpURLConnection)new URL(url).openConnection();
	            connection.connect();
	            InputStream input = connection.getInputStream();
	 
	            x = BitmapFactory.decodeStream(input);
	            input.close();
	            connection.disconnect();
	            drawable = new BitmapDrawable(x);
	    } catch (Exception e) {
	            e.printStackTrace();
	            drawable = new BitmapDrawable();    
	    }
	    return drawable;
	 
	}
	
    @Override
    protected void onActivityResult
        (int requestCode, int resultCode, Intent data){
		// Any request code that returns RESULT_OK is handled: id, category_icon and name come from
		// the result, the button shows the name, and the map reloads with the new filter.
		if (resultCode == RESULT_OK) {
	                    categoryId = data.getStringExtra("id");
	                    categoryIco = data.getStringExtra("category_icon");
	            		Button catSelect = (Button) findViewById(R.id.catSelect);
	            		catSelect.setText(data.getStringExtra("name"));
	                    overlayPlaces(app.getCity());
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The map is cleared before the new task starts so old markers go. Cancelling with
	 * cancel(false) does not stop a running doInBackground, but AsyncTask then calls onCancelled
	 * instead of onPostExecute, so the old task's markers are never added.
	 */
	public void overlayPlaces(City currentCity)
	{
		map.clear(); // czyścimy mapę ze znaczników
		if (overlayTask != null) overlayTask.cancel(false); // znaczniki poprzedniej kategorii nie trafią na mapę
		// w zależności od tego czy mamy wybrana kategorie 
		if(categoryId != null && categoryId.compareTo("0") != 0)
		{
			buildList(GminyApplication.getPlacesByCategory( categoryId ));
		}else{
			buildList(GminyApplication.getPlacesUrl());
		}
		
		overlayTask = new overlayPlacesTask();
		overlayTask.execute(currentCity);
	}
	
	/**
	 * Builds MarkerOptions off the UI thread and adds them to the map in onPostExecute;
	 * markersOpionsList and items are index-aligned.
	 */
	public class overlayPlacesTask extends AsyncTask<City, Void, Void> {
		ArrayList<MarkerOptions> markersOpionsList;
		ArrayList<JSONObject> items;
		@Override
		protected void onPostExecute(Void result) {
			
			// Options were appended in item order, so index i matches items.get(i); the options
			// list can be shorter when a JSONException stopped the loop, which is why it bounds
			// the loop.
			for(int i = 0; i<markersOpionsList.size();i++)
			{
				Marker marker = PlacesMapActivity.this.map.addMarker(markersOpionsList.get(i));
				listMarkers.put(marker.getId(), items.get(i));
			}
			// The adapter and click listener are set again on every completed task, replacing the
			// earlier ones.
			PlacesMapActivity.this.map
			.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoContents(Marker arg) {
					
					JSONObject obj = listMarkers.get(arg.getId());
					
					
					View v = getLayoutInflater().inflate(R.layout.google_dialog_new, null,
							false);

					final ImageView img = (ImageView) v
							.findViewById(R.id.weatherToday);
					TextView head = (TextView)v
							.findViewById(R.id.head);
					try {
						head.setText(obj.getString("name"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						Drawable i = drawableFromUrl(obj
								.getString("file_url_mini2"));
						img.setImageDrawable(i);
						img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return v;
				}

				@Override
				public View getInfoWindow(Marker arg) {

					return null;
				}
			});
			
			
			PlacesMapActivity.this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker arg) {
					JSONObject obj = listMarkers.get(arg.getId());

					Intent i = new Intent(getApplicationContext(),
							PlaceMidwayActivity.class);
					try {
						i.putExtra("id", obj.getString("id"));
						JSONObject category = obj.getJSONArray("categories").getJSONObject(0);
						i.putExtra("category_icon", category.getString("icon"));
						i.putExtra("name", category.getString("name"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Needed because the activity is started from the application context rather
					// than from an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
				}
			});			
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(City... params) {
			markersOpionsList = new ArrayList<MarkerOptions>();
			if(categoryId != null && categoryId.compareTo("0") != 0)
			{
				items = buildList(GminyApplication.getPlacesByCategory( categoryId ));
			}else{
				items = buildList(GminyApplication.getPlacesUrl());
			}
			// An empty list leaves no options, so onPostExecute adds nothing.
			if(items.size()>0)
			try {
				Bitmap marker1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.marker1);
				MarkerOptions markerOptions;
				for (JSONObject object : items) {
					Bitmap drawable = marker1;
					if(categoryIco == null)
					{
						// A place without "categories" throws JSONException, caught below, which
						// ends the whole loop.
						JSONArray ic = object.getJSONArray("categories");
						if(!ic.isNull(0))
						{
							try
					        {
								String ico = ic.getJSONObject(0).getString("icon");
								drawable = bitmapFromUrl(ico);
							} catch (Exception e) {
						        e.printStackTrace();
						    }
						}
					}else{
						drawable = bitmapFromUrl(categoryIco);
					}
					markerOptions = new MarkerOptions()
							.position(
									new LatLng(object.getDouble("latitude"),
													object.getDouble("longitude")))
							.title(object.getString("name"))
							.snippet(object.getString("description"));
					if (drawable != null)
						markerOptions.icon(BitmapDescriptorFactory
								.fromBitmap(drawable));
					markersOpionsList.add(markerOptions);
				}

				// A place missing latitude, longitude, name or description ends the loop but keeps
				// the options built so far.
				return null;
			} catch (JSONException e) {
			}
		return null;
			
		}
		
	}

    /**
     * Reads data.crest from the city settings JSON; any failure returns null, and the crest view
     * is then left unchanged.
     */
    private class SetCityCrestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
		    
			String citySettings = JsonReader.read(GminyApplication.getCitySettingsUrl());
			String crest = null;
			try {
				crest = (new JSONObject(citySettings)).getJSONObject("data").getString("crest");
			} catch (Exception e) {
				crest = null;
				e.printStackTrace();
			}
	       	return crest;
		}

		@Override
		protected void onPostExecute(String crest) {
		    if(crest!=null)
		    {   
		    	
				imageLoader.DisplayImage(crest, crestImageView);

		    }
		    
		}


	
    }

}
