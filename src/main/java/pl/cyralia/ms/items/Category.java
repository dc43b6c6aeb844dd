package pl.cyralia.ms.items;

/**
 * Place, event or warning category; only place categories carry an icon, so getIcon is null for
 * the others.
 */
public class Category {
	String id;
	String name;
	String icon;

	/**
	 * Without an icon, getIcon returns null. Place categories use the three-argument form.
	 */
	public Category(String _id, String _name) {
		this.id = _id;
		this.name = _name;
	}

	public Category(String _id, String _name, String _icon) {
		this.id = _id;
		this.name = _name;
		this.icon = _icon;
	}

	/**
	 * Returns the name, so list adapters and their filter use it.
	 */
	@Override
	public String toString() {
		return this.getName();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
