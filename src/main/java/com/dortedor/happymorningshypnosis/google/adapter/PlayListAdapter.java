/*
 * Shows a list of string maps as single-line song rows, taking each row's text from the
 * SONGS_TITLE key. The adapter keeps its own list reference and overrides the count, item and id
 * lookups to read it instead of ArrayAdapter's internal storage. Replacing the data therefore has
 * to go through updateDataset so the list view re-queries these methods.
 */
package com.dortedor.happymorningshypnosis.google.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read-only adapter showing each map's SONGS_TITLE entry in a songs_list_item row.
 */
public class PlayListAdapter extends ArrayAdapter<HashMap<String, String>> implements Constatnts{

	private LayoutInflater inflater;
	/**
	 * Held by reference, so changes the caller makes to this list appear only after a
	 * notifyDataSetChanged call.
	 */
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	
	public PlayListAdapter(Context context, ArrayList<HashMap<String, String>> list){
		// The base class is given no items, which is why getCount and getItem below must read the
		// list field.
		super(context,R.layout.store_list_item);
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	
	@Override
	public int getCount(){
		return list.size();
	}
	
	@Override
	public HashMap<String, String> getItem(int position){
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// The id is just the position, so ids shift whenever rows are removed or reordered.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Inflated only when there is no recycled row to reuse; the text is set again on every
			// bind.
			convertView = inflater.inflate(R.layout.songs_list_item, null);
		}
		
		final TextView title = (TextView)convertView.findViewById(R.id.tvSongsName);
		
		// Throws if the map has no SONGS_TITLE entry; an empty string acts as a placeholder row.
		String titleString = list.get(position).get(SONGS_TITLE);
		
		if(titleString.equals("")){
			title.setText("<add below list>");
		}else{
			title.setText(titleString);
		}
		
		
		return convertView;
	}
	
	public void updateDataset(ArrayList<HashMap<String, String>> newList) {
		this.list = newList;
		notifyDataSetChanged();
	}
}
