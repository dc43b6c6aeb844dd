/*
 * A base calendar cell that draws its text label centred in its bounds, with text size and stroke
 * derived from its height. setDate stores the date and installs a click handler that passes the
 * date and the cell to the calendar's listener when one is set. Subclasses change the background,
 * text colour, clickability or drawing.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.cyralia.ms.rytwiany.R;

public class CellView extends View {
	protected int mHeight;
	protected int mWidth;
	protected String mLabel;
	protected int mDay;
	protected int mMonth;
	protected int mYear;
	protected CalendarView.OnDayClickListener onDayClickListener;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.SUBPIXEL_TEXT_FLAG);

	public CellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.gray_light);
		int c = getResources().getColor(R.color.gray_dark);
		mPaint.setColor(c);
	}

	public void setDate(int day, int month, int year,
			CalendarView.OnDayClickListener onDayClickListener) {
		mDay = day;
		mMonth = month;
		mYear = year;
		this.onDayClickListener = onDayClickListener;

		// Setting a click listener also makes the view clickable, so any clickable change a
		// subclass needs must come after this call.
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener, clicks do nothing.
				if (CellView.this.onDayClickListener != null) {
					CellView.this.onDayClickListener.onClick(mDay, mMonth,
							mYear, CellView.this);
				}

			}
		});
	}

	public void setText(String text) {
		mLabel = text;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mHeight = bottom - top;
		mWidth = right - left;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The text is a third of the cell height; a cell 90 high gets 30-pixel text.
		mPaint.setTextSize(mHeight / 3.0f);
		mPaint.setSubpixelText(true);
		mPaint.setStrokeWidth(mHeight / 10.0f);
		// setText must be called before drawing; CalendarView does this for every cell it creates.
		int dx = ((int) mPaint.measureText(mLabel)) / 2;
		// -ascent + descent is the full text height, and half of it is added to the vertical
		// centre.
		int dy = (int) (-mPaint.ascent() + mPaint.descent()) / 2;

		canvas.drawText(mLabel, mWidth / 2.0f - dx, mHeight / 2.0f + dy, mPaint);
	}
}
