/*
 * Turns a list of Place items into grid cells built from places_grid_cell, each showing the
 * place's mini image, loaded through an ImageLoader, and its name. The only constructor takes the
 * context, the list and the loader, and getView reads all three. Cells are inflated once and their
 * child views cached in ViewHolder, which PanoListAdapter also uses for the same layout.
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
import pl.cyralia.ms.items.Place;
import pl.cyralia.ms.rytwiany.R;

public class PlacesListGridAdapter extends BaseAdapter  {
	
	Context context;
	ArrayList<Place> items;
	ImageLoader imageLoader;
	
	public PlacesListGridAdapter(Context _c,ArrayList<Place> _a,ImageLoader _i) {
		context = _c;
		items = _a;
		imageLoader = _i;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(final int position){
		return items.get(position) != null ? items.get(position) : false;
	}
	

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not tied to particular places.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View gridCell = convertView;
		ViewHolder holder;

		// With no cell to recycle, one is inflated with attachToRoot false and the grid attaches
		// it itself.
		if (gridCell == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			gridCell = inflater.inflate(R.layout.places_grid_cell, parent,
					false);

			holder = new ViewHolder();

			holder.galleryImage = (ImageView) gridCell
					.findViewById(R.id.gallery_image);
			holder.galleryTitle = (TextView) gridCell
					.findViewById(R.id.gallery_title);

			gridCell.setTag(holder);

		} else {
			holder = (ViewHolder) gridCell.getTag();
		}

		// Every field is set on every call because a recycled cell still shows the previous place.
		holder.galleryImage.setContentDescription(items.get(position).getName());

		imageLoader.DisplayImage(items.get(position).getFileUrlMini(), holder.galleryImage);

		holder.galleryTitle.setText(items.get(position).getName());
		
		return gridCell;
	}

	/**
	 * Shared holder; its fields must keep matching the gallery_image and gallery_title views of
	 * places_grid_cell.
	 */
	static class ViewHolder {

		ImageView galleryImage;
		TextView galleryTitle;

	}

}
