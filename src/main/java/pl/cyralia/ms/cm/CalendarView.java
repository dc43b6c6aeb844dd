/*
 * Draws one month as a 6×7 grid of day cells. setDate stores the year, month and days that have
 * entries, and onLayout only computes cell sizes. Every onDraw discards and rebuilds all 42 child
 * cells with MonthDisplayHelper, so new dates or a new listener show up on the next draw. In-month
 * cells get the date and click listener and are styled by whether their day is listed, while cells
 * from neighbouring months stay inert.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CalendarView extends ViewGroup {

	private int mMonth;
	private int mYear;
	private int mWidth;
	private int mHeight;
	private int mCellWidth;
	private int mCellHeight;
	private int mBorderWidth = 1;
	private Context context;
	private AttributeSet attrs;
	/**
	 * Holds day-of-month numbers; setDate may replace it with null, and then in-month cells keep
	 * the default background.
	 */
	private List<Integer> mNotEmptyDates;

	public interface OnDayClickListener {
		public void onClick(int day, int month, int year, CellView cellView);
	}

	private OnDayClickListener onDayClickListener;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.SUBPIXEL_TEXT_FLAG);

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false); // onDraw builds the day cells
		setClickable(false);
		this.context = context;
		this.attrs = attrs;

		mNotEmptyDates = new ArrayList<Integer>();

	}

	public void setDate(int year, int month, List<Integer> notEmptyDates) {
		this.mYear = year;
		this.mMonth = month;
		this.mNotEmptyDates = notEmptyDates;
	}

	public void setOnDayClickListener(OnDayClickListener dayClickListener) {
		onDayClickListener = dayClickListener;
	}

	protected void createMonthDates() {
		// The in-layout removal does not request a new layout, so rebuilding the cells during a
		// draw does not start another layout pass.
		this.removeAllViewsInLayout();
		// Week start 1 is Calendar.SUNDAY, matching the header row's Sunday-first order; the month
		// uses Calendar's zero-based numbering.
		MonthDisplayHelper mHelper = new MonthDisplayHelper(mYear, mMonth, 1);
		for (int row = 0; row < 6; row++) {
			int digits[] = mHelper.getDigitsForRow(row);
			for (int col = 0; col < 7; col++) {
				int digit = digits[col];
				CellView c;

				int day = mHelper.getDayAt(row, col);
				if (mHelper.isWithinCurrentMonth(row, col)) {
					c = new InMonthCellView(context, attrs);
					c.setDate(day, mMonth, mYear, onDayClickListener);

					// setIsNotEmpty runs after setDate, so it has the last word on whether the
					// cell is clickable.
					if (null != mNotEmptyDates)
						((InMonthCellView) c).setIsNotEmpty(mNotEmptyDates
								.contains(day));
				} else
					c = new OuterMonthCellView(context, attrs);

				int l = mCellWidth * col + mBorderWidth * col;
				// The last column and row stretch to the full size, so the grid absorbs the
				// remainders of the divisions in onLayout.
				int r = (col < 6) ? ((col + 1) * mCellWidth + mBorderWidth * col)
						: mWidth;
				int t = mCellHeight * row + mBorderWidth * row;
				int b = (row < 5) ? ((row + 1) * mCellHeight + mBorderWidth
						* row) : mHeight;
				c.layout(l, t, r, b);
				String txt = digit + "";
				c.setText(txt);
				this.addView(c);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			mWidth = r - l;
			mHeight = b - t;

			// Five row borders and six column borders; for a height of 605, (605 - 5) / 6 = 100.
			mCellHeight = (mHeight - mBorderWidth * 5) / 6;
			mCellWidth = (mWidth - mBorderWidth * 6) / 7;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.createMonthDates();
	}
}
