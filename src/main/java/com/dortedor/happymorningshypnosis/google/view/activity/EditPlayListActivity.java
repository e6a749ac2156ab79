/*
 * Screen for building and reordering a playlist from audio files on external storage. One list
 * shows every product that is purchased, downloaded and has a readable file. It is rebuilt from
 * DbModel on every resume and stop. Tapping an entry appends its map to the static playItemsList,
 * which the TouchInterceptor list shows. The Edit button toggles a mode that shows delete controls
 * and attaches a drop listener that swaps entries. The database is opened in onResume and closed
 * in onStop, so queries run only between those two calls.
 */
package com.dortedor.happymorningshypnosis.google.view.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.adapter.EditPlayListAdapter;
import com.dortedor.happymorningshypnosis.google.adapter.PlayListAdapter;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.utils.TouchInterceptor;
import com.dortedor.happymorningshypnosis.google.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class EditPlayListActivity extends FragmentActivity implements
		Constatnts {

	private PlayListAdapter songsAdapter;

	private EditPlayListAdapter playlistAdapter;

	private ListView songsList;

	private TouchInterceptor playList;

	private Button btEdit;

	private View noItems;

	private DbModel db;

	private ArrayList<HashMap<String, String>> mainList = new ArrayList<HashMap<String, String>>();

	/**
	 * Static, so the playlist outlives this activity instance. The same song can be added more
	 * than once.
	 */
	public static ArrayList<HashMap<String, String>> playItemsList = new ArrayList<HashMap<String, String>>();

	/**
	 * True while edit mode is on. It sets the button label, whether delete controls show, and
	 * whether drops are handled.
	 */
	private boolean isEditClicked = false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_playlist);
		// getActionBar exists only from Honeycomb onward, so the up arrow is enabled only on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		db = new DbModel(EditPlayListActivity.this);
		// init must run here, before onResume, because onResume updates both adapters that init
		// creates.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * Remove playlist entries whose audio file can no longer be read
	 */
	private void checkForPlayListChanges() {
		Iterator<HashMap<String, String>> iterator = playItemsList.iterator();
		while (iterator.hasNext()) {
			HashMap<String, String> map = iterator.next();
			// Builds the same path as getSongList, with apostrophes dropped: title "Don't Stop"
			// maps to DIR + "Dont Stop.sls".
			File file = new File(DIR + map.get(SONGS_TITLE).replace("'", "")
					+ ".sls");
			if (!file.canRead()) {
				// Removing through the iterator avoids ConcurrentModificationException while the
				// loop walks the list.
				iterator.remove();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The lists are rebuilt before db.close() because getSongList queries the database.
		mainList = getSongList();
		songsAdapter.updateDataset(mainList);
		checkForPlayListChanges();
		playlistAdapter.updateDataset(playItemsList);
		db.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the database before getSongList uses it; open() returns the existing handle if it
		// is already open.
		db.open();
		mainList = getSongList();
		songsAdapter.updateDataset(mainList);
		noItems.setVisibility(mainList.isEmpty() ? View.VISIBLE : View.GONE);
		checkForPlayListChanges();
		playlistAdapter.updateDataset(playItemsList);
	}

	private void init() {
		noItems = findViewById(R.id.tvNoitemsEdit);
		songsList = (ListView) findViewById(R.id.lvSongsList);
		playList = (TouchInterceptor) findViewById(android.R.id.list);
		btEdit = (Button) findViewById(R.id.btnEdit);

		// mainList is created non-null at its declaration and is still empty here. This branch
		// therefore always runs, and the adapter starts empty until onResume fills it and shows
		// noItems when nothing can be played.
		if (mainList != null) {
			songsAdapter = new PlayListAdapter(this, mainList);
			songsList.setAdapter(songsAdapter);
			noItems.setVisibility(View.GONE);
			songsList.setVisibility(View.VISIBLE);
		} else {
			noItems.setVisibility(View.VISIBLE);
			songsList.setVisibility(View.GONE);
		}
		songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				HashMap<String, String> items = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// Adding a song also leaves edit mode, which resets the button label, hides the
				// delete controls and stops drags from reordering.
				isEditClicked = false;
				playlistAdapter.setDeleteDisplaybale(isEditClicked);
				playList.setDropListener(null);
				
				btEdit.setText(getString(R.string.edit));
				playItemsList.add(items);
				playlistAdapter.notifyDataSetChanged();
			}
		});

		playlistAdapter = new EditPlayListAdapter(EditPlayListActivity.this,
				playItemsList);
		playList.setAdapter(playlistAdapter);

		btEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isEditClicked) {
					btEdit.setText(getString(R.string.done));
					isEditClicked = true;
					// Drops are handled only in edit mode; clearing the listener below means drops
					// no longer reach mDropListener.
					playList.setDropListener(mDropListener);
				} else {
					isEditClicked = false;
					btEdit.setText(getString(R.string.edit));
					playList.setDropListener(null);
				}
				playlistAdapter.setDeleteDisplaybale(isEditClicked);
				playlistAdapter.notifyDataSetChanged();

			}
		});
	}

	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {

		@Override
		public void drop(int from, int to) {

			// Swaps the two positions rather than moving one item: [A, B, C, D] with drop(0, 2)
			// becomes [C, B, A, D].
			Collections.swap(playItemsList, from, to);
			EditPlayListAdapter adapter = (EditPlayListAdapter) playList
					.getAdapter();
			adapter.notifyDataSetChanged();
		}
	};

	private ArrayList<HashMap<String, String>> getSongList() {
		ArrayList<StoreItemDetails> list = db.getAllData();
		// Drops the first row in rank order; an empty table makes this throw
		// IndexOutOfBoundsException.
		list.remove(0);
		ArrayList<HashMap<String, String>> songList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (StoreItemDetails item : list) {
			// Only rows whose downloaded and purchased flags are both 1 are candidates.
			if (item.isDownloaded == 1 && item.isPurchased == 1) {
				File file = new File(DIR + item.title.replace("'", "") + ".sls");
				// A readable file is required. Each missing file shows its own toast, so several
				// missing files produce several toasts.
				if (file.canRead()) {
					hashMap = new HashMap<String, String>();
					hashMap.put(SONGS_PATH, DIR
							+ item.title.replace("'", "") + ".sls");
					hashMap.put(SONGS_TITLE, item.title);
					songList.add(hashMap);
				} else {
					Utils.showToast(EditPlayListActivity.this,
							"Please restore the audios in Store tab.");
				}
			}
		}
		return songList;
	}
}
