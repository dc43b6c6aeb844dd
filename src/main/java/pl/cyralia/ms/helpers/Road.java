/*
 * Mutable route record holding a name, description, colour, width, points and route coordinate
 * rows.
 */
package pl.cyralia.ms.helpers;

public class Road {
	public String mName;
	public String mDescription;
	public int mColor;
	public int mWidth;
	public Point[] mPoints;
	public double[][] mRoute = new double[][]{};

	public Road() {
		// Starts with empty arrays rather than null, so a new Road reports a length of zero.
		mPoints = new Point[0];
	}
}
