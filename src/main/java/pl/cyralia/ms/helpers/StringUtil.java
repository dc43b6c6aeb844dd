package pl.cyralia.ms.helpers;

/**
 * String helpers for the Kontakt24 posts.
 */
public class StringUtil {

	/**
	 * Joins the items with the separator, e.g. {"3","7"} and "," give "3,7"; an empty array gives
	 * "".
	 */
	public static String implodeArray(String[] inputArray, String glueString) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < inputArray.length; i++) {
			// The separator goes only between items, so there is none at either end.
			if (i > 0) {
				sb.append(glueString);
			}
			sb.append(inputArray[i]);
		}
		return sb.toString();
	}
}
