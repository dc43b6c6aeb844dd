/*
 * A contact form screen that collects a message, the userEmail field, a topic chosen from a list
 * loaded over the network, up to five images, one video and an optional map location, then posts
 * them all in one multipart request. onCreate binds the views, marks the application's city on a
 * hidden map and starts two background tasks: one fills mContactTopics and one loads the crest
 * image. Picker and camera intents come back through onActivityResult, which fills selectedImages,
 * videoUri and latitude/longitude and adds a removable thumbnail for each. sendMessage starts
 * SendMultipartContactTask, whose background step reads those fields in postMultipartData; on
 * success the screen restarts itself with its own intent.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.ContactOverlay;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.City;
import pl.cyralia.ms.items.ContactTopic;
import pl.cyralia.ms.rytwiany.R;

public class MapContactActivity extends FragmentActivity {

	EditText contactTextView;
	EditText userEmail;
	TextView selectCategoryTextView;
	
	ImageView crestImageView;

	/**
	 * Filled by FetchContactTopicsTask on a background thread; the topic dialog and sendMessage
	 * both read it by the index held in _selectedOption.
	 */
	List<ContactTopic> mContactTopics = new ArrayList<ContactTopic>();
	/**
	 * Index into both mContactTopics and the dialog options; it starts at 0, so the first topic is
	 * pre-checked in the dialog, though the category label stays empty until the user picks.
	 */
	int _selectedOption;
	/**
	 * Shared by both AsyncTasks; whichever onPreExecute runs last owns the reference that gets
	 * dismissed.
	 */
	ProgressDialog dialog;
	/**
	 * Appended to by onCreateDialog from the loaded topics, so it mirrors mContactTopics position
	 * for position.
	 */
	List<String> mOptions = new ArrayList<String>();

	ArrayList<JSONObject> topicsList = new ArrayList<JSONObject>();
	List<String> attachments = new ArrayList<String>();
	Uri imageUri;
	ImageView selectedVideoView;
	Bitmap selectedImage;
	LinearLayout selectedImagesLayout;
	HorizontalScrollView horizontalImages;
	
	/**
	 * 0.0 in both coordinates stands for no picked location; the map icon listener resets them to
	 * it, and postMultipartData sends them as they are.
	 */
	public Double longitude = 0.00;
	public Double latitude = 0.00;
	
	private GoogleMap map;
	private SupportMapFragment mf;
	LinearLayout mapHolder;
	LinearLayout mapLay;
	Button mapIco;
	
	LinearLayout vidHolder;
	
	/**
	 * Capped at five entries by onActivityResult; each URI is resolved to a file path only when
	 * the form is posted.
	 */
	List<Uri> selectedImages = new ArrayList<Uri>();
	
	ContactOverlay itemizedoverlay;
	
	public ImageLoader imageLoader;
	
	/**
	 * Request codes used by onActivityResult to tell which picker or camera returned.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int PICK_VIDEO = 3;
	private static final int CAMERA_REQUEST = 1888; 
	private static final int PICK_LOCATION = 2;
	private static final int TAKE_CLIP_REQUEST = 1889; 
	
	GminyApplication app;
	BaseGminyActivity base;
	
	/**
	 * At most one video is held; a new pick overwrites it and the remove icon sets it back to
	 * null.
	 */
	Uri videoUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		app = (GminyApplication)getApplication();
		base = new BaseGminyActivity();
		imageLoader = new ImageLoader(this);
		crestImageView = (ImageView) findViewById(R.id.crest);
		// Needs only crestImageView, which is bound just above, so it can start before the rest of
		// the views.
		new SetCityCrestTask().execute();

		TextView h = (TextView) findViewById(R.id.top_header_text);
		h.setText(R.string.contact);

		contactTextView = (EditText) findViewById(R.id.editText1);
		userEmail = (EditText) findViewById(R.id.editText2);
		selectCategoryTextView = (TextView) findViewById(R.id.category_name);
		horizontalImages = (HorizontalScrollView) findViewById(R.id.horizontalImages);
		selectedImagesLayout = (LinearLayout) findViewById(R.id.selectedImages);
		mapLay = (LinearLayout) findViewById(R.id.mapLay);
		mapIco = (Button) findViewById(R.id.mapIco);
		mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
		vidHolder = (LinearLayout) findViewById(R.id.vidHolder);
		
		mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	    map = mf.getMap(); 
	    map.getUiSettings().setZoomControlsEnabled(false);
	    // The map stays hidden until a location is picked under PICK_LOCATION.
	    mf.getView().setVisibility(View.GONE);
	    
	    // Must follow the map lookup above, since it adds a marker to map.
	    overlaySinglePlace();
		// Until this task finishes, mContactTopics is empty and the topic dialog cannot be built.
		new FetchContactTopicsTask().execute();
		
		base.setupUser(this, (ImageView)findViewById(R.id.session));
	}

	/**
	 * Places the marker drawable on the application's city, jumps the camera there at zoom 15,
	 * then animates to zoom 16 over 2000 ms; any exception is printed and the marker is left out.
	 */
	public void overlaySinglePlace() {
		City _c = app.getCity();
        try{
			Bitmap drawable = BitmapFactory.decodeResource(getResources(), R.drawable.google_marker);
			MarkerOptions markerOptions = new MarkerOptions()
		    .position(new LatLng(_c.getLatitude(), _c.getLongitude()))
		    .icon(BitmapDescriptorFactory.fromBitmap(drawable));
			map.addMarker(markerOptions);
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_c.getLatitude(), _c.getLongitude()), 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
        }
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Activity caches a dialog per id once onCreateDialog returns one, so the options list is
	 * built from the topics only on the first successful call.
	 */
	public void selectContactTopic(View view) {
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With no topics loaded, null is returned and no dialog shows; showDialog then calls this
		// again on the next tap.
		if (mContactTopics.size() > 0) {
			for (ContactTopic c : mContactTopics) {
				mOptions.add(c.getHeader());
			}
			String[] _options = mOptions.toArray(new String[mOptions.size()]);
			return new AlertDialog.Builder(MapContactActivity.this)
					.setTitle("Rodzaj sprawy")
					.setSingleChoiceItems(_options, _selectedOption,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing a row sets the index and the label at once; the
									// positive button only repeats the label update.
									_selectedOption = which;
									selectCategoryTextView
											.setText(mContactTopics.get(which)
													.getHeader());
								}
							})
					.setPositiveButton("Wybierz", new DialogButtonClickHandler())
					.create();
		}
		return null;
	}

	/**
	 * Handles the positive button by copying the header of the chosen topic into the category
	 * label.
	 */
	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				selectCategoryTextView.setText(mContactTopics
						.get(_selectedOption).getHeader());
				break;
			}
		}
	}

	/**
	 * All three fields must be non-empty; the category label is set only from the dialog, so a
	 * non-empty label means _selectedOption points at a loaded topic.
	 */
	public void sendMessage(View view) {
		if (contactTextView.getText().length() == 0
				|| userEmail.getText().length() == 0
				|| selectCategoryTextView.getText().length() == 0) {
			Toast.makeText(this,
					"Uzupełnij tytuł‚ oraz opis sprawy i wybierz kategorie",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Only the topic id is passed; the background step posts the form.
				new SendMultipartContactTask().execute(mContactTopics.get(
						_selectedOption).getId());

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks any app that supplies images for one; the result arrives under PICK_IMAGE.
	 */
	public void pickPhoto(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, getResources().getString(R.string.pick_photo)),
				PICK_IMAGE);
	}

	public void cameraPhoto(View v) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent,CAMERA_REQUEST); 
	}
	
	/**
	 * Same chooser flow as pickPhoto, but for video, with the result under PICK_VIDEO.
	 */
	public void pickVideo(View v) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, getResources().getString(R.string.pick_photo)),
				PICK_VIDEO);
	}
	
	/**
	 * Records a clip through a chooser titled with the prompt; the result arrives under
	 * TAKE_CLIP_REQUEST.
	 */
	public void cameraVideo(View v) {
		String strVideoPrompt = "Wybierz film";
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(Intent.createChooser(cameraIntent, strVideoPrompt), TAKE_CLIP_REQUEST); 
	}
	
	/**
	 * Passes the current coordinates, 0.0 when none are picked, as extras; the chosen point comes
	 * back under PICK_LOCATION.
	 */
	public void pickLocation(View view){
		Intent i = new Intent(this, PickLocationOnMapActivity.class);
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);
		startActivityForResult(i,PICK_LOCATION); 
	}
	
	/**
	 * Dispatches on requestCode and acts only on RESULT_OK; every branch keeps the shared fields
	 * and the thumbnail rows in step with each other.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Shared by the gallery and camera branches, e.g. with two images held, adding a third
		// shows a remaining limit of 2.
		int imagesLimit = 5;
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_IMAGE) {
				if(data != null && data.getData() != null) {
					Uri imageUri = data.getData();
					// Once five URIs are held, further picks only show the limit toast.
					if(selectedImages.size() < imagesLimit){
						selectedImages.add(imageUri);
						Toast.makeText(this, "Pozostały limit: "+(imagesLimit-selectedImages.size()), Toast.LENGTH_SHORT).show();
						try {
							List<String> uriPath = imageUri.getPathSegments();
							// The thumbnail id is taken from the last path segment, so the URI
							// must end in a numeric media id; otherwise parsing throws, and the
							// catch takes the URI out of selectedImages again.
							long imageId = Long.parseLong(uriPath.get(uriPath.size() - 1));
							selectedImage = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
							imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
							
							RelativeLayout _layout = (RelativeLayout) View
									.inflate(this, R.layout.removable_image, null);
							ImageView _i = (ImageView) _layout
									.findViewById(R.id.gallery_image);
							ImageView _remove = (ImageView) _layout
									.findViewById(R.id.remove_icon);
							// The tag carries the URI, so the remove listener can drop the
							// matching list entry and its row together.
							_remove.setTag(imageUri);
							_i.setImageBitmap(selectedImage);
							selectedImagesLayout.addView(_layout);

							// The strip is shown on the first added image and hidden again by the
							// remove listener when the list empties.
							if(horizontalImages.getVisibility() == View.GONE){
								horizontalImages.setVisibility(View.VISIBLE);
							}
							
							_remove.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									selectedImages.remove(v.getTag());
									selectedImagesLayout.removeView((View) v.getParent());
									selectedImagesLayout.invalidate();	
									if(selectedImages.size()<1){
										horizontalImages.setVisibility(View.GONE);
									}
								}
								
							});
							
							
							// Requests a collection after decoding a thumbnail bitmap.
							Runtime.getRuntime().gc();
						} catch (Exception e) {
							e.printStackTrace();
							selectedImages.remove(imageUri);
						}
						
					} else {
						Toast.makeText(this, "Limit zdjęć zostł‚ osiągnięty", Toast.LENGTH_SHORT).show();
					}
				}
			} 
			else if (requestCode == TAKE_CLIP_REQUEST) {
				// Replaces any earlier video; the thumbnail is built from the file path read out
				// of the media store.
				videoUri = data.getData();
				Log.d("VID",videoUri.toString());
				selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				// The duration is in milliseconds and integer division truncates, e.g. 12500 ms
				// shows as 12 sek.
				Toast.makeText(this, "Czas trwania: "+mp.getDuration()/1000+" sek.", Toast.LENGTH_LONG).show();
				mp.release();
				try {
					Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri), MediaStore.Images.Thumbnails.MINI_KIND);
					
					RelativeLayout _layout = (RelativeLayout) View
							.inflate(this, R.layout.removable_image, null);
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
							vidHolder.removeView((View) v.getParent());
							vidHolder.invalidate();
							
							selectedVideoView.setVisibility(View.GONE);
							vidHolder.setVisibility(View.GONE);
							// Clearing the URI makes postMultipartData leave the video out.
							videoUri = null;
						}
						
					});
				} catch(Exception e){
					e.printStackTrace();
				}
				
			}
			else if (requestCode == PICK_VIDEO){
				videoUri = data.getData();
				selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
				MediaPlayer mp = MediaPlayer.create(this, videoUri);
				Toast.makeText(this, "Czas trwania: "+mp.getDuration()/1000+" sek.", Toast.LENGTH_LONG).show();
				mp.release();
				try {
					Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri), MediaStore.Images.Thumbnails.MINI_KIND);
					
					RelativeLayout _layout = (RelativeLayout) View
							.inflate(this, R.layout.removable_image, null);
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
							vidHolder.removeView((View) v.getParent());
							vidHolder.invalidate();
							
							selectedVideoView.setVisibility(View.GONE);
							vidHolder.setVisibility(View.GONE);
							videoUri = null;
						}
						
					});
				} catch(Exception e){
					e.printStackTrace();
				}
			} 
			else if (requestCode == PICK_LOCATION){
				// Clears every marker, including the city marker placed by overlaySinglePlace.
				map.clear();
				// A missing extra yields 0, the same value used for no location.
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);
				try{
					Bitmap drawable = BitmapFactory.decodeResource(getResources(), R.drawable.google_marker);
					MarkerOptions markerOptions = new MarkerOptions()
				    .position(new LatLng(latitude, longitude))
				    .icon(BitmapDescriptorFactory.fromBitmap(drawable));
					map.addMarker(markerOptions);
					
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
					map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
					mf.getView().setVisibility(View.VISIBLE);
					mapHolder.setVisibility(View.VISIBLE);
                }
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// Switches the row to its marked look; the icon listener below switches it back
				// and clears the location.
				mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
				
				// The same view as mapLay, held in a final local so the listener can use it.
				final LinearLayout ml = (LinearLayout) findViewById(R.id.mapLay);
				
				mapIco.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ml.setBackgroundResource(R.drawable.oznacznamapie);
						map.clear();
						latitude = longitude = 0.00;
						mf.getView().setVisibility(View.GONE);
						mapHolder.setVisibility(View.GONE);
					}
					
				});
			}
			/*camera result; one without a URI (only a thumbnail) is skipped*/
			else if (requestCode == CAMERA_REQUEST && data != null && data.getData() != null) {
				// Same steps as the gallery branch, with the same five-image limit.
				Uri imageUri = data.getData();
				if(selectedImages.size() < imagesLimit){
					selectedImages.add(imageUri);
					Toast.makeText(this, "Pozostały limit: "+(imagesLimit-selectedImages.size()), Toast.LENGTH_SHORT).show();
					try {
						List<String> uriPath = imageUri.getPathSegments();
						long imageId = Long.parseLong(uriPath.get(uriPath.size() - 1));
						selectedImage = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
						imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
						
						RelativeLayout _layout = (RelativeLayout) View
								.inflate(this, R.layout.removable_image, null);
						ImageView _i = (ImageView) _layout
								.findViewById(R.id.gallery_image);
						ImageView _remove = (ImageView) _layout
								.findViewById(R.id.remove_icon);
						_remove.setTag(imageUri);
						_i.setImageBitmap(selectedImage);
						selectedImagesLayout.addView(_layout);

						if(horizontalImages.getVisibility() == View.GONE){
							horizontalImages.setVisibility(View.VISIBLE);
						}
						
						_remove.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								selectedImages.remove(v.getTag());
								selectedImagesLayout.removeView((View) v.getParent());
								selectedImagesLayout.invalidate();	
								if(selectedImages.size()<1){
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
					Toast.makeText(this, "Limit zdjęć został‚ osiągnięty", Toast.LENGTH_SHORT).show();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs on the AsyncTask's background thread; adds one attachments[] part per image, one for
	 * the video if any, then the topic id, the message text in UTF-8, the userEmail value as topic
	 * when filled, and the coordinates. Returns the response body, or null when any exception is
	 * caught.
	 */
	public String postMultipartData(String selectedTopic) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GminyApplication.getContactPost());
		
		
		try {
			MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

			if (selectedImages.size() > 0) {
				for (Uri _uri : selectedImages) {
					// Each image URI is turned into a file path through the media store DATA
					// column, and its MIME type is guessed from that path's extension.
					File _file = new File(getRealPathFromURI(_uri));
					entity.addPart("attachments[]", new FileBody(_file,
							getMimeType(getRealPathFromURI(_uri))));
				}
			}
			
			if (videoUri != null) {
				File _file = new File(getRealPathFromURI(videoUri));
				entity.addPart("attachments[]", new FileBody(_file,
						getMimeType(getRealPathFromVideoURI(videoUri))));
			}
			

			
			// selectedTopic is the id of the chosen ContactTopic, passed in by sendMessage.
			entity.addPart("header_id", new StringBody(selectedTopic));
			entity.addPart("text", new StringBody(contactTextView
					.getEditableText().toString(), Charset.forName("UTF-8")));

			// Sent only when filled, so an empty field adds no topic part.
			if (userEmail.getEditableText().length() > 0) {
				entity.addPart("topic", new StringBody(userEmail.getEditableText().toString()));
			}
			
			// The location picked on this screen, 0.0 when none was picked.
			entity.addPart("latitude", new StringBody(latitude.toString()));
			entity.addPart("longitude", new StringBody(longitude.toString()));
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			// the entity stream can be read only once
			String responseBody = EntityUtils.toString(resEntity);
			Log.d("Enti", responseBody);
			return responseBody;
		} catch (FileNotFoundException s) {
			s.printStackTrace();
		} catch (IOException s) {
			s.printStackTrace();
		} catch (Exception s) {
			s.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the DATA path from the first row; the cursor is not checked for null or an empty
	 * result, and it is closed once the path is read.
	 */
	private String getRealPathFromVideoURI(Uri contentURI) {
	    String result;
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	    result = cursor.getString(idx);
	    cursor.close();
	    return result;
	}
	/**
	 * Returns application/octet-stream when the extension is empty or not known, since FileBody
	 * rejects a null type.
	 */
	private static String getMimeType(final String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * Same lookup as getRealPathFromVideoURI, but reading the images DATA column of the first row.
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    String result;
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	    result = cursor.getString(idx);
	    cursor.close();
	    return result;
	}

	
	/**
	 * Shows a progress dialog, posts the form off the UI thread, then reports the outcome on the
	 * UI thread.
	 */
	private class SendMultipartContactTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MapContactActivity.this, "Wysyłanie",
					"Prosze czeka" + (char) 263 + "...");
		}

		@Override
		protected String doInBackground(String... params) {
			return postMultipartData(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// No response means the post failed; the form stays for another try.
			if (result == null) {
				Toast.makeText(MapContactActivity.this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(
							MapContactActivity.this,
							"Dziękujemy za kontakt",
							Toast.LENGTH_SHORT).show();
			// Finishing and starting the same intent gives a fresh screen with an empty form, no
			// attachments and no picked location.
			Intent thisActivity = getIntent();
		    finish();
		    startActivity(thisActivity);
		}
	}

	/**
	 * Loads the topic list from the contact topics URL; it expects a data array whose objects each
	 * hold id and header strings.
	 */
	private class FetchContactTopicsTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MapContactActivity.this, "",
					getString(R.string.pleas_wait));
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				JSONObject jObject = new JSONObject(
						JsonReader.read(GminyApplication.getContactTopics()));
				JSONArray feedArray = jObject
						.getJSONArray("data");

				if (feedArray.length() > 0) {

					for (int i = 0; i < feedArray.length(); i++) {
						JSONObject jsonObject = feedArray.getJSONObject(i);
						mContactTopics.add(new ContactTopic(jsonObject.getString("id"),
								jsonObject.getString("header")));
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				// Clearing the reference stops a later check from dismissing a dialog that is
				// already gone.
				dialog = null;
			}
		}
	}
	
	
	/**
	 * Reads the city settings and returns the crest string from their data object, or null on any
	 * error, in which case no image is loaded.
	 */
	private class SetCityCrestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
            // consume restful service
            String citySettings = JsonReader.read(GminyApplication.getCitySettingsUrl(300,500));

            try {
                // default json object for parsing
                JSONObject jObject  = new JSONObject(citySettings);
                JSONObject city = jObject.getJSONObject("data");
                return  city.getString("crest");
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                // The crest value is handed to ImageLoader as the image address, and the result is
                // shown in the header's crest view.
                imageLoader.DisplayImage( result, crestImageView);
            }
        }
    }

	
}
