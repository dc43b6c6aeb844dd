/*
 * Map overlay of place markers, each paired by list index with a JSONObject that describes the
 * place. Tapping a marker dims the screen through the given RelativeLayout and opens a popup with
 * the marker title and an image downloaded from the object's "file_url_mini2" URL. The popup's
 * close image hides the dimming layer and dismisses it, and its button starts PlaceMidwayActivity
 * with the place's "id" and "file_url_mini" values as extras. Callers have to call addOverlay and
 * addObject for the same place in the same order, because onTap reads mItems at the marker's
 * index.
 */
package pl.cyralia.ms.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.activities.PlaceMidwayActivity;
import pl.cyralia.ms.activities.PlacesMapActivity;
import pl.cyralia.ms.rytwiany.R;

public class MapOverlays extends ItemizedOverlay<OverlayItem> {

	/**
	 * Markers; the entry at index i belongs with the JSON object at the same index in mItems.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	private Context mContext;
	/**
	 * Layer made visible behind the popup and hidden again by the close image.
	 */
	private RelativeLayout overlay;

	public MapOverlays(Drawable defaultMarker,PlacesMapActivity context,RelativeLayout over) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		overlay = over;
	}

	/**
	 * Downloads the whole image at url and decodes it; any exception leads to an empty
	 * BitmapDrawable, so the popup still opens without an image.
	 */
	private Drawable drawableFromUrl(String url) {

		BitmapDrawable d;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			// BitmapFactory.decodeStream returns null for data it cannot decode, and the drawable
			// then has no bitmap.
			d = new BitmapDrawable(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			d = new BitmapDrawable();
		}

		return d;

	}

	@Override
	protected boolean onTap(int index) {
		
		// The tapped marker's index selects both the marker and its JSON object.
		final OverlayItem item = mOverlays.get(index);
	    final JSONObject obj = mItems.get(index);
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View v =  inflater.inflate(R.layout.google_dialog, null,false);
        // The popup is a fixed 480 by 500 pixels and focusable, so it takes touch and key input
        // while it is shown.
        final PopupWindow pw = new PopupWindow(v, 480, 500, true);
        
        ImageView img = (ImageView)v.findViewById(R.id.weatherToday);
        
        TextView head = (TextView)v.findViewById(R.id.head);
        
        head.setText(item.getTitle());
        
        try {

			// A missing "file_url_mini2" key throws JSONException, and the image view then keeps
			// what the layout gives it.
			Drawable i = drawableFromUrl(obj.getString("file_url_mini2"));
			img.setImageDrawable(i);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Button btn = (Button)v.findViewById(R.id.bb);
        ImageView cl = (ImageView)v.findViewById(R.id.cbt);
        
        cl.setClickable(true);
        // Closing has to hide the dimming layer as well as dismiss the popup, since the two are
        // shown separately.
        cl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				overlay.setVisibility(View.GONE);
				pw.dismiss();
			}
		});
        
        
        btn.setClickable(true);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext.getApplicationContext(), PlaceMidwayActivity.class);

				// If "id" is missing neither extra is added, and if only "file_url_mini" is
				// missing just "id" is added; the activity starts in both cases.
				try {
					i.putExtra("id",obj.getString("id"));
					i.putExtra("category_icon",obj.getString("file_url_mini"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mContext.startActivity(i);
			}
		});
		
		// An alpha of 80 out of 255 makes the layer's background translucent behind the popup.
		overlay.getBackground().setAlpha(80);
		overlay.setVisibility(View.VISIBLE);
        
        pw.setContentView(v);
        // The dimming layer of the map screen is the anchor whose window token the popup takes;
        // placement is centred on the screen.
        pw.showAtLocation(overlay, Gravity.CENTER, 0, 0);
        
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	public void addObject(JSONObject object) {
		mItems.add(object);
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
