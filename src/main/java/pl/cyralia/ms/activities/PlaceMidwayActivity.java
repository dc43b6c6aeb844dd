/*
 * Shows one place. onCreate reads the place details feed and the place media feed for the "id"
 * extra. It fills the title, description and linkified contact text from the details "data"
 * object, and wires the map button to PlacesMapActivity. When the media feed parses,
 * FetchPlaceMediaTask reads it again off the UI thread, caches the first file's image and shows it
 * as a clickable header that opens MediaImageActivity. The details, imageUrl and placeMediaFeed
 * fields set along this path are read later by shareIt, showRoute and the header click listener.
 * If details was never parsed, shareIt returns early and showRoute's catch absorbs the failure.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

public class PlaceMidwayActivity extends BaseGminyActivity {

	/**
	 * Holds the place's "data" object, not the whole feed. It stays null when the details feed
	 * fails to parse or has no "data" key.
	 */
	public JSONObject details;
	public String placeId;
	public String categoryIconUrl;
	/**
	 * URL of the first media file, set by FetchPlaceMediaTask. It stays null when there is no
	 * media, and shareIt then attaches no stream.
	 */
	private String imageUrl = null;
	public ProgressBar headerImageLoading;
	private ImageView headerImage;
	/**
	 * Raw media feed text, set only when at least one media item exists; the header click listener
	 * checks it before opening the image.
	 */
	private String placeMediaFeed;

	/**
	 * Builds one ACTION_SEND intent per app that can take plain text, so each app gets its own
	 * extras; nothing is shared when the details feed could not be read.
	 */
	public void shareIt(View v) throws JSONException {
		if (details == null) return;
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.setType("text/plain");
		PackageManager pm = v.getContext().getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(
				sharingIntent, 0);
		// Each app gets its own intent. The Facebook app gets only the "www_url" link; every other
		// app gets the name as subject, the contact text as body and, once loaded, the header
		// image URL as stream. A missing key throws JSONException out of shareIt.
		for (final ResolveInfo app : activityList) {
			String packageName = app.activityInfo.packageName;
			Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
			targetedShareIntent.setType("text/plain");
			if (TextUtils.equals(packageName, "com.facebook.katana")) {
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
						details.getString("www_url"));
			} else {
				targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
						details.getString("name"));
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
						details.getString("contact"));
				if (imageUrl != null)
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(imageUrl));
			}

			// Pinning the package makes each intent apply to that one app only.
			targetedShareIntent.setPackage(packageName);
			targetedShareIntents.add(targetedShareIntent);
		}
		// The first targeted intent becomes the chooser's main intent and the rest are passed as
		// initial intents, so each app is listed once with its own extras.
		Intent chooserIntent = Intent.createChooser(
				targetedShareIntents.remove(0), "Share Idea");
		chooserIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {}));
		this.startActivity(chooserIntent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_midway);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);

		setupUser(this, (ImageView) findViewById(R.id.session));

		headerImageLoading = (ProgressBar) findViewById(R.id.progressbar_downloading);
		headerImage = (ImageView) findViewById(R.id.place_header_image);

		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.text);
		TextView contact = (TextView) findViewById(R.id.contact_details);

		Bundle bundle = getIntent().getExtras();
		placeId = bundle.getString("id");
		categoryIconUrl = bundle.getString("category_icon");
		String url = GminyApplication.getPlaceDetailsUrl(placeId);
		// Both feeds are read synchronously here, before anything is shown.
		String readFeed = JsonReader.read(url);

		JSONArray media = null;

		String mediaFeed = JsonReader.read(GminyApplication
				.getPlaceMedia(placeId));

		// A media feed that fails to parse or lacks "data" leaves media null, which hides the
		// header image below.
		try {
			JSONObject placeMedia = new JSONObject(mediaFeed);
			media = placeMedia.getJSONArray("data");
		} catch (JSONException e1) {
		}

		try {
			JSONObject jObject = new JSONObject(readFeed);
			details = jObject.getJSONObject("data");

			// The task starts only after details is parsed; if the details feed fails, the task
			// never runs and the catch below hides the progress bar.
			if (media != null) {
				new FetchPlaceMediaTask()
						.execute(GminyApplication.getPlaceMedia(placeId));
			} else {
				headerImageLoading.setVisibility(View.GONE);
				headerImage.setVisibility(View.GONE);
			}
			Log.i("location: ", app.currentLat + "");

			TextView tvHeader = (TextView) findViewById(R.id.top_header_text);
			// The top header shows the category name passed in by PlacesActivity, while the title
			// shows the place's own name.
			tvHeader.setText(bundle.getString("name"));
			title.setText(details.getString("name"));
			text.setText(details.getString("description"));
			contact.setText(details.getString("contact"));

			// Links in the contact text come from Linkify with every pattern (web, email, phone,
			// map address) rather than from the view's auto-link mask.
			contact.setAutoLinkMask(0);
			Linkify.addLinks(contact, Linkify.ALL);

			Button mapButton = (Button) findViewById(R.id.map_button);
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PlaceMidwayActivity.this,
							PlacesMapActivity.class);
					// The place id and category icon are forwarded so the map screen can load and
					// mark this place.
					i.putExtra("id", placeId);
					i.putExtra("category_icon", categoryIconUrl);
					startActivity(i);
				}
			});

		} catch (Exception e) {
			headerImageLoading.setVisibility(View.GONE);
			e.printStackTrace();
		}

	}

	public void showRoute(View v) {
		try
        {
			String source=null, destination=null;
			// Builds a directions URL from the coordinates held in app to the place, e.g.
			// saddr=50.1,21.5&daddr=50.3,21.2. The Maps activity is targeted only when its package
			// is installed; otherwise any app handling the URL may open it.
			destination = details.getString("latitude") + "," + details.getString("longitude");

			Log.d("APP-LOC", app.currentLat + " - " + app.currentLon);
            source =Double.toString(app.currentLat) + "," + Double.toString(app.currentLon);

            Log.i("source location: ", source);
            
            Intent i1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+source+"&daddr="+destination));
            if (isAppInstalled("com.google.android.apps.maps")){
            i1.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            }
            startActivity(i1);

        } 
        catch (Exception e) 
        {
			// Missing coordinates, a null details or no matching activity are printed, and nothing
			// opens.
			e.printStackTrace();
        }
	}

	/**
	 * Fetches the media feed behind a modal progress dialog. bHideImageView stays true unless a
	 * first media item is found, and onPostExecute uses it to choose between hiding and showing
	 * the header image.
	 */
	private class FetchPlaceMediaTask extends AsyncTask<String, Void, String> {
		private boolean bHideImageView = true;
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(PlaceMidwayActivity.this, null, null);
			pd.setContentView(new ProgressBar(PlaceMidwayActivity.this));
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns an empty string when the feed has no items or fails to read or parse.
			String returnUrl = "";
			try {
				String mediaFeed = JsonReader.read(params[0]);

				JSONObject media = new JSONObject(mediaFeed);
				JSONArray _media = media.getJSONArray("data");

				if (_media.length() > 0) {
					JSONObject data = _media.getJSONObject(0);
					PlaceMidwayActivity.this.imageUrl = returnUrl = data
							.getString("file_url");
					// The image is fetched and cached off the UI thread before onPostExecute asks
					// the loader to display it.
					PlaceMidwayActivity.this.imageLoader
							.fetchAndCache(returnUrl);

					bHideImageView = false;
					PlaceMidwayActivity.this.placeMediaFeed = mediaFeed;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnUrl;
		}

		@Override
		protected void onPostExecute(final String result) {
			PlaceMidwayActivity.this.headerImageLoading
					.setVisibility(View.GONE);
			pd.dismiss();

			if (bHideImageView) {
				PlaceMidwayActivity.this.headerImage.setVisibility(View.GONE);
			} else {
				PlaceMidwayActivity.this.headerImage.setVisibility(View.VISIBLE);
				PlaceMidwayActivity.this.imageLoader.DisplayImage(result,
						PlaceMidwayActivity.this.headerImage);

				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the full image with the place id passed as the album id; a missing
						// place name only drops the album_name extra.
						if (placeMediaFeed.length() > 0) {
							Intent imageView = new Intent(
									PlaceMidwayActivity.this,
									MediaImageActivity.class);

							// force album id as place id...

							imageView.putExtra("url", imageUrl);
							imageView.putExtra("album_id", placeId);

							try {
								imageView.putExtra("album_name",
										details.getString("name"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							startActivity(imageView);
						}

					}
				});
			}
		}

	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, and that exception is how
	 * absence is detected.
	 */
	private boolean isAppInstalled(String packageName) 
    {
    PackageManager pm = getApplicationContext().getPackageManager();
    boolean app_installed = false;
    try 
          {
        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        app_installed = true;
          }
    catch (PackageManager.NameNotFoundException e) 
          {
        app_installed = false;
          }
        return app_installed ;
    }

}
