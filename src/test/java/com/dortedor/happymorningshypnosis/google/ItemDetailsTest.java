/*
 * Drives StoreItemDetailsActivity under Robolectric. Setup grants storage permission, writes a
 * short file under a track's mp3 name into a temporary folder served over HTTP by ContentServer,
 * builds the database and deletes any earlier copy of the Confidence Booster track. The details
 * screen is opened with the extras the Store tab gives it. Payments are simulated by calling the
 * activity's private purchase listener through reflection. Downloads go through
 * DownLoadMusicFromUrl to the local server. Results are read back from the database, files under
 * Constatnts.DIR, toasts and dialogs.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.dortedor.happymorningshypnosis.google.api.DownLoadMusicFromUrl;
import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.listener.DownLoadCompleteListener;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.StoreItemDetailsActivity;
import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Purchase;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Item details, purchases (paid only here, by the test) and downloads. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {

    @Rule
    public TemporaryFolder tracks = new TemporaryFolder();
    private HttpServer server;
    private DbModel model;
    /**
     * Where a finished download of item 4 lands; setup deletes it so each test checks a file it
     * wrote itself.
     */
    private final File track = new File(Constatnts.DIR + "Confidence Booster.sls");

    @Before
    public void serveTracks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The failure test requests CONFIDENCE%20BOOSTER.mp3, so the space in this upper-case name
        // must arrive URL-encoded.
        Files.write(tracks.newFile("CONFIDENCE BOOSTER.mp3").toPath(), "booster tone".getBytes());
        // The failure test appends file names to the download_url string, so the server has to
        // answer at the port that URL names.
        server = ContentServer.start(tracks.getRoot(), ContentServer.DEFAULT_PORT);
        model = new DbModel(RuntimeEnvironment.getApplication());
        model.createDb();
        model.open();
        track.delete();
    }

    @After
    public void stopServer() {
        // Frees the fixed port so the next test's setup can bind it again.
        server.stop(0);
    }

    /** The details screen with the extras the Store tab gives it. */
    private StoreItemDetailsActivity open(int id) {
        StoreItemDetails item = model.getData(id);
        // Every value comes from the current row, so a flag a test sets before open, such as a
        // purchase, reaches the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreItemDetailsActivity.class)
                .putExtra("name", item.title).putExtra("_id", item.id).putExtra("audio", item.audioName)
                .putExtra("type", item.type).putExtra("downloaded", item.isDownloaded)
                .putExtra("purchased", item.isPurchased).putExtra("store_id", item.link);
        StoreItemDetailsActivity details = Robolectric.buildActivity(StoreItemDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    private static MenuItem buyItem(Activity details) {
        // Rebuilds the menu and idles the looper so the item reflects the current state: Buy,
        // Download after a purchase, or hidden after a download.
        details.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(details).getOptionsMenu().findItem(R.id.mnBuy);
    }

    private static void pay(StoreItemDetailsActivity details, String sku, boolean ownPayload) throws Exception {
        // Both fields are private; renaming either makes getDeclaredField throw
        // NoSuchFieldException here.
        Field payload = StoreItemDetailsActivity.class.getDeclaredField("devPayload");
        Field listener = StoreItemDetailsActivity.class.getDeclaredField("mPurchaseFinishedListener");
        payload.setAccessible(true);
        listener.setAccessible(true);
        ((IabHelper.OnIabPurchaseFinishedListener) listener.get(details)).onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Paid."),
                new Purchase(sku, ownPayload ? (String) payload.get(details) : "someone else's"));
        ShadowLooper.idleMainLooper();
    }

    private static void waitForToast(String text) throws Exception {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheItemAndBuyingIsAnsweredUnpaid() {
        StoreItemDetailsActivity details = open(4);
        Screens.show("Item details", details);
        WebView page = details.findViewById(R.id.wvDetails);
        // Item id 4 shows the asset named item (3).htm.
        assertEquals("file:///android_asset/item (3).htm", shadowOf(page).getLastLoadedUrl());
        MenuItem buy = buyItem(details);
        assertTrue(buy.isVisible());
        assertEquals("Buy", buy.getTitle().toString());

        // Buying without a payment must end in the Purchase failed alert; its neutral button
        // closes the screen and nothing is marked purchased.
        shadowOf(details).clickMenuItem(R.id.mnBuy);
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Purchase failed : "));
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(details.isFinishing());
        assertEquals(0, model.getData(4).isPurchased);
    }

    @Test
    public void aPurchasedTrackDownloadsFromTheContentServer() throws Exception {
        // A row already marked purchased turns Buy into Download, so the click below fetches the
        // file instead of buying.
        model.updatePurchasedInfo(4, 1);
        StoreItemDetailsActivity details = open(4);
        assertEquals("Download", buyItem(details).getTitle().toString());

        shadowOf(details).clickMenuItem(R.id.mnBuy);
        // The toast names the saved .sls file, not the served mp3.
        waitForToast("Confidence Booster.sls download complete ");
        assertEquals("booster tone", new String(Files.readAllBytes(track.toPath())));
        StoreItemDetails item = model.getData(4);
        assertEquals(1, item.isDownloaded);
        assertEquals("Downloaded", item.price);
        assertFalse(buyItem(details).isVisible());
    }

    @Test
    public void paidPurchasesUnlockByTheirType() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreItemDetailsActivity removeAds = open(12);
        // Item 12 is the remove-ads row (type 3); paying finishes the screen, and MainActivity
        // hides its ad layout on its next onResume.
        pay(removeAds, "com.dortedor.happymorningshypnosis.removeads", true);
        assertTrue(removeAds.isFinishing());
        main.onResume();
        assertEquals(View.GONE, main.findViewById(R.id.adLayout).getVisibility());

        StoreItemDetailsActivity single = open(4);
        // Same SKU twice: the foreign payload changes nothing; only the activity's own payload
        // marks item 4 purchased and starts its download.
        pay(single, Constatnts.SKU_4, false);
        assertEquals(0, model.getData(4).isPurchased);
        pay(single, Constatnts.SKU_4, true);
        waitForToast("Confidence Booster.sls download complete ");
        assertEquals(1, model.getData(4).isPurchased);
        assertEquals(1, model.getData(4).isDownloaded);
        assertTrue(track.exists());

        StoreItemDetailsActivity all = open(2);
        // Paying for item 2 marks every row purchased. Existing labels stay: 7 keeps Free and 4
        // keeps Downloaded, while 2 becomes Purchased.
        pay(all, Constatnts.SKU_2, true);
        assertTrue(all.isFinishing());
        for (StoreItemDetails item : model.getAllData()) {
            assertEquals(item.title, 1, item.isPurchased);
        }
        assertEquals("Free", model.getData(7).price);
        assertEquals("Purchased", model.getData(2).price);
        assertEquals("Downloaded", model.getData(4).price);
    }

    @Test
    public void failedDownloadsCallOnErrorToastAndLeaveNoFile() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String url = screen.getString(R.string.download_url);
        final int[] errors = {0};
        // One listener serves all three failing downloads, so its onError count must end at
        // exactly 3.
        DownLoadCompleteListener listener = new DownLoadCompleteListener() {
            public void onDownloadComplete() {
            }

            public void onError() {
                errors[0]++;
            }
        };

        // First case: a file the server does not have, answered with HTTP 404.
        new DownLoadMusicFromUrl(screen, url + "MISSING.mp3", Constatnts.DIR, "Missing.sls", listener).execute();
        waitForToast("Download error: Server returned HTTP 404 Not Found");

        // Second case: nothing listens on the port, so the connection is refused.
        server.stop(0);
        new DownLoadMusicFromUrl(screen, url + "CONFIDENCE%20BOOSTER.mp3", Constatnts.DIR, track.getName(), listener).execute();
        Screens.waitFor(() -> errors[0] == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: java.net.ConnectException"));

        server = ContentServer.start(tracks.getRoot(), ContentServer.DEFAULT_PORT);
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Third case: the server is back, but no active network is reported.
        shadowOf(network).setActiveNetworkInfo(null);
        new DownLoadMusicFromUrl(screen, url + "CONFIDENCE%20BOOSTER.mp3", Constatnts.DIR, track.getName(), listener).execute();
        waitForToast("Download error: No active network found. Try again later.");

        assertEquals(3, errors[0]);
        // No failure may leave a file behind, under either name.
        assertFalse(track.exists());
        assertFalse(new File(Constatnts.DIR + "Missing.sls").exists());
    }
}
