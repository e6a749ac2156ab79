/*
 * Binds StoreItemDetails entries to store rows showing an icon, title, description and an optional
 * price. The icon is found by drawable name at bind time, price visibility follows whether a price
 * is set, and the dark flag chooses between two gray backgrounds. swapItems replaces the backing
 * list and refreshes the list view.
 */
package com.dortedor.happymorningshypnosis.google.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;

import java.util.ArrayList;

/**
 * 
 * This is Adapter class to create list which was displayed in store list screen 
 *
 */
public class StoreAdapter extends ArrayAdapter<StoreItemDetails>{
	
	private LayoutInflater inflater;
	private ArrayList<StoreItemDetails> list;
	private Context context;
	
	public StoreAdapter(Context context, ArrayList<StoreItemDetails> list){
		// The base class gets no items, so getCount and getItem read the list field instead.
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
	public StoreItemDetails getItem(int position){
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.store_list_item, null);
		}
		
		ImageView image = (ImageView)convertView.findViewById(R.id.ivIcon);
		TextView title = (TextView)convertView.findViewById(R.id.tvName);
		TextView desc = (TextView)convertView.findViewById(R.id.tvDesc);
		TextView price = (TextView)convertView.findViewById(R.id.tvPrice);
		
		StoreItemDetails details = list.get(position);
		String image_name = details.image_name;
		// Looks up a drawable whose resource name equals image_name in this package; getIdentifier
		// returns 0 when no such drawable exists.
		int resID = context.getResources().getIdentifier(image_name, "drawable",context.getPackageName());
		image.setImageResource(resID);
		
		if(details.price!=null){
			price.setText(details.price);
			price.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the price slot's space, so rows with and without a
			// price share the same layout.
			price.setVisibility(View.INVISIBLE);
		}
		
		desc.setText(details.description);
		title.setText(details.title);
		
		// The background is set in both branches on every bind, so a recycled row never keeps the
		// previous item's color.
		if(details.dark == true){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		}else{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.tab_gray));
		}
		
		
		return convertView;
	}
	
	public void swapItems(ArrayList<StoreItemDetails> slist){
		// Swaps the reference rather than copying items; notifyDataSetChanged makes the list view
		// query getCount and getView again.
		list = slist;
		notifyDataSetChanged();
		
	}
}
