/*
 * Shows a three-day weather forecast for a fixed town. onCreate binds fifteen text views and three
 * image views in three columns, then starts two background tasks with the same city and language.
 * The forecast task shows a progress dialog and downloads and parses the forecast off the main
 * thread. In onPostExecute it fills each column from forecast entries 0 to 2, or writes an error
 * text into the text views when no data came back. Tapping the crest image returns to the
 * dashboard.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;

import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.items.Weather;
import pl.cyralia.ms.items.WeatherForecast;
import pl.cyralia.ms.rytwiany.R;

public class WeatherActivity extends BaseGminyActivity {

	/**
	 * The suffixes 1, 2 and 3 name the column that shows forecast entry 0, 1 and 2 in
	 * onPostExecute.
	 */
	private TextView temp1, opis1, claud1, opis2, claud2, wind1, wind2, preassure1,
			preassure2, temp2, temp3, opis3, claud3, wind3, preassure3;
	private ImageView weather1, weather2, weather3;
	/**
	 * Sent as the third task parameter; the display reads exactly three forecast entries, so this
	 * count must match the three view columns.
	 */
	private static String forecastDaysNum = "3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);

		String cityName = "Rytwiany";
		// Passed as params[0] to both tasks, with lang as params[1]; for example the query becomes
		// "Rytwiany, PL".
		String city = cityName + ", PL";
		String lang = "pl";

		TextView header = (TextView) findViewById(R.id.top_header_text);
		header.setText(cityName);

		ImageView session = (ImageView) findViewById(R.id.session);
		setupUser(this, session);

		temp1 = (TextView) findViewById(R.id.temperatureView1);
		temp2 = (TextView) findViewById(R.id.temperatureView2);
		temp3 = (TextView) findViewById(R.id.temperatureView3);
		opis1 = (TextView) findViewById(R.id.descriptionView);
		opis2 = (TextView) findViewById(R.id.description2View);
		opis3 = (TextView) findViewById(R.id.description3View);
		claud1 = (TextView) findViewById(R.id.claudView);
		claud2 = (TextView) findViewById(R.id.claud2View);
		claud3 = (TextView) findViewById(R.id.claud3View);
		wind1 = (TextView) findViewById(R.id.windView);
		wind2 = (TextView) findViewById(R.id.wind2View);
		wind3 = (TextView) findViewById(R.id.wind3View);
		preassure1 = (TextView) findViewById(R.id.preassureView);
		preassure2 = (TextView) findViewById(R.id.preassure2View);
		preassure3 = (TextView) findViewById(R.id.preassure3View);
		weather1 = (ImageView) findViewById(R.id.weatherToday);
		weather2 = (ImageView) findViewById(R.id.weatherTomorrow);
		weather3 = (ImageView) findViewById(R.id.weatherAftertomorrow);

		JSONWeatherTask task = new JSONWeatherTask();
		task.execute(new String[] { city, lang });

		JSONForecastWeatherTask forecastTask = new JSONForecastWeatherTask();
		forecastTask
				.execute(new String[] { city, lang, forecastDaysNum });
		
		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		this.setCrest(crestImage);
		crestImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WeatherActivity.this, GminyDashboardActivity.class);
				// CLEAR_TOP finishes any activities above an existing dashboard instance in the
				// back stack instead of stacking a new copy on top of them.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
	}

	private class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

		@Override
		protected Weather doInBackground(String... params) {
			Weather weather = new Weather();
			String data = new WeatherHttpClient().getWeatherData(params[0],
					params[1]);
			// Marking the task cancelled makes AsyncTask call onCancelled instead of onPostExecute
			// once doInBackground returns.
			if (data == null) {
				cancel(true);
			}
			try {
				weather = JSONWeatherParser.getWeather(data);
				weather.iconName = weather.currentCondition.getIcon();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return weather;
		}

		@Override
		protected void onPostExecute(Weather result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// finishActivity closes an activity started from here with request code 0; it does not
			// finish WeatherActivity itself.
			WeatherActivity.this.finishActivity(0);
		}

	}

	private class JSONForecastWeatherTask extends
			AsyncTask<String, Void, WeatherForecast> {

		/**
		 * Created on the UI thread in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {

			// The dialog is shown with no title or message, and its content is then replaced by a
			// bare spinning ProgressBar.
			pd = ProgressDialog.show(WeatherActivity.this, null, null);
			pd.setContentView(new ProgressBar(WeatherActivity.this));

		}

		@Override
		protected WeatherForecast doInBackground(String... params) {
			String data = new WeatherHttpClient().getForecastWeatherData(
					params[0], params[1], params[2]);
			WeatherForecast forecast;
			// Null data yields a null result, which selects the error branch in onPostExecute. A
			// JSONException leaves the empty WeatherForecast, which is not null, so the normal
			// branch still runs.
			if (data != null) {
				forecast = new WeatherForecast();
				try {
					forecast = JSONWeatherParser.getForecastWeather(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				forecast = null;
			}
			return forecast;
		}

		@Override
		protected void onPostExecute(WeatherForecast result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any view is filled, so it closes even when no data
			// arrived.
			pd.dismiss();

			// Temperatures arrive in kelvin: 293.65 - 273.15 = 20.5, and Math.round gives 21,
			// shown as "21℃".
			if (result != null) {
				// temperature (Kelvin to Celsius)
				temp1.setText(""
						+ Math.round((result.getForecast(0).weather.temperature
								.getTemp() - 273.15)) + "℃");
				temp2.setText(""
						+ Math.round((result.getForecast(1).weather.temperature
								.getTemp() - 273.15)) + "℃");
				temp3.setText(""
						+ Math.round((result.getForecast(2).weather.temperature
								.getTemp() - 273.15)) + "℃");
				// description
				opis1.setText("Opis: "
						+ result.getForecast(0).weather.currentCondition.getDescr());
				opis2.setText("Opis: "
						+ result.getForecast(1).weather.currentCondition.getDescr());
				opis3.setText("Opis: "
						+ result.getForecast(2).weather.currentCondition.getDescr());
				// claudness
				claud1.setText("Zachmurzenie: "
						+ result.getForecast(0).weather.clouds.getPerc() + "%");
				claud2.setText("Zachmurzenie: "
						+ result.getForecast(1).weather.clouds.getPerc() + "%");
				claud3.setText("Zachmurzenie: "
						+ result.getForecast(2).weather.clouds.getPerc() + "%");
				// wind
				wind1.setText("Wiatr: "
						+ result.getForecast(0).weather.wind.getSpeed() + " m/s");
				wind2.setText("Wiatr: "
						+ result.getForecast(1).weather.wind.getSpeed() + " m/s");
				wind3.setText("Wiatr: "
						+ result.getForecast(2).weather.wind.getSpeed() + " m/s");
				// preassurre
				preassure1.setText("Ciśnienie: "
						+ result.getForecast(0).weather.currentCondition.getPressure()
						+ " hPa");
				preassure2.setText("Ciśnienie: "
						+ result.getForecast(1).weather.currentCondition.getPressure()
						+ " hPa");
				preassure3.setText("Ciśnienie: "
						+ result.getForecast(2).weather.currentCondition.getPressure()
						+ " hPa");
				// icons
				weather1.setImageResource(WeatherActivity.this
						.getResources()
						.getIdentifier(
								"w"
										+ result.getForecast(0).weather.currentCondition
												.getIcon(),
								"drawable", "pl.cyralia.ms.rytwiany"));
				// As for weather1, the drawable is found by the name "w" plus the icon code in the
				// app package; getIdentifier returns 0 when no such drawable exists.
				weather2.setImageResource(WeatherActivity.this
						.getResources()
						.getIdentifier(
								"w"
										+ result.getForecast(1).weather.currentCondition
												.getIcon(),
								"drawable", "pl.cyralia.ms.rytwiany"));
				weather3.setImageResource(WeatherActivity.this
						.getResources()
						.getIdentifier(
								"w"
										+ result.getForecast(2).weather.currentCondition
												.getIcon(),
								"drawable", "pl.cyralia.ms.rytwiany"));
			} else {
				// Reached only when the download returned null. Temperatures show "?" and the
				// other fields show the connection-error text, while the icons keep whatever they
				// had.
				temp1.setText("?");
				temp2.setText("?");
				temp3.setText("?");
				opis1.setText("Błąd połączenia");
				opis2.setText("Błąd połączenia");
				opis3.setText("Błąd połączenia");
				claud1.setText("Błąd połączenia");
				claud2.setText("Błąd połączenia");
				claud3.setText("Błąd połączenia");
				wind1.setText("Błąd połączenia");
				wind2.setText("Błąd połączenia");
				wind3.setText("Błąd połączenia");
				preassure1.setText("Błąd połączenia");
				preassure2.setText("Błąd połączenia");
				preassure3.setText("Błąd połączenia");
			}
		}

	}
}
