package pl.cyralia.ms.activities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads the current weather and the daily forecast from the OpenWeatherMap 2.5 service;
 * temperatures come in Kelvin, as no units are asked for.
 */
public class WeatherHttpClient {

	private String baseUrl = System.getProperty("gminy.weatherUrl", "http://api.openweathermap.org/data/2.5");

	/**
	 * The answer's text, or null on failure.
	 */
	public String getWeatherData(String location, String lang) {
		try {
			return read(baseUrl + "/weather?q=" + URLEncoder.encode(location, "UTF-8")
					+ "&lang=" + URLEncoder.encode(lang, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The answer's text for the given number of days, or null on failure.
	 */
	public String getForecastWeatherData(String location, String lang, String days) {
		try {
			return read(baseUrl + "/forecast/daily?q=" + URLEncoder.encode(location, "UTF-8")
					+ "&lang=" + URLEncoder.encode(lang, "UTF-8")
					+ "&cnt=" + URLEncoder.encode(days, "UTF-8") + "&mode=json");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * GET; null when the status is not 200 (an unknown city gives 404) or the read fails.
	 */
	private String read(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = con.getInputStream();
			Reader reader = new InputStreamReader(is, "UTF-8");
			StringBuilder buffer = new StringBuilder();
			char[] chars = new char[4096];
			int read;
			while ((read = reader.read(chars)) != -1) {
				buffer.append(chars, 0, read);
			}
			reader.close();
			return buffer.toString();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
