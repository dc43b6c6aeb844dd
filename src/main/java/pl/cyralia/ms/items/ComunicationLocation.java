/*
 * Models one route found for a trip: a start and finish date string plus an ordered list of route
 * legs, each with its own key/value parameters, coordinates and stops. Callers fill it with
 * setDate, addLine and the nested factory methods, then read display strings and walk or ride
 * totals. Times are read from the stops' "departureTime" and "arrivalTime" parameters in "H:m"
 * form, and durations are differences between parsed times in whole minutes.
 */
package pl.cyralia.ms.items;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComunicationLocation{

	String startDate;
	String finishDate;
	List<LocationLine> lines = new ArrayList<LocationLine>();
	
	public void setDate(String _start, String _stop){
		startDate = _start;
		finishDate = _stop;
	}
	
	public void addLine(LocationLine _line){
		lines.add(_line);
	}
	
	public String getStartDate(){
		return this.startDate;
	}
	
	public String getFinishDate(){
		return this.finishDate;
	}
	
	public String getTraceDate(){
		return this.startDate+" - "+this.finishDate;
	}
	
	/**
	 * Takes the second space-separated token of each date, so "X 10:15" and "X 10:40" give "10:15
	 * - 10:40"; a date with no space throws ArrayIndexOutOfBoundsException.
	 */
	public String getTraceTime(){
		String[] start =  this.startDate .split(" ");
		String[] stop =  this.finishDate .split(" ");
		return start[1]+" - "+stop[1];
	}
	
	/**
	 * Minutes from _h1 to _h2, e.g. "9:05" and "10:20" give "75"; an earlier _h2 gives a negative
	 * value, and a parse failure returns "0".
	 */
	public String getCalculateTraceTime(String _h1, String _h2){
		long difference_In_Minutes = 0;
		SimpleDateFormat format = new SimpleDateFormat("H:m");
		try {
		    Date d1 = format.parse(_h1);
		    Date d2 = format.parse(_h2);
		    long difference = (d2.getTime() - d1.getTime()) ;
		    difference_In_Minutes = (difference  / (60 * 1000));
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return ""+difference_In_Minutes;
	}
	/**
	 * The result alone depends on the default time zone, so only the difference of two results is
	 * meaningful; unparsable input yields 0.
	 */
	private long time2minutes(String _h2){
		long minutes = 0;
		try {
			SimpleDateFormat format = new SimpleDateFormat("H:m");
		    Date d2 = format.parse(_h2);
		    minutes = d2.getTime()/(60 * 1000);
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return minutes;
	}
	/**
	 * For each leg whose "vehicleType" is "walk", adds arrival at the second stop minus departure
	 * at the first. Each leg needs that key and at least two stops, or it throws. Returns null
	 * when the total is zero or negative.
	 */
	public String calculateWalkTime(){
		long ret = 0;
		for(LocationLine l:this.lines){
			if(l.getParam().get("vehicleType").compareTo("walk") == 0){
				ret += (time2minutes(l.getStops().get(1).getParams().get("arrivalTime")) - time2minutes(l.getStops().get(0).getParams().get("departureTime")));
			}
		}
		String mret = null;
		if(ret>0) mret = ""+ret;
		return mret;
	}
	/**
	 * For each non-walk leg, adds departure at the last stop minus departure at the first, e.g.
	 * 8:10 to 8:32 adds 22. Returns null when the total is not positive.
	 */
	public String calculateBusTime(){
		long ret = 0;
		for(LocationLine l:this.lines){
			if(l.getParam().get("vehicleType").compareTo("walk") != 0){
				ret += (time2minutes(l.getStops().get(l.getStops().size()-1).getParams().get("departureTime")) - time2minutes(l.getStops().get(0).getParams().get("departureTime")));
			}
		}
		String mret = null;
		if(ret>0) mret = ""+ret;
		return mret;
	}
	public List<LocationLine> getLines(){
		return this.lines;
	}
	/**
	 * LocationLine is an inner class and needs an enclosing instance, so callers outside can
	 * create one through this method.
	 */
	public LocationLine getLocationLineObject(){
		return new LocationLine();
	}
	public class LocationLine {
		
		Map<String,String> param = new HashMap<String,String>();
		Map<String,String> coordinates = new HashMap<String,String>();
		List<LineStop> stop = new ArrayList<LineStop>();
		
		/**
		 * Same rule as the walk case of calculateWalkTime but for this leg alone; needs at least
		 * two stops and returns 0 if a time fails to parse.
		 */
		public long getWalkTime(){
	
			long difference_In_Minutes = 0;
			String start = this.stop.get(0).getParams().get("departureTime");
			String stop = this.stop.get(1).getParams().get("arrivalTime");
			
			SimpleDateFormat format = new SimpleDateFormat("H:m");
			try {
			    Date d1 = format.parse(start);
			    Date d2 = format.parse(stop);
			    long difference = (d2.getTime() - d1.getTime()) ;
			    difference_In_Minutes = (difference  / (60 * 1000));
			} catch (ParseException e) {
			    e.printStackTrace();
			}
			return difference_In_Minutes;
		}
		public Map<String, String> getParam(){
			return this.param;
		}
		/**
		 * LineStop is inner to LocationLine, so it is built through an existing leg.
		 */
		public LineStop getLineStopObject(){
			return new LineStop();
		}
		public void addStop(LineStop _stop){
			stop.add(_stop);
		}
		public List<LineStop> getStops(){
			return this.stop;
		}
		/**
		 * Replaces the map with the caller's own, so later changes to either side are shared.
		 */
		public void setParams(Map<String, String> _p){
			param = _p;
		}
		public void addParam(String _k, String _v){
			param.put(_k,_v);
		}
		public void addCoordinate(String _k, String _v){
			coordinates.put(_k,_v);
		}
		public void setCoordinates(Map<String, String> _c){
			coordinates = _c;
		}
		public void setAll(Map<String, String> _p,Map<String, String> _c ){
			param = _p;
			coordinates = _c;
		}
		public class LineStop {
			
			Map<String,String> param = new HashMap<String,String>();
			
			public void setParams(Map<String, String> _p){
				param = _p;
			}
			public void addParam(String _k, String _v){
				param.put(_k,_v);
			}
			public Map<String,String> getParams(){
				return this.param;
			}
		}
	}

	/**
	 * Logs both dates and every leg's parameters and coordinates; stops are not logged.
	 */
	public void debugAll(){
		Log.d("StartDate",startDate);
		Log.d("finishDate",finishDate);
		for(LocationLine line : lines){
			Log.d("LocationLine.param",line.param.toString());
			Log.d("LocationLine.coordinates",line.coordinates.toString());
		}
		
	}
}
