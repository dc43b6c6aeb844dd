/*
 * Lets the user send a contact message with a topic, an optional email, up to five photos and one
 * video to a server as a multipart POST. onCreate starts a background fetch that fills
 * mContactTopics. The topic dialog and sendMessage both read that list through the index
 * _selectedOption, which the dialog's single-choice listener writes. Picked photos are collected
 * in selectedImages by onActivityResult, each shown as a removable thumbnail, and a picked video
 * is kept in videoUri. sendMessage passes the chosen topic id to SendMultipartContactTask, which
 * calls postMultipartData off the main thread and reacts to the numeric status in the JSON reply.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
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
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.items.ContactTopic;
import pl.cyralia.ms.rytwiany.R;

public class ContactActivity extends BaseGminyActivity {

	/**
	 * Index into mContactTopics of the chosen topic; the default 0 selects the first topic.
	 */
	int _selectedOption;
	/**
	 * Progress dialog shared by both background tasks: each task's onPreExecute replaces it and
	 * its onPostExecute dismisses it.
	 */
	ProgressDialog dialog;
	/**
	 * Topics filled by FetchContactTopicsTask in feed order, so a dialog choice index is also an
	 * index into this list.
	 */
	List<ContactTopic> mContactTopics = new ArrayList<ContactTopic>();
	List<String> mOptions = new ArrayList<String>();
	TextView selectCategoryTextView;
	ArrayList<JSONObject> topicsList = new ArrayList<JSONObject>();
	EditText contactTextView;
	EditText userEmail;
	Double longitude;
	Double latitude;
	Uri imageUri;
	List<String> attachments = new ArrayList<String>();
	/**
	 * Content URIs of the picked photos, at most five, attached in this order by
	 * postMultipartData.
	 */
	List<Uri> selectedImages = new ArrayList<Uri>();
	Bitmap selectedImage;
	/**
	 * The single picked video; a new pick replaces the previous one.
	 */
	Uri videoUri;
	HorizontalScrollView horizontalImages;
	LinearLayout selectedImagesLayout;
	ImageView selectedVideoView;

	private static final int PICK_IMAGE = 1;
	private static final int PICK_LOCATION = 2;
	private static final int PICK_VIDEO = 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);

		TextView t = (TextView) findViewById(R.id.top_header_text);
		t.setText(R.string.contact);

		// Getting handlers
		contactTextView = (EditText) findViewById(R.id.editText1);
		userEmail = (EditText) findViewById(R.id.editText2);
		selectCategoryTextView = (TextView) findViewById(R.id.category_name);
		horizontalImages = (HorizontalScrollView) findViewById(R.id.horizontalImages);
		selectedImagesLayout = (LinearLayout) findViewById(R.id.selectedImages);

		// Until this finishes, mContactTopics is empty and tapping the topic selector shows no
		// dialog.
		new FetchContactTopicsTask().execute();

		ImageView session = (ImageView) findViewById(R.id.session);
		setupUser(this, session);
		
	}

	public void selectContactTopic(View view) {
		// Activity.showDialog calls onCreateDialog for id 0 and caches a non-null result, so the
		// choice list is built once the topics have loaded.
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returning null while no topics are loaded keeps showDialog from caching anything, so a
		// later tap builds the dialog again.
		if (mContactTopics.size() > 0) {
			for (ContactTopic c : mContactTopics) {
				mOptions.add(c.getHeader());
			}

			final String[] _options = mOptions.toArray(new String[mOptions.size()]);

			// Tapping a choice stores the index and updates the label at once; the positive button
			// only sets the label again from the stored index.
			return new AlertDialog.Builder(this).setTitle("Rodzaj sprawy").setSingleChoiceItems(_options, _selectedOption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_selectedOption = which;
					selectCategoryTextView.setText(mContactTopics.get(which).getHeader());
				}
			}).setPositiveButton("Wybierz", new DialogButtonClickHandler()).create();
		}
		return null;
	}

	public void sendMessage(View view) {
		try {
			// _selectedOption starts at 0, so with no choice made the first topic is sent. If the
			// topic list is empty, get throws and the catch logs it and tells the user.
			new SendMultipartContactTask().execute(mContactTopics.get(_selectedOption).getId());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * ACTION_GET_CONTENT with an image MIME filter asks any picker app for one item; the result
	 * comes back to onActivityResult under PICK_IMAGE.
	 */
	public void pickPhoto(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo)), PICK_IMAGE);
	}

	/**
	 * Same as pickPhoto but for video, returning under PICK_VIDEO; the chooser title reuses the
	 * photo string.
	 */
	public void pickVideo(View v) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo)), PICK_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == android.app.Activity.RESULT_OK) {

			if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
				Uri imageUri = data.getData();

				// The limit is checked before adding: with four photos already picked, the fifth
				// is added and the toast shows 5 - 5 = 0 left, while a sixth pick gets the
				// limit-reached toast instead.
				int imagesLimit = 5;

				if (selectedImages.size() < imagesLimit) {

					selectedImages.add(imageUri);

					Toast.makeText(this, "Pozostały limit: " + (imagesLimit - selectedImages.size()), Toast.LENGTH_SHORT).show();

					try {

						List<String> uriPath = imageUri.getPathSegments();

						// This assumes the last path segment of the content URI is a numeric
						// MediaStore id. A non-numeric segment throws, and the catch takes the
						// URI, already added above, out of selectedImages again.
						long imageId = Long.parseLong(uriPath.get(uriPath.size() - 1));

						selectedImage = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

						RelativeLayout _layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);

						ImageView _i = (ImageView) _layout.findViewById(R.id.gallery_image);

						ImageView _remove = (ImageView) _layout.findViewById(R.id.remove_icon);

						// The tag tells the remove handler which URI to drop; List.remove(Object)
						// matches URIs with equals.
						_remove.setTag(imageUri);

						_i.setImageBitmap(selectedImage);

						selectedImagesLayout.addView(_layout);

						if (horizontalImages.getVisibility() == View.GONE) {
							horizontalImages.setVisibility(View.VISIBLE);
						}

						_remove.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								// Drops the URI and the thumbnail's whole RelativeLayout, which is
								// the remove icon's parent; the strip hides once no photos remain.
								selectedImages.remove(v.getTag());

								selectedImagesLayout.removeView((View) v.getParent());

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
					Toast.makeText(this, "Limit zdjęc został osiągnięty", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == PICK_LOCATION) {
				// Location results arrive as double extras, and 0 is used when an extra is
				// missing.
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);
			} else if (requestCode == PICK_VIDEO) {

				videoUri = data.getData();

				selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);

				// MediaPlayer.create returns null when it cannot open the URI. Here the player
				// only shows the length in whole seconds, e.g. 95400 ms gives 95, and is released
				// right away.
				MediaPlayer mp = MediaPlayer.create(this, videoUri);

				if (mp != null) {
					Toast.makeText(this, "Czas trwania: " + mp.getDuration() / 1000 + " sek.", Toast.LENGTH_LONG).show();
					mp.release();
				}

				try {

					// The thumbnail is built from a file path, so the content URI is first
					// resolved to a path; failures are only logged and the preview stays hidden.
					Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri), MediaStore.Video.Thumbnails.MINI_KIND);

					selectedVideoView.setImageBitmap(selectedVideoThumb);

					selectedVideoView.setVisibility(View.VISIBLE);

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds and runs the POST synchronously, so it must run off the main thread, as
	 * SendMultipartContactTask does. Returns the raw response body, or null if any step throws.
	 */
	public String postMultipartData(String selectedTopic) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GminyApplication.getContactPost());

		try {

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			if (selectedImages.size() > 0) {

				for (Uri _uri : selectedImages) {

					// Each photo goes in as a file part under the same name attachments[], so the
					// server receives them as an array; the content URI is resolved to a file path
					// and the MIME type is derived from that path.
					File _file = new File(getRealPathFromURI(_uri));
					entity.addPart("attachments[]", new FileBody(_file, getMimeType(getRealPathFromURI(_uri))));

				}
			}

			if (videoUri != null) {
				File _file = new File(getRealPathFromURI(videoUri));
				entity.addPart("attachments[]", new FileBody(_file, getMimeType(getRealPathFromVideoURI(videoUri))));
			}

			// The topic id comes from the task argument; the message text is sent even when empty.
			entity.addPart("header_id", new StringBody(selectedTopic));
			entity.addPart("text", new StringBody(contactTextView.getEditableText().toString()));

			if (userEmail.getEditableText().length() > 0) {
				// The email is sent under the part name topic, and only when the field is not
				// empty.
				entity.addPart("topic", new StringBody(userEmail.getEditableText().toString()));
			}

			// Coordinates come from app.currentLat and app.currentLon, and both are added only
			// when the latitude is known.
			if (app.currentLat != null) {
				entity.addPart("latitude", new StringBody(app.currentLat.toString()));
				entity.addPart("longitude", new StringBody(app.currentLon.toString()));
			}

			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			return EntityUtils.toString(resEntity);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Handles the positive button by copying the header of the stored choice into the label; other
	 * buttons are ignored.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				selectCategoryTextView.setText(mContactTopics.get(_selectedOption).getHeader());
				break;
			}
		}
	}

	private class FetchContactTopicsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ContactActivity.this, "", "Proszę czekać...");
		}

		@Override
		protected Void doInBackground(final Void... args) {
			try {
				// Expects a JSON object whose data array holds items with string fields id and
				// header. A JSONException stops parsing but keeps any topics already added.
				JSONArray feedArray = new JSONObject(JsonReader.read(GminyApplication.getContactTopics())).getJSONArray("data");
				
				if (feedArray.length() > 0 ) {
		        for (int i = 0; i < feedArray.length(); i++) {
		           JSONObject jsonObject = feedArray.getJSONObject(i);
		           mContactTopics.add(new ContactTopic(jsonObject.getString("id"), jsonObject.getString("header")));
		          }
		       }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Runs after both success and failure, because doInBackground catches its errors, so
			// the progress dialog never stays open.
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	private class SendMultipartContactTask extends AsyncTask<String, Void, Void> {

		private static final int SUCCESS = 1;

		private static final int ERROR = 0;

		// stays -1 when the post failed or its answer could not be read
		int status = -1;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ContactActivity.this, "Wysyłanie", "Proszę czekać...");
		}

		@Override
		protected Void doInBackground(final String... args) {

			// postMultipartData may return null; the JSONObject constructor then throws, the catch
			// logs it, and status stays -1.
			String response = postMultipartData(args[0]);

			try {

				JSONObject jObject = new JSONObject(response);

				// status stays -1 for any failure, including a missing field or a non-numeric
				// value.
				status = Integer.parseInt(jObject.getString("status"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Any status other than 0 or 1 means the sending failed.
			if (status == SUCCESS) {
				Toast.makeText(ContactActivity.this, "Dziękujemy za kontakt", Toast.LENGTH_SHORT).show();

				// On success the activity finishes and restarts with its own intent, so the form,
				// photos and video start empty again.
				final Intent thisActivity = getIntent();
				finish();
				startActivity(thisActivity);

			} else if (status == ERROR) {
				// Status 0 means the server rejected the message, and the user is asked to
				// describe the request.
				Toast.makeText(ContactActivity.this, "Prosze opisać zgłoszenie", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ContactActivity.this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
