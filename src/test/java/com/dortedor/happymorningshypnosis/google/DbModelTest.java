/*
 * Runs DbModel under Robolectric against the product table built from the shipped SQL, with every
 * test starting from createDb followed by open. The tests check the shipped row order and values,
 * the title search, that updates change one row and survive a close and reopen, and that reads
 * close their cursors.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

/** The product table as DataBaseHelper builds it from the shipped SQL, read and changed through DbModel. */
@RunWith(RobolectricTestRunner.class)
public class DbModelTest {

    private DbModel model;

    @Before
    public void open() {
        model = new DbModel(RuntimeEnvironment.getApplication());
        model.createDb();
        model.open();
    }

    @Test
    public void shippedRowsComeInRankOrderWithAlternatingBackgrounds() {
        ArrayList<StoreItemDetails> all = model.getAllData();
        // Twelve rows are shipped; ids 2, 1 and 12 pin the first, second and last places of the
        // order.
        assertEquals(12, all.size());
        // All products first (the editor drops it), the free track next, remove-ads last.
        assertEquals(2, all.get(0).id);
        assertEquals(1, all.get(1).id);
        assertEquals(12, all.get(11).id);
        for (int i = 0; i < all.size(); i++) {
            StoreItemDetails item = all.get(i);
            // Even positions are dark (0, 2, 4 true; 1, 3 false), so the shading follows list
            // position, not id.
            assertEquals(i % 2 == 0, item.dark);
            assertEquals(0, item.isPurchased);
            assertEquals(0, item.isDownloaded);
            // getIdentifier returns 0 for an unknown name; the failing image_name is the assertion
            // message.
            assertTrue(item.image_name, RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(item.image_name, "drawable", RuntimeEnvironment.getApplication().getPackageName()) != 0);
        }
        StoreItemDetails free = all.get(1);
        assertEquals("com.dortedor.happymorningshypnosis.freeaudio", free.link);
        assertEquals(0, free.type);
        assertEquals("Free", free.price);
        assertEquals(3, all.get(11).type);
    }

    @Test
    public void searchMatchesAnyPartOfTheNameIgnoringCase() {
        // Lower-case "stop" finds both titles spelled "Stop", so case is ignored; results keep
        // this order.
        ArrayList<StoreItemDetails> found = model.getData("stop");
        assertEquals(2, found.size());
        assertEquals("Stop Self Criticism", found.get(0).title);
        assertEquals("Stop Procrastination", found.get(1).title);
        assertEquals(0, model.getData("no such track").size());
        // A quote in the key is a plain character, not SQL.
        assertEquals(0, model.getData("'").size());
    }

    @Test
    public void updatesChangeOneRowAndSurviveReopening() {
        model.updatePurchasedInfo(4, 1);
        model.updateDownLoadInfo(4, 1);
        model.updatePriceInfo(4, "Downloaded");
        model.close();
        // createDb after close must keep the existing file: rebuilding from the SQL would lose the
        // three updates checked below.
        model.createDb();
        model.open();
        StoreItemDetails item = model.getData(4);
        assertEquals(1, item.isPurchased);
        assertEquals(1, item.isDownloaded);
        assertEquals("Downloaded", item.price);
        assertEquals(0, model.getData(5).isPurchased);
        // An unknown id gives null, not an empty item.
        assertNull(model.getData(99));
    }

    @Test
    public void readsCloseTheirCursors() {
        // Clears errors left by setup so only the three reads below are checked for unclosed
        // cursors.
        ShadowCloseGuard.reset();
        model.getAllData();
        model.getData(4);
        model.getData("stop");
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }
}
