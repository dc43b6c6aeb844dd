/*
 * List adapter that shows PanoObject items in places_grid_cell layouts, each with a photo and a
 * name. Items are added one at a time through setPanoList, which appends to the list. Cell views
 * are cached in PlacesListGridAdapter.ViewHolder, whose two fields match the ids looked up here.
 * The imageLoader field is package-visible and no method here sets it, so it has to be assigned
 * before the list draws a row.
 */
package pl.cyralia.ms.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cyralia.ms.helpers.lazylist.ImageLoader;
import pl.cyralia.ms.items.PanoObject;
import pl.cyralia.ms.rytwiany.R;

public class PanoListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PanoObject> panoList = new ArrayList<PanoObject>();
	ImageLoader imageLoader;
	
	public PanoListAdapter(Context _c){
		context=_c;
	}
	@Override
	public int getCount() {
		return panoList.size();
	}

	@Override
	public Object getItem(int pos) {
		return panoList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0.
		return 0;
	}

	  @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View gridCell = convertView;
	        // The holder type comes from PlacesListGridAdapter, so changing its fields affects
	        // both adapters.
	        PlacesListGridAdapter.ViewHolder holder;
	 
	        if (gridCell == null) {
	 
	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
	            gridCell = inflater.inflate(R.layout.places_grid_cell, parent,
	                    false);
	 
	            holder = new PlacesListGridAdapter.ViewHolder();
	 
	            holder.galleryImage = (ImageView) gridCell
	                    .findViewById(R.id.gallery_image);
	            holder.galleryTitle = (TextView) gridCell
	                    .findViewById(R.id.gallery_title);
	 
	            gridCell.setTag(holder);
	 
	        } else {
	            holder = (PlacesListGridAdapter.ViewHolder) gridCell.getTag();
	        }
	 
	        // Name and photo are set on every call because a recycled cell still holds the
	        // previous item's values.
	        holder.galleryImage.setContentDescription(panoList.get(position).getName());

		    imageLoader.DisplayImage(panoList.get(position).getPhoto(), holder.galleryImage);
	 
	        holder.galleryTitle.setText(panoList.get(position).getName());
	 
	       
	        return gridCell;
	    }

	  /**
	   * Appends one object to the end of the list. BaseAdapter does not refresh by itself, so
	   * after adding, the caller has to call notifyDataSetChanged for a list already on screen.
	   */
	  public void setPanoList(PanoObject panoObj) {
		  if(panoList==null){
			  panoList=new ArrayList<PanoObject>();
		  }
		  panoList.add(panoObj);
	}


}
