/*
 * Shows one news item, identified by the "id" extra of the launching intent. onCreate reads the
 * details feed and the media feed, fills the title and the linkified body text, and starts
 * FetchMediaTask only when the media feed parsed. The task reads the media feed again off the main
 * thread and stores the first file URL in imageUrl and the raw feed in mediaFeedString.
 * onPostExecute then either shows that image as a clickable header leading to MediaGridActivity,
 * or hides the header and resizes the title. shareIt uses details and imageUrl, so it attaches an
 * image only after the task has found one.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

public class NewsDetailsActivity extends BaseGminyActivity {
	public String id;
	/**
	 * Set in onCreate from the feed's "data" object; stays null when the details feed fails to
	 * parse, which is the case shareIt returns early on.
	 */
	public JSONObject details;
	public ProgressBar headerImageLoading;
	private ImageView headerImage;
	TextView title;
	/**
	 * Raw media feed text, set only when the feed holds at least one item; it is passed whole to
	 * the media grid screen.
	 */
	private String mediaFeedString;
	/**
	 * Written by FetchMediaTask on its background thread; null until a first media item is found.
	 */
	private String imageUrl = null;
	
	
	public void shareIt(View v) throws JSONException {    
		  // Nothing to share when the details feed failed.
		  if (details == null) {
			  return;
		  }
		  // Builds one ACTION_SEND intent per app that accepts plain text, each pinned to that
		  // app's package so each target can get different extras.
		  List<Intent> targetedShareIntents = new ArrayList<Intent>();
		  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		  sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		  sharingIntent.setType("text/plain");
		  List<ResolveInfo> resInfo = v.getContext().getPackageManager().queryIntentActivities(sharingIntent, 0);
		  for (ResolveInfo info : resInfo) {
		      Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);            
		      
		      targetedShareIntent.setType("text/plain");
		      String packageName = info.activityInfo.packageName;
		      // This one package gets only the web URL as text; every other target gets the title
		      // as subject, the body followed by the link as text, and the image URI when one is
		      // known.
		      if (TextUtils.equals(packageName, "com.facebook.katana")) {
		      	targetedShareIntent.putExtra(Intent.EXTRA_TEXT, details.getString("www_url"));
		      } else {
		      	targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, details.getString("title"));
		      	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, details.getString("text") + "\n\n\nLink do wyda\u017cenia: " + "\n\n" + details.getString("www_url"));
		      	if (imageUrl != null) {
		      		targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		      	}
		      }
		      targetedShareIntent.setPackage(packageName);
		      targetedShareIntents.add(targetedShareIntent);
		  }   

		  // The first targeted intent becomes the chooser's main intent and the rest go in as
		  // initial intents, so each resolved app is listed once.
		  Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share Idea");
		  chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		  startActivity(chooserIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		
		ImageView crestImage = (ImageView) findViewById( R.id.crest );
		this.setCrest(crestImage);
		
		this.setupUser( this, (ImageView) this.findViewById(R.id.session) );
		headerImageLoading = (ProgressBar)findViewById(R.id.progressbar_downloading);
		TextView t = (TextView)this.findViewById(R.id.top_header_text);
		t.setText(GminyApplication.asUpperCaseFirstChar(getString(R.string.news).toLowerCase()));
		
		// The launching intent must carry the news id as a string extra under "id".
		id = this.getIntent().getExtras().getString("id");
		
		String readFeed = JsonReader.read( GminyApplication.getNewsDetails(id) );
		String mediaFeed = JsonReader.read( GminyApplication.getNewsMedia(id) );
		// Stays null when the media feed is not JSON or has no "data" array; that case hides the
		// spinner instead of starting the task.
		JSONArray media = null;
		try {
			JSONObject mediaObject = new JSONObject(mediaFeed);
			System.out.println("!!!" + mediaObject);
			media = mediaObject.getJSONArray("data");
		}catch(JSONException e) {
			
		}
		
		try {
			JSONObject news = new JSONObject(readFeed);
			// A missing key or bad JSON from here on jumps to the catch, which hides the spinner
			// and shows a short error toast.
			details = news.getJSONObject("data");
			
			title = (TextView) findViewById(R.id.title);
			title.setText(details.getString("title"));
			  
			TextView text = (TextView) findViewById(R.id.text);
			text.setText(details.getString("text"));
			// Three separate passes, each adding its own kind of link to the same text.
			Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
			Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(text, Linkify.WEB_URLS);
			
			headerImage = (ImageView)findViewById(R.id.news_thumb);
			
			if (media != null) {
				// The task gets the feed URL rather than the parsed array and reads the feed again
				// in the background.
				new FetchMediaTask().execute(GminyApplication.getNewsMedia(id));
			}else {
				headerImageLoading.setVisibility(View.GONE);
			}		
		}catch (Exception e) {
			e.printStackTrace();
			headerImageLoading.setVisibility(View.GONE);
			Toast.makeText(this, "Błąd połączenia", Toast.LENGTH_SHORT).show();
		}
		  
	}
	
	private class FetchMediaTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays true unless the background read finds at least one media item, so an empty array
		 * or any error hides the header image.
		 */
		private boolean bHideImageView = true;
		
		@Override
		protected String doInBackground(String... Url) {
			String returnUrl = "";
			try {
				String mediaFeed = JsonReader.read( Url[0] );
				JSONObject mediaObject = new JSONObject(mediaFeed);
				JSONArray media = mediaObject.getJSONArray("data");
				if (media.length() > 0) {
					JSONObject image = media.getJSONObject(0);
					// Only the first media item's file_url is used, both for the header and for
					// the share intent.
					imageUrl = returnUrl = image.getString("file_url");
					bHideImageView = false;
					mediaFeedString = mediaFeed;
				}	
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return returnUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			headerImageLoading.setVisibility(View.GONE);
			if (bHideImageView) {
				headerImage.setVisibility(View.GONE);
				// With no image, the title gets a width from getDPI(300) and 5-pixel top and
				// bottom margins.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDPI(300), LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 5, 0, 5);
				title.setLayoutParams(params);
			}else {
				imageLoader.DisplayImage(result, headerImage);
				headerImage.setVisibility(View.VISIBLE);
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(NewsDetailsActivity.this, MediaGridActivity.class);
						if (mediaFeedString.length() > 0) {
							// The grid screen gets album_type 2, the raw media feed and the
							// shortened title under "name".
							i.putExtra("album_type", 2);
							i.putExtra("mediaFeed", mediaFeedString);
							String title;
							try {
								title = details.getString("title");
								// Titles longer than 20 characters are cut to the first 20 plus
								// "...", so a 25-character title becomes 23 characters.
								if (title.length() > 20) {
									title = title.substring(0,20).concat("...");
								}
								i.putExtra("name", title);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							NewsDetailsActivity.this.startActivity(i);
						}
					}
				});
			}
		}
	}
}
