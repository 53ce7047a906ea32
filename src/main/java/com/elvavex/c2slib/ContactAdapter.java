/*
 * Supplies rows of SimContact entries to a list view and supports narrowing them with a text
 * filter. The constructor builds a base list once, either the caller's list or only its
 * not-yet-copied contacts. getView always draws from displayedList. The filter computes a subset
 * of the base list on a worker pass, then publishResults swaps displayedList and notifies the
 * view, so the base list is never changed by filtering.
 */
package com.elvavex.c2slib;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter class for ListView on the 'Phone contacts' tab - supports filtering.
 */
public class ContactAdapter
	extends BaseAdapter
	implements Filterable {
	
	/**
	 * Rows currently shown; either the same object as list or a filtered subset of it.
	 */
	private ArrayList<SimContact> displayedList;
	/**
	 * Base list that every filter pass searches.
	 */
	private ArrayList<SimContact> list;
	private final int rowResID;
	private final LayoutInflater inflater;
	private Filter filter = null;	
	private boolean familyFirst;

    public ContactAdapter(Context context, int rowResID, ArrayList<SimContact> list,  boolean showChecked, boolean familyFirst) {
        this.rowResID = rowResID;
        
        // When checked contacts are shown, the caller's list object is kept as is, so later
        // changes the caller makes to it are seen here.
        if (showChecked) this.list = list;
        else {
        	// Otherwise a new list keeps only contacts whose copied flag is false, e.g. three
        	// contacts with one copied give a base list of two.
        	this.list = new ArrayList<SimContact>();
        	for (SimContact c : list) {
        		if (!c.copied) this.list.add(c);
        	}
        }
        // Until a filter runs, the displayed rows and the base list are the same object.
        this.displayedList = this.list;
        this.familyFirst = familyFirst;
        inflater = LayoutInflater.from(context);
	}
    
    public int getCount() { return displayedList.size(); }
	
	public Object getItem(int position) { return displayedList.get(position); }
	
	public long getItemId(int position) { return position; }
	
	public View getView(int position, View cellView, ViewGroup parent) {
		SimContact contact = displayedList.get(position);
		// A recycled row view is reused, so every widget it holds must be reset below rather than
		// only set when needed.
		if (cellView == null) {
			cellView = inflater.inflate(rowResID, parent, false);
		}		
		TextView tv = (TextView) cellView.findViewById(R.id.listRow);
		// With familyFirst the row shows the reversed form of the name, matching the family-first
		// ordering.
		if (familyFirst) tv.setText(contact.toReversedString());
		else tv.setText(contact.toString());
		// type of phone number icon
		ImageView img = (ImageView) cellView.findViewById(R.id.listTypeIcon);
		if (img != null) {
			// Phone types other than home, mobile and work fall to the unknown icon.
			switch (contact.type) {
				// home
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					img.setImageResource(R.drawable.home);
					break;
				// mobile
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: 
					img.setImageResource(R.drawable.mobile3);
					break;
				// work
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					img.setImageResource(R.drawable.work4);
					break;
				default:
					img.setImageResource(R.drawable.unknown); //unknown type
			}
		}
		// if copied draws the icon
		img = (ImageView) cellView.findViewById(R.id.listCopiedIcon);
		if (img != null) {
			// The icon is cleared for uncopied contacts, since a recycled row may still show the
			// tick from an earlier contact.
			if (contact.copied) img.setImageResource(R.drawable.ok);			
			else img.setImageDrawable(null);			
		}
		return cellView;
	}

	public Filter getFilter() {
		// Created lazily and then reused for every later call.
		if (filter == null) filter = new MyFilter(); 		
		return filter;
	}

	/**
	 * Filter class 
	 */
	private class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The text is lowercased and compared against lowercased names, so name matching
			// ignores case; the phone is matched against the same lowercased text as stored.
			String filterText = constraint == null ? "" : constraint.toString().toLowerCase();
            			
			// A null or empty constraint restores the full base list instead of an empty result.
			if (filterText.length() == 0) {
				results.values = list;
				results.count = list.size();
			} else {
				ArrayList<SimContact> newList = new ArrayList<SimContact>();
				for (SimContact c : list) {
					if (c.name.toLowerCase().contains(filterText) || c.phone.contains(filterText)) {
						newList.add(c);
					}
				}
				results.values = newList;
				results.count = newList.size();
			}			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the shown rows with the list built in performFiltering, then asks the view
			// to redraw.
			displayedList = (ArrayList<SimContact>) results.values;
			notifyDataSetChanged();
		}
		
	}
}
