/*
 * Shows one store item's details page from a bundled HTML asset and lets the user buy or download
 * it. The item's id, audio link, store id, type, name and purchased/downloaded flags come from the
 * launching intent's extras. An unpurchased item sets up an IabHelper; the purchase result comes
 * back through onActivityResult to mPurchaseFinishedListener, which records it in DbModel and
 * then, by type, downloads the audio, unlocks every item, or closes. DbModel is opened in onStart
 * and closed in onStop. The options menu entry switches between Buy, Download and hidden from the
 * flags and whether the saved file is readable.
 */
package com.dortedor.happymorningshypnosis.google.view.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Purchase;
import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.api.DownLoadMusicFromUrl;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.listener.DownLoadCompleteListener;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.utils.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StoreItemDetailsActivity extends FragmentActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private DbModel dbModel;
    private WebView wbDetails;
    /**
     * The flags hold 0 or 1. type chooses what a purchase does: 1 downloads this item, 2 unlocks
     * all items, 3 just closes; processBuyOption downloads for types 0 and 1.
     */
    private int isDownloaded, id, isPurchased, type;
    /**
     * downLink is the raw audio path from the extras, downUrl its percent-encoded form appended to
     * the download_url string, and name becomes the saved file name with ".sls" added.
     */
    private String downLink = "", downUrl = "", name = "";
    Button buyBtn;

    DownLoadCompleteListener listenerAll;
    /**
     * Stays null until the options menu is built, which is why the download callbacks check it
     * before use.
     */
    private MenuItem menuItem;

    /**
     * Created only for unpurchased items, so it stays null when the screen opens for a purchased
     * one.
     */
    private IabHelper mHelper;

    private Activity mActivity;
    /**
     * Set true only after billing setup succeeds; onBuyNowBtnClicked does nothing until then.
     */
    private boolean mHelperSetup = false;
    /**
     * Passed to launchPurchaseFlow so handleActivityResult can tell this request's result apart.
     */
    public static final int RC_REQUEST = 10001;
    private String SKU = "";
    /**
     * A new random value per activity instance; verifyDeveloperPayload accepts only a purchase
     * carrying exactly this string.
     */
    private String devPayload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_item_details);

        Bundle bundle = getIntent().getExtras();

        dbModel = new DbModel(this);

        // With no extras every field keeps its default (id 0, flags 0), so the item is treated as
        // unpurchased.
        if (bundle != null) {
            id = bundle.getInt("_id");
            downLink = bundle.getString("audio");
            SKU = bundle.getString("store_id");
            type = bundle.getInt("type");
            name = bundle.getString("name");
            // Apostrophes are removed because the name is used as a file name;
            // onPrepareOptionsMenu strips them again when it rebuilds the path.
            name = name.replaceAll("'", "");
            isPurchased = bundle.getInt("purchased");
            isDownloaded = bundle.getInt("downloaded");
        }
        // Gives "devPayLoadSls" followed by a 36-character random UUID.
        devPayload = "devPayLoadSls" + UUID.randomUUID().toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mActivity = StoreItemDetailsActivity.this;

        if (isPurchased == 0) {
            mHelper = new IabHelper(
                    mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Utils.Log("Setup finished.");
                    if (!result.isSuccess()) {
                        Utils.Log("Oh noes, there was a problem."
                                + result);
                        // A failed setup shows the error dialog and closes the screen.
                        complain(getString(R.string.error_inapp_settings) + " : " + result.getMessage());
                        finish();
                    } else {
                        mHelperSetup = true;
                    }
                }
            });
        }

        initView();

        // Denial does not stop the screen; onRequestPermissionsResult only shows a toast.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            requestWriteStoragePermission();
        }
    }

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Database calls are valid between here and onStop; the download callbacks call open()
        // again before writing.
        dbModel.open();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dbModel != null)
            dbModel.close();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // True only on an exact match with this instance's payload.
        return payload.equals(devPayload);
    }

    void complain(String message) {
        Utils.Log("**** Weight Error: " + message);
        alert(message);
    }

    /**
     * The dialog's only button finishes the activity, so every complaint ends the screen.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        bld.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper consumes results of its own purchase request; any other result goes to the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Utils.Log("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Checks run in order: a failure shows a dialog, a payload mismatch returns after only
     * logging, and a purchase for another SKU changes nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Utils.Log("Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain(getString(R.string.error_purchase_failed) + " : " + result.getMessage());
                Utils.Log("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Utils.Log("Error purchasing. Authenticity verification failed.");
                return;
            }

            Utils.Log("Purchase successful.");

            if (purchase.getSku().equals(SKU)) {
                Utils.showToast(StoreItemDetailsActivity.this, "Purchase Successful");
                // The item is marked purchased with a free price label before the type-specific
                // branch runs.
                dbModel.updatePurchasedInfo(id, 1);
                dbModel.updatePriceInfo(id, getString(R.string.free));
                if (type == 1) {
                    // A type 1 item is downloaded only once; if already downloaded, only a toast
                    // is shown.
                    if (isDownloaded == 0) {
                        downUrl = encode(downLink);
                        // For example, a downLink of "a b.mp3" becomes "a%20b.mp3", appended to
                        // the download_url string; the file is saved as name + ".sls" under
                        // Constatnts.DIR.
                        new DownLoadMusicFromUrl(StoreItemDetailsActivity.this, getString(R.string.download_url) + downUrl, Constatnts.DIR, name + ".sls", new DownLoadCompleteListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onDownloadComplete() {
                                dbModel.open();
                                dbModel.updateDownLoadInfo(id, 1);
                                dbModel.updatePriceInfo(id, getString(R.string.downloaded));
                                if (menuItem != null) {
                                    menuItem.setVisible(false);
                                    invalidateOptionsMenu();
                                }
                                // The local flags are updated so the next onPrepareOptionsMenu
                                // hides the entry without rereading the database.
                                isDownloaded = 1;
                                isPurchased = 1;
                            }
                        }).execute();
                    } else {
                        Utils.showToast(StoreItemDetailsActivity.this, "Already downloaded");
                    }
                } else if (type == 2) {
                    // Unlocks the whole catalogue in the database, hides the menu entry and closes
                    // the screen.
                    downLoadAll();
                    if (menuItem != null) {
                        menuItem.setVisible(false);
                        invalidateOptionsMenu();
                    }
                    finish();
                } else if (type == 3) {
                    menuItem.setVisible(false);
                    invalidateOptionsMenu();
                    finish();
                }
            }
        }
    };


    /**
     * Cleared when the purchase flow starts and never set back in this class, so at most one
     * purchase flow launches per activity instance.
     */
    boolean canLaunchPurchase = true;

    public void onBuyNowBtnClicked() {
        if (mHelperSetup && canLaunchPurchase)
            if (mHelper != null) {
                canLaunchPurchase = false;
                mHelper.launchPurchaseFlow(mActivity, SKU, RC_REQUEST, mPurchaseFinishedListener, devPayload);
            }

    }


    private void initView() {
        wbDetails = findViewById(R.id.wvDetails);
        // The asset name is built from id minus one: id 5 loads "item (4).htm".
        wbDetails.loadUrl("file:///android_asset/item (" + (id - 1) + ").htm");

        buyBtn = findViewById(R.id.buttonBuy);
        if (isPurchased == 1)
            buyBtn.setText("Download");
        else
            buyBtn.setText("Buy");
        // On HONEYCOMB and later the button is always hidden and the action-bar menu entry serves
        // instead; on older versions it is hidden only once the item is downloaded.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) || isDownloaded == 1)
            buyBtn.setVisibility(View.GONE);
        buyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processBuyOption();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_details_menu, menu);
        menuItem = menu.findItem(R.id.mnBuy);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Looked up again on every prepare so menuItem refers to the current menu.
        menuItem = menu.findItem(R.id.mnBuy);
        // Unpurchased shows Buy; purchased but not downloaded shows Download unless the id is 2;
        // downloaded shows Download only if the file at Constatnts.DIR + name + ".sls" cannot be
        // read, otherwise the entry is hidden.
        if (isPurchased == 1) {
            if (isDownloaded == 0 && id != 2) {
                menuItem.setVisible(true);
                menuItem.setTitle(getString(R.string.download));
            } else {
                if (isDownloaded == 1) {
                    File file = new File(Constatnts.DIR + name.replace("'", "") + ".sls");
                    if (file.canRead()) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                        menuItem.setTitle(getString(R.string.download));
                    }
                } else {
                    menuItem.setVisible(false);
                }
            }
        } else {
            menuItem.setVisible(true);
            menuItem.setTitle(getString(R.string.buy));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for the items handled here, which tells the framework the selection was
        // consumed.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.mnBuy:
                processBuyOption();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void processBuyOption() {
        // A purchased item of type 0 or 1 is downloaded again even if already downloaded; type 2
        // only hides the menu entry; any other type does nothing. Unpurchased items start the
        // purchase flow.
        if (isPurchased == 1) {
            if (type == 1 || type == 0) {
                downUrl = encode(downLink);
                new DownLoadMusicFromUrl(StoreItemDetailsActivity.this, getString(R.string.download_url) + downUrl, Constatnts.DIR, name + ".sls", new DownLoadCompleteListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onDownloadComplete() {
                        dbModel.open();
                        dbModel.updateDownLoadInfo(id, 1);
                        dbModel.updatePriceInfo(id, getString(R.string.downloaded));
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                            invalidateOptionsMenu();
                            // The button text changes only when the menu item exists.
                            buyBtn.setText("Downloaded");
                        }

                        isDownloaded = 1;
                    }
                }).execute();
            } else if (type == 2) {
                if (menuItem != null) {
                    menuItem.setVisible(false);
                    invalidateOptionsMenu();
                }
            }
        } else {
            onBuyNowBtnClicked();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing helper; it is null when the item was already purchased.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;

        super.onDestroy();
    }

    // Percent-encodes characters that are unsafe in a URL, byte by byte of their UTF-8 form.
    public static String encode(final String s) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : s.getBytes(Charset.forName("UTF-8"))) {
            // Masking with 0xff keeps each byte in 0..255 instead of a negative value.
            final char ch = (char) (b & 0xff);
            if (isUnsafe(ch)) {
                sb.append('%');
                // High half then low half of the byte: a space, 32, gives 2 and 0, so "%20"; "é"
                // is UTF-8 bytes C3 A9 and becomes "%C3%A9".
                sb.append(toHex(ch / 16));
                sb.append(toHex(ch % 16));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static boolean isUnsafe(final char ch) {
        // Bytes above 127, meaning every byte of a multi-byte UTF-8 character, are always escaped;
        // among ASCII characters only those listed are escaped, so letters, digits and characters
        // such as '-' or '.' pass through.
        if (ch > 127 || ch < 0)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }

    public static char toHex(final int ch) {
        // Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'; for example 12 gives 'A' + 2 = 'C'.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * Only updates database rows and downloads no files. Items already downloaded are skipped;
     * item id 2 gets only the purchased price label, while every other item gets the free label
     * and its purchased flag set to 1.
     */
    private void downLoadAll() {
        ArrayList<StoreItemDetails> allData = dbModel.getAllData();

        for (StoreItemDetails item : allData) {
            if (item.isDownloaded != 1) {
                if (item.id == 2) {
                    dbModel.updatePriceInfo(item.id, getString(R.string.purchased));
                } else {
                    dbModel.updatePriceInfo(item.id, getString(R.string.free));
                    dbModel.updatePurchasedInfo(item.id, 1);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array, as when the request is cancelled, counts as a denial and
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Do nothing.
                } else {
                    Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting this permission", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
