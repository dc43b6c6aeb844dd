/*
 * Turns a list of Album items into grid cells, each showing a thumbnail loaded through an
 * ImageLoader and the album name. Only the three-argument constructor sets both the list and the
 * loader, and getCount and getView read both, so with any other constructor those fields must be
 * assigned before the grid asks for data. getView inflates a cell once and caches its two child
 * views in a ViewHolder tag, so a recycled cell skips the view lookups.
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

public class AlbumsListGridAdapter extends BaseAdapter  {
	
	Context context;
	ArrayList<Album> albums;
	ImageLoader imageLoader;
	
	public AlbumsListGridAdapter(Context _c,ArrayList<Album> _a,ImageLoader _i) {
		context = _c;
		albums = _a;
		imageLoader = _i;
	}
	
	public AlbumsListGridAdapter() {
		
	}
	
	public AlbumsListGridAdapter(Context _c){
		context = _c;
	}
	
	public AlbumsListGridAdapter(Context _c,ImageLoader _i){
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
		// The position doubles as the id, so an id follows its slot and not the album when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View gridCell = convertView;
		ViewHolder holder;

		// A null convertView means the grid has no cell to recycle, so one is inflated with
		// attachToRoot false; the grid attaches the returned view itself.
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

		// Name and image are set on every call because a recycled cell still holds the previous
		// album's values.
		holder.galleryImage.setContentDescription(albums.get(position).getName());

		imageLoader.DisplayImage(albums.get(position).getFileUrlMini(), holder.galleryImage);

		holder.galleryTitle.setText(albums.get(position).getName());
		
		return gridCell;
	}

	/**
	 * Holds the looked-up child views so findViewById runs only once for each inflated cell.
	 */
	static class ViewHolder {

		ImageView galleryImage;
		TextView galleryTitle;

	}

}
