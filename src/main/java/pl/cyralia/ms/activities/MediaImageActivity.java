/*
 * Shows one full-size image in a gesture-enabled view and lets the user share it. onCreate reads
 * the "url" and "album_name" extras, sets the header and starts DisplayImageTask. That task
 * fetches the bitmap through the shared ImageLoader off the UI thread, then shows it and hides the
 * progress bar. shareIt reads the bundle stored by onCreate, so it can only run after onCreate has
 * completed.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.rytwiany.R;

public class MediaImageActivity extends BaseGminyActivity {

	GestureImageView image;
	public ProgressBar headerImageLoading;
	/**
	 * Kept as a field so shareIt can read "url" and "album_name" after onCreate.
	 */
	Bundle bundle;
	
	public GestureImageView getImage() {
		return image;
	}
	
	public ImageLoader getImageLoader(){
		return imageLoader;
	}	
	
	/**
	 * Loads the bitmap again through GminyApplication.loadBitmap and inserts it into the
	 * MediaStore images collection, using the album name as both title and description. The
	 * returned content URI is attached as the stream. If any step throws, the chooser still opens
	 * with whatever extras were set before the failure.
	 */
	public void shareIt(){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND); 

		try {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, bundle.getString("album_name"));

			Bitmap bitmapiamge = GminyApplication.loadBitmap(bundle.getString("url"));

			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmapiamge, bundle.getString("album_name"), bundle.getString("album_name"))));
			sharingIntent.setType("image/png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int orientation = getResources().getConfiguration().orientation;

        // requestWindowFeature must be called before setContentView, so the landscape check comes
        // first.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.album_image);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		setupUser(this,(ImageView) findViewById(R.id.session));
		TextView header = (TextView) findViewById(R.id.top_header_text);
		image = (GestureImageView) findViewById(R.id.image);
		headerImageLoading = (ProgressBar) findViewById(R.id.progressbar_downloading);
		Button shareIt = (Button) findViewById(R.id.shared);
		shareIt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				shareIt();				
			}
		});

        bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String album_name = bundle.getString("album_name");
        
        try{
	        // The header view may be absent from some layout variants.
	        if(header!=null){
	        	header.setText(album_name);
	        }
	        new DisplayImageTask().execute(url);
	        
        } catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * doInBackground runs off the UI thread; onPostExecute runs on it. A null bitmap leaves the
	 * progress bar visible and the image empty.
	 */
	private class DisplayImageTask extends AsyncTask<String, Void, Bitmap> {
	     
		protected Bitmap doInBackground(String... params) {
		String _url = params[0];
	    ImageLoader _il = getImageLoader();
		return _il.getBitmap(_url);
		}
		
		protected void onPostExecute(Bitmap result) {
			ImageView _iv = getImage();
			if(result!=null){
				headerImageLoading.setVisibility(View.GONE);
				_iv.setImageBitmap(result);
			}
		}
	}	
}
