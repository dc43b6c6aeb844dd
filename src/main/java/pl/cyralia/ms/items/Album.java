package pl.cyralia.ms.items;

/**
 * Media album as listed by the albums feed: id, name and the url of its mini image.
 */
public class Album {
	String id;
	String name;
	String file_url_mini;

	/**
	 * Plain holder: each field stays null until its setter is called.
	 */
	public String getId() {
		return id;
	}

	public void setId(String _id) {
		this.id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public String getFileUrlMini() {
		return file_url_mini;
	}

	public void setFileUrlMini(String _file_url_mini) {
		this.file_url_mini = _file_url_mini;
	}
}
