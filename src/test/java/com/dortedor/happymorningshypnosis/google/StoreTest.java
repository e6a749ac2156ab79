/*
 * Exercises MainActivity's Store tab against a local HTTP server started by ContentServer, which
 * serves a temporary folder holding one track file. @Before grants storage write permission,
 * starts the server, opens the activity and switches to tab 1; @After stops the server so the next
 * test can bind the same port. rows() reads each row's name and price through the adapter, and
 * search() types into the search field. The tests check the product order, search filtering, the
 * details intent, and that restore downloads a purchased track's missing file again.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.StoreItemDetailsActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Store tab, with the billing stand-in and the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tracks = new TemporaryFolder();
    private HttpServer server;
    private MainActivity main;
    private ListView list;

    @Before
    public void openStoreTab() throws Exception {
        // With the permission granted, the download path can write its file without asking for it
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The content "power tone" is read back from the restored file at the end of the restore
        // test.
        Files.write(tracks.newFile("POWER MEDITATION.mp3").toPath(), "power tone".getBytes());
        // The server always uses ContentServer.DEFAULT_PORT, so each test must stop it in @After
        // before the next one starts it again.
        server = ContentServer.start(tracks.getRoot(), ContentServer.DEFAULT_PORT);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        list = main.findViewById(R.id.lvStoreItems);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every index, including
            // rows that are off screen.
            View row = list.getAdapter().getView(i, null, list);
            // Each row is written as name/price, so a row with an empty price reads, for example,
            // "All Products/".
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tvPrice)).getText());
        }
        return rows;
    }

    private void search(String key) {
        ((EditText) main.findViewById(R.id.edtSearch)).setText(key);
        // Idling lets the filter triggered by the text change apply before the rows are read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsProductsInRankOrderSearchesAndOpensDetails() {
        Screens.show("Store", main);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlRetrivePrice).getVisibility());
        List<String> rows = rows();
        // Eleven rows are expected, All Products first, with the Remove Ads item excluded.
        assertEquals(11, rows.size());
        assertEquals("All Products/", rows.get(0));
        assertEquals("Happy Mornings/Free", rows.get(1));
        assertEquals("Stop Procrastination/", rows.get(10));
        assertFalse(rows.toString().contains("Remove Ads"));

        View first = list.getAdapter().getView(0, null, list);
        ImageView logo = first.findViewById(R.id.ivIcon);
        assertEquals(R.drawable.allproducts, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The All Products row uses the light_gray background, while product rows use tab_gray.
        assertEquals(main.getResources().getColor(R.color.light_gray), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(main.getResources().getColor(R.color.tab_gray),
                ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());

        // "stop" leaves two rows; "remove" matches nothing shown, so the empty-state text replaces
        // the list; "" restores all eleven.
        search("stop");
        assertEquals(List.of("Stop Self Criticism/", "Stop Procrastination/"), rows());
        search("remove");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoItemsStore).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        search("");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(11, rows().size());

        // Row 2 is Power Meditation, which must open details with id 3, its audio file name, SKU_3
        // and type 1.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, details.getIntExtra("_id", 0));
        assertEquals("POWER MEDITATION.mp3", details.getStringExtra("audio"));
        assertEquals(Constatnts.SKU_3, details.getStringExtra("store_id"));
        assertEquals(1, details.getIntExtra("type", 0));
    }

    @Test
    public void restoreDownloadsAgainThePurchasedTracksWhoseFilesAreMissing() throws Exception {
        // Item 3 is marked bought and downloaded, and the tabs are then switched away and back so
        // the Store reloads that state.
        DbModel model = new DbModel(RuntimeEnvironment.getApplication());
        model.open();
        model.updatePurchasedInfo(3, 1);
        model.updateDownLoadInfo(3, 1);
        model.close();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        // The downloaded track is stored under DIR as the title followed by ".sls"; deleting it
        // gives restore a missing file to fetch.
        final File track = new File(Constatnts.DIR + "Power Meditation.sls");
        track.delete();

        shadowOf(main).clickMenuItem(R.id.mnRestore);
        // The download runs on an AsyncTask thread, so the test polls until the completion toast
        // appears, then checks the file holds the server's bytes unchanged.
        Screens.waitFor(() -> "Power Meditation.sls download complete ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("power tone", new String(Files.readAllBytes(track.toPath())));
    }
}
