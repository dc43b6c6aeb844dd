/*
 * Immutable record of a panorama entry with four string values; they are set only in the
 * constructor and exposed only through getters.
 */
package pl.cyralia.ms.items;

public class PanoObject {

	private String photo;
	private String mimiPhoto;
	private String lector;
	private String name;
	
	
	public PanoObject(String photo, String mimiPhoto, String lector, String name) {
		this.photo = photo;
		this.mimiPhoto = mimiPhoto;
		this.lector = lector;
		this.name = name;
	}


	public String getPhoto() {
		return photo;
	}


	public String getMimiPhoto() {
		return mimiPhoto;
	}


	public String getLector() {
		return lector;
	}


	public String getName() {
		return name;
	}
}
