/*
 * Serves as the process-wide Application: at startup it picks a storage root and records whether a
 * network was present, and afterwards it caches one City parsed from the city settings feed. Most
 * of the class is static URL builders, each joining rGminyBaseUrl, the city segment built from
 * rGminyBaseApiUri and a path template whose bracketed tokens are replaced by call arguments.
 * Activities share the fields held here (screen size, image loaders, city). screenWidth and
 * screenHeight must be set before the first fetchCity call, or the settings URL carries zeros.
 */
package pl.cyralia.ms;

import android.app.Application;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.City;

public class GminyApplication extends Application {
	
	public static final int LAZYLIST_REQUIRED_SIZE =  384;
	/**
	 * Cached result of fetchCity; null until the first fetch, and replaced by a new City on every
	 * fetch, even one that fails to parse.
	 */
	private City city;
	/**
	 * Set once in onCreate and read by activities, for example as the parent of the dashboard's
	 * JSON folder.
	 */
	static public File rootDir = null;
	
	public final static int ALBUM_GRID_THUMB = 1;
	public final static int ALBUM_READY_FEED = 2;
	
	public final static int ALBUM_SOURCE_NEWS = 1;
	
	public int screenWidth;
	public int screenHeight;
	public Double currentLat;
	public Double currentLon;
	
	private boolean isConnected;
	
	public static int newItemsNews = 0;
	public static int newItemsEvents = 0;
	
	/**
	 * Only becomes true after a successful parse in fetchCity; while false, getCity fetches again
	 * on every call.
	 */
	private boolean isCityFetched = false;
			
			public static Boolean internetConnect = true;
			public static Boolean splashActivity = false;
			
    private static final boolean socialModule = false;
	
	/**
	 * Read once, when the class is initialized, so changing the system property later has no
	 * effect on the URLs built here.
	 */
	private final static String  rGminyBaseUrl = System.getProperty("gminy.baseUrl", "http://api.example");
	
	/**
	 * [CITY_ID] is replaced by rGminyCityId, so every city-scoped URL starts with the base URL
	 * followed by /api/41.
	 */
	private final static String  rGminyBaseApiUri = "/api/[CITY_ID]";
	private final static String  rGminyCityId = "41";
			

	
	/**
	 * The path templates below are appended after the city segment; their bracketed tokens are
	 * filled in by the matching static getter.
	 */
	private final static String  rGminyPlaceDetails = "/places/get-place/id/[PLACE_ID]";
	private final static String  rGminyPlacesByCategory = "/places/get-places-by-cat/id/[PLACE_CATEGORY_ID]";
	private final static String  rGminyPlacesCategories = "/places/get-categories";
	private final static String  rGminyPlacesActivity = "/places/get-places";
	private final static String  rGminyDtsList = "/traffic-dts/get-traffic-list";
	private final static String  rGminyDtsDetails = "/traffic-dts/get-traffic/id/[EVENT_ID]";
	private final static String  rGminyDtsMedia = "/traffic-dts/get-traffic-multimedia/id/[EVENT_ID]";
	private final static String  rGminyDtsCategories = "/traffic-dts/get-categories";
	
	
	private final static String  rGminyPlaceAdd = "/users/add-place/";
	private final static String  rGminyPlaceMedia = "/places/get-place-multimedia/id/[PLACE_ID]";
	private final static String  rGminyEventsList = "/event/get-events-list";
	private final static String  rGminyWarningList = "/traffic/get-traffic-list";
	private final static String  rGminyEventsByYearMonth = "/event/get-events-by-date/year/[YEAR]/month/[MONTH]";
	private final static String  rGminyEventCategories = "/event/get-categories";
	private final static String  rGminyWarningCategories = "/traffic/get-categories";
	private final static String  rGminyEventAdd = "/users/add-event/";
	private final static String  rGminyEventDetails = "/event/get-event/id/[EVENT_ID]";
	private final static String  rGminyWarningDetails = "/traffic/get-traffic/id/[EVENT_ID]";
	private final static String  rGminyEventMedia = "/event/get-event-multimedia/id/[EVENT_ID]";
	private final static String  rGminyWarningMedia = "/traffic/get-traffic-multimedia/id/[EVENT_ID]";
	private final static String  rGminyNewsList = "/news/get-news-list";
	private final static String  rGminyNewsDetails = "/news/get-news/id/[NEWS_ID]";
	private final static String  rGminyNewsMedia = "/news/get-news-multimedia/id/[NEWS_ID]";
	private final static String  rGminyNewsAdd = "/users/add-news/";
	private final static String  rGminyContactTopics = "/contacts/get-contacts";
	private final static String  rGminyContactPost = "/contacts/send-contact-form";
	private final static String  rGminyCitySettings = "/city/get-settings/scrwidth/[SCREEN_WIDTH]/scrheight/[SCREEN_HEIGHT]";
	private final static String  rGminyInfoActivityHeaders = "/infos/get-infos";
	private final static String  rGminyInfoHeaderDetails = "/infos/get-info/id/[HEADER_ID]";
	

