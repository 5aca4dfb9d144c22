/*
 * Backs a list with an Item list, building a CustomAdapterView for each row from the item at that
 * position and the shared image path; a row's id is just its position.
 */
package com.belrevex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows the contact screens' Item list, one CustomAdapterView a row.
 */
public class CustomAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Item> items;
	private String imgPath;

	public CustomAdapter(Context context, ArrayList<Item> items, String imgPath) {
		this.context = context;
		this.items = items;
		this.imgPath = imgPath;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never used, so every call builds a new row view even when the list offers
		// one for reuse.
		return new CustomAdapterView(context, items.get(position), imgPath);
	}
}
