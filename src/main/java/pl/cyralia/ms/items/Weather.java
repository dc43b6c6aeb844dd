package pl.cyralia.ms.items;

/**
 * Weather of one moment or one day. Temperature is in Kelvin, pressure in hPa, clouds in percent
 * and wind speed in m/s; icon is the OpenWeatherMap icon code, e.g. "01d".
 */
public class Weather {

	public String iconName;
	/**
	 * The parts are inner, not static, classes, so each needs an enclosing Weather. These fields
	 * create one of each, with numbers starting at 0 and strings at null.
	 */
	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();
	public Wind wind = new Wind();
	public Clouds clouds = new Clouds();

	public class CurrentCondition {
		private String descr;
		private String icon;
		private float pressure;

		public String getDescr() {
			return descr;
		}

		public void setDescr(String descr) {
			this.descr = descr;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public float getPressure() {
			return pressure;
		}

		public void setPressure(float pressure) {
			this.pressure = pressure;
		}
	}

	public class Temperature {
		private float temp;

		public float getTemp() {
			return temp;
		}

		public void setTemp(float temp) {
			this.temp = temp;
		}
	}

	public class Wind {
		private float speed;

		public float getSpeed() {
			return speed;
		}

		public void setSpeed(float speed) {
			this.speed = speed;
		}
	}

	public class Clouds {
		private int perc;

		public int getPerc() {
			return perc;
		}

		public void setPerc(int perc) {
			this.perc = perc;
		}
	}
}
