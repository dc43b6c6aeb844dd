/*
 * Converts dates written as "yyyy-MM-dd" into a Calendar or into single date parts as text in the
 * default locale. Each of the four string methods parses the input, formats it with a one-part
 * pattern, upper-cases the first character and returns the result; on a ParseException they print
 * the stack trace and return an empty string. dateString2Calendar instead throws ParseException to
 * the caller and uses the shared static formatter.
 */
package pl.cyralia.ms.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	static SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
	
	public  static Calendar dateString2Calendar(String s) throws ParseException{
		// Calendar.getInstance uses the default time zone, so the result is midnight of the parsed
		// day in that zone.
		Calendar cal=Calendar.getInstance();
		Date d1=df.parse(s);
		cal.setTime(d1);
		return cal;
    }
	
	public static String dayNameFromStringDate(String input){
		 SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
		 
		 String s = "";
		try {
		    Date date = inFormat.parse(input);

		  
		    SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
		    String goal = outFormat.format(date);
		    
		    // "EEEE" gives the full weekday name in the default locale, and the first letter is
		    // upper-cased so a lowercase name such as "monday" becomes "Monday".
		    s=goal.substring(0, 1).toUpperCase()+goal.substring(1);

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		 return s;
	}
	
	public static String dayNumberFromStringDate(String input){
		 SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
		 
		 String s = "";
		try {
		    Date date = inFormat.parse(input);

		  
		    SimpleDateFormat outFormat = new SimpleDateFormat("dd");
		    String goal = outFormat.format(date);
		    
		    // Upper-casing leaves digits as they are, so "2015-03-07" gives "07" with its leading
		    // zero.
		    s=goal.substring(0, 1).toUpperCase()+goal.substring(1);

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		 return s;
	}
	
	public static String yearNumberFromStringDate(String input){
		 SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
		 
		 String s = "";
		try {
		    Date date = inFormat.parse(input);

		  
		    SimpleDateFormat outFormat = new SimpleDateFormat("yyyy");
		    String goal = outFormat.format(date);
		    
		    // "yyyy" gives four digits, so "2015-03-07" gives "2015".
		    s=goal.substring(0, 1).toUpperCase()+goal.substring(1);

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		 return s;
	}
	
	public static String monthNameFromStringDate(String input){
		 SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
		 
		 String s = "";
		try {
		    Date date = inFormat.parse(input);

		  
		    SimpleDateFormat outFormat = new SimpleDateFormat("MMMM");
		    String goal = outFormat.format(date);
		    
		    // "MMMM" gives the full month name in the default locale, with its first letter
		    // upper-cased as for the weekday.
		    s=goal.substring(0, 1).toUpperCase()+goal.substring(1);

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		 return s;
	}
	
}
