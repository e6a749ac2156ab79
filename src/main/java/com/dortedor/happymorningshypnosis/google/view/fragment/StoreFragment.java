/*
 * Shows the store's audio items from the local database, filters them with a search box, and
 * refreshes prices and purchase state from Google Play in-app billing. The list is loaded from
 * DbModel when the view is created and again on each resume. A billing helper is set up once; its
 * inventory callback writes prices, purchase flags and status labels into both the in-memory list
 * and the database, then hides the loading panel. The restore menu item acts only after that
 * callback has run. The downLoadAll/checkIsDownloaded chain shares downComplete, itemIdAll and
 * listenerAll across asynchronous callbacks, so it handles one item at a time.
 */
package com.dortedor.happymorningshypnosis.google.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Inventory;
import com.inapp.Purchase;
import com.inapp.SkuDetails;
import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.adapter.StoreAdapter;
import com.dortedor.happymorningshypnosis.google.api.DownLoadMusicFromUrl;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.listener.DownLoadCompleteListener;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.utils.Utils;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.StoreItemDetailsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends Fragment implements Constatnts {

	/**
	 * Assigned in initView and used by the billing helper and alert dialogs, so neither can run
	 * before initView.
	 */
	private Activity mActivity;
	/**
	 * Rows currently bound to the adapter. onResume reassigns it, and the inventory callback
	 * updates whichever list is current when it fires.
	 */
	private ArrayList<StoreItemDetails> list = new ArrayList<StoreItemDetails>();
	private IabHelper mHelper;
	private View retrivePriceView;
	private TextView noItems;
	private EditText searchText;
	private String searchKey;
	private ListView storeItemsList;
	private StoreAdapter adapter;
	private ArrayList<StoreItemDetails> searchList;
	/**
	 * Becomes true only after a successful inventory query, so restore always works from refreshed
	 * purchase flags.
	 */
	private boolean isFetchedInfo = false;
	DownLoadCompleteListener listenerAll;
	/**
	 * downComplete counts items the download chain has handled. itemIdAll holds the id of the item
	 * whose download is in flight, and listenerAll reads it back on completion.
	 */
	private int downComplete, itemIdAll;
	private String downUrl = "";
	private DbModel dbModel;
	private int index;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_store, container, false);
		return view;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The action bar is only reached on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setTitle(getString(R.string.store));
		}
		setHasOptionsMenu(true);
		// The database stays open only while initView reads from it; the later reads and writes
		// open and close it themselves.
		dbModel = new DbModel(getActivity());
		dbModel.open();
		initView(view);
		dbModel.close();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.store_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnRestore) {
        	RestoreButtonAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	private void initView(View view) {

		mActivity = getActivity();
		getActivity().getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);

		retrivePriceView = view.findViewById(R.id.rlRetrivePrice);
		noItems = (TextView) view.findViewById(R.id.tvNoItemsStore);
		searchText = (EditText) view.findViewById(R.id.edtSearch);
		storeItemsList = (ListView) view.findViewById(R.id.lvStoreItems);
		// Needs dbModel open, which onViewCreated guarantees around this call.
		list = dbModel.getAllData();
		
		// Removes entries with id 12 so they are not listed; the search and onResume apply the
		// same filter.
		for(int i = 0; i < list.size(); i++){
			if(list.get(i).id == 12){
				list.remove(i);
			}
		}
		// A view recreated while the fragment still holds a helper does not start a second billing
		// setup. Without a network, the prices stored in the database are shown unchanged.
		if (mHelper == null) {
			if (Utils.hasActiveNetwork(getActivity())) {
				getPriceInfo();
			} else {
				Utils.showToast(getActivity(),
						"No active network. Try again");
			}
		}

		searchList = new ArrayList<StoreItemDetails>();
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty key puts the full list back. Otherwise a database query replaces the
				// adapter contents, or the no-items label replaces the list when the query returns
				// nothing. The adapter is assigned further down, which works because text changes
				// only arrive after initView returns.
				searchKey = searchText.getText().toString();
				if( searchKey.equalsIgnoreCase("")){
					Utils.Log("Search NUll");
					adapter.swapItems(list);
					noItems.setVisibility(View.GONE);
					storeItemsList.setVisibility(View.VISIBLE);
				}else{
					dbModel.open();
					searchList = dbModel.getData(searchKey);
					dbModel.close();
					for(int i = 0 ; i < searchList.size(); i++){
						if(searchList.get(i).id == 12){
							searchList.remove(i);
						}
					}
					int size = searchList.size();
					Utils.Log("Search Size"+size);
					if(searchList.size()>0){
						adapter.swapItems(searchList);
						noItems.setVisibility(View.GONE);
						storeItemsList.setVisibility(View.VISIBLE);
						
					}else{
						noItems.setVisibility(View.VISIBLE);
						storeItemsList.setVisibility(View.GONE);
						
					}
				}

			}
		});
		adapter = new StoreAdapter(getActivity(), list);
		storeItemsList.setAdapter(adapter);
		storeItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// The store_id extra carries link, the same value the inventory query uses as the
				// item's SKU.
				StoreItemDetails details = (StoreItemDetails) parentView
						.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(),
						StoreItemDetailsActivity.class);
				intent.putExtra("name", details.title);
				intent.putExtra("_id", details.id);
				intent.putExtra("audio", details.audioName);
				intent.putExtra("type", details.type);
				intent.putExtra("downloaded", details.isDownloaded);
				intent.putExtra("purchased", details.isPurchased);
				intent.putExtra("store_id", details.link);
				startActivity(intent);
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up database changes made while the fragment was paused, such as
		// updated purchase or download flags.
		dbModel.open();
		 list = dbModel.getAllData();
		 for(int i = 0; i < list.size(); i++){
				if(list.get(i).id == 12){
					list.remove(i);
				}
			
		}
		 adapter.swapItems(list);
		 dbModel.close();
	}

	private void getPriceInfo() {
		// Setup is asynchronous. On success the callback shows the loading panel and starts the
		// inventory query; on failure it only shows an alert.
		mHelper = new IabHelper(
				mActivity,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {

				Utils.Log("Setup finished.");

				if (!result.isSuccess()) {
					Utils.Log("Oh noes, there was a problem." + result);
					alert(getString(R.string.error_inapp_settings));
					return;
				}
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				else {
					setLodingScreen(true);
					// The inventory loop below updates a list item only when the inventory has SKU
					// details for that item's link.
					List<String> moreSkus = new ArrayList<String>();
					moreSkus.add("com.dortedor.happymorningshypnosis.freeaudio");
					moreSkus.add("com.dortedor.happymorningshypnosis.allproducts");
					moreSkus.add("com.dortedor.happymorningshypnosis.powermeditation");
					moreSkus.add("com.dortedor.happymorningshypnosis.confidencebooster");
					moreSkus.add("com.dortedor.happymorningshypnosis.negativityshield");
					moreSkus.add("com.dortedor.happymorningshypnosis.stopselfcriticism");
					moreSkus.add("com.dortedor.happymorningshypnosis.beamorningperson");
					moreSkus.add("com.dortedor.happymorningshypnosis.createyourownopportunities");
					moreSkus.add("com.dortedor.happymorningshypnosis.loveandcherishyourself");
					moreSkus.add("com.dortedor.happymorningshypnosis.positivethinking");
					moreSkus.add("com.dortedor.happymorningshypnosis.stopprocrastination");

					Utils.Log("Setup successful. Querying inventory.");

					// Passing true asks for SKU details, which carry the prices, along with the
					// owned purchases.
					mHelper.queryInventoryAsync(true, moreSkus,
							mGotInventoryListener);

				}

			}
		});
	}

	/**
	 * true shows the price-retrieval panel in place of the list; false swaps them back.
	 */
	private void setLodingScreen(boolean show) {
		if (show) {
			storeItemsList.setVisibility(View.GONE);
			retrivePriceView.setVisibility(View.VISIBLE);
		} else {
			retrivePriceView.setVisibility(View.GONE);
			storeItemsList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing helper when the fragment is destroyed; the null check covers the
		// offline case where no helper was made.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Opened for the per-item writes below and closed at the end of a successful run.
			dbModel.open();
			Utils.Log("Query inventory finished.");

			if (result.isFailure()) {
				alert(getString(R.string.error_product_query) + ","
						+ result.getMessage());
				Utils.Log("Failed to query inventory: " + result);
				return;
			}

			Utils.Log("Query inventory was successful.");
			Utils.Log("Message:" + result.getMessage());

			// Example: an item with details and a purchase in state 0 that is already downloaded
			// ends with isPurchased 1 and the "downloaded" label. With details but no purchase, it
			// just gets the store's price string.
			for (int i = 0; i < list.size(); i++) {
				String SKU = list.get(i).link;
				StoreItemDetails sd = list.get(i);
				SkuDetails skuDetails = inventory.getSkuDetails(SKU);
				Purchase purchase = inventory.getPurchase(SKU);
				if (skuDetails != null) {
					sd.price = skuDetails.getPrice();
					dbModel.updatePriceInfo(sd.id, skuDetails.getPrice());
					if (purchase != null) {
						int isPurchased = purchase.getPurchaseState();
						// In Play billing, purchase state 0 means purchased.
						if (isPurchased == 0) {
							dbModel.updatePurchasedInfo(sd.id, 1);
							sd.isPurchased = 1;
							sd.price = getString(R.string.purchased);
							dbModel.updatePriceInfo(sd.id,
									getString(R.string.purchased));
							if (sd.isDownloaded == 1) {
								sd.price = getString(R.string.downloaded);
								dbModel.updatePriceInfo(sd.id,
										getString(R.string.downloaded));
							}
						}
					}

				}
			}
			// This step runs after the per-item loop, so owning the all-products SKU overrides
			// those labels. Every item is marked purchased and labelled "downloaded" or "free".
			StoreItemDetails allProductItem = null;
			for (StoreItemDetails itemDetails : list) {
				if (itemDetails.link.equals("com.dortedor.happymorningshypnosis.allproducts")) {
					allProductItem = itemDetails;
					break;
				}
			}
			if (allProductItem != null && allProductItem.isPurchased == 1) {
				for (StoreItemDetails sid : list) {
					dbModel.updatePurchasedInfo(sid.id, 1);
					sid.isPurchased = 1;
					if (sid.isDownloaded == 1) {
						dbModel.updatePriceInfo(sid.id,
								getString(R.string.downloaded));
						sid.price = getString(R.string.downloaded);
					} else {
						dbModel.updatePriceInfo(sid.id, getString(R.string.free));
						sid.price = getString(R.string.free);
					}
				}
			}
			// With no adapter, the loading panel stays visible.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				setLodingScreen(false);
			}
			isFetchedInfo = true;
			dbModel.close();
		}
	};

	/**
	 * A null listener on the neutral button just dismisses the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Ignored until the inventory callback has set isFetchedInfo.
	 */
	private void RestoreButtonAction() {
		if (isFetchedInfo) {
			restoreDownloaded();
		}
	}

	private void restoreDownloaded() {
		// For each purchased item flagged as downloaded, it checks for a file in DIR named after
		// the title with apostrophes removed plus ".sls". If that file can't be read, it starts an
		// asynchronous download from download_url followed by the encoded audio name. Downloads
		// for several missing files run side by side.
		for (int i = 0; i < list.size(); i++) {
			index = i;
			StoreItemDetails sdInner = list.get(i);
			if (sdInner.isPurchased == 1) {
				if (sdInner.isDownloaded == 1) {
					File file = new File(DIR
							+ sdInner.title.replace("'", "") + ".sls");
					if (!file.canRead()) {
						downUrl = StoreItemDetailsActivity
								.encode(sdInner.audioName);
						new DownLoadMusicFromUrl(getActivity(),
								getString(R.string.download_url) + downUrl, DIR,
								sdInner.title + ".sls",
								new DownLoadCompleteListener() {

									@Override
									public void onError() {

									}

									@Override
									public void onDownloadComplete() {

									}
								}).execute();

					}
				}
			}
		}
	}

	private void downLoadAll() {
		// This local list shadows the field, and the same listenerAll object serves every download
		// in the chain.
		final ArrayList<StoreItemDetails> list = dbModel.getAllData();
		downComplete = 0;
		listenerAll = new DownLoadCompleteListener() {

			@Override
			public void onError() {
				// downComplete is not advanced, so the same index is requested again.
				checkIsDownloaded(list, downComplete + 1);
			}

			@Override
			public void onDownloadComplete() {

				// itemIdAll still holds the id set by checkIsDownloaded before this download
				// started.
				dbModel.updateDownLoadInfo(itemIdAll, 1);
				dbModel.updatePriceInfo(itemIdAll, getString(R.string.downloaded));
				downComplete++;
				if (downComplete < list.size() - 1) {
					checkIsDownloaded(list, downComplete + 1);
				}

			}

		};
		// Example with 4 items: indices 1, 2 and 3 are visited, and the chain stops once
		// downComplete reaches 3, because 3 < 4 - 1 fails.
		checkIsDownloaded(list, downComplete + 1);
	}

	private void checkIsDownloaded(ArrayList<StoreItemDetails> sList, int index) {
		// itemIdAll is recorded before any download starts so the listener updates the right row.
		// A purchased item that isn't downloaded continues the chain through listenerAll; every
		// other case counts the item and recurses at once.
		StoreItemDetails sdInner = sList.get(index);
		itemIdAll = sdInner.id;

		if (sdInner.isPurchased == 1) {
			if (sdInner.isDownloaded == 0) {
				downUrl = StoreItemDetailsActivity.encode(sdInner.audioName);
				new DownLoadMusicFromUrl(getActivity(),
						getString(R.string.download_url) + downUrl, DIR,
						sdInner.title, listenerAll).execute();
			} else {
				downComplete++;
				if (downComplete < sList.size() - 1) {
					checkIsDownloaded(sList, downComplete + 1);
				}else{
					// When the chain ends on an item already downloaded, that item's flag is
					// written again.
					dbModel.updateDownLoadInfo(itemIdAll, 1);
				}
			}
		} else {
			downComplete++;
			if (downComplete < sList.size() - 1) {
				checkIsDownloaded(sList, downComplete + 1);
			}
		}
	}

}
