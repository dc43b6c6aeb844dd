/*
 * Describes one menu entry: integer name and icon values, a Class reference, and two boolean
 * options, all set through the constructor or setters.
 */
package pl.cyralia.ms.items;

public class MenuButton {

	private int name;
	/**
	 * Not set by the constructor, so it stays 0 until setIndicates is called.
	 */
	private int indicates;
	private int icon;
	private Class c;
	private boolean indicator;
	private boolean loginRequest;

	public int getName() {
		return this.name;
	}

	public void setName(int _name) {
		this.name = _name;
	}

	public int getIcon() {
		return this.icon;
	}

	public void setIcon(int _icon) {
		this.icon = _icon;
	}

	public Class getC() {
		return this.c;
	}

	public void setC(Class _c) {
		this.c = _c;
	}

	public boolean isIndicator() {
		return this.indicator;
	}

	public void setIndicator(boolean flag) {
		this.indicator = flag;
	}

	public int getIndicates() {
		return indicates;
	}

	public void setIndicates(int indicates) {
		this.indicates = indicates;
	}

	public boolean isLoginRequest() {
		return loginRequest;
	}
	public void setLoginRequest(boolean loginRequest) {
		this.loginRequest = loginRequest;
	}

	/**
	 * Sets every field except indicates.
	 */
	public MenuButton(int name, int icon, Class c, boolean indicator,
			boolean loginRequest) {
		this.name = name;
		this.icon = icon;
		this.c = c;
		this.indicator = indicator;
		this.loginRequest = loginRequest;
	}

}
