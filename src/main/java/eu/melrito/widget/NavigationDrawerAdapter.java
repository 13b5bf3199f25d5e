/*
 * Feeds navigation drawer rows from a list that only grows, through addItem. Visible items inflate
 * a text row, which is restyled when the item is active. Hidden items inflate a placeholder
 * layout, so positions stay aligned with the item list.
 */
package eu.melrito.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.melrito.model.NavigationDrawerItem;

import java.util.ArrayList;

import seven.solution.R;

public class NavigationDrawerAdapter extends BaseAdapter {

	public ArrayList<NavigationDrawerItem> items;
	public Context context;
	public LayoutInflater inflater;
	
	public NavigationDrawerAdapter(Context context) {
		this.items = new ArrayList<>();
		this.context = context;
	}

	public void addItem(NavigationDrawerItem item) {
		this.items.add(item);
	}

	/**
	 * Wraps a plain label in a new item that has only its text set.
	 */
	public void addItem(String itemName) {
		NavigationDrawerItem item = new NavigationDrawerItem();
		item.setText(itemName);
		this.items.add(item);
	}
		
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		 NavigationDrawerItem item = (NavigationDrawerItem) getItem(position);

		// Created on the first getView and kept for later calls.
		if (this.inflater == null) 
			this.inflater = LayoutInflater.from(this.context);
		
		if (item.isVisible()) {
			// Every call inflates a new view without a parent; convertView is never reused.
			View view = inflater.inflate(R.layout.nav_drawer_item, null);
	
			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(item.getText());
			
			// Only active items are restyled; parseColor reads the eight-digit form with alpha
			// first, so the background is partly transparent.
			if (item.isActive()) {
				textView.setTextColor(Color.parseColor("#848787"));
				view.setBackgroundColor(Color.parseColor("#aaEEEEEE"));
			} 		
			
			return view;
		} else {
			return	inflater.inflate(R.layout.nav_bar_null_item, null);
		}
	}
}
