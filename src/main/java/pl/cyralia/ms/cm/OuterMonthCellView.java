/*
 * A cell for days of neighbouring months that cannot be clicked; its text uses the same light gray
 * as the base background.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.util.AttributeSet;

import pl.cyralia.ms.rytwiany.R;

public class OuterMonthCellView extends CellView {
	public OuterMonthCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);

		int color = getResources().getColor(R.color.gray_light);
		mPaint.setColor(color);
	}
}
