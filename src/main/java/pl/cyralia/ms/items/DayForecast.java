/*
 * Holds one day of weather forecast: a timestamp, a Weather value and a group of temperature
 * readings for parts of the day.
 */
package pl.cyralia.ms.items;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DayForecast {
	public long timestamp;
	public Weather weather = new Weather();
	public ForecastTemp forecastTemp = new ForecastTemp();
	
	/**
	 * Shared by every instance; SimpleDateFormat is not thread-safe, so concurrent calls can
	 * interfere.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Treats timestamp as milliseconds since the epoch and formats it in the default time zone.
	 */
	public String getStringDate(){
		return sdf.format(new Date(this.timestamp));
	}
	
	/**
	 * Inner class, so each instance belongs to a DayForecast; the field initializer above creates
	 * one per forecast.
	 */
	public class ForecastTemp {
		public float day;
		public float min;
		public float max;
		public float night;
		public float eve;
		public float morning;
	}

}
