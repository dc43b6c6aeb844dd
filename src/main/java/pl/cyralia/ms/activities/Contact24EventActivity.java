/*
 * Shows a form for reporting a new event (title, description, two dates, categories, up to five
 * images, one video and a map point) and posts it to the server as one multipart request. On
 * creation a background task loads the event categories into mCategories, and the category dialog
 * built from them records each check in _selections at the same index. Gallery, camera and
 * location-picker results come back through onActivityResult, which fills selectedImages, videoUri
 * or latitude and longitude and adds thumbnail or map views that can undo each choice. Sending
 * runs postMultipartData on a background task, which turns every content Uri into a file path
 * through the content resolver; on success the form is cleared and control returns to
 * Contact24Activity. Both background tasks share the one progress dialog field.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.helpers.GminyOverlay;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.StringUtil;
import pl.cyralia.ms.items.Category;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

/*
 * Class is responsible for adding new event
 */
public class Contact24EventActivity extends FragmentActivity {
	
	/**
	 * One flag per category, at the same index as mCategories, because the dialog options are
	 * built from that list in order; null until the category dialog is first created.
	 */
	protected boolean[] _selections;
	/**
	 * Filled from the background thread of FetchPlaceCategoriesTask, then read by the category
	 * dialog and by the upload.
	 */
	List<Category> mCategories = new ArrayList<Category>();
	/**
	 * Category names in mCategories order, used only to build the multi-choice list.
	 */
	List<String> mOptions = new ArrayList<String>();

	/**
	 * Shared by FetchPlaceCategoriesTask and SendPostDataTask: each sets it in onPreExecute and
	 * dismisses and nulls it in onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Request codes; together with CAMERA_REQUEST and TAKE_CLIP_REQUEST they must stay distinct,
	 * since onActivityResult tells the results apart only by them.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int PICK_LOCATION = 2;
	private static final int PICK_VIDEO = 3;
	List<String> attachments = new ArrayList<String>();
	EditText name;
	EditText description;
	EditText date_from;
	EditText date_to;

	TextView header;
	GminyApplication app;
	BaseGminyActivity base;
	/**
	 * Holds only the most recent image thumbnail; the previews themselves live in
	 * selectedImagesLayout.
	 */
	Bitmap selectedImage;
	Bitmap selectedVideoThumb;
    private SupportMapFragment mf;
	private GoogleMap map;
	GminyOverlay itemizedoverlay;
	LinearLayout mapLay;
	LinearLayout vidHolder;
	Button mapIco;
	LinearLayout mapHolder;
	/**
	 * The single chosen video; when null, no video part is added to the upload.
	 */
	Uri videoUri;
	ImageView selectedVideoView;
	private static final int CAMERA_REQUEST = 1888; 
	private static final int TAKE_CLIP_REQUEST = 1889;
	LinearLayout selectedImagesLayout;
	HorizontalScrollView horizontalImages;
	/**
	 * 0.0 for both coordinates means no point chosen; they are still sent, as the text "0.0".
	 */
	Double longitude = 0.0;
	Double latitude = 0.0;
	/**
	 * At most five entries (IMG_LIMIT in onActivityResult); their order is the order of the
	 * attachment parts sent.
	 */
	List<Uri> selectedImages = new ArrayList<Uri>();

