/*
 * Plain record for one named map point with a description, coordinates and an icon URL.
 */
package pl.cyralia.ms.helpers;

public class Point {
	String mName;
	String mDescription;
	double mLatitude;
	double mLongitude;
	String mIconUrl;
}
