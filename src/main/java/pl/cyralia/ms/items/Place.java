/*
 * Plain data holder for one place: id, name, description, thumbnail reference, coordinates and
 * four integer values, each reached through a getter and setter.
 */
package pl.cyralia.ms.items;

public class Place {
	/**
	 * Fields have package access, so other classes in this package can read and write them without
	 * the accessors.
	 */
	String id;
	int admin_add;
	int user_add;
	String name;
	String file_url_mini;
	String description;
	/**
	 * Boxed types, so latitude and longitude are null until set.
	 */
	Double latitude;
	Double longitude;
	int is_promoted;
	int is_visible;
	
	/**
	 * Returns the name, so a list showing places displays their names; it returns null when no
	 * name has been set.
	 */
	@Override
	public String toString() { 
		return this.getName();
	}

	public String getId() {
		return id;
	}
	public void setId(String _id) {
		this.id = _id;
	}

	public int getAdminAdd() {
		return admin_add;
	}

	public void setAdminAdd(int _admin_add) {
		this.admin_add = _admin_add;
	}

	public int getUserAdd() {
		return user_add;
	}

	public void setUserAdd(int _user_add) {
		this.user_add = _user_add;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _des) {
		this.description = _des;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double _lat) {
		this.latitude = _lat;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double _lon) {
		this.longitude = _lon;
	}

	/**
	 * Stored as an int, not a boolean; the setter accepts any value.
	 */
	public int getIsPromoted() {
		return is_promoted;
	}
	public void setIsPromoted(int _is_p) {
		this.is_promoted = _is_p;
	}
	
	public int getIsVisible() {
		return is_visible;
	}
	public void setIsVisible(int _is_v) {
		this.is_visible = _is_v;
	}

	/**
	 * The parameter name differs from the field, but it is stored as the thumbnail URL returned by
	 * getFileUrlMini.
	 */
	public void setFileUrlMini(String _img_first) {
		this.file_url_mini = _img_first;
	}
	
	public String getFileUrlMini() {
		return this.file_url_mini;
	}
}
