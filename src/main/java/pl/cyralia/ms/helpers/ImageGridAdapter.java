/*
 * Each getView binds one url to a cell's image view through the shared ImageLoader, which shows a
 * placeholder and loads the image in the background, so scrolling never waits on the network. A
 * recycled cell only gets a new url; ImageLoader then drops the older answer meant for that view.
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
import pl.cyralia.ms.rytwiany.R;

/**
 * Grid of thumbnails, one cell per url; the position is the index into the urls list.
 */
public class ImageGridAdapter extends BaseAdapter {

	Context context;
	ArrayList<String> urls;
	ImageLoader imageLoader;

	public ImageGridAdapter(Context _c, ArrayList<String> _urls, ImageLoader _i) {
		context = _c;
		// The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
		urls = _urls;
		imageLoader = _i;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View gridCell = convertView;
		ImageView galleryImage;

		if (gridCell == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridCell = inflater.inflate(R.layout.albums_grid_cell, parent, false);
			// The cell is shared with the albums grid; media cells show no title.
			((TextView) gridCell.findViewById(R.id.gallery_title)).setVisibility(View.GONE);
		}
		galleryImage = (ImageView) gridCell.findViewById(R.id.gallery_image);

		imageLoader.DisplayImage(urls.get(position), galleryImage);

		return gridCell;
	}
}
