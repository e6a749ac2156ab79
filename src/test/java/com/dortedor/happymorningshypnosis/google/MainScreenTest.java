/*
 * Drives MainActivity under Robolectric through its tab bar, ad banner and Back key, reading
 * results from views, started intents and dialogs. JUnit makes a new instance for each test
 * method, so the field initializers give each test its own freshly set-up activity. openTab clicks
 * a tab indicator, lets posted work run and returns the visible screen text. assertIndicator
 * checks one tab's icon resource and label colour, and clickRow clicks a list row and returns the
 * intent that click started. The order of tab switches matters, because each step checks that the
 * previously open tab went back to its plain icon and gray label.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.StoreItemDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen (tabs, ad, Back) with the Support, Connect and How-to tabs as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup() takes the activity through create, start, resume and visible; the controller is kept
     * so a test can later pause and resume the same activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();
    private final TabHost host = main.findViewById(android.R.id.tabhost);

    private String openTab(int index) {
        host.getTabWidget().getChildTabViewAt(index).performClick();
        // Idling the main looper runs the work posted by the tab change before the text is read.
        ShadowLooper.idleMainLooper();
        return Screens.text(main);
    }

    private void assertIndicator(int index, int icon, int color) {
        View tab = host.getTabWidget().getChildTabViewAt(index);
        ImageView image = tab.findViewById(R.id.imageViewTabIndicator);
        // Drawables cannot be compared directly, so the shadow's source resource id tells which
        // icon the indicator shows.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(color, ((TextView) tab.findViewById(R.id.tvTabIndicator)).getCurrentTextColor());
    }

    private Intent clickRow(int list, int position) {
        ListView listView = main.findViewById(list);
        // getChildAt is relative to the first visible row, so passing position as the child index
        // only holds while the list is unscrolled and the row is on screen.
        listView.performItemClick(listView.getChildAt(position), position, position);
        // getNextStartedActivity consumes the intent, so consecutive clicks each read their own
        // intent, and it returns null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The mail rows start a chooser, and the mail intent being offered is carried inside it as
     * EXTRA_INTENT.
     */
    private static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tabsRestyleTheirIndicatorsAndShowTheirScreens() {
        // Unselected tab labels are expected in mid gray, RGB 128,128,128.
        int gray = Color.rgb(0x80, 0x80, 0x80);
        // At start the Listen tab, index 0, is the selected one.
        assertIndicator(0, R.drawable.ic_listen_pressed, Color.BLACK);
        assertIndicator(1, R.drawable.ic_store, gray);

        assertTrue(openTab(1).contains("| Store"));
        assertEquals("Store", main.getActionBar().getTitle());
        assertIndicator(1, R.drawable.ic_store_pressed, Color.BLACK);
        assertIndicator(0, R.drawable.ic_listen, gray);

        // Index 4 is How to; opening it must also reset the Store tab opened just before.
        String howTo = openTab(4);
        assertEquals("How to", main.getActionBar().getTitle());
        assertTrue(howTo, howTo.contains("How to operate your app | Listen: tap Edit Playlist"));
        assertIndicator(4, R.drawable.ic_how_to_pressed, Color.BLACK);
        assertIndicator(1, R.drawable.ic_store, gray);

        assertTrue(openTab(2).contains("Send feedback | Newsletter"));
        assertIndicator(2, R.drawable.ic_connect_pressed, Color.BLACK);
        assertIndicator(4, R.drawable.ic_how_to, gray);
        // Row 0 of the Connect list must produce a mail with recipient, subject and body, the last
        // two taken from string resources.
        Intent feedback = mail(clickRow(R.id.lvConnect, 0));
        assertEquals("support@example.com", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.feedback_sub), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.feedback_body), feedback.getStringExtra(Intent.EXTRA_TEXT));
        Intent newsletter = mail(clickRow(R.id.lvConnect, 1));
        assertEquals(main.getString(R.string.newsletter_sub), newsletter.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.newsletter_body), newsletter.getStringExtra(Intent.EXTRA_TEXT));

        // Support rows: 0 mails a friend through a chooser, while 1 and 2 start intents whose data
        // is the Play Store link and the privacy link.
        assertTrue(openTab(3).contains("Email a friend | Leave a review | Privacy policy"));
        assertEquals(main.getString(R.string.friend_mail_sub),
                mail(clickRow(R.id.lvSupport, 0)).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.playstore_link), clickRow(R.id.lvSupport, 1).getDataString());
        assertEquals(main.getString(R.string.privacy_link), clickRow(R.id.lvSupport, 2).getDataString());

        assertTrue(openTab(0).contains("Edit Playlist"));
        assertIndicator(0, R.drawable.ic_listen_pressed, Color.BLACK);
        assertIndicator(3, R.drawable.ic_support, gray);
    }

    @Test
    public void adOffersRemoveAdsUntilSomethingIsBoughtAndBackKeepsTheApp() {
        // The ad layout starts visible, and the ad view shows its text once loaded.
        View adLayout = main.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertTrue(Screens.text(main).contains("Advertisement"));

        main.findViewById(R.id.btn_cross).performClick();
        // getLatestDialog returns the most recently shown dialog, which here is the one opened by
        // the cross button.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(question).getMessage().toString().startsWith("You have to pay $2.99"));
        // The negative answer must close the dialog and start nothing, which the null check below
        // confirms.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(question.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btn_cross).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive answer must open the details screen for item 12 with type 3.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(12, details.getIntExtra("_id", 0));
        assertEquals(3, details.getIntExtra("type", 0));

        // Once item 5 is marked purchased, the pause and resume cycle must hide the ad, so the
        // purchase check has to run on resume and not only at creation.
        DbModel model = new DbModel(RuntimeEnvironment.getApplication());
        model.open();
        model.updatePurchasedInfo(5, 1);
        model.close();
        controller.pause().resume();
        assertEquals(View.GONE, adLayout.getVisibility());

        // Back must be consumed, returning true, without finishing the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }
}
