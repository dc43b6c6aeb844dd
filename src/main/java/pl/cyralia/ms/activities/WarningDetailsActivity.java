/*
 * Shows the details of one warning, chosen by the "id" extra. onCreate synchronously loads the
 * details JSON, fills in the title, date range and text, and then starts FetchMediaTask to read
 * the media list in the background. When media exists, the first item's file_url becomes the
 * header image, and tapping that image opens MediaGridActivity with the whole media feed.
 * Otherwise the image is hidden and the title and content are moved up. shareIt builds a send
 * intent from the details, attaching an image only if the background task set imageUrl.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.rytwiany.R;

public class WarningDetailsActivity extends BaseGminyActivity {
	public TextView title;
	public ImageView headerImage;
	public RelativeLayout dateButton;
	public TextView dateFrom;
	public TextView text;
	public ScrollView contentScrollView;
	public ProgressBar headerImageLoading;
	public String id;
	public JSONObject details;
	public String mediaFeedString;
	/**
	 * Stays null until FetchMediaTask finds media. The task sets it on its background thread, and
	 * shareIt reads it to choose between sending an image and plain text.
	 */
	private String imageUrl=null;


	/**
	 * Reads "title" and "text" from details. A missing key ends the try early, and the chooser
	 * still opens with whatever extras were already set.
	 */
	public void shareIt(View v) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		try {
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, details.getString("title"));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, details.getString("text"));

			if(imageUrl != null){
				// The bitmap is loaded on the thread that calls shareIt.
				Bitmap bitmapiamge = GminyApplication.loadBitmap(imageUrl);

				sharingIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmapiamge, details.getString("title"), details.getString("text"))));

				sharingIntent.setType("image/png");
			} else {
				sharingIntent.setType("text/plain");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(Intent.createChooser(sharingIntent,"Udostępnij"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_details);

		crestImageView = (ImageView) findViewById(R.id.crest);
		title = (TextView) findViewById(R.id.title);
		headerImage = (ImageView) findViewById(R.id.header_image);
		dateButton = (RelativeLayout)findViewById(R.id.date_button);
		dateFrom = (TextView) findViewById(R.id.date_from);
		text = (TextView) findViewById(R.id.text);
		contentScrollView = (ScrollView) findViewById(R.id.content_scroll_view);
		headerImageLoading = (ProgressBar) findViewById(R.id.progressbar_downloading);

		Button shared = (Button)findViewById(R.id.shared);
		// The share button is hidden as soon as the screen opens.
		shared.setVisibility(View.GONE);

		TextView t = (TextView) findViewById(R.id.top_header_text);
		setupUser(this, (ImageView)findViewById(R.id.session));
		setCrest(crestImageView);

		t.setText("Utrudnienia");

		Bundle b = getIntent().getExtras();
		// Expects the "id" extra that WarningActivity puts on the intent.
		id = b.getString("id");

		String feedString = JsonReader.read(GminyApplication.getWarningDetails(id));

		try {
			// Details come from the "data" object of the response.
			details = new JSONObject(feedString).getJSONObject("data");
			title.setText(details.getString("name"));

			// Differing dates A and B are shown as "A - B". If the two are equal, only A is shown.
			if (details.getString("date_from").compareTo(details.getString("date_to")) != 0) {
				dateFrom.setText(details.getString("date_from")+" - "+details.getString("date_to"));
			} else {
				dateFrom.setText(details.getString("date_from"));
			}

			text.setText(details.getString("text"));

			// The media task is started only if all the steps above succeeded. An exception
			// earlier skips it, and the header image is never resolved.
			FetchMediaTask task = new FetchMediaTask();
			task.execute(GminyApplication.getWarningMedia(id));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class FetchMediaTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays true unless media is found, which makes onPostExecute hide the image and move the
		 * title and content up.
		 */
		private boolean bHideImageView = true;

		protected String doInBackground(String... urls) {
			String returnUrl = "";
			try {
				String mediaFeed = JsonReader.read(urls[0]);
				JSONArray mediaItems = new JSONObject(mediaFeed).getJSONArray("data");

				// For an empty media array the task returns "" and leaves the image hidden.
				if (mediaItems.length() > 0) {
					JSONObject media = mediaItems.getJSONObject(0);
					// only the first media item is shown as the header image
					returnUrl = imageUrl = media.getString("file_url");
					bHideImageView = false; 
					// Set only when media exists. The image click handler uses it to pass the full
					// feed on.
					mediaFeedString = mediaFeed;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnUrl;
		}

		/**
		 * AsyncTask runs this on the UI thread after doInBackground, so view changes are allowed
		 * here.
		 */
		protected void onPostExecute(String result) {
			headerImageLoading.setVisibility(View.GONE);
			if (bHideImageView){
				try {
					headerImage.setVisibility(View.GONE);
					// Width comes from getDPI(300), while the margins 15/150 and 15/230 are passed
					// unconverted as pixel values.
					RelativeLayout.LayoutParams llp  = new RelativeLayout.LayoutParams(getDPI(300),RelativeLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins(15, 150, 0, 5);
					title.setLayoutParams(llp);
					llp  = new RelativeLayout.LayoutParams(getDPI(300),RelativeLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins(15, 230, 0, 5);
					contentScrollView.setLayoutParams(llp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					imageLoader.DisplayImage(result, headerImage);
					headerImage.setVisibility(View.VISIBLE); 
					headerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(WarningDetailsActivity.this, MediaGridActivity.class);							
							// An empty feed string means no media grid is opened.
							if (mediaFeedString.length() > 0) {
								// The grid receives album_type 2, the raw media feed and the
								// warning's name.
								i.putExtra("album_type", 2); 
								i.putExtra("mediaFeed", mediaFeedString);
								try {
									String name = details.getString("name");
									i.putExtra("name", name);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								startActivity(i);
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
