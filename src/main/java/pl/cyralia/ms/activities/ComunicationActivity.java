/*
 * Collects a public-transport route query, made of an origin, a destination, a date and time, a
 * toggle flag and a travel standard, and hands it to ComunicationResultActivity. Each end can come
 * from autocomplete suggestions or from a map pick returned by PickLocationOnMapActivity. The
 * origin can also come from the last known device location. Each end is held as a "lat:lon" string
 * in fromCords or toCords. Typing exactly three characters starts a background lookup through
 * ComunicationApi, which refills the dropdown and a name-to-coordinate map; picking a suggestion
 * reads its coordinate from that map. Date, time and standard are chosen in managed dialogs and
 * echoed on the buttons by setDateTime.
 */
package pl.cyralia.ms.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import pl.cyralia.ms.items.ComunicationApi;
import pl.cyralia.ms.rytwiany.R;

public class ComunicationActivity extends BaseGminyActivity {
	private static final int PICK_FROM_LOCATION = 1;
	private static final int PICK_TO_LOCATION = 2;
	private AutoCompleteTextView locationFromText;
	private AutoCompleteTextView locationToText;
	private ArrayAdapter<String> adapterFrom;
	private ArrayAdapter<String> adapterTo;
	/**
	 * lastToSearch and lastFromSearch hold the last three-character query sent for each field, so
	 * typing the same three characters again starts no new lookup.
	 */
	private String lastToSearch = "***";
	private String lastFromSearch = "***";
	/**
	 * Chosen ends as "latitude:longitude" strings; empty means none is chosen, and
	 * grabSelectedData refuses anything shorter than 5 characters.
	 */
	private String fromCords = "";
	private String toCords = "";
	private ComunicationApi api;
	
	private Button myLocationIco;
	private Button timeHour;
	private Button timeDate;
	private Button timeTransportButton;
	private TextView transportStandardName;
	/**
	 * Map each suggestion name shown in the origin (acLastResult) and destination (acToResult)
	 * dropdowns to its raw coordinate string; a repeated name keeps the last coordinate read.
	 */
	private Map<String, String> acLastResult = new HashMap<String, String>();
	private Map<String, String> acToResult = new HashMap<String, String>();
	final Calendar calendar = Calendar.getInstance();
    /**
     * These start from construction time with a 0-based month; onCreate then calls setNowDateTime,
     * which stores the month 1-based, the form used on the date button and in the d parameter.
     */
    int year =  calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day =  calendar.get(Calendar.DAY_OF_MONTH);
    int hours = calendar.getTime().getHours();
    int minutes = calendar.getTime().getMinutes();
    /**
     * Flipped by timeTransportButton and sent as the ia parameter.
     */
    boolean transportEnd = false;
    /**
     * Travel standard sent as t; the default matches the option preselected in the type dialog.
     */
    String transportStandardType = "hurry";
    Map<String, String> searchParams = new HashMap<String, String>();
    static final int DIALOG_TIME_HOUR = 3;
    static final int DIALOG_TIME_DATE = 4;
    static final int DIALOG_SELECT_TYPE = 5;
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comunication);
		
		setupUser(this, (ImageView) findViewById(R.id.session) );
		
		TextView header = (TextView) findViewById(R.id.top_header_text);
		ImageView crestImageView = (ImageView) findViewById(R.id.crest);
		((ImageView) findViewById(R.id.session)).setVisibility(View.VISIBLE);
		header.setText("Komunikacja");
		setCrest(crestImageView);
		
		api = new ComunicationApi();
	
		findViews();
		// The View argument is unused; setNowDateTime takes one only so it can also serve as a
		// click handler.
		setNowDateTime( new View(ComunicationActivity.this) );
		setDateTime();
	}
	
	// Time and date picker listeners
 private TimePickerDialog.OnTimeSetListener mTimeSetFromListener =
	new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view,
				  int hourOfDay, int pickedMinute) {
			hours = hourOfDay;
			minutes = pickedMinute;
			setDateTime();
		}
};

private DatePickerDialog.OnDateSetListener mDateSetFromListener =
	new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int pickedYear,
				  int pickedMonth, int pickedDay) {
			year = pickedYear;
			// The picker reports a 0-based month; adding 1 keeps month in the same 1-based form
			// setNowDateTime stores.
			month = pickedMonth+1;
			day = pickedDay;
			setDateTime();
	     }
 };


