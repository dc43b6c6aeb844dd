/*
 * A header cell that draws its label at half the cell height and centres it vertically using
 * ascent minus descent. It makes itself unclickable on every draw.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class HeaderCellView extends CellView {
	public HeaderCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setTextSize(mHeight / 2.0f);
		mPaint.setSubpixelText(true);
		mPaint.setStrokeWidth(mHeight / 5.0f);
		setClickable(false);
		int dx = ((int) mPaint.measureText(mLabel)) / 2;
		int dy = (int) (-mPaint.ascent() - mPaint.descent()) / 2;

		canvas.drawText(mLabel, mWidth / 2.0f - dx, mHeight / 2.0f + dy, mPaint);
	}
}
