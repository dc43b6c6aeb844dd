package pl.cyralia.ms.items;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily forecasts in the order of the answer, day 0 first.
 */
public class WeatherForecast {

	private List<DayForecast> daysForecast = new ArrayList<DayForecast>();

	public void addForecast(DayForecast forecast) {
		daysForecast.add(forecast);
	}

	/**
	 * dayNum counts from 0. A number at or past the count of added days throws
	 * IndexOutOfBoundsException.
	 */
	public DayForecast getForecast(int dayNum) {
		return daysForecast.get(dayNum);
	}
}
