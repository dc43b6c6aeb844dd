/*
 * Holds one city's settings read from a JSON object: its name, map position and zoom, image
 * references, and a set of integer section flags. A caller builds an empty instance, passes the
 * JSON to initialize, then checks isLoaded before reading the getters. Fields are public and also
 * have getters and setters, so values can be set directly as well.
 */
package pl.cyralia.ms.items;

import org.json.JSONException;
import org.json.JSONObject;

public class City {
	public String name;
	public String crest;
	public String mainDashImage;
	public String splashImageUrl;
	public String nameWeather;
	public Double latitude;
	public Double longitude;
	public int zoom;
	public int isInfoOn;
	public int isPlaceOn;
	public int isEventOn;
	public int isNewsOn;
	public int isMediaOn;
	public int isContactOn;
	public int isSocialOn;
	
	/**
	 * True only once a non-empty name is stored, whether from initialize or setName; an empty
	 * string counts as not loaded.
	 */
	public boolean isLoaded(){
		return this.getName()!=null && !this.getName().isEmpty();
	}
	/**
	 * Copies the JSON fields in order; any exception is printed and swallowed, so fields assigned
	 * before the failing key keep their new values and the rest keep their old ones. Because name
	 * is set first, isLoaded can be true even when a later key was missing.
	 */
	public void initialize(JSONObject _obj) {
		try {
			// A missing "name" key throws JSONException, and an empty name leaves every field
			// untouched.
			if(!_obj.getString("name").isEmpty()){
				this.name = _obj.getString("name");
				// Coordinates arrive as strings; a non-numeric value throws NumberFormatException,
				// which the generic catch handles.
				this.latitude = Double.parseDouble(_obj.getString("latitude"));
				this.longitude = Double.parseDouble(_obj.getString("longitude"));
				this.zoom = _obj.getInt("zoom");
				
				this.isInfoOn = _obj.getInt("is_info_on");
				this.isPlaceOn = _obj.getInt("is_place_on");
				this.isEventOn = _obj.getInt("is_event_on");
				this.isNewsOn = _obj.getInt("is_news_on");
				this.isMediaOn = _obj.getInt("is_media_on");
				this.isContactOn = _obj.getInt("is_contact_on");
				this.isSocialOn = _obj.getInt("is_social_on");
				this.crest = _obj.getString("crest");
				this.mainDashImage = _obj.getString("starter");
				this.splashImageUrl = _obj.getString("splash");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public String getCrest() {
		return crest;
	}

	public void setCrest(String crest) {
		this.crest = crest;
	}

	public String getName() {
		return name;
	}

	public String getMainDashImage() {
		return mainDashImage;
	}

	public String getSplashImageUrl() {
		return splashImageUrl;
	}

	public void setName(String _name) {
		this.name = _name;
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
	
	public int getZoom() {
		return zoom;
	}
	
	public int getInfoOn(){
		return this.isInfoOn;
	}
	
	public int getPlaceOn(){
		return this.isPlaceOn;
	}
	
	public int getEventOn(){
		return this.isEventOn;
	}
	
	public int getNewsOn(){
		return this.isNewsOn;
	}
	
	public int getMediaOn(){
		return this.isMediaOn;
	}
	
	public int getContactOn(){
		return this.isContactOn;
	}
	
	public int getSocialOn(){
		return this.isSocialOn;
	}
}
