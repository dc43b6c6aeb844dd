/*
 * Pairs a header with its text, both set once in the constructor.
 */
package pl.cyralia.ms.items;

public class InfoHeaderDetails {
	public String header;
	public String text;
	public InfoHeaderDetails(String _header, String _text){
		header = _header;
		text = _text;
	}
	public String getHeader(){
		return header;
	}
	public String getText(){
		return text;
	}
}
