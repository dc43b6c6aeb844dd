package pl.cyralia.ms.items;

/**
 * One row of the news list; text is the short text and starts empty, never null.
 */
public class NewsItem {
	String id;
	String title;
	String text = "";
	String date;

	/**
	 * Returns the title, so list adapters show it.
	 */
	@Override
	public String toString() {
		return this.getTitle();
	}

	public String getId() {
		return id;
	}

	public void setId(String _id) {
		this.id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		this.title = _title;
	}

	public String getText() {
		return text;
	}

	public void setText(String _text) {
		// A null text is stored as "", so getText never returns null.
		this.text = _text != null ? _text : "";
	}

	public String getDate() {
		return date;
	}

	public void setDate(String _date) {
		this.date = _date;
	}
}
