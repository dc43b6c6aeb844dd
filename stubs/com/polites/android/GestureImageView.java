// Stand-in for com.polites.android.GestureImageView (the gesture-imageview library), a pinch-zoom
// ImageView. The app only inflates it from XML and sets its bitmap, so this is a plain ImageView.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
