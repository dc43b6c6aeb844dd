/*
 * Both parsers take the raw answer text, turn it into a JSONObject through toJSON and copy fields
 * into the model objects. They throw JSONException on the first missing key or wrong type, so a
 * caller gets either a filled object or the exception.
 */
package pl.cyralia.ms.activities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.items.DayForecast;
import pl.cyralia.ms.items.Weather;
import pl.cyralia.ms.items.WeatherForecast;

/**
 * Turns OpenWeatherMap 2.5 answers into Weather and WeatherForecast; a missing key throws
 * JSONException.
 */
public class JSONWeatherParser {

	/**
	 * Current weather: {"weather":[{"description","icon"}],"main":{"temp","pressure"},
	 * "wind":{"speed"},"clouds":{"all"}}.
	 */
	public static Weather getWeather(String data) throws JSONException {
		JSONObject jObj = toJSON(data);
		Weather weather = new Weather();

		// Only the first entry of the weather array is read; an empty array throws.
		JSONObject jWeather = jObj.getJSONArray("weather").getJSONObject(0);
		weather.currentCondition.setDescr(jWeather.getString("description"));
		weather.currentCondition.setIcon(jWeather.getString("icon"));

		JSONObject jMain = jObj.getJSONObject("main");
		// Doubles are narrowed to float, and the clouds value is read as an int.
		weather.currentCondition.setPressure((float) jMain.getDouble("pressure"));
		weather.temperature.setTemp((float) jMain.getDouble("temp"));

		weather.wind.setSpeed((float) jObj.getJSONObject("wind").getDouble("speed"));
		weather.clouds.setPerc(jObj.getJSONObject("clouds").getInt("all"));

		return weather;
	}

	/**
	 * Daily forecast: {"list":[{"dt"(seconds),"temp":{"day","min","max","night","eve","morn"},
	 * "pressure","weather":[{"description","icon"}],"speed","clouds"}]}; a day's temperature is
	 * its "day" value.
	 */
	public static WeatherForecast getForecastWeather(String data) throws JSONException {
		JSONObject jObj = toJSON(data);
		WeatherForecast forecast = new WeatherForecast();

		JSONArray jList = jObj.getJSONArray("list");
		for (int i = 0; i < jList.length(); i++) {
			JSONObject jDay = jList.getJSONObject(i);
			DayForecast df = new DayForecast();

			// dt is in seconds and is turned into milliseconds; for example, 1000000 becomes
			// 1000000000.
			df.timestamp = jDay.getLong("dt") * 1000;

			JSONObject jTemp = jDay.getJSONObject("temp");
			df.forecastTemp.day = (float) jTemp.getDouble("day");
			df.forecastTemp.min = (float) jTemp.getDouble("min");
			df.forecastTemp.max = (float) jTemp.getDouble("max");
			df.forecastTemp.night = (float) jTemp.getDouble("night");
			df.forecastTemp.eve = (float) jTemp.getDouble("eve");
			df.forecastTemp.morning = (float) jTemp.getDouble("morn");
			// Set after forecastTemp is filled, so weather.temperature and forecastTemp.day hold
			// the same value.
			df.weather.temperature.setTemp(df.forecastTemp.day);

			df.weather.currentCondition.setPressure((float) jDay.getDouble("pressure"));
			df.weather.wind.setSpeed((float) jDay.getDouble("speed"));
			// In the daily list, clouds is a plain number on the day itself, not an object with an
			// "all" key as in the current-weather answer.
			df.weather.clouds.setPerc(jDay.getInt("clouds"));

			JSONObject jWeather = jDay.getJSONArray("weather").getJSONObject(0);
			df.weather.currentCondition.setDescr(jWeather.getString("description"));
			df.weather.currentCondition.setIcon(jWeather.getString("icon"));

			// Days are added in the order of the answer's list.
			forecast.addForecast(df);
		}
		return forecast;
	}

	private static JSONObject toJSON(String data) throws JSONException {
		// no answer is reported like an unreadable one
		if (data == null) {
			throw new JSONException("no data");
		}
		return new JSONObject(data);
	}
}