	/* USER HOOKS */
	
	private final static String  rGminyUserLogin = "/users/login-me/type/1/login/[USER_MAIL]/pass/[USER_PASS]";
	private final static String  rGminyUserRegister = "/users/register-me/type/1/email/[USER_MAIL]/pass/[USER_PASS]";
	private final static String  rGminyUserForgot = "/users/forgot-pass/email/[USER_MAIL]";
	private final static String  rGminyUserLogout = "/users/logout-me";
	private final static String  rGminyUserInfo = "/users/get-user-info";
	private final static String  rGminyUserEventAdd = "/users/add-event";
	private final static String  rGminyUserWarningAdd = "/users/add-traffic";
	private final static String  rGminyUserEdit = "/users/edit-user/";
	private final static String  rGminyUserFbLogin = "/users/login-me-facebook/fb_token/[FB_TOKEN]";
	
	
	private final static String  rGminyMediaAlbums = "/media/get-albums";
	private final static String  rGminyMediaAlbum = "/media/get-elements/id/[ALBUM_ID]";
	
	/**
	 * Evaluated when the instance is created, before onCreate runs, so the storage decision in
	 * onCreate uses the state at that moment.
	 */
	String state = Environment.getExternalStorageState();
	
	public void onCreate() {
		// With external storage mounted the root is the package folder under Android/data on that
		// storage; otherwise it falls back to the internal cache directory.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			rootDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName());
		}
		else {
			rootDir = getCacheDir();
		}
		super.onCreate();
		// A snapshot taken at startup; isConnected() keeps returning it, and only
		// isConnected(true) checks the network again.
		isConnected = isConnected(true);
	}
	
	public static boolean socialModule() {
		return socialModule;
	}
	
	ImageLoader imageLoader;
	ImageLoader internalImageLoader;
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public void setImageLoader(ImageLoader _il) {
		imageLoader = _il;
	}

	public ImageLoader getInternalImageLoader() {
		return internalImageLoader;
	}
	
	public void setInternalImageLoader(ImageLoader _il) {
		internalImageLoader = _il;
	}

	/**
	 * Returns null and "" unchanged; otherwise upper-cases only the first character, so "gmina"
	 * becomes "Gmina" and "a" becomes "A".
	 */
	public static final String asUpperCaseFirstChar(final String target) {
	    if (target == null || target.length() == 0) {
	        return target;
	    }
	    return Character.toUpperCase(target.charAt(0))
	            + (target.length() > 1 ? target.substring(1) : "");
	}

	
	/**
	 * Produces the same string as baseUrlWithCity.
	 */
	public static String getBaseUserUrl() {
		String  rGminyBaseUserUrl =  rGminyBaseUrl + rGminyBaseApiUri.replace("[CITY_ID]", rGminyCityId);

		return rGminyBaseUserUrl;
	}
	
	public static String getUserLogin(String mail, String pass) {
		String finURI = rGminyUserLogin.replace("[USER_MAIL]", Uri.encode(mail)).replace("[USER_PASS]", Uri.encode(pass)); 
		return getBaseUserUrl() + finURI;
	}

	public static String getUserRegister(String mail, String pass) {
		String finURI = rGminyUserRegister.replace("[USER_MAIL]", Uri.encode(mail)).replace("[USER_PASS]", Uri.encode(pass)); 
		return getBaseUserUrl() + finURI;
	}
	
	public static String getUserForgot(String mail) {
		return getBaseUserUrl() + rGminyUserForgot.replace("[USER_MAIL]", Uri.encode(mail)); 
	}
	
	/**
	 * The token is inserted as given, without encoding.
	 */
	public static String getUserFbLogin(String token) {
		return getBaseUserUrl() + rGminyUserFbLogin.replace("[FB_TOKEN]", token); 
	}
	
	public static String getUserLogout() {
		return getBaseUserUrl() + rGminyUserLogout; 
	}

	public static String getUserInfo() {
		return getBaseUserUrl() + rGminyUserInfo; 
	}
	
	public static String getUserLogout(String mail) {
		return getBaseUserUrl() + rGminyUserLogout; 
	}
	
	public static String getUserEventAdd() {
		return getBaseUserUrl() + rGminyUserEventAdd; 
	}
	
	public static String getUserWarningAdd() {
		return getBaseUserUrl() + rGminyUserWarningAdd; 
	}
	
	
	public static String getUserEdit() {
		return getBaseUserUrl() + rGminyUserEdit; 
	}
	
	/**
	 * Builds the settings URL from the current screen size, reads it through JsonReader and fills
	 * a new City from the "data" object of the response.
	 */
	public City fetchCity() {

		String tmpUrl = getCitySettingsUrl(screenWidth, screenHeight);
		String cityFeed = JsonReader.read(tmpUrl);
		// The field is replaced before parsing, so after a failure getCityNoFetch returns this
		// uninitialized City rather than a previously fetched one.
		city = new City();

		try {
			JSONObject jSonObj = new JSONObject(cityFeed);
			JSONObject jSonObjCity = jSonObj.getJSONObject("data");
			city.initialize(jSonObjCity);
			isCityFetched = true;	
		} catch (Exception e) {
			e.printStackTrace();
		}

		return city;
	} 
	
	public static String getContactPost() {
		String tmpLink = baseUrlWithCity() + rGminyContactPost;
		return tmpLink;
	}
	
	public boolean isCityFetched() {
		return isCityFetched;
	}
	
	public static String getImageUrl(String imageFirst) {
		String imageUri = null;
		// Only the literal text "null" maps to null; any other value is appended to the base URL
		// without the city segment, so "/img/a.jpg" becomes the base URL plus "/img/a.jpg".
		imageUri = "null".equals(imageFirst) ? null : rGminyBaseUrl + imageFirst;
		return imageUri;
	}
	/**
	 * Month and year are written as plain decimal numbers, with no zero padding.
	 */
	public static String getEventsByYearMonth(int year, int month) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyEventsByYearMonth.replace("[YEAR]", Integer.toString(year)).replace("[MONTH]", Integer.toString(month)); 
		tmpLink += finURI;
		return tmpLink;
	}
	public static String getEventDetails(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyEventDetails.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}
	
	public static String getWarningDetails(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyWarningDetails.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}
	
	public static String getEventMedia(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyEventMedia.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}

	public static String getWarningMedia(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyWarningMedia.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}
	
	public static String getEventCategories() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyEventCategories;
		return tmpLink;
	}
	
	public static String getWarningCategories() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyWarningCategories;
		return tmpLink;
	}
	
	public static String getEventAdd() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyEventAdd;
		return tmpLink;
	}
	
	
	public static String getEventsList() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyEventsList;
		return tmpLink;
	}
	public static String getWarningList() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyWarningList;
		return tmpLink;
	}
	/**
	 * Returns the cached city when a previous fetch succeeded; otherwise fetches now, which also
	 * retries after an earlier failure.
	 */
	public City getCity() {
		City retCity = null;
		if (isCityFetched) {
			retCity = city;
		} else {
			retCity = fetchCity();
		}
		return retCity;
	}

	/**
	 * The dialog is shown around the fetch and the splash view is hidden afterwards, but only when
	 * a fetch happens; with a cached city neither view is touched.
	 */
	public City getCity(RelativeLayout splash, ProgressDialog dialog) {
		City retCity = null;
		if (isCityFetched) {
			retCity = city;
		} else {
			dialog.show();
			retCity = fetchCity();
			dialog.dismiss();
			splash.setVisibility(View.GONE);
		}
		return retCity;
	}

	/**
	 * Never fetches: the result is null before any fetch, or an uninitialized City if the last
	 * fetch failed.
	 */
	public City getCityNoFetch() {
		City retCity = null;
		retCity = city;
		return retCity;
	}

	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Passing false returns the startup snapshot; passing true asks the ConnectivityManager again.
	 */
	public boolean isConnected(boolean doCheck) {
		if (doCheck) {
			return isNetworkAvailable();
		} else {
			return isConnected;
		}
	}
	
	private static String baseUrlWithCity() {
		String tmpLink = rGminyBaseUrl;
		tmpLink += rGminyBaseApiUri.replace("[CITY_ID]", rGminyCityId);
		return tmpLink;
	}
	
	/**
	 * Counts any active network as available, even one that is not yet connected, unlike the
	 * dashboard's isOnline, which also requires connected or connecting.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
	     = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	public static String getInfoActivityUrl() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyInfoActivityHeaders;
		return tmpLink;
	}
	
	public static String getInfoHeaderDetailsUrl(String headerId) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyInfoHeaderDetails.replace("[HEADER_ID]", headerId);
		return tmpLink;
	}
	
	public static String getPlacesUrl() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlacesActivity;
		return tmpLink;
	}
	
	public static String getPlaceDetailsUrl(String placeId) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlaceDetails.replace("[PLACE_ID]", placeId);
		return tmpLink;
	}
	
	public static String getPlacesCategories() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlacesCategories;
		return tmpLink;
	}
	
	public static String getPlacesByCategory(String categoryId) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlacesByCategory.replace("[PLACE_CATEGORY_ID]", categoryId);
		return tmpLink;
	}
	
	public static String getPlaceMedia(String place_id) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlaceMedia.replace("[PLACE_ID]", place_id);
		return tmpLink;
	}
	
	public static String getPlaceAdd() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyPlaceAdd;
		return tmpLink;
	}
	
	public static String getNewsList() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyNewsList;
		return tmpLink;
	}
	
	public static String getNewsDetails(String id) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyNewsDetails.replace("[NEWS_ID]", id);
		return tmpLink;
	}
	
	public static String getNewsMedia(String id) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyNewsMedia.replace("[NEWS_ID]", id);
		return tmpLink;
	}
	
	public static String getNewsAdd() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyNewsAdd;
		return tmpLink;
	}
	
	/**
	 * Leaves [SCREEN_WIDTH] and [SCREEN_HEIGHT] unreplaced in the returned string.
	 */
	public static String getCitySettingsUrl() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyCitySettings;
		return tmpLink;
	}
	
	/**
	 * For example 720 by 1280 yields the city-scoped base followed by
	 * /city/get-settings/scrwidth/720/scrheight/1280.
	 */
	public static String getCitySettingsUrl(int width, int height) {
		String tmpLink = baseUrlWithCity();
		
		tmpLink += rGminyCitySettings.replace("[SCREEN_WIDTH]", width+"").replace(
				"[SCREEN_HEIGHT]", height+"");
		
		return tmpLink;
	}
	
	
	public static String getContactTopics() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyContactTopics;
		return tmpLink;
	}
	
	public static String getAlbums() {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyMediaAlbums;
		return tmpLink;
	}
	
	public static String getAlbum(String album_id) {
		String tmpLink = baseUrlWithCity();
		tmpLink += rGminyMediaAlbum.replace("[ALBUM_ID]", album_id);
		return tmpLink;
	}
	
	
	public static String getDtsDetails(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyDtsDetails.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}
	
	public static String getDtsMedia(String id) {
		String tmpLink = baseUrlWithCity();
		String finURI = rGminyDtsMedia.replace("[EVENT_ID]", id); 
		tmpLink += finURI;
		return tmpLink;
	}
	
	/**
	 * Uses getBaseUserUrl, which yields the same prefix as baseUrlWithCity used by the other
	 * getters.
	 */
	public static String getDtsList() {
		String tmpLink = getBaseUserUrl();
		tmpLink += rGminyDtsList;
		return tmpLink;
	}
	
	/**
	 * Downloads and decodes an image on the calling thread; returns null if the URL is malformed,
	 * the request fails with an IOException or the data cannot be decoded.
	 */
	public static Bitmap loadBitmap(String src) {
	    Bitmap bm = null;
	    try {
	        URL aURL = new URL(src);
	        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
	        conn.setDoInput(true);
	        conn.connect();
	        InputStream is = conn.getInputStream();
	        bm = BitmapFactory.decodeStream(is);
	        is.close();
	        conn.disconnect();
	    } catch (IOException e) {
	        // MalformedURLException is an IOException, so a bad address also ends here and the
	        // method returns null.
	        Log.e("bmerror", "Could not load Bitmap from: " + src);
	    }
	    return bm;
	}
}