private void findViews(){

			myLocationIco = (Button) findViewById(R.id.myLocationIco);
			timeHour = (Button) findViewById(R.id.timeHour);
			timeDate = (Button) findViewById(R.id.timeDate);
			timeTransportButton = (Button) findViewById(R.id.timeTransportButton);
			locationFromText = (AutoCompleteTextView) findViewById(R.id.locationFromText);
		    locationToText =  (AutoCompleteTextView) findViewById(R.id.locationToText);
		    transportStandardName = (TextView) findViewById(R.id.transportStandardName);
		         
		     	    
		 locationFromText.addTextChangedListener(locationFromListener);
		 //add the adapter to the autocomplete text view
		 	adapterFrom = new ArrayAdapter<String>(this, R.layout.dropdown, R.id.item);
		 	locationFromText.setAdapter(adapterFrom);
		 	locationFromText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 		public void onItemClick(AdapterView<?> parent, View arg1, int pos,long id) {
		 			// The stored coordinate is turned into lat:lon by dropping brackets and
		 			// turning the comma into a colon, so a value like "[50.1,21.2]" becomes
		 			// "50.1:21.2".
		 			fromCords = acLastResult.get(parent.getItemAtPosition(pos)).toString()
    		    		.replace("[", "").replace("]", "").replace(",", ":");
		 		}
		 		});
		 
		 locationToText.addTextChangedListener(locationToListener);
		 //add the adapter to the autocomplete text view
		 	adapterTo = new ArrayAdapter<String>(this, R.layout.dropdown, R.id.item);
		 	locationToText.setAdapter(adapterTo);
		 	locationToText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 		public void onItemClick(AdapterView<?> parent, View arg1, int pos,long id) {
		 			toCords = acToResult.get(parent.getItemAtPosition(pos)).toString()
    		    		.replace("[", "").replace("]", "").replace(",", ":");
		 		}
		 		});
		 	
		 	timeTransportButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Each press flips transportEnd and swaps the layout background so the current
					// state stays visible.
					LinearLayout transportLay = (LinearLayout) findViewById(R.id.timeTransportLay);

					if(transportEnd){
						transportEnd = false;
						transportLay.setBackgroundResource(R.drawable.oznacznamapie);
					}else{
						transportEnd = true;
						transportLay.setBackgroundResource(R.drawable.oznacznamapiea);
					}
				}
		});
}

