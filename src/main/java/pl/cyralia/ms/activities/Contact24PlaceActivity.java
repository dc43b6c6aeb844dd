/*
 * A form screen for submitting a new place: a name, a description, a contact, up to five images,
 * at most one video, an optional map location and a set of categories, all sent as one multipart
 * POST. onCreate wires the views, hides the map fragment and starts FetchPlaceCategoriesTask,
 * which fills mCategories in the background. The pick methods start other activities, and
 * onActivityResult stores their results in selectedImages, videoUri and latitude/longitude, adding
 * a removable thumbnail for each image or video. addPlaceSend checks the form and runs
 * SendPostDataTask, which calls postMultipartData off the UI thread and closes the screen on
 * success. _selections is indexed by the position of each entry in mCategories, and the two tasks
 * share the dialog field.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.GminyOverlay;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.StringUtil;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.Category;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class Contact24PlaceActivity extends FragmentActivity {

	/**
	 * Shared by SendPostDataTask and FetchPlaceCategoriesTask: each onPreExecute stores a new
	 * progress dialog here, and each onPostExecute dismisses it and sets it to null.
	 */
	ProgressDialog dialog;
	/**
	 * 0.0 in both coordinates means no location has been chosen. pickLocation passes these values
	 * to the picker as its starting point, and the mapIco handler resets both to 0.0.
	 */
	Double longitude = 0.0;
	Double latitude = 0.0;
	EditText name;
	EditText description;
	EditText contact;
	TextView header;
	/**
	 * Holds the thumbnail of the most recently added image; each new image pick replaces it.
	 */
	Bitmap selectedImage;
	ImageView selectedVideoView;
	Bitmap selectedVideoThumb;
	Button mapIco;
	LinearLayout mapHolder;
	LinearLayout vidHolder;
	LinearLayout selectedImagesLayout;
	HorizontalScrollView horizontalImages;
	ImageView crestImageView;

	/**
	 * One checked flag per category, created in onCreateDialog and read by postMultipartData; it
	 * stays null until the category dialog has been built.
	 */
	protected boolean[] _selections;
	/**
	 * Filled on a background thread by FetchPlaceCategoriesTask; the order of this list fixes the
	 * index of each category in _selections.
	 */
	List<Category> mCategories = new ArrayList<Category>();
	List<String> mOptions = new ArrayList<String>();
	/**
	 * Content Uris of the chosen images, from the gallery or the camera, capped at five by
	 * onActivityResult; each can be removed through its thumbnail.
	 */
	List<Uri> selectedImages = new ArrayList<Uri>();

	/**
	 * Request codes that onActivityResult uses to tell results apart. PICK_IMAGE and
	 * CAMERA_REQUEST go through the same image handling.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int PICK_LOCATION = 2;
	private static final int CAMERA_REQUEST = 1888;
	private static final int PICK_VIDEO = 3;
	private static final int TAKE_CLIP_REQUEST = 1889;
	/**
	 * Holds at most one video; a new pick replaces it, and null means postMultipartData adds no
	 * video part.
	 */
	Uri videoUri;

	public ImageLoader imageLoader;
	GminyOverlay itemizedoverlay;
	GminyApplication app;
	BaseGminyActivity base;
	LinearLayout mapLay;
	private GoogleMap map;
	private SupportMapFragment mf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact24_add_place);

		// setCrest uses the application object to find out whether the city data is already
		// cached.
		app = (GminyApplication) getApplication();

		// A separate BaseGminyActivity instance is created here only so that its setupUser can
		// fill this screen's session view.
		base = new BaseGminyActivity();

		this.base.setupUser(this, (ImageView) this.findViewById(R.id.session));

		// findViews assigns header and the form fields, and imageLoader must exist before setCrest
		// can use it, so these calls must stay in this order.
		this.findViews();
		imageLoader = new ImageLoader(this);
		setCrest((ImageView) findViewById(R.id.crest));

		header.setText("Dodaj miejsce");

		mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
		vidHolder = (LinearLayout) findViewById(R.id.vidHolder);
		mapLay = (LinearLayout) findViewById(R.id.mapLay);
		mapIco = (Button) findViewById(R.id.mapIco);
		mf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map));
		// The map keeps its zoom controls hidden, and its fragment view stays GONE until a
		// PICK_LOCATION result places a marker.
		map = mf.getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		mf.getView().setVisibility(View.GONE);

		// Categories load in the background behind the progress dialog; until the task finishes,
		// mCategories is empty and onCreateDialog returns null.
		new FetchPlaceCategoriesTask()
				.execute();
	}

	/**
	 * Stores the target view first, so that SetCityCrestTask can display into it later. If the
	 * application already has the city, the crest URL comes from the cached City; otherwise it is
	 * fetched.
	 */
	public void setCrest(ImageView crestHolder) {
		crestImageView = crestHolder;
		if (!app.isCityFetched()) {
			new SetCityCrestTask()
					.execute();
		} else {
			City c = app.getCity();
			imageLoader.DisplayImage(c.getCrest(), crestImageView);
		}
	}

	void findViews() {

		name = (EditText) findViewById(R.id.editText1);
		description = (EditText) findViewById(R.id.editText2);
		contact = (EditText) findViewById(R.id.editText3);
		header = (TextView) findViewById(R.id.top_header_text);
		selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
		horizontalImages = (HorizontalScrollView) findViewById(R.id.horizontalImages);
		selectedImagesLayout = (LinearLayout) findViewById(R.id.selectedImages);
	}

	/**
	 * The Activity builds the dialog through onCreateDialog the first time this id is shown and
	 * reuses it after that, so the checks made in it stay in _selections.
	 */
	public void selectCategories(View view) {
		this.showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The dialog is built only once categories exist. setMultiChoiceItems updates the
		// _selections array in place as items are checked. For example, three categories give
		// three option names and a boolean[3] that starts all false.
		if (mCategories.size() > 0) {
			for (Category c : mCategories) {
				mOptions.add(c.getName());
			}
			String[] _options = mOptions.toArray(new String[mOptions.size()]);
			_selections = new boolean[_options.length];
			return new AlertDialog.Builder(this).setTitle("Kategorie")
					.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
					.setPositiveButton("Wybierz", new DialogButtonClickHandler()).create();
		}
		return null;
	}

	protected void printSelected() {
	}

	/**
	 * Only the name and the description are required; the contact, the media, the location and the
	 * categories are optional. With an empty description, a toast is shown and nothing is sent.
	 */
	public void addPlaceSend(View view) {
		if (name.getText().length() == 0 || description.getText().length() == 0) {
			Toast.makeText(this,
					"Uzupełnij tytuł‚ oraz opis",
					Toast.LENGTH_SHORT).show();
		} else {
			new SendPostDataTask().execute();
		}
	}

	/**
	 * This runs on the background thread. It sends each selected image and the optional video as
	 * repeated "attachments[]" parts, plus the text fields, the coordinates and the chosen
	 * category ids joined by commas. The response body is not read; every exception is printed
	 * and makes this return false, so the caller can tell that the post failed.
	 */
	public boolean postMultipartData() {

		// A new client is made for each post, but the cookie store and context come from the
		// shared User fields, so the request carries the cookies of the logged-in session.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GminyApplication.getPlaceAdd());
		CookieStore cookieStore = User.cookieStore;
		HttpContext localContext = User.localContext;

		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			// Each image path is looked up through the MediaStore DATA column, and its MIME type
			// is taken from that path's extension.
			if (selectedImages.size() > 0) {
				for (Uri _uri : selectedImages) {
					File _file = new File(this.getRealPathFromURI(_uri));
					entity.addPart("attachments[]", (new FileBody(_file, getMimeType(this.getRealPathFromURI(_uri)))));
				}
			}

			// The video goes under the same field name as the images and is added after them, so
			// three images plus a video make four attachment parts.
			if (videoUri != null) {
				File _file = new File(this.getRealPathFromURI(videoUri));
				entity.addPart("attachments[]", (new FileBody(_file, getMimeType(this.getRealPathFromVideoURI(videoUri)))));
			}

			// The text fields are encoded as UTF-8 so that Polish characters survive. The
			// coordinates use the default charset, since Double.toString produces only ASCII
			// characters.
			entity.addPart("name", new StringBody(name.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("description", new StringBody(description.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("contact", new StringBody(contact.getEditableText().toString(), Charset.forName("UTF-8")));
			if (latitude.toString() != null) {
				// Coordinates are sent as Double.toString text, for example 50.5 becomes "50.5";
				// when no location was picked, both are sent as "0.0".
				entity.addPart("latitude", new StringBody(latitude.toString()));
				entity.addPart("longitude", new StringBody(longitude.toString()));
			}

			if (mCategories.size() > 0) {
				List<String> selectedCategories = new ArrayList<String>();

				// _selections stays null until the category dialog has been opened; it is indexed
				// by category position, so both lists must keep the same order and length.
				String[] selected;
				for (int _i = 0; _i < mCategories.size(); _i++) {
					if (_selections != null && _selections[_i]) {
						selectedCategories.add(mCategories.get(_i).getId());
					}
				}
				selected = selectedCategories.toArray(new String[selectedCategories.size()]);
				// If the categories have ids "4", "7" and "9" and the last two are checked, "7,9"
				// is sent. The part is added whenever categories were loaded, even when none is
				// checked.
				entity.addPart("categories", new StringBody(StringUtil.implodeArray(selected, ",")));
			}

			httpPost.setEntity(entity);
			// A response with any status counts as success here, because only a thrown exception
			// leads to false.
			HttpResponse response = httpClient.execute(httpPost, localContext);
			response.getEntity();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Any app that handles GET_CONTENT for images can supply the result, which comes back under
	 * PICK_IMAGE.
	 */
	public void pickPhoto(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.pick_photo)), PICK_IMAGE);
	}

	public void pickVideo(View v) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.pick_photo)), PICK_VIDEO);
	}

	/**
	 * The current coordinates let the picker start at the last chosen spot; the result comes back
	 * under the same extra names.
	 */
	public void pickLocation(View view) {
		Intent i = new Intent(this, PickLocationOnMapActivity.class);
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);
		startActivityForResult(i, PICK_LOCATION);
	}

	/**
	 * No output Uri is given, so whether the result carries a Uri depends on the camera app.
	 */
	public void cameraPhoto(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * The capture intent is wrapped in a chooser, and the result comes back under
	 * TAKE_CLIP_REQUEST.
	 */
	public void cameraVideo(View v) {
		String strVideoPrompt = "Wybierz film";
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(
				Intent.createChooser(cameraIntent, strVideoPrompt),
				TAKE_CLIP_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With three images already chosen, a fourth is added and the toast shows 5 - 4 = 1
		// remaining; at five, the limit-reached toast is shown and nothing is added.
		int imagesLimit = 5;
		// Cancelled or failed results skip every branch and go only to the super call at the end.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_IMAGE && data != null
					&& data.getData() != null) {
				Uri imageUri = data.getData();
				// The Uri is added before the thumbnail is built, so that the catch block can take
				// it out again if building the preview fails.
				if (selectedImages.size() < imagesLimit) {
					selectedImages.add(imageUri);
					Toast.makeText(this,
							"Pozostały limit: "
									+ (imagesLimit - selectedImages.size()),
							Toast.LENGTH_SHORT).show();
					try {
						List<String> uriPath = imageUri.getPathSegments();
						// The thumbnail lookup relies on the last path segment being a numeric
						// media id. Any other shape makes parseLong throw, and the catch below
						// takes the Uri out of selectedImages again, as it has no preview.
						long imageId = Long.parseLong(uriPath.get(uriPath
								.size() - 1));
						selectedImage = MediaStore.Images.Thumbnails
								.getThumbnail(getContentResolver(), imageId,
										MediaStore.Images.Thumbnails.MINI_KIND,
										null);
						RelativeLayout _layout = (RelativeLayout) View
								.inflate(this, R.layout.removable_image, null);
						ImageView _i = (ImageView) _layout
								.findViewById(R.id.gallery_image);
						ImageView _remove = (ImageView) _layout
								.findViewById(R.id.remove_icon);
						// The Uri is stored as the tag so the remove click knows which list entry
						// to drop, and removing the icon's parent removes the whole
						// removable_image layout.
						_remove.setTag(imageUri);
						_i.setImageBitmap(selectedImage);
						selectedImagesLayout.addView(_layout);
						if (horizontalImages.getVisibility() == View.GONE) {
							horizontalImages.setVisibility(View.VISIBLE);
						}

						_remove.setOnClickListener(new View.OnClickListener() {
							// remove uri from list
							@Override
							public void onClick(View v) {
								// List.remove(Object) drops only the first equal Uri, so if the
								// same image was picked twice, each click removes one entry.
								selectedImages.remove(v.getTag());
								selectedImagesLayout.removeView((View) v
										.getParent());
								selectedImagesLayout.invalidate();
								if (selectedImages.size() < 1) {
									horizontalImages.setVisibility(View.GONE);
								}
							}
						});
						Runtime.getRuntime().gc();
					} catch (Exception e) {
						e.printStackTrace();
						selectedImages.remove(imageUri);
					}
				} else {
					Toast.makeText(this, "Limit zdjęć został osiągnięty",
							Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == PICK_LOCATION) {
				// The old marker is cleared so that only one is shown. Missing extras fall back to
				// 0.0, which the rest of the code treats as no location.
				map.clear();
				latitude = data.getDoubleExtra("latitude", 0.0);
				longitude = data.getDoubleExtra("longitude", 0.0);
				try {
					Bitmap drawable = BitmapFactory.decodeResource(
							getResources(), R.drawable.google_marker);
					MarkerOptions markerOptions = new MarkerOptions()
							.position(new LatLng(latitude, longitude)).icon(
									BitmapDescriptorFactory
											.fromBitmap(drawable));
					map.addMarker(markerOptions);
					// The camera jumps to zoom 15 on the point and then animates to zoom 16 over
					// 2000 ms.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							latitude, longitude), 15));
					map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000,
							null);
					// The map is shown only after the marker is added; if building the marker
					// throws, the map stays hidden but the new coordinates are already stored.
					mf.getView().setVisibility(View.VISIBLE);
					mapHolder.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The changed background shows that a location is set. The mapIco listener is
				// replaced on each pick; its click reverses this state by restoring the
				// background, clearing the marker, zeroing the coordinates and hiding the map.
				mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
				final LinearLayout ml = (LinearLayout) findViewById(R.id.mapLay);
				mapIco.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ml.setBackgroundResource(R.drawable.oznacznamapie);
						map.clear();
						longitude = 0.0;
						latitude = 0.0;
						mf.getView().setVisibility(View.GONE);
						mapHolder.setVisibility(View.GONE);
					}
				});

			} else if (requestCode == CAMERA_REQUEST && data != null
					&& data.getData() != null) {
				// The camera result is handled exactly like a gallery pick and counts toward the
				// same five-image limit; a result without a Uri (only a thumbnail) is skipped.
				Uri imageUri = data.getData();
				if (selectedImages.size() < imagesLimit) {
					selectedImages.add(imageUri);
					Toast.makeText(this,
							"Pozostały limit: "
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
						RelativeLayout _layout = (RelativeLayout) View
								.inflate(this, R.layout.removable_image, null);
						ImageView _i = (ImageView) _layout
								.findViewById(R.id.gallery_image);
						ImageView _remove = (ImageView) _layout
								.findViewById(R.id.remove_icon);
						_remove.setTag(imageUri);
						_i.setImageBitmap(selectedImage);
						selectedImagesLayout.addView(_layout);
						if (horizontalImages.getVisibility() == View.GONE) {
							horizontalImages.setVisibility(View.VISIBLE);
						}

						_remove.setOnClickListener(new View.OnClickListener() {
							// remove uri from list
							@Override
							public void onClick(View v) {
								selectedImages.remove(v.getTag());
								selectedImagesLayout.removeView((View) v
										.getParent());
								selectedImagesLayout.invalidate();
								if (selectedImages.size() < 1) {
									horizontalImages.setVisibility(View.GONE);
								}
							}
						});
						Runtime.getRuntime().gc();
					} catch (Exception e) {
						e.printStackTrace();
						selectedImages.remove(imageUri);
					}
				} else {
					Toast.makeText(this, "Limit zdjęć został‚ osiągnięty",
							Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == TAKE_CLIP_REQUEST) {
				videoUri = data.getData();
				Log.d("VID", videoUri.toString());
				selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
				// MediaPlayer.create returns null when it cannot open the Uri. The duration is in
				// milliseconds and divided as an integer, so 65432 ms shows "65 sek.". The player
				// is released at once, since only the duration is needed.
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				if (mp != null) {
					Toast.makeText(this,
							"Czas trwania: " + mp.getDuration() / 1000 + " sek.",
							Toast.LENGTH_LONG).show();
					mp.release();
				}

				try {
					// The thumbnail is built from the file path found through the MediaStore video
					// DATA column. Any failure is printed and leaves videoUri set with no preview.
					Bitmap selectedVideoThumb = ThumbnailUtils
							.createVideoThumbnail(getRealPathFromVideoURI(videoUri), MediaStore.Video.Thumbnails.MINI_KIND);
					RelativeLayout _layout = (RelativeLayout) View.inflate(
							this, R.layout.removable_image, null);
					ImageView _i = (ImageView) _layout
							.findViewById(R.id.gallery_image);
					ImageView _remove = (ImageView) _layout
							.findViewById(R.id.remove_icon);
					_remove.setTag(videoUri);
					_i.setImageBitmap(selectedVideoThumb);
					vidHolder.addView(_layout);
					selectedVideoView.setVisibility(View.VISIBLE);
					vidHolder.setVisibility(View.VISIBLE);

					// Clicking the remove icon sets videoUri to null, so postMultipartData then
					// leaves out the video part.
					_remove.setClickable(true);
					_remove.setOnClickListener(new View.OnClickListener() {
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
				// The same handling as TAKE_CLIP_REQUEST, except that the Uri is not logged and
				// selectedVideoView is not looked up again.
				videoUri = data.getData();
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				if (mp != null) {
					Toast.makeText(this,
							"Czas trwania: " + mp.getDuration() / 1000 + " sek.",
							Toast.LENGTH_LONG).show();
					mp.release();
				}

				try {
					Bitmap selectedVideoThumb = ThumbnailUtils
							.createVideoThumbnail(getRealPathFromVideoURI(videoUri), MediaStore.Video.Thumbnails.MINI_KIND);
					RelativeLayout _layout = (RelativeLayout) View.inflate(
							this, R.layout.removable_image, null);
					ImageView _i = (ImageView) _layout
							.findViewById(R.id.gallery_image);
					ImageView _remove = (ImageView) _layout
							.findViewById(R.id.remove_icon);
					_remove.setTag(videoUri);
					_i.setImageBitmap(selectedVideoThumb);
					vidHolder.addView(_layout);
					selectedVideoView.setVisibility(View.VISIBLE);
					vidHolder.setVisibility(View.VISIBLE);

					_remove.setClickable(true);
					_remove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// This handler removes the thumbnail, hides the holder and clears videoUri.
							vidHolder.removeView((View) v.getParent());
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

		// The super call runs for every result, whether or not a branch above handled it.
		super.onActivityResult(requestCode, resultCode, data);

	}

	/* Click handler for the dialog buttons. */
	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			// Only the positive button gets a case; the dialog closes itself after any button
			// press.
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				Contact24PlaceActivity.this.printSelected();
				break;
			}
		}
	}

	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		/**
		 * Nothing is done here, because the dialog writes each check straight into the _selections
		 * array.
		 */
		@Override
		public void onClick(DialogInterface dialog, int clicked,
							boolean selected) {
		}
	}

	/**
	 * Only the text fields are cleared; the chosen media, the coordinates and the categories stay,
	 * but the activity finishes right after a successful send.
	 */
	void clearForm() {
		name.getEditableText().clear();
		description.getEditableText().clear();
		contact.getEditableText().clear();
	}

	/**
	 * This moves to the first row without checking it, so an empty or null cursor fails here. The
	 * cursor is closed once the path is read.
	 */
	private String getRealPathFromVideoURI(Uri contentURI) {
		Cursor cursor = this.getContentResolver().query(contentURI, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * The type is derived from the file extension, e.g. "/x/a.jpg" gives "image/jpeg". It returns
	 * application/octet-stream when the extension is unknown, since FileBody rejects a null type.
	 */
	private static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * Follows the same steps as getRealPathFromVideoURI but reads the image DATA column;
	 * postMultipartData catches anything it throws and reports failure.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = this.getContentResolver().query(contentURI, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Shows the progress dialog, runs postMultipartData on a background thread, then dismisses the
	 * dialog and either reports the error or clears the form and closes the screen.
	 */
	private class SendPostDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Contact24PlaceActivity.this.dialog = ProgressDialog.show(Contact24PlaceActivity.this, "",
					"Proszę czekać...");
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return Contact24PlaceActivity.this.postMultipartData();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (Contact24PlaceActivity.this.dialog != null && Contact24PlaceActivity.this.dialog.isShowing()) {
				Contact24PlaceActivity.this.dialog.dismiss();
				Contact24PlaceActivity.this.dialog = null;
			}
			// A failed post keeps the form, so the user can send it again.
			if (!result) {
				Toast.makeText(Contact24PlaceActivity.this, "Wystąpił nieznany błąd",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The soft keyboard is hidden through the description field's window token before the
			// screen closes.
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(description.getWindowToken(), 0);
			Contact24PlaceActivity.this.clearForm();
			Toast.makeText(Contact24PlaceActivity.this, "Dziękujemy!",
					Toast.LENGTH_SHORT).show();
			Contact24PlaceActivity.this.finish();
		}
	}

	/**
	 * Reads the "data" array, whose objects carry "id", "name" and "icon", and appends a Category
	 * for each one to mCategories from the background thread. A JSONException stops the loop but
	 * keeps what was parsed; if the third entry has no "icon", the first two stay.
	 */
	private class FetchPlaceCategoriesTask
			extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Contact24PlaceActivity.this.dialog = ProgressDialog.show(Contact24PlaceActivity.this, "",
					"Proszę czekać...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONArray feedArray = (new JSONObject(JsonReader.read(GminyApplication.getPlacesCategories())))
						.getJSONArray("data");
				if (feedArray.length() > 0) {
					JSONObject jsonObject;
					for (int i = 0; i < feedArray.length(); i++) {
						jsonObject = feedArray.getJSONObject(i);
						Contact24PlaceActivity.this.mCategories.add(
								new Category(jsonObject.getString("id"),
										jsonObject.getString("name"),
										jsonObject.getString("icon")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// The dialog is dismissed only if it is still showing, and the shared field is then
			// cleared.
			if (Contact24PlaceActivity.this.dialog != null && Contact24PlaceActivity.this.dialog.isShowing()) {
				Contact24PlaceActivity.this.dialog.dismiss();
				Contact24PlaceActivity.this.dialog = null;
			}
		}
	}

	/**
	 * Reads the "crest" value inside the "data" object of the city settings response. Any failure
	 * yields null, and the crest view is then left unchanged.
	 */
	private class SetCityCrestTask
			extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {

			// check city settings
			String _returnedStr = JsonReader.read(GminyApplication.getCitySettingsUrl(300, 500));
			String _crestUrl = null;
			try {
				JSONObject jsonObject = (new JSONObject(_returnedStr)).getJSONObject("data");
				_crestUrl = jsonObject.getString("crest");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return _crestUrl;
		}

		@Override
		protected void onPostExecute(String CityCrest) {
			// A null value means the fetch or the parse failed, so nothing is displayed.
			if (CityCrest != null) {
				imageLoader
						.DisplayImage(CityCrest, crestImageView);
			}
		}

	}
}