	/**
	 * Today's date at construction seeds both date pickers; month is zero-based, as Calendar gives
	 * it.
	 */
	final Calendar c = Calendar.getInstance();
	int year = c.get(Calendar.YEAR);
	int month = c.get(Calendar.MONTH);
	int day = c.get(Calendar.DAY_OF_MONTH);
	String selectedDate = "";
	/**
	 * Ids for showDialog; the category dialog uses id 0, which matches neither of these.
	 */
	static final int DATE_DIALOG_FROM_ID = 999;
	static final int DATE_DIALOG_TO_ID = 998;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.contact24_add_event);
		app = (GminyApplication) getApplication();
		base = new BaseGminyActivity();
		mapLay = (LinearLayout)findViewById(R.id.mapLay);
		mapIco = (Button) findViewById(R.id.mapIco);
		mapHolder = (LinearLayout)findViewById(R.id.mapHolder);
		vidHolder = (LinearLayout)findViewById(R.id.vidHolder);
		mf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		map = mf.getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		// The map stays hidden until a location result arrives in onActivityResult.
		mf.getView().setVisibility(View.GONE);

		// The helper is created with new rather than started as an activity, so this activity is
		// passed in as its context.
		base.setupUser(this, (ImageView) findViewById(R.id.session));
		
		// Must run before header.setText, since header is assigned in findViews.
		findViews();
		header.setText("Dodaj wydarzenie");
		// Started last; until it finishes mCategories is empty and the category dialog cannot be
		// built.
		new FetchPlaceCategoriesTask().execute();
	}

	void findViews() {
		// editText1 to editText4 are title, description, date from and date to, in that order;
		// postMultipartData reads them as name, text, date_from and date_to.
		name = (EditText) findViewById(R.id.editText1);
		description = (EditText) findViewById(R.id.editText2);
		date_from = (EditText)findViewById(R.id.editText3);
		date_to = (EditText)findViewById(R.id.editText4);
		header = (TextView) findViewById(R.id.top_header_text);
		selectedVideoView = (ImageView) this.findViewById(R.id.selectedVideoView);
		horizontalImages = (HorizontalScrollView) this.findViewById(R.id.horizontalImages);
		selectedImagesLayout = (LinearLayout) this.findViewById(R.id.selectedImages);
	}

	/*
	 * Pokaż dialog wyboru kategorii
	 */
	public void selectCategories(View view) {
		// Id 0 reaches the category branch of onCreateDialog. Managed dialogs are cached per id,
		// so the list is built on the first call only.
		showDialog(0);
	} 

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// For id 0 with no categories loaded yet, this stays null and no dialog is shown.
		AlertDialog dialog = null;
		if(id == DATE_DIALOG_FROM_ID)
		{
		   // Both date pickers open on the year, month and day fields, which each date listener
		   // overwrites.
		   dialog = new DatePickerDialog(this, mDateSetFromListener, year, month, day);
		}
		else if(id == DATE_DIALOG_TO_ID) {
		   dialog= new DatePickerDialog(this, mDateSetToListener, year, month, day);
		}
		else if(mCategories.size() > 0 ) {
			for(Category c : mCategories) {
				mOptions.add(c.getName());
			}
			// _selections is created with the same length as the options, so index i of both
			// refers to mCategories.get(i).
			String[] _options = mOptions.toArray(new String[mOptions.size()]);
			_selections = new boolean[_options.length];
			// The dialog writes each check into the _selections array it was given, which is how
			// postMultipartData sees the choices without any click handler storing them.
			return new AlertDialog.Builder(this).setTitle("Kategorie").setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler()).setPositiveButton("Wybierz", new DialogButtonClickHandler()).create();			
		}

		return dialog;
	}

	/*
	 * Obsługa okna multiselectbox
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{ 
		/**
		 * Does nothing; the checked state is already kept in _selections by the dialog itself.
		 */
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
		}
	} 

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{ 
		/**
		 * Only the positive "Wybierz" button is handled; other button ids fall through the switch.
		 */
		public void onClick(DialogInterface dialog, int clicked) {
			switch(clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				printSelected();
				break;
			}
		}
	} 

	/**
	 * Only logs each category with its flag. Reached from the dialog button, after _selections has
	 * been created, so it is not null here.
	 */
	protected void printSelected() {
		for(int i = 0; i < mCategories.size(); i++) {
			Log.i("po wybraniu kategorii: ", mCategories.get(i).getName() + " [id: " + mCategories.get(i).getId() + "], selection: " + _selections[i]);
		}
	}

	/**
	 * Loads the category list once, when the activity is created, while a progress dialog blocks
	 * the form.
	 */
	private class FetchPlaceCategoriesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Contact24EventActivity.this, "",
					"Proszę czekać...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The reply must be a JSON object whose "data" array holds objects with string
				// "id" and "name".
				JSONObject json = new JSONObject(JsonReader.read(GminyApplication.getEventCategories()));
				JSONArray feedArray = json.getJSONArray("data");

				// An empty array leaves mCategories empty, so neither the category dialog nor the
				// "categories" part is produced.
				if (feedArray.length() > 0) {
					for (int i = 0; i < feedArray.length(); i++) {

						JSONObject jsonObject = feedArray.getJSONObject(i);

						Category item = new Category(
								jsonObject.getString("id"),
								jsonObject.getString("name"));

						mCategories.add(item);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Checked before dismissing, since the dialog may already be gone; nulling it leaves
			// the field free for the next task.
			if (dialog != null
					&& dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}

	}
	
	/**
	 * Only title and description are required; dates, categories, media and location may all be
	 * left empty.
	 */
	public void addPlaceSend(View view) {
		if(name.getText().length() == 0 || description.getText().length() == 0) {
			Toast.makeText(this, "Uzupełnij tytuł‚ oraz opis", Toast.LENGTH_SHORT).show();
		}
		else {
			new SendPostDataTask().execute();
		}
	}
	
	/**
	 * Does the upload off the UI thread and handles the outcome on it.
	 */
	private class SendPostDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Contact24EventActivity.this, "",
					"Proszę czekać...");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// The network work happens here; the widget text is read from this thread too.
			return postMultipartData();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog != null
					&& dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// The form is kept when the upload failed, so the user can send it again.
			if (!result) {
				Toast.makeText(Contact24EventActivity.this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The keyboard is hidden before the activity closes, using the description field's
			// window token.
			InputMethodManager inputManager = (InputMethodManager)
		            getSystemService(Context.INPUT_METHOD_SERVICE); 
		
		    inputManager.hideSoftInputFromWindow(description.getWindowToken(), 0);
			
			clearForm();
			Toast.makeText(Contact24EventActivity.this, "Dziękujemy!", Toast.LENGTH_SHORT).show();
			
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing Contact24Activity in the task is brought
			// forward and the activities above it are removed.
			Contact24EventActivity.this.finish();
			Intent i = new Intent(Contact24EventActivity.this, Contact24Activity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
		}
	}
	
	/**
	 * Runs on the background thread of SendPostDataTask. Returns true only when the server
	 * answered with status 1; every failure is logged and gives false.
	 */
	public boolean postMultipartData() {
		new User();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GminyApplication.getUserEventAdd());
		// The User cookie store is attached to the shared context, so the post carries the cookies
		// of the current session.
		CookieStore cookieStore = User.cookieStore;
		HttpContext localContext= User.localContext;
	    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		
		try {

			 
			// BROWSER_COMPATIBLE mode writes part headers the way a web browser form does.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// Each image becomes its own repeated "attachments[]" part, in pick order. A Uri whose
			// path cannot be resolved throws, and the whole upload returns false.
			if(selectedImages.size() > 0) {
			  for(Uri _uri : selectedImages) {
				 
				  File _file = new File(getRealPathFromURI(_uri));
				  entity.addPart("attachments[]", new FileBody(_file, getMimeType(getRealPathFromURI(_uri))));
				  
			  }
			}
			// The video goes after the images under the same part name.
			if(videoUri != null) {
				 File _file = new File(getRealPathFromURI(videoUri));
				 entity.addPart("attachments[]", new FileBody(_file, getMimeType(getRealPathFromVideoURI(videoUri))));
			}
			
			// Title and description are sent as UTF-8; the date and coordinate parts below use
			// StringBody's default charset.
			entity.addPart("name", new StringBody(name.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("text", new StringBody(description.getEditableText().toString(), Charset.forName("UTF-8")));
			entity.addPart("date_from", new StringBody(date_from.getEditableText().toString()));
			entity.addPart("date_to", new StringBody(date_to.getEditableText().toString()));
			// With no point picked these are sent as "0.0".
			entity.addPart("latitude", new StringBody(latitude.toString()));
			entity.addPart("longitude", new StringBody(longitude.toString()));
			
			
			// Ids of checked categories, in list order, are passed with a comma separator to
			// StringUtil.implodeArray; the part is sent even when none are checked.
			if(mCategories.size() > 0 ) {
				List<String> selectedCategories = new ArrayList<String>();
				for(int i = 0; i < mCategories.size(); i++) {
					// _selections stays null until the category dialog has been opened
					if(_selections != null && _selections[i]) {
						selectedCategories.add(mCategories.get(i).getId());
					}
				}
				String[] categories = selectedCategories.toArray(new String[selectedCategories.size()]);
				
				entity.addPart("categories", new StringBody(StringUtil.implodeArray(categories, ",")));
			}

			httpPost.setEntity(entity);

			// Runs with localContext so the cookie store set above applies to this request.
			HttpResponse response = httpClient.execute(httpPost,localContext);

			String serverResponse = EntityUtils.toString(response.getEntity());

			Log.d("Resp", "" + serverResponse);
			// A reply that is not JSON or has no "status" throws JSONException, which the last
			// catch turns into false.
			return new JSONObject(serverResponse).getInt("status") == 1;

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
	 * Opens a chooser for any app that returns an image; the result comes back as PICK_IMAGE.
	 */
	public void pickPhoto(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo) ), PICK_IMAGE);
	}

	/**
	 * Same as pickPhoto but for videos; the chooser reuses the photo title string.
	 */
	public void pickVideo(View v) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo) ), PICK_VIDEO);
	}
	
	public void cameraPhoto(View v) {
		// No output file is given, so any image Uri has to come back in the result Intent.
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, CAMERA_REQUEST); 
		
	}
	
	public void cameraVideo(View v) {
		String strVideoPrompt = "Wybierz film";
		// The capture Intent is wrapped in a chooser; the clip comes back as TAKE_CLIP_REQUEST.
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(Intent.createChooser(cameraIntent, strVideoPrompt), TAKE_CLIP_REQUEST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the drawable callbacks and child views of the whole tree so they stop referring to
		// this activity; the gc call is only a hint.
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
	}

	
	// Recursive method to unbind view and drawables
	private void unbindDrawables(View view) {
		// Clearing the callback breaks the link from the drawable back to its view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because it does not support removeAllViews; its children are left
		// in place.
		if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing; every result is still passed to super at the
        // end.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE ) {
            	
                if(data != null) {
                	if(data.getData()!=null){
                		
            			// Example: with 3 images already chosen, one more makes 4 and the toast
            			// shows 5 - 4 = 1.
            			final int IMG_LIMIT = 5;
            			
            			Uri imageUri = data.getData();
            			
            			if(selectedImages.size() < IMG_LIMIT) {
            			
	            			// The Uri is added before the thumbnail steps, so it stays selected
	            			// and is uploaded even if they throw.
	            			selectedImages.add(imageUri);
	            			Toast.makeText(this, "Pozostały limit: " + (IMG_LIMIT-selectedImages.size()), Toast.LENGTH_SHORT).show();
		
		                	try {
		                		List<String> uriPath = imageUri.getPathSegments();
		                		// The last path segment is read as a MediaStore id, e.g.
		                		// ".../images/media/42" gives 42; a non-numeric segment throws and
		                		// no preview is added.
		                		long imageId = Long.parseLong(uriPath.get(uriPath.size() - 1));
		                		selectedImage = MediaStore.Images.Thumbnails.getThumbnail(
		                				getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
		                		
		                		RelativeLayout _layout = (RelativeLayout)View.inflate(Contact24EventActivity.this, R.layout.removable_image, null);
		                		ImageView _i = (ImageView) _layout.findViewById(R.id.gallery_image); 
		                		ImageView _remove = (ImageView) _layout.findViewById(R.id.remove_icon); 
		                		// The tag ties the remove icon to its Uri; remove(Object) drops
		                		// the first equal Uri from the list.
		                		_remove.setTag(imageUri);
			    				
			    				_i.setImageBitmap(selectedImage);
			    				selectedImagesLayout.addView(_layout);
			    				
			    				if(horizontalImages.getVisibility() == View.GONE) {
			    					horizontalImages.setVisibility(View.VISIBLE);
			    				}
			    				
			    				_remove.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									selectedImages.remove(v.getTag());
				    				selectedImagesLayout.removeView((View) v.getParent());
				    				selectedImagesLayout.invalidate();
				    				// The strip is hidden again once the last image is removed.
				    				if(selectedImages.size() < 1) {
				    					horizontalImages.setVisibility(View.GONE);
				    				}
									
								}
								});
		                	
			    				Runtime.getRuntime().gc();
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
	            		
            			}
	                	else {
	            			Toast.makeText(this, "Limit zdjęć został‚ osiągnięty", Toast.LENGTH_SHORT).show();
	            		}
            			            			
	                  }
                }
            }
            else if(requestCode == PICK_LOCATION) {
            	// Clears any earlier marker, so only one point is ever shown.
            	map.clear();
            	// PickLocationOnMapActivity returns the point as extras; a missing extra reads as
            	// 0.
            	latitude = data.getDoubleExtra("latitude", 0);
            	longitude = data.getDoubleExtra("longitude", 0);
            	
            	try {
            		Bitmap d = BitmapFactory.decodeResource(getResources(), R.drawable.google_marker);
                     
            	    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
            	    		.icon(BitmapDescriptorFactory.fromBitmap(d));
            	    map.addMarker(markerOptions);
            	    
            	    // The camera jumps to zoom 15 on the point, then animates to zoom 16 over 2000
            	    // ms.
            	    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
            	            new LatLng(latitude, longitude), 15));
            	    // Zoom in, animating the camera.
            	    map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
            	    
            		mf.getView().setVisibility(View.VISIBLE);
            		mapHolder.setVisibility(View.VISIBLE);
            	 
            	} catch (Exception e) {
                    e.printStackTrace();
                }
            	
            	// The swapped background marks that a location is set; the reset handler below
            	// restores the other one.
            	mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
        		final LinearLayout ml = (LinearLayout)findViewById(R.id.mapLay); 
        		// This replaces the click handler of the map button: once a location is set,
        		// pressing it clears the location, and the next press picks a new one again.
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
            	

            }
            else if(requestCode == PICK_VIDEO) {
            	// Only one video is kept. Picking another replaces videoUri and the earlier
            	// thumbnail.
            	videoUri = data.getData();
            	// Drops the thumbnail of any earlier video.
            	vidHolder.removeAllViews();
            	// Used only to read the duration, e.g. 12500 ms shows as 12 sek. after integer
            	// division; create gives null when the clip cannot be opened, and the player is
            	// released at once.
            	MediaPlayer mp = MediaPlayer.create(this, videoUri);
            	if (mp != null) {
            		Toast.makeText(this, "Czas trwania: " + (mp.getDuration()/1000) + " sek.", Toast.LENGTH_LONG).show();
            		mp.release();
            	}
                
                try
                {
                	// The thumbnail is made from the file path looked up through the content
                	// resolver.
                	Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri),MediaStore.Images.Thumbnails.MINI_KIND);
                	 RelativeLayout _layout = (RelativeLayout)View.inflate(Contact24EventActivity.this, R.layout.removable_image, null);
             		ImageView _i = (ImageView) _layout.findViewById(R.id.gallery_image); 
             		ImageView _remove = (ImageView) _layout.findViewById(R.id.remove_icon); 
             		// The tag is set like the image previews', but the remove handler clears
             		// videoUri directly.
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
         				  // With videoUri null, the upload sends no video part.
         				  videoUri = null;
         				  
         			   } 
         			}); 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(requestCode == TAKE_CLIP_REQUEST) {
            	// Handles a recorded clip exactly like a picked one, with an extra log line.
            	videoUri = data.getData();
            	vidHolder.removeAllViews();

            	Log.d("VID", videoUri.toString());
            	// Looks the view up again before using it.
            	selectedVideoView = (ImageView) this.findViewById(R.id.selectedVideoView);
            	MediaPlayer mp = MediaPlayer.create(this, videoUri);
            	if (mp != null) {
            		Toast.makeText(this, "Czas trwania: " + (mp.getDuration()/1000) + " sek.", Toast.LENGTH_LONG).show();
            		mp.release();
            	}
                
                try
                {
                	Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri),MediaStore.Images.Thumbnails.MINI_KIND);
                	RelativeLayout _layout = (RelativeLayout)View.inflate(Contact24EventActivity.this, R.layout.removable_image, null);
             		ImageView _i = (ImageView) _layout.findViewById(R.id.gallery_image); 
             		ImageView _remove = (ImageView) _layout.findViewById(R.id.remove_icon); 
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            	
            }
            else if (requestCode == CAMERA_REQUEST && data != null && data.getData() != null) {
            	
            	// The Uri the camera returns is used like a MediaStore image Uri; the thumbnail
            	// step depends on it ending in a numeric id. A camera that gives only a thumbnail
            	// and no Uri adds nothing.
            	Uri imageUri = data.getData();
            	// Same five-image limit and preview steps as the gallery branch, sharing
            	// selectedImages.
            	final int IMG_LIMIT = 5;
            	
            	if(selectedImages.size() < IMG_LIMIT) {
        			
	    			selectedImages.add(imageUri);
	    			Toast.makeText(this, "Pozostały limit: " + (IMG_LIMIT-selectedImages.size()), Toast.LENGTH_SHORT).show();
	            	try {
	            		List<String> uriPath = imageUri.getPathSegments();
	            		
	            		long imageId = Long.parseLong(uriPath.get(uriPath.size() - 1));
	            		
	            		selectedImage = MediaStore.Images.Thumbnails.getThumbnail(
	            				getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
	            		
	            		RelativeLayout _layout = (RelativeLayout)View.inflate(Contact24EventActivity.this, R.layout.removable_image, null);
	            		ImageView _i = (ImageView) _layout.findViewById(R.id.gallery_image); 
	            		ImageView _remove = (ImageView) _layout.findViewById(R.id.remove_icon); 
	            		_remove.setTag(imageUri);
	    				
	    				_i.setImageBitmap(selectedImage);
	    				selectedImagesLayout.addView(_layout);
	    				
	    				if(horizontalImages.getVisibility() == View.GONE) {
	    					horizontalImages.setVisibility(View.VISIBLE);
	    				}
	    				
	    				_remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							selectedImages.remove(v.getTag());
		    				selectedImagesLayout.removeView((View) v.getParent());
		    				selectedImagesLayout.invalidate();
		    				if(selectedImages.size() < 1) {
		    					horizontalImages.setVisibility(View.GONE);
		    				}
							
						}
						});
	            	
	    				Runtime.getRuntime().gc();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
            		
        			}
                	
                	else {
            			Toast.makeText(this, "Limit zdjęć został‚ osiągnięty", Toast.LENGTH_SHORT).show();
            		}
            
            }
          }
    
    // Called for every request code and result, after the handling above.
    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Clears only the four text fields; media, location and categories stay as they are, and the
	 * activity closes right after this call.
	 */
	void clearForm() {
		name.getEditableText().clear();
		description.getEditableText().clear();
		date_from.getEditableText().clear();
		date_to.getEditableText().clear();
	}
	
	/**
	 * Writes the date as year-month-day with the zero-based month plus one and no zero padding,
	 * e.g. month index 2 and day 5 give "...-3-5". It also overwrites the shared year, month and
	 * day fields.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetFromListener = new DatePickerDialog.OnDateSetListener() { 
	    // when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			
			EditText from = (EditText) findViewById(R.id.editText3);
			from.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(day));
				 
		}
	};
	
	/**
	 * Same format as the from listener, written to the date-to field; it shares the same year,
	 * month and day fields.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetToListener = new DatePickerDialog.OnDateSetListener() { 
	    // when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			
			EditText to = (EditText) findViewById(R.id.editText4);
			to.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(day));
				 
		}
	};
	 
	public void showDateFromPickerDialog(View v) {
		// Shows the date-from picker, which onCreateDialog builds for this id.
		showDialog(DATE_DIALOG_FROM_ID);
	}
 
	public void showDateToPickerDialog(View v) {
		// Shows the date-to picker, which onCreateDialog builds for this id.
		showDialog(DATE_DIALOG_TO_ID);
	}
	
	/**
	 * Points the menu button at the dashboard; FLAG_ACTIVITY_CLEAR_TOP brings an existing
	 * dashboard forward instead of stacking a new one.
	 */
	public void attachRedButtonListener() {
		    
	    Button infoButton = (Button) findViewById(R.id.menu_button);
	    infoButton.setOnClickListener(new View.OnClickListener() { 

			   @Override
			  public void onClick(View v) { 
				  
				  Intent i = new Intent(Contact24EventActivity.this,GminyDashboardActivity.class);
				  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  startActivity(i);
				  
			   } 
			}); 
		}

		public void pickLocation(View view) 
    	{
			
    		// The current coordinates, 0.0 when unset, go to the picker; its answer returns as
    		// PICK_LOCATION. The map button calls this again after a location has been cleared.
    		Intent i = new Intent(this, PickLocationOnMapActivity.class);
    		i.putExtra("longitude", longitude);
    		i.putExtra("latitude", latitude);
    		startActivityForResult(i, PICK_LOCATION);
    	}
		
	 /**
	  * Reads the _data column of the first row the Uri yields; the image column constant resolves
	  * to the same name that video rows use.
	  */
	 private String getRealPathFromVideoURI(Uri contentURI) {
	        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null); 
	        cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
	        String path = cursor.getString(idx);
	        cursor.close();
	        return path;
	    }
	 
	 /**
	  * Returns application/octet-stream when the extension is missing or unknown to MimeTypeMap,
	  * since FileBody rejects a null type.
	  */
	 private static String getMimeType(String url) {
	        String type = null;
	        // Example: a path ending in "a.jpg" gives the extension "jpg", which MimeTypeMap maps
	        // to "image/jpeg".
	        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	        if (extension != null) {
	            MimeTypeMap mime = MimeTypeMap.getSingleton();
	            type = mime.getMimeTypeFromExtension(extension);
	        }
	        return type != null ? type : "application/octet-stream";
	    }
	 
	/**
	 * Same lookup as getRealPathFromVideoURI; used for image files and for the video file in the
	 * upload.
	 */
	private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null); 
        cursor.moveToFirst(); 
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }
	
	
}
