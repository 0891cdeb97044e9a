/*
 * Fills each row of the given layout from one Item, reusing the row the list hands back when it
 * has one. The icon is looked up by name among the app's drawables, so an Item's image must name a
 * drawable resource.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Fills the file chooser's rows: the icon the item names, its name, data and date.
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {

	private Context context;
	private int resource;

	public FileArrayAdapter(Context context, int resource, List<Item> items) {
		super(context, resource, items);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The row is given the parent's layout params but not attached, as the list attaches
			// it itself.
			row = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		Item item = getItem(position);
		((ImageView) row.findViewById(R.id.file_icon)).setImageResource(context.getResources()
				.getIdentifier(item.getImage(), "drawable", context.getPackageName()));
		((TextView) row.findViewById(R.id.file_name)).setText(item.getName());
		((TextView) row.findViewById(R.id.file_data)).setText(item.getData());
		((TextView) row.findViewById(R.id.file_date)).setText(item.getDate());
		return row;
	}
}
