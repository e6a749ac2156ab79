/*
 * Exercises MainActivity's Listen tab with virtual time. Setup calls PlaylistEditorTest.buyTracks
 * and registers fixed lengths with ShadowMediaPlayer: 5000 ms for Power Meditation and 3000 ms for
 * Confidence Booster. Playback time therefore moves only when a test idles the main looper through
 * pass. fillPlaylist adds the first two songs through the editor screen. The tests cover the
 * player controls and volume, a track that fails to load, end-of-list handling with Repeat and its
 * count, and the wake alarm, which is set from the real clock and reached by advancing looper
 * time.
 */
package com.dortedor.happymorningshypnosis.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.view.activity.EditPlayListActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The Listen tab, MainActivity's first tab, and the main screen's volume keys. */
@RunWith(RobolectricTestRunner.class)
public class ListenTabTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        PlaylistEditorTest.buyTracks();
        // MediaInfo(5000, 0) is a 5000 ms track with no preparation delay; these lengths fix the
        // 0:05 and 0:03 labels and the repeat timings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constatnts.DIR + "Power Meditation.sls"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constatnts.DIR + "Confidence Booster.sls"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void fillPlaylist() {
        main.findViewById(R.id.btnEditPlaylist).performClick();
        EditPlayListActivity editor = Robolectric.buildActivity(EditPlayListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView songs = editor.findViewById(R.id.lvSongsList);
        // Rows 0 and 1 become the playlist in that order: Power Meditation, then Confidence
        // Booster.
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        editor.finish();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean playerShown() {
        return main.findViewById(R.id.llPlayMusic).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.llHome).getVisibility() == View.GONE;
    }

    private static void pass(int millis) {
        // Advances the main looper clock; the shadow player's position and any posted updates move
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsThePlaylistWithPauseSeekVolumeNextPreviousAndStop() {
        // With an empty playlist, Play shows an Edit Playlist alert instead of the player.
        click(R.id.btnPlay);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Edit Playlist", shadowOf(alert).getTitle().toString());
        assertFalse(playerShown());

        fillPlaylist();
        click(R.id.btnPlay);
        Screens.show("Listen, playing", main);
        assertTrue(playerShown());
        assertEquals("Power Meditation", text(R.id.tvNowPlaying));
        assertEquals("Playlist: 2 items", text(R.id.tvPlaylistItemsPlay));
        pass(1000);
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        // Each control must have a width and fit inside the screen width, so none is pushed off or
        // clipped.
        for (int id : new int[] {R.id.btnPrevious, R.id.btnStop, R.id.btnPause, R.id.btnNext, R.id.ibPlaylist}) {
            View button = main.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= screenWidth);
        }
        assertEquals("0:01", text(R.id.tvCurrentTime));
        assertEquals("0:05", text(R.id.tvFinalTime));

        ImageButton pause = main.findViewById(R.id.btnPause);
        click(R.id.btnPause);
        // While paused the button shows the play icon, and two more seconds leave the position at
        // 0:01.
        assertEquals(R.drawable.player_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pass(2000);
        assertEquals("0:01", text(R.id.tvCurrentTime));
        click(R.id.btnPause);
        assertEquals(R.drawable.player_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

        SeekBar position = main.findViewById(R.id.sbPosition);
        // The seek is made by calling onStopTrackingTouch as a finished drag would; 3000 ms plus
        // one second of play reads 0:04.
        position.setProgress(3000);
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
        pass(1000);
        assertEquals("0:04", text(R.id.tvCurrentTime));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = main.findViewById(R.id.sbVolume);
        // The bar's range is the music stream's maximum. Progress 3 sets stream volume 3, Volume
        // Up makes it 4, and Volume Down brings the bar back to 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, volume.getProgress());

        click(R.id.btnNext);
        assertEquals("Confidence Booster", text(R.id.tvNowPlaying));
        click(R.id.btnPrevious);
        assertEquals("Power Meditation", text(R.id.tvNowPlaying));
        click(R.id.btnStop);
        assertFalse(playerShown());
    }

    @Test
    public void aTrackThatCannotBeLoadedIsNotStarted() {
        fillPlaylist();
        // Power Meditation fails to load, so Play names it but does not start it; Next then plays
        // Confidence Booster, whose 3000 ms shows as 0:03.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Constatnts.DIR + "Power Meditation.sls"),
                new IOException("No such file"));
        click(R.id.btnPlay);
        assertEquals("Power Meditation", text(R.id.tvNowPlaying));
        click(R.id.btnNext);
        pass(1000);
        assertEquals("Confidence Booster", text(R.id.tvNowPlaying));
        assertEquals("0:03", text(R.id.tvFinalTime));
    }

    @Test
    public void endOfListFollowsRepeatAndItsCount() {
        // The count starts at 1 and will not go lower; Increase sets 2, which the Repeat part
        // below uses.
        click(R.id.ivDecrease);
        assertEquals("Can not set further less.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(R.id.tvPlayCount));
        click(R.id.ivIncrease);
        assertEquals("2", text(R.id.tvPlayCount));
        fillPlaylist();

        // Without Repeat: Next on the last track and Previous on the first one stop the player.
        click(R.id.btnPlay);
        // Two Nexts from the first track go past the last, which stops the player instead of
        // wrapping.
        click(R.id.btnNext);
        click(R.id.btnNext);
        assertFalse(playerShown());
        click(R.id.btnPlay);
        click(R.id.btnPrevious);
        assertFalse(playerShown());
        click(R.id.btnPlay);
        // After 5000 ms the first track has ended and the second plays; 3000 ms more ends it and,
        // without Repeat, the player closes.
        pass(5000);
        assertEquals("Confidence Booster", text(R.id.tvNowPlaying));
        pass(3000);
        assertFalse(playerShown());

        // With Repeat and a count of 2 the list plays twice, then stops.
        click(R.id.swRepeat);
        click(R.id.btnPlay);
        // With a count of 2, one pass takes 5000 + 3000 = 8000 ms, so the second pass begins again
        // at Power Meditation; 5000 and 3000 ms more end it.
        pass(8000);
        assertTrue(playerShown());
        assertEquals("Power Meditation", text(R.id.tvNowPlaying));
        pass(5000);
        assertEquals("Confidence Booster", text(R.id.tvNowPlaying));
        pass(3000);
        assertFalse(playerShown());
    }

    /** Calendar reads the real clock: keep today's chosen minute on the same side of midnight. */
    private static Calendar nowAwayFromMidnight() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Waits out 23:57 to 00:02, because the tests move the wake time two minutes either side
        // of now and it must stay on today's date.
        while (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 3
                || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) > 24 * 60 - 4) {
            Thread.sleep(10000);
            now = Calendar.getInstance();
        }
        return now;
    }

    private String setWakeTime(Calendar time) {
        click(R.id.btnSetTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Formats the time as hh:mm a in the default locale, which callers compare with tvSetTime.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time.getTime());
    }

    @Test
    public void wakeAlarmPlaysTheLoopingWakeUpMusicAtTheChosenTime() throws Exception {
        View timeRow = main.findViewById(R.id.rlSetTime);
        android.widget.Switch alarm = main.findViewById(R.id.swAlarm);
        android.widget.Switch repeat = main.findViewById(R.id.swRepeat);
        // Alarm and Repeat exclude each other, and the time row shows only while Alarm is on.
        click(R.id.swAlarm);
        assertEquals(View.VISIBLE, timeRow.getVisibility());
        click(R.id.swRepeat);
        assertFalse(alarm.isChecked());
        assertEquals(View.GONE, timeRow.getVisibility());
        click(R.id.swAlarm);
        assertFalse(repeat.isChecked());
        assertEquals(View.VISIBLE, timeRow.getVisibility());

        // 600000 ms is registered so the wake-up music cannot end within the six seconds checked
        // below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + main.getPackageName() + "/" + R.raw.wake_up_music), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Calendar now = nowAwayFromMidnight();

        // A time two minutes in the past must not ring during the next minute.
        now.add(Calendar.MINUTE, -2);
        assertEquals(setWakeTime(now), text(R.id.tvSetTime));
        pass(60 * 1000);
        assertFalse(playerShown());

        now.add(Calendar.MINUTE, 4);
        assertEquals(setWakeTime(now), text(R.id.tvSetTime));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // The stored alarm is epoch milliseconds at the start of the chosen minute, so seconds and
        // milliseconds are zeroed before comparing.
        assertEquals(now.getTimeInMillis(), main.getSharedPreferences("sleepLearningSharedPref", 0).getLong("alarmTime", 0));
        // Four minutes covers the two until the wake time; six seconds later the same music is
        // still playing.
        pass(4 * 60 * 1000);
        assertTrue(playerShown());
        assertEquals("Wake-up music", text(R.id.tvNowPlaying));
        pass(6000);
        assertEquals("Wake-up music", text(R.id.tvNowPlaying));
        assertTrue(playerShown());

        click(R.id.btnStop);
        assertFalse(playerShown());
        // Stop also turns the alarm off and hides the time row.
        assertFalse(alarm.isChecked());
        assertEquals(View.GONE, timeRow.getVisibility());

        // A time that has passed today rings the next day.
        click(R.id.swAlarm);
        // Two minutes in the past again: nothing may ring for a day minus ten minutes, and the
        // alarm must ring within the next ten.
        now.add(Calendar.MINUTE, -4);
        setWakeTime(now);
        pass(24 * 60 * 60 * 1000 - 10 * 60 * 1000);
        assertFalse(playerShown());
        pass(10 * 60 * 1000);
        assertTrue(playerShown());
        assertEquals("Wake-up music", text(R.id.tvNowPlaying));
    }

    @Test
    public void aPendingWakeAlarmEndsWithTheScreen() throws Exception {
        click(R.id.swAlarm);
        Calendar now = nowAwayFromMidnight();
        now.add(Calendar.MINUTE, 2);
        setWakeTime(now);
        // Destroys the screen while the alarm is still two minutes away; the test passes only if
        // the three minutes below run without an exception.
        controller.pause().stop().destroy();
        // A wake alarm still pending here would throw on the released player.
        pass(3 * 60 * 1000);
    }
}