public void grabSelectedData(View v){
		// A coordinate string under 5 characters, such as the empty default, counts as not chosen;
		// the origin is checked first, so at most one toast shows per press.
		if(fromCords.length() < 5){
			Toast.makeText(this, "Wybierz pocz\u00c4\u2026tek trasy", Toast.LENGTH_SHORT).show();
		}else if(toCords.length() < 5){
			Toast.makeText(this, "Wybierz cel trasy", Toast.LENGTH_SHORT).show();
		}else{
		
			String yearText = "" + year;
			String hour = "";
			String minute = "";
			// Hours and minutes are zero-padded to two digits, e.g. 7 and 5 give "07:05"; day and
			// month are not padded, and the year is cut to its last two digits.
			if(hours > 9){
				 hour = "" + hours;
			}else{
				 hour = "0" + hours;
			}
			if(minutes > 9){
				 minute = "" + minutes;
			}else{
				 minute = "0" + minutes;
			}
			searchParams.put("d", day+"."+month+"."+yearText.substring(2));
			searchParams.put("h", hour+":"+minute);
			searchParams.put("ia", transportEnd?"true":"false");
			searchParams.put("rc", "3");
			searchParams.put("ri", "2");
			searchParams.put("t", this.transportStandardType);
			searchParams.put("rcoor", "true");
			searchParams.put("test", "false");
			searchParams.put("fc", this.fromCords);
			searchParams.put("tc", this.toCords);
		
			// This array fixes the order of both lists, so paramName and paramValue pair up by
			// index on the result screen.
			String[] paramsList = {"d", "h", "ia", "rc", "ri", "t", "rcoor", "test", "fc", "tc"};
			ArrayList<String> paramName = new ArrayList<String>();
			ArrayList<String> paramValue = new ArrayList<String>();
			for(String param : paramsList){
				paramName.add(param);
				paramValue.add(searchParams.get(param));
			}
		
			Intent i = new Intent(this, ComunicationResultActivity.class);
			i.putStringArrayListExtra("paramsName", paramName);
			i.putStringArrayListExtra("paramsValue", paramValue);
			startActivity(i);
		}
}
	
    final TextWatcher locationToListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// A lookup starts only when the text is exactly three characters long, and not again
        	// for the same three characters; longer text is narrowed by the adapter's own filter
        	// over the suggestions already loaded.
        	if(s.length() == 3){
				
        		if(s.toString().compareTo(lastToSearch) != 0){
        			lastToSearch = s.toString();  			
        			// Old suggestions and coordinates are dropped before the task runs, so results
        			// from an earlier prefix do not mix with the new ones.
        			adapterTo.clear();
        			acToResult.clear();
					new locationToTask().execute();
				}
			}
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        public void afterTextChanged(Editable s){}
   };
   
   final TextWatcher locationFromListener = new TextWatcher() {
       public void onTextChanged(CharSequence s, int start, int before, int count) {	
    	   if(s.length() == 3){

    		   if(s.toString().compareTo(lastFromSearch) != 0){
    			   	adapterFrom.clear();
    			   	acLastResult.clear();
    			   	lastFromSearch = s.toString();
    			   	new locationFromTask().execute();
    		   }
			}
        }
       public void beforeTextChanged(CharSequence s, int start, int count, int after){}
       public void afterTextChanged(Editable s){}  
   };
   
   //get the suggestions
   public class locationFromTask extends AsyncTask<Void, Void,  Void>{
	    /**
	     * Stays null when the lookup throws JSONException, and onPostExecute then adds nothing.
	     */
	    JSONArray locations;

	    @Override
	    protected void onPreExecute() {
	    	Log.d("task", "runned");
	    }

	    @Override
		protected Void doInBackground(Void... arg0) {
	        //For custom auto complete suggestions
	    	 try {
				// Only the lookup runs in the background; the adapter and the coordinates list are
				// filled in onPostExecute, on the UI thread.
				locations = api.autocomplete(lastFromSearch).getJSONArray("locations");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
		    return null;
	    
	    }

	    @Override
	    protected void onPostExecute(Void result){	    	
	    	Log.d("task", "stoped");
	    	try {
				  // Each location adds its name to the dropdown and its coordinate to
				  // acLastResult, the map the origin item click listener reads.
				  for(int i=0; locations != null && i<locations.length(); i++)
				  {
					 JSONObject data = locations.getJSONObject(i); 
					 adapterFrom.add(data.getString("name"));
					 acLastResult.put(data.getString("name"), data.getString("coordinate"));
				  }	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Refiltering against the current text shows the new entries at once instead of
	    	// waiting for the next keystroke.
	    	adapterFrom.getFilter().filter(locationFromText.getText(), locationFromText);
	    }
   }
   
   public class locationToTask extends AsyncTask<Void, Void,  Void>{
	    /**
	     * Same flow as locationFromTask, but it queries with lastToSearch and fills adapterTo and
	     * acToResult.
	     */
	    JSONArray locations;

	    @Override
	    protected void onPreExecute() {
	    	Log.d("task", "runned");
	    }

	    @Override
		protected Void doInBackground(Void... arg0) {
	        //For custom auto complete suggestions
	    	 try {
				locations = api.autocomplete(lastToSearch).getJSONArray("locations");
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    	
		    return null;
	    	
	    }

	    @Override
	    protected void onPostExecute(Void result){	    	
	    	Log.d("task", "stoped");
	    	try {
				  for(int i=0; locations != null && i<locations.length(); i++)
				  {
					 JSONObject data = locations.getJSONObject(i);					    
					 adapterTo.add(data.getString("name"));
					 acToResult.put(data.getString("name"), data.getString("coordinate"));
				  }		
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	adapterTo.getFilter().filter(locationToText.getText(), locationToText);
	    }
   }
	
	/**
	 * Both map pickers open the same activity; the request code tells onActivityResult which end
	 * to set.
	 */
	public void pickFromLocation(View view){
	    Intent i = new Intent(ComunicationActivity.this, PickLocationOnMapActivity.class);
	    startActivityForResult(i,PICK_FROM_LOCATION);
	}
	
	public void pickToLocation(View view){
	    Intent i = new Intent(ComunicationActivity.this, PickLocationOnMapActivity.class);
	    startActivityForResult(i,PICK_TO_LOCATION);
	}	

	public void showTypeDialog(View v) {
	    showDialog(DIALOG_SELECT_TYPE);
	}
	
	public void showDatePickerDialog(View v) {
	    showDialog(DIALOG_TIME_DATE);
	}

	public void showTimePickerDialog(View v) {
	    showDialog(DIALOG_TIME_HOUR);
	}
	
	/**
	 * Reads the calendar captured at construction, so this resets the form to that moment rather
	 * than to the current clock.
	 */
	public void setNowDateTime(View v) {
		this.year =  calendar.get(Calendar.YEAR);
	    this.month = calendar.get(Calendar.MONTH)+1;
	    this.day =  calendar.get(Calendar.DAY_OF_MONTH);
	    this.hours = calendar.getTime().getHours();
	    this.minutes = calendar.getTime().getMinutes();
	    this.setDateTime();
	}

	
	
	public void setMyLocation(View view){
		LinearLayout mapLay = (LinearLayout) findViewById(R.id.mapLay); 
		mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
		// Setting this text fires the origin watcher, but its length is not 3, so no lookup
		// starts; the same holds for the texts set after a map pick.
		locationFromText.setText("Moja aktualna lokalizacja");
		
		// Get last known location
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only enabled providers are listed.
		List<String> providers = locationManager.getProviders(true);
		Location location = null;
		// Providers are tried from last to first and the first non-null last-known fix wins; with
		// none, fromCords is cleared so no earlier pick is taken for the current location.
		for (int i = providers.size() - 1; i >= 0; i--) {
		    location = locationManager.getLastKnownLocation(providers.get(i));
		    if (location != null)
		        break;
		}
		if (location != null) {
			this.fromCords = location.getLatitude()+":"+location.getLongitude();
		} else {
			this.fromCords = "";
		}
		//press on it remove location
		myLocationIco.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				LinearLayout mapLay = (LinearLayout) findViewById(R.id.mapLay); 
				mapLay.setBackgroundResource(R.drawable.oznacznamapie);
				fromCords = "";
				locationFromText.setText("");
			}
		});
		
	}
	
	//operation after activity based on request code
@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results other than RESULT_OK, such as a cancelled pick, leave both ends unchanged.
		if(resultCode ==  Activity.RESULT_OK){
		    switch(requestCode ) 
		    {
		       case PICK_FROM_LOCATION:  
		    	    // Missing extras default to 0, so a result without them yields "0.0:0.0",
		    	    // which is long enough to pass the check in grabSelectedData.
		    	    Double latitude = data.getDoubleExtra("latitude",0); 
		    	    Double longitude = data.getDoubleExtra("longitude",0);
		    	    this.fromCords = latitude.toString()+":"+longitude.toString();
		    	    locationFromText.setText("Wybrana lokalizacja");
		    	    
		    	    LinearLayout mapLay = (LinearLayout) findViewById(R.id.mapLay); 
		    		mapLay.setBackgroundResource(R.drawable.oznacznamapie);
		       break;
		       case PICK_TO_LOCATION:  
			    	 latitude = data.getDoubleExtra("latitude",0); 
			    	 longitude = data.getDoubleExtra("longitude",0);
			    	 this.toCords = latitude.toString()+":"+longitude.toString();
			    	 locationToText.setText("Wybrana lokalizacja");
			    	
		       break;
		    }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // At most one of the two is set for a given id; an unknown id returns null.
	    AlertDialog dialog = null;
	    Dialog pickerDialog = null;
	    switch(id) {
	    case DIALOG_TIME_DATE:	    	
	    	// The date picker opens on the calendar's date, captured when the activity was built,
	    	// not on a date picked earlier; the time picker below opens on the current hours and
	    	// minutes in 24-hour mode.
	    	int y = calendar.get(Calendar.YEAR);
	        int m = calendar.get(Calendar.MONTH);
	        int d = calendar.get(Calendar.DAY_OF_MONTH);  
	        pickerDialog = new DatePickerDialog(ComunicationActivity.this, mDateSetFromListener, y, m, d);
	        break;
	    case DIALOG_TIME_HOUR:
	    	pickerDialog = new TimePickerDialog(ComunicationActivity.this,
			    			mTimeSetFromListener, hours, minutes, true);
	    	break;
	    case DIALOG_SELECT_TYPE:
	    	 final String options[] = {"Chc\u00c4\u2122 podr\u0102\u0142\u0139\u013dowa\u00c4\u2021 wygodnie",
	    			 "Chc\u00c4\u2122 podr\u0102\u0142\u0139\u013dowa\u00c4\u2021 optymalnie",
	    			 "Chc\u00c4\u2122 podr\u0102\u0142\u0139\u013dowa\u00c4\u2021 szybko"};
	    	dialog = new AlertDialog.Builder(this).setTitle("Standard podr\u0102\u0142\u0139\u013dy")
	    			.setSingleChoiceItems(options, 2, new DialogInterface.OnClickListener() {      
	    			    public void onClick(DialogInterface dialog, int which){
	    			    	transportStandardName.setText(options[which]);
	    			         switch (which){      
	    			           case 0 :           
	    			               transportStandardType = "convenient";
	    			         break;      
	    			           case 1 :
	    			        	   transportStandardType = "optimal";
	    			         break;
	    			           case 2 :
	    			        	   transportStandardType = "hurry";
	    			         break;
	    			        }
	    			         dialog.dismiss();  
	    			    }
	    			    })
	    		.create();
	    	break;
	    }
	    if(dialog != null){
	    	return dialog;
	    }else{	
	    return pickerDialog;
	    }
	}
	
	/**
	 * Refreshes both buttons from the fields and is called after each change to them, e.g. hours 9
	 * and minutes 30 show "09:30", while the date shows year-month-day unpadded.
	 */
	private void setDateTime(){
		String hour = "";
		String minute = "";
		if(hours > 9){
			 hour = "" + hours;
		}else{
			 hour = "0" + hours;
		}
		if(minutes > 9){
			 minute = "" + minutes;
		}else{
			 minute = "0" + minutes;
		}
		timeHour.setText(hour+":"+minute);
		timeDate.setText(year+"-"+month+"-"+day);
	}
}
