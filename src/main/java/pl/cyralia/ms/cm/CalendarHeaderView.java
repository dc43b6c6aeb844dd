/*
 * Lays out seven weekday label cells, Sunday first, across its width. Each bounds change
 * recomputes the cell size and rebuilds the labels.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CalendarHeaderView extends ViewGroup {

	private int mWidth;
	private int mHeight;
	private int mCellWidth;
	private int mCellHeight;
	private int mBorderWidth = 1;
	private Context context;
	private AttributeSet attrs;

	public CalendarHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes and labels are rebuilt only when the bounds change.
		if (changed) {
			mHeight = b - t;
			mWidth = r - l;

			// Six 1-pixel borders separate seven cells; for a width of 706, (706 - 6) / 7 = 100.
			mCellWidth = (mWidth - mBorderWidth * 6) / 7;
			mCellHeight = mHeight - mBorderWidth;
			// Clearing the old labels keeps a relayout from adding a second row of seven cells.
			removeAllViews();
			createMonthHeader();
		}
	}

	protected void createMonthHeader() {
		// names of days
		List<String> days = new ArrayList<String>();
		days.add("Nie");
		days.add("Pon");
		days.add("Wto");
		days.add("Śro");
		days.add("Czw");
		days.add("Pią");
		days.add("Sob");

		for (int i = 0; i < days.size(); i++) {
			HeaderCellView hc = new HeaderCellView(context, attrs);
			hc.setText(days.get(i));
			int l = mCellWidth * i + mBorderWidth * i;
			// The last cell stretches to the full width to absorb the division remainder; for a
			// width of 710, the cells are 100 wide and the last one runs from 606 to 710.
			int r = (i < days.size() - 1) ? (i + 1) * mCellWidth + mBorderWidth
					* i : mWidth;
			int t = 0;
			int b = 1 * mCellHeight;
			hc.layout(l, t, r, b);
			addView(hc);
		}
	}
}
