/*
 * Adapts a list of ImageAndText sites to a GridView and reports one cell more than there are
 * sites. getItem returns null for that extra position, and getView inflates the add cell for it.
 * Each site cell shows its saved icon file when one can be loaded, otherwise a default drawable,
 * together with its name. A new view is inflated on every getView call.
 */
package com.solleto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleto.R;

import java.io.File;
import java.util.List;

/**
 * The navigation page's grid of sites. The cell after the last site is the "+" that adds one.
 */
public class NavListAdapter extends BaseAdapter {
	private List<ImageAndText> data;
	private GridView gv;
	private LayoutInflater inflater;

	public NavListAdapter(Context context, List<ImageAndText> data, GridView gv) {
		this.data = data;
		this.gv = gv;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The extra count is the add cell: 3 sites give 4 cells, and an empty list still gives the
		// single add cell.
		return data.size() + 1;
	}

	@Override
	public ImageAndText getItem(int position) {
		// Any position past the sites gives null, which getView takes as the add cell.
		return position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageAndText item = getItem(position);
		if (item == null)
			return inflater.inflate(R.layout.nav_item_add, gv, false);
		View view = inflater.inflate(R.layout.nav_item, gv, false);
		ImageView ico = (ImageView) view.findViewById(R.id.ico);
		// The default icon is used when the path is "" (what the constructor stores for null),
		// when the file is gone, or when it cannot be decoded.
		Drawable icon = item.icon.length() > 0 && new File(item.icon).exists() ? Drawable.createFromPath(item.icon) : null;
		if (icon != null)
			ico.setImageDrawable(icon);
		else
			ico.setImageResource(R.drawable.nav_item_icon);
		((TextView) view.findViewById(R.id.text)).setText(item.name);
		return view;
	}

	/**
	 * A site: the path of its saved icon ("" for none), its name and its url.
	 */
	public static class ImageAndText {
		public String icon;
		public String name;
		public String url;

		public ImageAndText(String icon, String name, String url) {
			// Normalised to "" so getView can call length() without a null check.
			this.icon = icon == null ? "" : icon;
			this.name = name;
			this.url = url;
		}
	}
}
