/*
 * Shows one event's name, dates and linkified text. These are loaded synchronously in onCreate
 * from the details feed for the id in the launching intent. A background task then reads the
 * event's media feed to show a header image. The parsed details object is shared by the share
 * button and the header image click, and FetchMediaTask fills imageUrl and mediaFeedString, which
 * those handlers read later. If the details load fails, details stays null and share does nothing;
 * if no media item is found, the image is hidden and the title is repositioned.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.DateHelper;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

public class EventDetailsActivity extends BaseGminyActivity {
	
	public ImageView headerImage;
	public TextView text;
	public TextView dateFrom;
	public TextView title;
	public RelativeLayout dateButton;
	public ScrollView contentScrollView;
	public String id;
	/**
	 * The data object of the details feed; it stays null unless the load succeeds.
	 */
	public JSONObject details;
	public String mediaFeedString;
	private Button share;
	/**
	 * URL of the first media item, set from the background task; null while none is known.
	 */
	private String imageUrl = null;
	
	public ProgressBar pb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_details);
		crestImageView = (ImageView) findViewById(R.id.crest);
		
		title = (TextView) findViewById(R.id.titleEvent);
		headerImage = (ImageView) findViewById(R.id.header_image);
		dateButton = (RelativeLayout) findViewById(R.id.date_button);
		dateFrom = (TextView) findViewById(R.id.date_from);
		text = (TextView) findViewById(R.id.text);
		contentScrollView = (ScrollView) findViewById(R.id.content_scroll_view);
		headerImage.setVisibility(View.GONE);
		
		
		share = (Button) findViewById(R.id.shareItEvent);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					share(v);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		TextView t = (TextView) findViewById(R.id.top_header_text);
		ImageView session = (ImageView) findViewById(R.id.session);
		setupUser(this, session);
		setCrest(crestImageView);
		t.setText(getString(R.string.events_list));
		
		// The caller must pass the event id as a string extra named id; an intent without extras
		// makes getExtras return null and this line throw.
		Bundle extras = getIntent().getExtras();
		id = extras.getString("id");

		String readFeed = JsonReader.read(GminyApplication.getEventDetails(id));
		
		try {
			JSONObject json = new JSONObject(readFeed);
			details = json.getJSONObject("data");
			title.setText(details.getString("name"));
			String _dateFrom = details.getString("date_from");
			String _dateTo = details.getString("date_to");
			
			// Equal date_from and date_to strings choose the single-day format with the weekday;
			// otherwise both ends are shown as day, month and year in a from-to phrase.
			if (_dateFrom.equals(_dateTo)) {
				String _niceDate = DateHelper.dayNameFromStringDate(_dateFrom) + ", " + DateHelper.dayNumberFromStringDate(_dateFrom) + " " + DateHelper.monthNameFromStringDate(_dateFrom) + " " + DateHelper.yearNumberFromStringDate(_dateFrom);
				dateFrom.setText(_niceDate);
			}  else {
				String _niceDateFrom = DateHelper.dayNumberFromStringDate(_dateFrom) + " " + DateHelper.monthNameFromStringDate(_dateFrom) + " " + DateHelper.yearNumberFromStringDate(_dateFrom);
				String _niceDateTo = DateHelper.dayNumberFromStringDate(_dateTo) + " " + DateHelper.monthNameFromStringDate(_dateTo) + " " + DateHelper.yearNumberFromStringDate(_dateTo);			
				dateFrom.setText("Od " + _niceDateFrom + " do " + _niceDateTo);				
			}
			text.setLinkTextColor(Color.WHITE);
			Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
			Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(text, Linkify.WEB_URLS);
			text.setText(details.getString("text"));
		
			
			new FetchMediaTask().execute(GminyApplication.getEventMedia(id));

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Błąd połączenia", Toast.LENGTH_SHORT).show();
		}
		
		// Linkify marks links in the text the view holds at that moment, so these calls, made
		// after setText, link the loaded event text.
		text.setLinkTextColor(Color.WHITE);
		Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(text, Linkify.WEB_URLS);
	}
	
	
	/**
	 * Builds one ACTION_SEND intent for each app that handles text/plain, each targeted by
	 * package. One specific package gets only the event's web URL as text; the others get the name
	 * as subject, the event text, and the header image URL as a stream when one is known.
	 */
	public void share(View  v) throws JSONException {
		// Nothing to share when the details feed failed.
		if (details == null) {
			return;
		}
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND); 
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.setType("text/plain");
		PackageManager pm = v.getContext().getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
		for (final ResolveInfo app : activityList) {
		    String packageName = app.activityInfo.packageName;
		    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    targetedShareIntent.setType("text/plain");
		    if(TextUtils.equals(packageName, "com.facebook.katana")) {
		    	targetedShareIntent.putExtra(Intent.EXTRA_TEXT, details.getString("www_url"));
		    	System.out.println(details.getString("www_url"));
		    } else {
				targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, details.getString("name"));
				targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, details.getString("text"));
				if (imageUrl != null) {
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
				}
		    }
		    targetedShareIntent.setPackage(packageName);
		    targetedShareIntents.add(targetedShareIntent);

		}
		// The first targeted intent becomes the chooser's main intent and the rest go in as
		// initial intents, so every listed app receives its own tailored extras.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share Idea");
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		startActivity(chooserIntent);
	}
	
	private class FetchMediaTask extends AsyncTask<String, Void, String> {

	
		/**
		 * Stays true unless a media item was found; onPostExecute then hides the image and
		 * repositions the title.
		 */
		private boolean bHideImageView = true;

		@Override
		protected String doInBackground(final String... args) {
			
			// An empty string is returned when the feed has no items or cannot be read.
			String returnUrl = "";
			
			try {
				String mediaFeed = JsonReader.read(args[0]);
				JSONObject headerImages = new JSONObject(mediaFeed);
				JSONArray media = headerImages.getJSONArray("data");
				if (media.length() > 0) {
					// Only the first media item is used as the header image.
					JSONObject image = media.getJSONObject(0);
					returnUrl = image.getString("file_url");
					imageUrl = returnUrl;
					bHideImageView = false;
					mediaFeedString = mediaFeed;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
                e.printStackTrace();
			}

			return returnUrl;

		}

		protected void onPostExecute(String result) {
			if(bHideImageView) {
				try {
					
		        	// Converts dp to pixels with rounding: at density 2.0, 300 dp gives 300 * 2 +
		        	// 0.5 = 600.5, cast to 600 px, and the 100 dp top margin gives 200 px.
		        	float scale = getResources().getDisplayMetrics().density;
		        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (300 * scale + 0.5f),
						    RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	params.setMargins(0, (int) (100 * scale + 0.5f), 0, (int) (5 * scale + 0.5f));
		        	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		        	title.setLayoutParams(params);
		        	headerImage.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
		        try {
					// imageLoader comes from the base activity and loads the URL into headerImage.
					imageLoader.DisplayImage(result, headerImage);
					headerImage.setVisibility(View.VISIBLE);
					if (pb != null) {
						pb.setVisibility(View.GONE);
					}
					headerImage.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							// mediaFeedString is set together with bHideImageView = false, so here
							// it holds the media feed. The tap opens MediaImageActivity with the
							// image URL, the event id as album id and the event name as album
							// name.
							if (mediaFeedString.length() > 0) {
								final Intent imageView = new Intent(EventDetailsActivity.this, MediaImageActivity.class);
								imageView.putExtra("url", imageUrl);
								imageView.putExtra("album_id", id);
								try {
									imageView.putExtra("album_name", details.getString("name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(imageView);
							}						
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
