/*
 * Turns a list of Album items into grid cells built from albums_grid_cell, each showing the
 * album's mini image, loaded through an ImageLoader, and its name. The list and the loader are set
 * together only by the three-argument constructor, and getCount and getView read both, so with any
 * other constructor those fields must be assigned before the grid asks for data. getView inflates
 * a cell once and caches its two child views in a ViewHolder tag for recycling.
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
import pl.cyralia.ms.items.Album;
import pl.cyralia.ms.rytwiany.R;

public class PanoramaListGridAdapter extends BaseAdapter  {
	
	Context context;
	ArrayList<Album> albums;
	ImageLoader imageLoader;
	
	public PanoramaListGridAdapter(Context _c,ArrayList<Album> _a,ImageLoader _i) {
		context = _c;
		albums = _a;
		imageLoader = _i;
	}
	
	public PanoramaListGridAdapter() {
		
	}
	
	public PanoramaListGridAdapter(Context _c){
		context = _c;
	}
	
	public PanoramaListGridAdapter(Context _c,ImageLoader _i){
		context = _c;
		imageLoader = _i;
	}
	
	
	
	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(final int position){
		return albums.get(position) != null ? albums.get(position) : false;
	}
	


	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows its slot and not the album.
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

			gridCell = inflater.inflate(R.layout.albums_grid_cell, parent,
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

		holder.galleryImage.setContentDescription(albums.get(position).getName());
		// The URL is read into a local and handed to the loader, which fills the recycled image
		// view.
		String mini = albums.get(position).getFileUrlMini();
		
		imageLoader.DisplayImage(mini, holder.galleryImage);

		holder.galleryTitle.setText(albums.get(position).getName());
		
		return gridCell;
	}

	/**
	 * Holds the child views so findViewById runs only once per inflated cell.
	 */
	static class ViewHolder {

		ImageView galleryImage;
		TextView galleryTitle;

	}

}
