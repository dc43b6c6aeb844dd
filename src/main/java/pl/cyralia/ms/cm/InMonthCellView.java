/*
 * An in-month day cell whose background and clickability follow whether its day has entries; only
 * days with entries respond to clicks.
 */
package pl.cyralia.ms.cm;

import android.content.Context;
import android.util.AttributeSet;

import pl.cyralia.ms.rytwiany.R;

public class InMonthCellView extends CellView {
	public InMonthCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsNotEmpty(boolean containsEvent) {
		if (containsEvent) {
			setBackgroundResource(R.drawable.cm_in_not_empty_cell_view);
			setClickable(true);

		} else {
			setBackgroundResource(R.drawable.cm_in_empty_cell_view);
			setClickable(false);
		}
	}
}
