/*
 * Fills a dashboard grid with MenuButton cells, each showing a name, an icon and a count badge.
 * The badge is shown only for buttons flagged with an indicator that open EventsActivity or
 * NewsActivity, using the global counters GminyApplication.newItemsEvents and newItemsNews when
 * they are above zero. The context must be an Activity, since getView casts it to get the layout
 * inflater.
 */
package pl.cyralia.ms.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.activities.EventsActivity;
import pl.cyralia.ms.activities.NewsActivity;
import pl.cyralia.ms.items.MenuButton;
import pl.cyralia.ms.rytwiany.R;

public class DashGridAdapte extends ArrayAdapter<MenuButton>{

	 /**
	  * Caches the three child views of an inflated cell in its tag so recycled cells skip the
	  * lookups.
	  */
	 static class MenuButtonHolder{
    	TextView tv;
    	ImageView iv;
    	TextView indicator;
    }
 
    private Context c;
    private int layoutID;
    private ArrayList<MenuButton> menuGrid;
    
    public DashGridAdapte(Context c,int layoutID,ArrayList<MenuButton> menuGrid){
    	super(c,layoutID,menuGrid); 
    	this.c = c;
    	this.menuGrid = menuGrid;
    	this.layoutID = layoutID;
    }
 
	@Override
	public int getCount() {
		// Counts the list passed to the constructor, the same list getView reads by position.
		return menuGrid.size();
	}

    @Override
    public View getView(int position, View view, ViewGroup parent) {
            View element = view;
            MenuButtonHolder mbh;
            if(element == null){
                    LayoutInflater inflater = ((Activity) c).getLayoutInflater();
                    element = inflater.inflate(layoutID, parent, false);
                    mbh = new MenuButtonHolder();
                    mbh.tv = (TextView)element.findViewById(R.id.dashGridNameTV);
                    mbh.iv = (ImageView)element.findViewById(R.id.dashGridImgIV);
                    mbh.indicator = (TextView)element.findViewById(R.id.button_indicator);
                    element.setTag(mbh);
            }else{
                    mbh = (MenuButtonHolder)element.getTag();
            }
     
            MenuButton mb = menuGrid.get(position);
            
            // The badge is hidden first because a recycled cell may still show the badge of
            // another button; only the two cases below make it visible again.
            mbh.indicator.setVisibility(View.INVISIBLE);
            
            
            
            // The target class is compared by name with the two activity classes; a flagged button
            // for any other class gets no badge. A counter of zero or less keeps the badge hidden,
            // and a newItemsNews of 3 shows "3".
            if(mb.isIndicator()&&mb.getC().getName().equals(EventsActivity.class.getName())){
	            if(GminyApplication.newItemsEvents>0){
	            	mbh.indicator.setVisibility(View.VISIBLE);
	            	mbh.indicator.setText(""+GminyApplication.newItemsEvents);
	            }
	        }else if( mb.isIndicator()&&mb.getC().getName().equals(NewsActivity.class.getName())){
	            	if(GminyApplication.newItemsNews>0){
	        			mbh.indicator.setVisibility(View.VISIBLE);
	        			mbh.indicator.setText(""+GminyApplication.newItemsNews);
	            	}
	         }
            
            
            mbh.tv.setText(mb.getName());
            // getIcon must return a drawable resource id for setImageResource.
            mbh.iv.setImageResource( mb.getIcon());
            return element;
    } 
}
