package pl.cyralia.ms.helpers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a feed with a plain GET. Every caller parses the answer, so a failed read gives "" and
 * never null: the parse then fails with a JSONException the callers already catch.
 */
public class JsonReader {

	public static String read(String url) {
		StringBuilder content = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// A status other than 2xx makes getInputStream throw, which gives "".
			InputStream is = conn.getInputStream();
			// Read as UTF-8 whatever charset the answer declares.
			Reader reader = new InputStreamReader(is, "UTF-8");
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				content.append(buffer, 0, read);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// "" instead of whatever part was read before the failure.
			return "";
		} finally {
			if (conn != null) {
				// Runs on success and on failure alike.
				conn.disconnect();
			}
		}
		return content.toString();
	}
}
