/*
 * Reads the "url" and "album_name" extras, sets the header, attaches a MediaController and starts
 * the VideoView. The ProgressDialog shown in onCreate is shared with the prepared and error
 * listeners, which dismiss it. onConfigurationChanged runs only for changes the activity is
 * declared to handle itself; it switches fullscreen and the small header with orientation.
 * Otherwise the activity is recreated, and the landscape check in onCreate applies instead.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import pl.cyralia.ms.rytwiany.R;

/**
 * Plays the video from the "url" extra with a progress dialog until the player is ready or fails;
 * cancelling the dialog closes the screen.
 */
public class MediaVideoActivity extends BaseGminyActivity {
	
	ProgressDialog dialog;
	/**
	 * Looked up in onCreate; it can be null if the layout lacks it, which is why both branches
	 * below check it.
	 */
	LinearLayout topHeader;
	TextView header;

	/**
	 * Landscape sets fullscreen and hides the header; any other orientation clears fullscreen and
	 * shows the header again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  if(topHeader!=null)
			  topHeader.setVisibility(View.GONE);
	  }
	  else {
		  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  if(topHeader!=null)
			  topHeader.setVisibility(View.VISIBLE);
	  }
	  super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// Must precede setContentView, because window features cannot be requested after
        	// content is set.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.album_video);
		setupUser(this,(ImageView) findViewById(R.id.session));
		header = (TextView) findViewById(R.id.top_header_text);
		topHeader = (LinearLayout) findViewById(R.id.small_top_header);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String album_name = bundle.getString("album_name");
        
        try{
	        if(header!=null){
	        	header.setText(album_name);
	        }
	        
	        // Shown before the listeners are registered, so the listeners always find it assigned.
	        // Cancelling it with back closes the screen.
	        dialog = ProgressDialog.show(MediaVideoActivity.this, "Wideo", "Trwa ładowanie...");
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

	        VideoView video = (VideoView)findViewById(R.id.video);

	        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            public void onPrepared(MediaPlayer mp) {
	                // The isShowing check avoids dismissing a dialog that was already closed.
	                if (dialog != null && dialog.isShowing()){
	                    dialog.dismiss();
	                }
	                mp.start();
	            }
	        });
	        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	            public boolean onError(MediaPlayer mp, int what, int extra) {
	                dialog.dismiss();
	                // false lets the VideoView show its own error message.
	                return false;
	            }
	        });

	        Uri uri = Uri.parse(url);
	        video.setVideoURI(uri);
	        MediaController ctlr = new MediaController(this);
	        ctlr.setMediaPlayer(video);
	        video.setMediaController(ctlr);
	        video.requestFocus();
	        // VideoView keeps this start request until the media is prepared; onPrepared also
	        // starts the player after dismissing the dialog.
	        video.start();
	        
        } catch(Exception e){
        	e.printStackTrace();
        }
	}
}
