package pl.cyralia.ms.items;

/**
 * Topic of the contact form: the id sent with the message and the header shown to the user.
 */
public class ContactTopic {
	String id;
	String header;

	/**
	 * There are no setters, so both values are fixed here.
	 */
	public ContactTopic(String _id, String _header) {
		this.id = _id;
		this.header = _header;
	}

	public String getId() {
		return id;
	}

	public String getHeader() {
		return header;
	}
}
