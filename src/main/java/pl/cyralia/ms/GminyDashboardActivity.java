/*
 * Shows the city's start screen: a header, crest and main image, and a grid of menu buttons that
 * open the other activities. The button list is built once in onCreate from feature flags of the
 * City already cached in GminyApplication; no fetch happens here, so without a network or a cached
 * city the activity opens ConnectionErrorActivity instead. onResume rebuilds the session button
 * and grid bindings each time the screen returns, and grid clicks for buttons that require login
 * are redirected to UserLoginActivity when the user is not logged in.
 */
package pl.cyralia.ms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import pl.cyralia.ms.activities.BaseGminyActivity;
import pl.cyralia.ms.activities.ComunicationActivity;
import pl.cyralia.ms.activities.ConnectionErrorActivity;
import pl.cyralia.ms.activities.Contact24Activity;
import pl.cyralia.ms.activities.EventsActivity;
import pl.cyralia.ms.activities.InfoActivity;
import pl.cyralia.ms.activities.MapContactActivity;
import pl.cyralia.ms.activities.MediaActivity;
import pl.cyralia.ms.activities.NewsActivity;
import pl.cyralia.ms.activities.PlaceCategoriesActivity;
import pl.cyralia.ms.activities.PlacesMapActivity;
import pl.cyralia.ms.activities.UserLoginActivity;
import pl.cyralia.ms.activities.WarningActivity;
import pl.cyralia.ms.activities.WeatherActivity;
import pl.cyralia.ms.helpers.DashGridAdapte;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.items.MenuButton;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class GminyDashboardActivity extends BaseGminyActivity {

	TextView topHeaderText;
	ImageView crestImage, mainDashImage;
	City city;
	User user;
	private GridView gridView;
	private DashGridAdapte dashGridAdapte;
	private RelativeLayout mainLoader;
	TextView newEvents, newNews;
	ProgressDialog dialog;
	/**
	 * Captured when the activity is created; GminyApplication.onCreate has already run by then and
	 * set rootDir.
	 */
	private File root = GminyApplication.rootDir;
	/**
	 * Its order is the grid order, and onItemClick indexes it by grid position, so it must stay in
	 * step with the adapter.
	 */
	private ArrayList<MenuButton> menuButtonsList = new ArrayList<MenuButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		findViews();
		// Placeholder header text; setupDashboard replaces it with the city name once a city is
		// available.
		topHeaderText.setText("Witamy");

		ImageView sessionButton = (ImageView) findViewById(R.id.session);
		this.setupUser(this, sessionButton);

		mainLoader = (RelativeLayout) findViewById(R.id.main_loader);
		// The loader is shown only while a child activity is being launched from the grid.
		mainLoader.setVisibility(View.GONE);

		File dir = new File(root.getAbsolutePath() + "/Samorzad/JSONs");
		if (!dir.exists())
			dir.mkdirs();


		// Requires both a live network and a city already cached by the application;
		// getCityNoFetch never fetches, so a missing city leads to the error screen.
		if (isOnline() && app.getCityNoFetch() != null) {

			city = app.getCityNoFetch();

			// A flag above zero adds its button; zero or negative leaves the feature out of the
			// grid.
			if (city.isInfoOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.info, R.drawable.ico_domki, InfoActivity.class, false, false));
			}
			// The places flag adds two buttons, the category list here and the map below.
			if (city.isPlaceOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.places, R.drawable.ico_drogowskazy, PlaceCategoriesActivity.class, false, false));
			}
			if (city.isPlaceOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.map, R.drawable.ico_mapa, PlacesMapActivity.class, false, false));
			}
			if (city.isNewsOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.news, R.drawable.ico_news, NewsActivity.class, true, false));
			}
			if (city.isEventOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.events, R.drawable.ico_kalendarz, EventsActivity.class, true, false));
			}
			// Weather, warning and communication buttons are added regardless of any city flag.
			menuButtonsList.add(new MenuButton(R.string.weather, R.drawable.ico_pogoda, WeatherActivity.class, false, false));
			menuButtonsList.add(new MenuButton(R.string.warrning, R.drawable.ico_autko, WarningActivity.class, false, false));
			menuButtonsList.add(new MenuButton(R.string.communication, R.drawable.bus, ComunicationActivity.class, false, false));
			if (city.isMediaOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.media, R.drawable.ico_galeria, MediaActivity.class, false, false));
			}
			// Both buttons under the social flag are created with the last argument true, which
			// isLoginRequest checks on click.
			if (city.isSocialOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.contact, R.drawable.ico_mobile, MapContactActivity.class, false, true));
			}
			if (city.isSocialOn > 0) {
				menuButtonsList.add(new MenuButton(R.string.contact24, R.drawable.ico_contact24, Contact24Activity.class, false, true));
			}

			gridView = (GridView) findViewById(R.id.dashboardGridView);
			dashGridAdapte = new DashGridAdapte(this, R.layout.dash_grid_item, menuButtonsList);
			user = new User();

			imageLoader.DisplayImage(city.getMainDashImage(), mainDashImage, true);
			imageLoader.DisplayImage(city.getCrest(), crestImage);
			this.setupDashboard();
		} else {
			/* SHOW NO CONNECTION SORRY MESSAGE */
			Intent i = new Intent(this, ConnectionErrorActivity.class);
			// This activity is not finished, and gridView stays null, so later setupDashboard
			// calls stop early.
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the loader that a grid click showed before starting another activity, so returning
		// here shows the grid again.
		mainLoader.setVisibility(View.GONE);
		System.gc();
		// Rerun on every resume so the session button reflects a login or logout done in another
		// activity.
		this.setupDashboard();
	}

	void findViews() {
		topHeaderText = (TextView) findViewById(R.id.top_header_text);
		crestImage = (ImageView) findViewById(R.id.crest);
		mainDashImage = (ImageView) findViewById(R.id.main_dash_image);
	}

	void setupDashboard() {
		ImageView sessionButton = (ImageView) findViewById(R.id.session);
		this.setupUser(this, sessionButton);

		// the grid is only set up when the city was available in onCreate
		if (gridView == null) {
			return;
		}
		gridView.setAdapter(dashGridAdapte);
		if (city != null) {
			topHeaderText.setText(city.getName());
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Buttons that need no login open directly; the others open only when the user
					// is logged in, and otherwise show a short message and open the login screen.
					if (!menuButtonsList.get(position).isLoginRequest()) {
						mainLoader.setVisibility(View.VISIBLE);
						Intent i = new Intent(GminyDashboardActivity.this, menuButtonsList.get(position).getC());
						startActivity(i);
					} else {
						if (user.isLogged()) {
							mainLoader.setVisibility(View.VISIBLE);
							Intent i = new Intent(GminyDashboardActivity.this, menuButtonsList.get(position).getC());
							startActivity(i);
						} else {
							Toast.makeText(GminyDashboardActivity.this, getText(R.string.login_request), Toast.LENGTH_SHORT).show();
							Intent i = new Intent(GminyDashboardActivity.this, UserLoginActivity.class);
							startActivity(i);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Needs an active network that is connected or connecting; an active but disconnected
		// network counts as offline.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * Deletes the whole cache directory, the directory itself included; any exception is ignored,
	 * leaving whatever was not yet deleted.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first, for example a/b.txt first, then a, then dir itself; it stops at the
	 * first child that cannot be deleted and returns false, leaving the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		// A plain file skips the loop and is deleted directly by the final call.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

}
