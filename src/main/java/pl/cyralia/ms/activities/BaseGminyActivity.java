package pl.cyralia.ms.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

/**
 * Base of the app's screens: the application, a shared image loader, the city crest in the header
 * and the user's session icon. The map and Kontakt24 screens also create it with new, only to
 * call setupUser, so setupUser works through its Activity argument alone.
 */
public class BaseGminyActivity extends Activity {

	/**
	 * One user shared by every screen and by the instances made with new; each setupUser call
	 * refreshes it.
	 */
	public static User user = new User();

	public GminyApplication app;
	public ImageLoader imageLoader;
	public ImageView crestImageView;

	/**
	 * Needs no network and no city: the splash calls it while offline.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (GminyApplication) getApplication();
		// one loader for all screens, tied to the application rather than to a screen
		imageLoader = app.getImageLoader();
		// Only the first screen creates the loader; every later screen reuses the application's
		// one and its memory cache.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(app);
			app.setImageLoader(imageLoader);
		}
	}

	/**
	 * Shows the city crest; when the city is not fetched yet, its crest url is read in the
	 * background first.
	 */
	public void setCrest(ImageView iv) {
		crestImageView = iv;
		// Until the city is fetched, its crest url comes from the city settings feed in the
		// background.
		if (!app.isCityFetched())
			new SetCityCrestTask().execute();
		else
			imageLoader.DisplayImage(app.getCity().getCrest(), crestImageView);
	}

	/**
	 * Refreshes the session, logging the user in silently with the stored e-mail and password,
	 * and makes the session icon open the login screen or, when logged in, the account screen.
	 */
	public void setupUser(final Activity activity, ImageView session) {
		user.setUserData();
		if (!user.isLogged()) // mamy usera który nie jest zalogowany
		{
			// próbujemy zalogować go po cichu
			SharedPreferences userPref = activity.getSharedPreferences(
					User.preferences, Context.MODE_PRIVATE);
			// "none" marks that no login is stored; only then is the silent login skipped.
			String mail = userPref.getString("mail", "none");
			if (mail.compareTo("none") != 0) { // pobieranie danych użytkownika
				String pass = userPref.getString("pass", "pass");
				User.login(mail, pass);
				user.setUserData();
			}
		}
		// The silent login still runs when there is no session icon; only the wiring is skipped.
		if (session == null)
			return;
		session.setClickable(true);
		if (!user.isLogged()) {
			session.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, UserLoginActivity.class);
					activity.startActivity(i);
				}
			});
		} else {
			session.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, UserAccountActivity.class);
					activity.startActivity(i);
				}
			});
			// The icon is replaced only when logged in; otherwise the layout's own icon stays.
			session.setImageResource(R.drawable.av);
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being set up counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * The file path of an image picked from the gallery: the DATA column of the first row.
	 */
	public String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		// Only the first row is read.
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		result = cursor.getString(idx);
		cursor.close();
		return result;
	}

	/**
	 * The file path of a picked video: the DATA column of the first row.
	 */
	public String getRealPathFromVideoURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
		result = cursor.getString(idx);
		cursor.close();
		return result;
	}

	/**
	 * The MIME type from the file's extension; application/octet-stream when it is empty or not
	 * known, since FileBody rejects a null type.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * dp to pixels, rounded to the nearest pixel.
	 */
	public int getDPI(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds, e.g. 3 dp at density 1.5: 4.5 + 0.5 gives 5 px.
		return (int) (dp * scale + 0.5f);
	}

	private class SetCityCrestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String citySettings = JsonReader.read(GminyApplication.getCitySettingsUrl(300, 500));
			String crest = null;
			try {
				// An empty answer or a missing key lands here and gives null.
				crest = (new JSONObject(citySettings)).getJSONObject("data").getString("crest");
			} catch (Exception e) {
				crest = null;
				e.printStackTrace();
			}
			return crest;
		}

		@Override
		protected void onPostExecute(String crest) {
			// With no crest url the view keeps whatever it showed.
			if (crest != null) {
				imageLoader.DisplayImage(crest, crestImageView);
			}
		}
	}
}
