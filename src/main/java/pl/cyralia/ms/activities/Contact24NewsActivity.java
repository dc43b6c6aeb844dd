/*
 * Lets a user compose a news item (title, text, up to five images, one video and an optional map
 * point) and post it as multipart data to the news-add endpoint. onCreate wires the views and
 * hides the map. The pick and camera methods start other activities, and onActivityResult stores
 * what comes back in selectedImages, videoUri, latitude and longitude and builds removable
 * previews. addNewsSend checks the two text fields and starts SendPostDataTask, which runs
 * postMultipartData off the UI thread; that method reads those same fields and the shared User
 * cookie store and context. The city crest comes from the application cache or, if the city is not
 * fetched yet, from SetCityCrestTask.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.GminyOverlay;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

/**
 * Extends FragmentActivity so getSupportFragmentManager can find the SupportMapFragment declared
 * in the layout.
 */
public class Contact24NewsActivity extends FragmentActivity {

	public ImageLoader imageLoader;
	EditText title, description;
	LinearLayout mapHolder, vidHolder, selectedImagesLayout, mapLay;
	Button mapIco;

	HorizontalScrollView horizontalImages;

	GminyApplication app;
	BaseGminyActivity base;

	GminyOverlay itemizedoverlay;

	/**
	 * onActivityResult dispatches on these five request codes, so each must differ from the
	 * others.
	 */
	private final static int PICK_IMAGE = 1;
	private final static int PICK_VIDEO = 3;
	private final static int PICK_LOCATION = 2;

	private static final int CAMERA_REQUEST = 1888;
	private static final int TAKE_CLIP_REQUEST = 1889;

	/**
	 * Null means no video is attached. It is set by the TAKE_CLIP_REQUEST and PICK_VIDEO results,
	 * cleared by the preview's remove icon and read by postMultipartData.
	 */
	Uri videoUri;

	ImageView selectedVideoView, crestImageView;
	Bitmap selectedImage, selectedVideoThumb;

	/**
	 * Gallery and camera images share this one list, so the limit of five counts both. Its order
	 * is the order of the attachments[] parts in the upload.
	 */
	List<Uri> selectedImages = new ArrayList<>();

	/**
	 * 0.0 for both means no location was chosen. The values are still sent, as the strings "0.0".
	 */
	Double longitude = 0.0, latitude = 0.0;

	private GoogleMap map;
	private SupportMapFragment mf;

	/**
	 * Shared between onPreExecute, which shows the dialog, and onPostExecute, which dismisses it.
	 */
	ProgressDialog dialog;

