/*
 * Hosts the app's five tabs in a FragmentTabHost and decides whether to show a banner ad. onCreate
 * first calls initialize, which opens the DbModel and builds the tabs. onCreate and onResume then
 * scan the store rows: any row with isPurchased == 1 hides the ad layout. Otherwise the ad loads,
 * and the close button opens a dialog that launches StoreItemDetailsActivity for the row with id
 * 12. The tab change listener keeps the view and index of the tab being left, so it can reset that
 * tab to its plain icon and gray text. The database stays open until onDestroy.
 */
package com.dortedor.happymorningshypnosis.google.view.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.fragment.ConnectFragment;
import com.dortedor.happymorningshypnosis.google.view.fragment.HowToFragment;
import com.dortedor.happymorningshypnosis.google.view.fragment.ListentFragment;
import com.dortedor.happymorningshypnosis.google.view.fragment.StoreFragment;
import com.dortedor.happymorningshypnosis.google.view.fragment.SupportFragment;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements Constatnts {
    public static final String PREF_FILE_NAME = "sleepLearningSharedPref";
    /**
     * Bundle key under which isMainView is saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    public static final String KEY_IS_PLAY = "isInPlayMode";

    public static final String KEY_IS_DB_STORED = "isDbStored";
    public static final String KEY_STORED_TAB = "isInStoreTab";

    /**
     * Container of the banner and its close button, shown or hidden by the purchase scan in
     * onCreate and onResume.
     */
    public RelativeLayout adLayout;
    AdRequest adRequest;

    private FragmentTabHost fragmentTabHost;

    private View tabIndicator;
    private AdView mAdView;

    /**
     * View and index of the tab that was selected before the current change. The index follows the
     * addTab order, 0 listen through 4 how-to, and starts at 0 because the listen tab is shown
     * first.
     */
    private View previousTabViw;
    private int previouTabViewId = 0;

    public ImageButton crossImageButton;
    public boolean isMainView = true;
    /**
     * The store row with id 12, remembered by the scan so the dialog's pay button can pass its
     * fields on.
     */
    StoreItemDetails addDetails;
DbModel model;
    /**
     * Set to true before each scan and turned false on the first purchased row; while it is true
     * the ad layout is visible.
     */
    Boolean nonBought;
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initialize must run before the scan below because it creates and opens model.
        initialize();
        adLayout = (RelativeLayout) findViewById(R.id.adLayout);
        mAdView = (AdView) findViewById(R.id.adView);
        crossImageButton = (ImageButton) findViewById(R.id.btn_cross);

        nonBought = true;
        ArrayList<StoreItemDetails> allStoreItemsArrayList = model.getAllData();
        // The loop stops at the first purchased row, so a row with id 12 is remembered only if it
        // comes before that row. For example, rows [id 3 unpurchased, id 12 unpurchased] keep
        // nonBought true and set addDetails to the id 12 row.
        for(int i =0; i<allStoreItemsArrayList.size();i++) {
            if(allStoreItemsArrayList.get(i).isPurchased == 1) {
                nonBought = false;
                adLayout.setVisibility(View.GONE);
                break;
            } else if(allStoreItemsArrayList.get(i).id == 12){
                addDetails = allStoreItemsArrayList.get(i);
            }
        }

        if(nonBought) {
            adLayout.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);

            // The close button never hides the ad by itself; it only offers the dialog.
            crossImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setMessage("You have to pay $2.99 or buy at least one in-app item to remove the advertisement.");
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            "Pay $2.99",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Opens the details screen for the id 12 row, passing its
                                    // fields under these extra keys.
                                    Intent intent = new Intent(MainActivity.this, StoreItemDetailsActivity.class);
                                    intent.putExtra("name", addDetails.title);
                                    intent.putExtra("_id", addDetails.id);
                                    intent.putExtra("audio", addDetails.audioName);
                                    intent.putExtra("type", addDetails.type);
                                    intent.putExtra("downloaded",addDetails.isDownloaded);
                                    intent.putExtra("purchased",addDetails.isPurchased);
                                    intent.putExtra("store_id",addDetails.link);
                                    startActivity(intent);

                                    dialog.cancel();
                                }
                            });

                    builder1.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                }
            });
        }

    }

    @Override
    public void onPause() {
        // pause and resume are forwarded to the AdView so the banner follows the activity
        // lifecycle.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Repeats the purchase scan each time the activity returns, for example from
        // StoreItemDetailsActivity, so a purchase made there hides the ad. Unlike onCreate, this
        // scan only toggles visibility and loads no ad.
        ArrayList<StoreItemDetails> allStoreItemsArrayList = model.getAllData();
        nonBought = true;
        for(int i =0; i<allStoreItemsArrayList.size();i++) {
            if(allStoreItemsArrayList.get(i).isPurchased == 1) {
                nonBought = false;
                break;
            } else if(allStoreItemsArrayList.get(i).id == 12){
                addDetails = allStoreItemsArrayList.get(i);
            }
        }

        if(nonBought) {
            adLayout.setVisibility(View.VISIBLE);

        } else{
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes the connection opened in initialize; model must not be used after this.
        model.close();
        if (mAdView != null) {
            mAdView.destroy();
        }

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the flag stored by onSaveInstanceState. This callback only runs when there is
        // saved state, so the bundle is not null here.
        isMainView = savedInstanceState.getBoolean(KEY_IS_PLAY);
    }

    private void initialize() {
        // createDb runs before open; the rest of the activity reads store rows through this open
        // model.
        model = new DbModel(this);
        model.createDb();
        model.open();
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab; each tab's fragment is placed in R.id.tabFrameLayout.
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);

        //Add tabs
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.listen)).setIndicator(setTabIndicatorView(getString(R.string.listen), R.drawable.ic_listen)),
                ListentFragment.class, null);

        // Together with the listen tab above, tabs get indices 0 to 4 in the order they are added,
        // which onTabChanged relies on through previouTabViewId. Each indicator starts with the
        // unpressed icon.
        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec(getString(R.string.store)).setIndicator(setTabIndicatorView(getString(R.string.store), R.drawable.ic_store)), StoreFragment.class,
                null);

        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec(getString(R.string.connect)).setIndicator(setTabIndicatorView(getString(R.string.connect), R.drawable.ic_connect)), ConnectFragment.class,
                null);

        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec(getString(R.string.support)).setIndicator(setTabIndicatorView(getString(R.string.support), R.drawable.ic_support)), SupportFragment.class,
                null);

        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec(getString(R.string.how_to)).setIndicator(setTabIndicatorView(getString(R.string.how_to), R.drawable.ic_how_to)), HowToFragment.class,
                null);
        // The host shows tab 0 after setup without firing a change event, so the listen indicator
        // is highlighted by hand.
        previousTabViw = fragmentTabHost.getCurrentTabView();
        ChageTabView(previousTabViw, R.drawable.ic_listen_pressed, R.color.black);

        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            // Listener field, set once when the listener is created and then to the new current
            // tab view in each branch.
            View view = fragmentTabHost.getCurrentTabView();

            @Override
            public void onTabChanged(String tabTag) {
                // First restores the tab being left to its plain icon and gray text, using the
                // index saved on the last change. For example, moving from store to connect: index
                // 1 resets the store view, the connect branch highlights the new view and saves
                // index 2.
                if (previouTabViewId == 0) {
                    ChageTabView(previousTabViw, R.drawable.ic_listen, R.color.gray);
                } else if (previouTabViewId == 1) {
                    ChageTabView(previousTabViw, R.drawable.ic_store, R.color.gray);
                } else if (previouTabViewId == 2) {
                    ChageTabView(previousTabViw, R.drawable.ic_connect, R.color.gray);
                } else if (previouTabViewId == 3) {
                    ChageTabView(previousTabViw, R.drawable.ic_support, R.color.gray);
                } else if (previouTabViewId == 4) {
                    ChageTabView(previousTabViw, R.drawable.ic_how_to, R.color.gray);
                }

                // Tags are compared with the same strings passed to newTabSpec, so the tag picks
                // the pressed icon for the newly selected tab.
                if (tabTag.equals(getString(R.string.listen))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_listen_pressed, R.color.black);
                    fragmentTabHost.setCurrentTab(0);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.store))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_store_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.connect))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_connect_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.support))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_support_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.how_to))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_how_to_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves isMainView so onRestoreInstanceState can restore it after the activity is
        // recreated.
        outState.putBoolean(KEY_IS_PLAY, isMainView);
    }

    @SuppressLint("InflateParams")
    private View setTabIndicatorView(String title, int drawableResourceID) {
        // Inflated with no parent so the tab host can attach it. Each call builds a fresh view,
        // and the tabIndicator field ends up holding the last one built.
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_view, null, false);
        TextView tabText = (TextView) tabIndicator.findViewById(R.id.tvTabIndicator);
        tabText.setText(title);
        ImageView imageView = (ImageView) tabIndicator.findViewById(R.id.imageViewTabIndicator);
        imageView.setImageResource(drawableResourceID);
        return tabIndicator;
    }

    /**
     * Works only on views built by setTabIndicatorView, since it looks up the same two child ids.
     * textColor is a color resource id resolved through getResources.
     */
    private void ChageTabView(View view, int drawabaleImageID, int textColor) {
        TextView tabText = (TextView) view.findViewById(R.id.tvTabIndicator);
        tabText.setTextColor(getResources().getColor(textColor));
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewTabIndicator);
        imageView.setImageResource(drawabaleImageID);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Every key press, whatever the key, is first handed to the static listener on
        // ListentFragment before the switch below.
        ListentFragment.volKeyListener.onKeyUp(keyCode, event);
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                 // Back sends the whole task to the background instead of finishing, so this
                 // activity and its open model stay alive, and the event is reported as handled.
                 moveTaskToBack(true);

                handled = true;
                break;
            default:
                // All other keys keep the default handling and its result.
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
