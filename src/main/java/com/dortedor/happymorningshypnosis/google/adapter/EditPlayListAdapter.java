package com.dortedor.happymorningshypnosis.google.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the playlist edit screen; each row is one map whose SONGS_TITLE entry is shown, with
 * an optional two-step delete (icon, then confirm button).
 */
public class EditPlayListAdapter extends ArrayAdapter<HashMap<String, String>> implements Constatnts{

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private boolean isDeleteDisplaybale = false;
	
	public boolean isDeleteDisplaybale() {
		return isDeleteDisplaybale;
	}

	public void setDeleteDisplaybale(boolean isDeleteDisplaybale) {
		this.isDeleteDisplaybale = isDeleteDisplaybale;
	}

	/**
	 * The list is kept by reference, so removals made here change the caller's list as well.
	 */
	public EditPlayListAdapter(Context context, ArrayList<HashMap<String, String>> list){
		super(context,R.layout.edit_playlist_list_item);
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
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every visibility and background below is set on each call rather
		// than only on first inflation.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.edit_playlist_list_item, null);
		}
		
		final TextView title = (TextView)convertView.findViewById(R.id.tvTitleEdit);
		final ImageButton delete = (ImageButton)convertView.findViewById(R.id.ivDelete);
		final Button deleteConfirm = (Button)convertView.findViewById(R.id.btnDeleteConfirm);
		
		String titleString = list.get(position).get(SONGS_TITLE);
		
		// The confirm button starts hidden on each bind, so a recycled row never shows one from
		// an earlier position.
		if(isDeleteDisplaybale){
			delete.setVisibility(View.VISIBLE);
			deleteConfirm.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.handler);
		}else{
			delete.setVisibility(View.GONE);
			deleteConfirm.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.color.transparent);
		}
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each row's icon toggles its own confirm button.
				if(deleteConfirm.getVisibility() == View.VISIBLE){
					deleteConfirm.setVisibility(View.GONE);
				}else{
					deleteConfirm.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		deleteConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteConfirm.setVisibility(View.GONE);
				// Removes by the position captured when the row was bound; a notifyDataSetChanged
				// rebinds rows so later positions get fresh indexes.
				list.remove(position);
				notifyDataSetChanged();				
			}
		});
		
		// A row whose map lacks SONGS_TITLE gives null here and throws; an empty title is shown as
		// "<No Name>".
		if(titleString.equals("")){
			title.setText("<No Name>");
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
