package pl.cyralia.ms.activities;

import java.net.URLEncoder;

import pl.cyralia.ms.helpers.JsonReader;

/**
 * Reads the current weather and the daily forecast from the OpenWeatherMap 2.5 service;
 * temperatures come in Kelvin, as no units are asked for.
 */
public class WeatherHttpClient {

	/**
	 * A system property can point the client to another base url.
	 */
	private String baseUrl = System.getProperty("gminy.weatherUrl", "http://api.openweathermap.org/data/2.5");

	/**
	 * The answer's text, or null on failure.
	 */
	public String getWeatherData(String location, String lang) {
		try {
			// Encoded so spaces and non-ASCII letters in a city name survive the query.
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
	 * GET; null when the read fails or the status is an error (an unknown city gives 404).
	 */
	private String read(String url) {
		String body = JsonReader.read(url);
		// JsonReader gives "" on any failure; it becomes null here, which the parser reports as a
		// JSONException. An empty body is treated the same.
		return body.length() == 0 ? null : body;
	}
}