	EditText date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact24_add_news);
		app = ((GminyApplication) this.getApplication());

		base = new BaseGminyActivity();
		// The BaseGminyActivity instance is used only to set up the session icon for this
		// activity.
		base.setupUser(this, (ImageView) findViewById(R.id.session));

		// Must run before any handler touches title or description, since addNewsSend and
		// clearForm read them directly.
		findViews();

		// Created before setCrest runs below, because the cached branch there calls DisplayImage
		// at once.
		imageLoader = new ImageLoader(this);

		mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
		vidHolder = (LinearLayout) findViewById(R.id.vidHolder);

		mapLay = (LinearLayout) findViewById(R.id.mapLay);
		mapIco = (Button) findViewById(R.id.mapIco);

		mf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map));
		// getMap returns the map synchronously here, so the marker code in onActivityResult can
		// use map without waiting.
		map = mf.getMap();
		map.getUiSettings().setZoomControlsEnabled(false);

		// The map stays hidden until a PICK_LOCATION result places a marker and shows it.
		mf.getView().setVisibility(View.GONE);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		
		((TextView) findViewById(R.id.top_header_text)).setText("Dodaj aktualno\u015b\u0107");

	}

	/**
	 * Setting city crest on custom top bar with cached image loader
	 * @param crestHolder
	 */
	public void setCrest(ImageView crestHolder) {
		crestImageView = crestHolder;
		// When the application has no city yet, a background task reads the city settings;
		// otherwise the crest URL comes straight from the cached City.
		if (!app.isCityFetched()) {
			new SetCityCrestTask().execute();
		} else {
			City c = app.getCity();
			imageLoader.DisplayImage(c.getCrest(), crestImageView);
		}
	}

	void findViews() {
		title = (EditText) findViewById(R.id.editText1);
		description = (EditText) findViewById(R.id.editText2);
		selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
		horizontalImages = (HorizontalScrollView) findViewById(R.id.horizontalImages);
		selectedImagesLayout = (LinearLayout) findViewById(R.id.selectedImages);

	}

	/**
	 * Send data when user clicks on proper button
	 * @param view
	 */
	public void addNewsSend(View view) {

		// Only title and text are required; images, video and location are optional. Length is
		// checked as is, so text made only of spaces passes.
		if (title.getText().length() == 0 || description.getText().length() == 0) {
			Toast.makeText(this, "Uzupe\u0142nij tytu\u0142\u201a oraz tre\u015b\u0107", Toast.LENGTH_SHORT).show();
			return;
		}
		new SendPostDataTask().execute();
	}

	void clearForm() {
		title.getEditableText().clear();
		description.getEditableText().clear();
	}

	/**
	 * Does the upload on a background thread and the dialog, toasts and navigation on the main
	 * thread.
	 */
	private class SendPostDataTask extends AsyncTask<Void, Void, Boolean> {
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Contact24NewsActivity.this, "",
					"Prosz\u0119 czeka\u0107...");
		}

		protected Boolean doInBackground(Void... unused) {
			return postMultipartData();
		}

		protected void onPostExecute(Boolean result) {
			if (dialog != null)
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			// A failed send keeps the form and the screen, so the user can try again.
			if (!result) {
				Toast.makeText(Contact24NewsActivity.this, "Wyst\u0105pi\u0142 nieznany b\u0142\u0105d",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The keyboard is hidden before the form is cleared and the screen changes.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					description.getWindowToken(), 0);
			clearForm();
			Toast.makeText(Contact24NewsActivity.this, "Dzi\u0119kujemy!",
					Toast.LENGTH_SHORT).show();
			Intent i = new Intent(Contact24NewsActivity.this,
					Contact24Activity.class);
			// With CLEAR_TOP, if Contact24Activity is already in the task, the activities above
			// it, this one included, are finished and the user returns to it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		}
	}

	/**
	 * Sends the news with its attachments as multipart data
	 * @return true when the server answered with status 1
	 */
	public boolean postMultipartData() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GminyApplication.getNewsAdd());
		// The static User cookie store is bound to the shared context, so the request carries the
		// logged-in session cookies.
		CookieStore cookieStore = User.cookieStore;
		HttpContext localContext = User.localContext;
		localContext.setAttribute("http.cookie-store", cookieStore);

		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			if (selectedImages.size() > 0) {

				// Each content Uri is resolved to a file path through the MediaStore DATA column,
				// and the MIME type is taken from that path's extension.
				for (Uri uri : selectedImages) {
					File file = new File(getRealPathFromURI(uri));
					entity.addPart("attachments[]", new FileBody(file,
							getMimeType(getRealPathFromURI(uri))));
				}

			}

			// The video is added as one more attachments[] part, after the images.
			if (videoUri != null) {
				File file = new File(getRealPathFromURI(videoUri));
				entity.addPart("attachments[]", new FileBody(file,
						getMimeType(getRealPathFromVideoURI(videoUri))));
			}

			String d = "";

			Calendar c = Calendar.getInstance();

			// MONTH is zero-based, hence the +1, and nothing is zero-padded, so March 5th ends the
			// string in ".3.5".
			d = d + c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "."
					+ c.get(Calendar.DAY_OF_MONTH);

			// Title and text are encoded as UTF-8 so the Polish letters survive; date and
			// coordinates use StringBody's default charset.
			entity.addPart("title",
					new StringBody(title.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("text",
					new StringBody(description.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("date", new StringBody(d));
			entity.addPart("latitude", new StringBody(latitude.toString()));
			entity.addPart("longitude", new StringBody(longitude.toString()));
			httpPost.setEntity(entity);

			// Every exception is caught here and gives false, so onPostExecute shows the thank-you
			// and leaves the screen only when the server took the news.
			HttpResponse response = httpClient.execute(httpPost, localContext);
			String responseString = EntityUtils.toString(response.getEntity());
			Log.i("response", responseString);
			// The reply must be JSON with an integer "status". Any other value gives false, and a
			// missing key throws JSONException, which the catch turns into false.
			return new JSONObject(responseString).getInt("status") == 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void pickPhoto(View v) {
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		// The chosen image returns through onActivityResult under PICK_IMAGE.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.pick_photo)), PICK_IMAGE);
	}

	public void pickVideo(View v) {
		Intent intent = new Intent();
		// Show only videos, no images or anything else
		intent.setType("video/*");
		// The chooser reuses the pick_photo string as its title.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.pick_photo)), PICK_VIDEO);
	}

	public void cameraPhoto(View v) {
		// No output file is given, so any image comes back only as the result Intent's data.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	public void cameraVideo(View v) {
		String strVideoPrompt = "Wybierz film";

		Intent cameraIntent = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);

		startActivityForResult(
				Intent.createChooser(cameraIntent, strVideoPrompt),
				TAKE_CLIP_REQUEST);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every branch but still reach the super call at the end.
		if (resultCode == RESULT_OK) {
			int imagesLimit = 5;

			// Worked case: with four images held, a pick makes the size 5 and the toast shows 0
			// left; the next pick falls to the limit-reached toast.
			if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
				Uri imageUri = data.getData();
				if (selectedImages.size() < imagesLimit) {
					selectedImages.add(imageUri);
					Toast.makeText(Contact24NewsActivity.this, "Pozosta\u0142y limit: "
							+ (imagesLimit - selectedImages.size()),
							Toast.LENGTH_SHORT).show();

					try {
						// The thumbnail lookup reads the last path segment as a MediaStore id, so
						// ".../images/media/42" gives 42. A non-numeric segment throws and is
						// caught below, and no preview is added.
						List<String> uriPath = imageUri.getPathSegments();

						long imageId = Long.parseLong(uriPath.get(uriPath
								.size() - 1));

						selectedImage = MediaStore.Images.Thumbnails
								.getThumbnail(getContentResolver(), imageId,
										MediaStore.Images.Thumbnails.MINI_KIND,
										null);

						RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);
						ImageView image = (ImageView) layout.findViewById(R.id.gallery_image);
						ImageView removeIcon = (ImageView) layout.findViewById(R.id.remove_icon);
						// The tag carries the Uri so the remove handler knows which list entry
						// belongs to this preview.
						removeIcon.setTag(imageUri);
						image.setImageBitmap(selectedImage);
						selectedImagesLayout.addView(layout);
						if (horizontalImages.getVisibility() == View.GONE) {
							horizontalImages.setVisibility(View.VISIBLE);
						}
						removeIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// remove(Object) drops the first equal Uri, so if the same image
								// was picked twice, each tap removes one copy. The icon's parent
								// is the inflated preview layout.
								selectedImages.remove(v.getTag());
								selectedImagesLayout.removeView((View) v.getParent());
								selectedImagesLayout.invalidate();
								// The strip is hidden again once the last image is removed.
								if (selectedImages.size()<1) {
									horizontalImages.setVisibility(View.GONE);
								}
							}
						});
						Runtime.getRuntime().gc();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Contact24NewsActivity.this, "Limit zdj\u0119\u0107 zosta\u0142\u201a osi\u0105gni\u0119ty", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == PICK_LOCATION) {

				// The old marker is cleared first, so the map shows at most one marker.
				map.clear();
				// If an extra is absent, the coordinate falls back to 0, which means no location.
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);

				try {
					Bitmap drawable = BitmapFactory.decodeResource(getResources(),
							R.drawable.google_marker);

					MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
							.icon(BitmapDescriptorFactory.fromBitmap(drawable));

					map.addMarker(markerOptions);

					// The camera jumps to zoom 15 at the point, then the next call animates it to
					// 16 over 2000 ms.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(latitude, longitude), 15));

					// Zoom in, animating the camera.
					map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);

					mf.getView().setVisibility(View.VISIBLE);
					mapHolder.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The new background shows that a location is set.
				mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
				final LinearLayout ml = (LinearLayout) this
						.findViewById(R.id.mapLay);
				// Each new location pick replaces this listener rather than adding another; once the
				// location is cleared, the icon picks a location again.
				mapIco.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ml.setBackgroundResource(R.drawable.oznacznamapie);
						map.clear();
						longitude = 0.0;
						latitude = 0.0;
						mf.getView().setVisibility(View.GONE);
						mapHolder.setVisibility(View.GONE);
						mapIco.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pickLocation(v);
							}
						});
					}
				});

			} else if (requestCode == CAMERA_REQUEST && data != null && data.getData() != null) {
				// A camera that returns only a thumbnail and no Uri adds nothing.
				Uri imageUri = data.getData();
				if (selectedImages.size() < imagesLimit) {
					selectedImages.add(imageUri);
					Toast.makeText(Contact24NewsActivity.this, "Pozosta\u0142y limit: "
							+ (imagesLimit - selectedImages.size()),
							Toast.LENGTH_SHORT).show();

					try {
						List<String> uriPath = imageUri.getPathSegments();

						long imageId = Long.parseLong(uriPath.get(uriPath
								.size() - 1));

						selectedImage = MediaStore.Images.Thumbnails
								.getThumbnail(getContentResolver(), imageId,
										MediaStore.Images.Thumbnails.MINI_KIND,
										null);

						RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);
						ImageView image = (ImageView) layout.findViewById(R.id.gallery_image);
						ImageView removeIcon = (ImageView) layout.findViewById(R.id.remove_icon);
						removeIcon.setTag(imageUri);
						image.setImageBitmap(selectedImage);
						selectedImagesLayout.addView(layout);
						if (horizontalImages.getVisibility() == View.GONE) {
							horizontalImages.setVisibility(View.VISIBLE);
						}
						removeIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selectedImages.remove(v.getTag());
								selectedImagesLayout.removeView((View) v.getParent());
								selectedImagesLayout.invalidate();
								if (selectedImages.size()<1) {
									horizontalImages.setVisibility(View.GONE);
								}
							}
						});
						Runtime.getRuntime().gc();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Contact24NewsActivity.this, "Limit zdj\u0119\u0107 zosta\u0142\u201a osi\u0105gni\u0119ty", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == TAKE_CLIP_REQUEST) {
				// Replaces any earlier video; the send attaches only the Uri held in this field.
				videoUri = data.getData();
				// Only one video is held, so the earlier video's preview goes with it.
				vidHolder.removeAllViews();
				Log.d("VID", videoUri.toString());
				selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
				
				// The player is created only to read the duration and is released right away.
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				// getDuration is in milliseconds and integer division truncates, so 12500 ms shows
				// as 12 sek. create gives null for a source it cannot open.
				if (mp != null) {
					Toast.makeText(Contact24NewsActivity.this, "Czas trwania: "
							+ (mp.getDuration() / 1000) + " sek.",
							Toast.LENGTH_LONG).show();
					mp.release();
				}
				try {
					Bitmap selectedVideoThumb = ThumbnailUtils
							.createVideoThumbnail(
									getRealPathFromVideoURI(videoUri),
									MediaStore.Images.Thumbnails.MINI_KIND);
					
					RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);
					ImageView image = (ImageView) layout.findViewById(R.id.gallery_image);
					ImageView removeIcon = (ImageView) layout.findViewById(R.id.remove_icon);
					// Tapping remove clears videoUri, so a later send carries no video.
					removeIcon.setTag(videoUri);
					image.setImageBitmap(selectedVideoThumb);
					vidHolder.addView(layout);
					selectedVideoView.setVisibility(View.VISIBLE);
					vidHolder.setVisibility(View.VISIBLE);
					removeIcon.setClickable(true);
					removeIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							vidHolder.removeView((View) v.getParent());
							vidHolder.invalidate();
							selectedVideoView.setVisibility(View.GONE);
							vidHolder.setVisibility(View.GONE);
							videoUri = null;
						}
					});

					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == PICK_VIDEO) {
				// Same handling as the recorded clip above, for a video chosen from the gallery.
				videoUri = data.getData();
				vidHolder.removeAllViews();
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				if (mp != null) {
					Toast.makeText(Contact24NewsActivity.this, "Czas trwania: "
							+ (mp.getDuration() / 1000) + " sek.",
							Toast.LENGTH_LONG).show();
					mp.release();
				}
				try {
					Bitmap selectedVideoThumb = ThumbnailUtils
							.createVideoThumbnail(
									getRealPathFromVideoURI(videoUri),
									MediaStore.Images.Thumbnails.MINI_KIND);
					
					RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);
					ImageView image = (ImageView) layout.findViewById(R.id.gallery_image);
					ImageView removeIcon = (ImageView) layout.findViewById(R.id.remove_icon);
					removeIcon.setTag(videoUri);
					image.setImageBitmap(selectedVideoThumb);
					vidHolder.addView(layout);
					selectedVideoView.setVisibility(View.VISIBLE);
					vidHolder.setVisibility(View.VISIBLE);
					removeIcon.setClickable(true);
					removeIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							vidHolder.removeView((View) v.getParent());
							vidHolder.invalidate();
							selectedVideoView.setVisibility(View.GONE);
							vidHolder.setVisibility(View.GONE);
							videoUri = null;
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for every result, including cancelled ones, so FragmentActivity can pass results
		// on to its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void pickLocation(View view) {
		Intent i = new Intent(this, PickLocationOnMapActivity.class);
		// The current coordinates are passed along, 0.0 for both when none is set, so the picker
		// can start from them.
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);

		startActivityForResult(i, PICK_LOCATION);
	}

	/**
	 * Queries the resolver for the Uri, reads the video DATA column from the first row and closes
	 * the cursor before returning the path.
	 */
	private String getRealPathFromVideoURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Example: "/sdcard/a.jpg" gives the extension "jpg" and so "image/jpeg".
	 */
	private static String getMimeType(String url) {
		String type = null;
		// A path with no recognisable extension gets application/octet-stream, since FileBody
		// rejects a null type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * Same lookup as getRealPathFromVideoURI, but it reads the image DATA column.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Fetches the crest URL when the application has no city cached yet.
	 */
	private class SetCityCrestTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... arg0) {
			// A failed read or missing data.crest lands in the catch and yields null.
			String citySettings = JsonReader.read(GminyApplication
					.getCitySettingsUrl(300, 500));
			String url;
			try {
				// Pobieranie crest url
				JSONObject response = new JSONObject(citySettings);
				url = response.getJSONObject("data").getString("crest");
			} catch (Exception e) {
				e.printStackTrace();
				url = null;
			}

			return url;
		}

		protected void onPostExecute(String result) {
			// A null result leaves the crest view as the layout set it.
			if (result != null) {
				imageLoader.DisplayImage(result, crestImageView);
			}
		}
	}
}
