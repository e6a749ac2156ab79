/*
 * Drives EditPlayListActivity as opened from the Listen tab's Edit Playlist button, with purchases
 * seeded in the database and track files created under Constatnts.DIR. The playlist lives in the
 * static EditPlayListActivity.playItemsList, which buyTracks clears and playlist() reads, so it is
 * shared between the activity and the test, and between editor instances. Tapping a song row
 * appends that song; Edit switches on delete controls and drag reordering, and Done switches them
 * off. The last test relaunches the editor to check that entries whose files vanished are removed.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dortedor.happymorningshypnosis.google.database.DbModel;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.activity.EditPlayListActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The playlist editor, opened from the Listen tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditorTest {

    /**
     * These titles name the files of items 3 and 4, each stored as the title followed by ".sls".
     */
    static final String[] TRACKS = {"Power Meditation", "Confidence Booster"};

    /** Items 3 and 4 bought and downloaded with their files; item 5 bought and downloaded, its file gone. */
    static void buyTracks() throws Exception {
        // The playlist is static and is cleared so each test starts from an empty list.
        EditPlayListActivity.playItemsList.clear();
        DbModel model = new DbModel(RuntimeEnvironment.getApplication());
        model.createDb();
        model.open();
        // The directory must exist before createNewFile can create the track files in it.
        new File(Constatnts.DIR).mkdirs();
        // Items 3, 4 and 5 are all marked bought and downloaded, but only two files are created,
        // so item 5 counts as downloaded with its file missing.
        for (int id = 3; id <= 5; id++) {
            model.updatePurchasedInfo(id, 1);
            model.updateDownLoadInfo(id, 1);
        }
        for (String track : TRACKS) {
            new File(Constatnts.DIR + track + ".sls").createNewFile();
        }
        model.close();
    }

    private EditPlayListActivity editor;

    @Before
    public void openEditorFromListenTab() throws Exception {
        buyTracks();
        // The editor is built from the intent the Listen tab button actually started, so it
        // receives the same extras as in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnEditPlaylist).performClick();
        ActivityController<EditPlayListActivity> controller =
                Robolectric.buildActivity(EditPlayListActivity.class, shadowOf(main).getNextStartedActivity());
        editor = controller.setup().get();
        ShadowLooper.idleMainLooper();
    }

    private List<String> playlist() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < EditPlayListActivity.playItemsList.size(); i++) {
            titles.add(EditPlayListActivity.playItemsList.get(i).get(Constatnts.SONGS_TITLE));
        }
        return titles;
    }

    private void tapSong(int position) {
        ListView songs = editor.findViewById(R.id.lvSongsList);
        // lvSongsList is the list of available songs; each tap appends a copy of that song to the
        // playlist, so duplicates are allowed.
        songs.performItemClick(songs.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        // android.R.id.list is the playlist itself, not the song list.
        ListView list = editor.findViewById(android.R.id.list);
        return list.getChildAt(position);
    }

    /**
     * Simulates a finger dragging from the centre of row from to the centre of row to; for example
     * drag(2, 0) moves the third entry to the top, and both rows must be visible children.
     */
    private void drag(int from, int to) {
        ListView list = editor.findViewById(android.R.id.list);
        float x = list.getWidth() / 2f;
        float fromY = row(from).getTop() + row(from).getHeight() / 2f;
        float toY = row(to).getTop() + row(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // The midway move lets the list see movement before the finger reaches the target row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsPlayableTracksAddsEditsReordersAndCloses() {
        String shown = Screens.show("Edit playlist", editor);
        assertTrue(shown, shown.contains("| Power Meditation | Confidence Booster | Edit"));
        // The toast comes from item 5, which is bought and downloaded but has no file.
        assertEquals("Please restore the audios in Store tab.", ShadowToast.getTextOfLatestToast());

        tapSong(0);
        tapSong(1);
        tapSong(0);
        assertEquals(List.of("Power Meditation", "Confidence Booster", "Power Meditation"), playlist());

        Button edit = editor.findViewById(R.id.btnEdit);
        edit.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Done", edit.getText().toString());
        // In edit mode the first tap on delete only reveals a confirm button, and the row is
        // removed only when that button is clicked.
        View delete = row(1).findViewById(R.id.ivDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        View confirm = row(1).findViewById(R.id.btnDeleteConfirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Power Meditation", "Power Meditation"), playlist());

        // Re-adding Confidence Booster puts it last, at index 2, and drag(2, 0) must then bring it
        // to the top.
        tapSong(1);
        edit.performClick();
        drag(2, 0);
        assertEquals(List.of("Confidence Booster", "Power Meditation", "Power Meditation"), playlist());

        // Done hides the controls and ends dragging.
        edit.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Edit", edit.getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.ivDelete).getVisibility());
        // After Done a drag must leave the order unchanged.
        drag(0, 1);
        assertEquals(List.of("Confidence Booster", "Power Meditation", "Power Meditation"), playlist());

        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aConfirmButtonDoesNotMoveToAnotherEntryWhenTheListScrolls() {
        // Twelve alternating entries make the playlist taller than the list, so it can scroll.
        for (int i = 0; i < 12; i++) {
            tapSong(i % 2);
        }
        editor.findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper();
        row(0).findViewById(R.id.ivDelete).performClick();
        ListView list = editor.findViewById(android.R.id.list);
        // Scrolling by a full height moves row 0 off screen, so the rows now visible are reused
        // views; none of them may keep the open confirm button.
        list.scrollListBy(list.getHeight());
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, row(i).findViewById(R.id.btnDeleteConfirm).getVisibility());
        }
    }

    @Test
    public void entriesWhoseFilesVanishedAreDroppedOnReturn() {
        tapSong(0);
        tapSong(1);
        // Deleting the file and creating a fresh editor without an intent must filter the shared
        // static list down to the entry whose file remains.
        new File(Constatnts.DIR + "Power Meditation.sls").delete();
        Robolectric.buildActivity(EditPlayListActivity.class).setup();
        assertEquals(List.of("Confidence Booster"), playlist());
    }
}
