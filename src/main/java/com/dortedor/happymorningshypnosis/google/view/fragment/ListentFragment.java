/*
 * Runs a playlist player with a repeat count and an in-app wake-up alarm, switching between a home
 * panel and a player panel. Which panel shows is kept in the host activity's isMainView flag, so a
 * recreated view restores the same one. Tracks come from the static playlist in
 * EditPlayListActivity, indexed by playListCount, while playMusic(-1) plays the bundled wake-up
 * track instead. onCompletion, playNext and playPrev share one end-of-list rule built on repeat
 * and repeatDone. One Handler moves the position bar every second, and a second Handler posts the
 * wake-up track at the chosen time, which is saved in shared preferences.
 */
package com.dortedor.happymorningshypnosis.google.view.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortedor.happymorningshypnosis.google.R;
import com.dortedor.happymorningshypnosis.google.listener.VolumeKeyListener;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;
import com.dortedor.happymorningshypnosis.google.utils.Utils;
import com.dortedor.happymorningshypnosis.google.view.activity.EditPlayListActivity;
import com.dortedor.happymorningshypnosis.google.view.activity.MainActivity;

import de.ankri.views.Switch;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is itself the click, completion and switch listener, so each callback dispatches on
 * the view id. Implementing Constatnts supplies the SONGS_TITLE and SONGS_PATH keys used
 * unqualified to read playlist entries.
 */
@SuppressLint("ValidFragment")
public class ListentFragment extends Fragment implements OnClickListener,
		OnCompletionListener, Constatnts, OnCheckedChangeListener {
	private ImageButton btPlay, btStop, btNext, btPrev, btPause, ibPlaylist;
	private Button btEditPlaylist, btSetTime;
	private TextView tvPlayCount, tvAlarmTime, tvPlaylistItems, tvPlayItemsEdit,
			tvNowPlaying, tvWake, tvPlayerCurrentTime, tvPlayerFinalTime;
	private ImageButton ibIncrease, ibDecrease;
	/**
	 * Duration in milliseconds of the track last started by playMusic, used as the position bar's
	 * maximum.
	 */
	private double finalTime = 0.0;
	/**
	 * repeat is the number of passes the user picked and can't drop below 1. repeatDone counts the
	 * passes started so far, beginning at 1. playListCount is the playlist index of the current
	 * track.
	 */
	private int repeat = 1, repeatDone = 1, playListCount = 0;
	/**
	 * Set to 1 once the alarm has started the wake-up track. It picks the title shown on a rebuilt
	 * view and makes Stop turn the alarm off.
	 */
	private int isWakePlayed = 0;
	private Switch swAlarm, swRepeat;
	/**
	 * Static so the static volKeyListener can reach it without an instance; it holds the bar from
	 * the most recently built view.
	 */
	private static SeekBar sbVolume;
	private AudioManager audioManager;
	private PendingIntent alarmIntent;
	public static final String KEY_IS_ALARM_ON = "isAlarmOn";
	public static final String KEY_ALARM_TIME = "alarmTime";
	/**
	 * Chosen alarm time; playAlarm moves it forward to the next moment that is still in the
	 * future.
	 */
	private Date time;
	private String alarmTime = "";
	private SharedPreferences preferences;
	private static SeekBar sbPosition;
	private MediaPlayer mPlayer;
	private MainActivity activity;
	private View mainView, playView, setTimeView;
	private AlarmManager alarmManager;
	/**
	 * seekHandler runs the once-a-second ticker run, and playAlarmHandler runs PlayAlarmMusic.
	 * Both are created in initView on the UI thread, so their runnables may touch views.
	 */
	private Handler seekHandler, playAlarmHandler;
	private SimpleDateFormat formatter;

	/**
	 * Copies hardware volume key presses onto the on-screen volume bar, one step per key-up.
	 * SeekBar clamps progress to 0..max, so pressing volume down at progress 0 sets -1, which
	 * stays at 0.
	 */
	public static VolumeKeyListener volKeyListener = new VolumeKeyListener() {

		@Override
		public void onKeyUp(int keyCode, KeyEvent event) {
			if (sbVolume != null) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					int index = sbVolume.getProgress();
					sbVolume.setProgress(index + 1);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					int index = sbVolume.getProgress();
					sbVolume.setProgress(index - 1);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listen, null);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host must be MainActivity, because its isMainView flag is read and written
		// throughout.
		activity = (MainActivity) getActivity();
		// The action bar API exists only from Honeycomb on, so older devices skip setting the
		// title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActivity().getActionBar().setTitle(getString(R.string.app_name));
		initView(view);
	}

	/**
	 * Looks up every view, restores the visible panel and the player state, attaches listeners,
	 * and loads the saved alarm time. Listeners that read time or alarmManager are attached before
	 * those fields are set at the end.
	 */
	private void initView(View view) {
		preferences = getActivity().getSharedPreferences(
				MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
		mainView = view.findViewById(R.id.llHome);
		playView = view.findViewById(R.id.llPlayMusic);
		setTimeView = view.findViewById(R.id.rlSetTime);
		btEditPlaylist = (Button) view.findViewById(R.id.btnEditPlaylist);
		btSetTime = (Button) view.findViewById(R.id.btnSetTime);
		btPlay = (ImageButton) view.findViewById(R.id.btnPlay);
		ibIncrease = (ImageButton) view.findViewById(R.id.ivIncrease);
		ibDecrease = (ImageButton) view.findViewById(R.id.ivDecrease);
		tvPlayCount = (TextView) view.findViewById(R.id.tvPlayCount);
		tvAlarmTime = (TextView) view.findViewById(R.id.tvSetTime);
		tvPlaylistItems = (TextView) view.findViewById(R.id.tvPlaylistItems);
		sbPosition = (SeekBar) view.findViewById(R.id.sbPosition);
		sbVolume = (SeekBar) view.findViewById(R.id.sbVolume);
		tvPlayItemsEdit = (TextView) view
				.findViewById(R.id.tvPlaylistItemsPlay);
		tvNowPlaying = (TextView) view.findViewById(R.id.tvNowPlaying);
		tvWake = (TextView) view.findViewById(R.id.tvWakeTime);
		btPause = (ImageButton) view.findViewById(R.id.btnPause);
		btStop = (ImageButton) view.findViewById(R.id.btnStop);
		btNext = (ImageButton) view.findViewById(R.id.btnNext);
		btPrev = (ImageButton) view.findViewById(R.id.btnPrevious);
		ibPlaylist = (ImageButton) view.findViewById(R.id.ibPlaylist);
		// 12-hour format with an AM/PM marker, for example 07:05 PM, matching the 12-hour time
		// picker.
		formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		swAlarm = (Switch) view.findViewById(R.id.swAlarm);
		swRepeat = (Switch) view.findViewById(R.id.swRepeat);
		tvPlayerCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
		tvPlayerFinalTime = (TextView) view.findViewById(R.id.tvFinalTime);

		tvPlayCount.setText("" + repeat);
		tvPlaylistItems.setText(getString(R.string.playlist_colon) + " ("
				+ EditPlayListActivity.playItemsList.size() + ")");
		// When the view is rebuilt on the same fragment instance, the existing player and
		// seekHandler are kept, so playback carries on across the rebuild.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			seekHandler = new Handler();
		}
		playAlarmHandler = new Handler();
		tvPlayItemsEdit.setText(getString(R.string.playlist_colon) + ": "
				+ EditPlayListActivity.playItemsList.size() + " items");
		// isMainView false means the player panel was showing, so the bar, the title and the wake
		// line are restored from the live player.
		if (activity.isMainView) {
			// do nothing
		} else { // initialize seekBar
			// The bar works in milliseconds, the same units as getCurrentPosition and getDuration.
			sbPosition.setProgress(mPlayer.getCurrentPosition());
			sbPosition.setMax(mPlayer.getDuration());
			updatePositionBar();
			// check alarm wake music is played
			if (isWakePlayed == 1) {
				tvNowPlaying.setText(getString(R.string.wake_up_music_trac));
			} else {
				// Requires playListCount to still be a valid index into the playlist.
				tvNowPlaying.setText(EditPlayListActivity.playItemsList.get(
						playListCount).get(SONGS_TITLE));
			}
			if (swAlarm.isChecked()) {
				tvWake.setVisibility(View.VISIBLE);
				tvWake.setText(getString(R.string.wake) + formatter.format(time));
			}
		}

		// initialize global objects
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);

		// set click listener
		btPlay.setOnClickListener(this);
		btEditPlaylist.setOnClickListener(this);
		btSetTime.setOnClickListener(this);
		ibIncrease.setOnClickListener(this);
		ibDecrease.setOnClickListener(this);
		// The ticker is removed while the thumb is dragged so it can't pull the thumb back. On
		// release the player seeks to the thumb's millisecond position and the ticker starts
		// again.
		sbPosition.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int currentPosition = sbPosition.getProgress();
				mPlayer.seekTo(currentPosition);
				updatePositionBar();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekHandler.removeCallbacks(run);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		btPause.setOnClickListener(this);
		btStop.setOnClickListener(this);
		btNext.setOnClickListener(this);
		btPrev.setOnClickListener(this);
		ibPlaylist.setOnClickListener(this);
		swAlarm.setOnCheckedChangeListener(this);
		swRepeat.setOnCheckedChangeListener(this);

		if (activity.isMainView) {
			mainView.setVisibility(View.VISIBLE);
			playView.setVisibility(View.GONE);
		} else {
			mainView.setVisibility(View.GONE);
			playView.setVisibility(View.VISIBLE);
		}
		// Falls back to the current time when no alarm time has been saved yet.
		time = new Date(preferences.getLong(KEY_ALARM_TIME, Calendar.getInstance()
				.getTimeInMillis()));
		tvAlarmTime.setText(formatter.format(time));
		alarmManager = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
	}

	/**
	 * Maps the bar's 0..max range straight onto the stream's volume steps. The flag makes each
	 * change silent, with no sound or vibration. Because playMusic calls this, the bar takes the
	 * current system volume each time a track starts.
	 */
	private void initVolumeBar(SeekBar bar, final int stream) {
		// device max volume
		bar.setMax(audioManager.getStreamMaxVolume(stream));
		// current level of device volume
		bar.setProgress(audioManager.getStreamVolume(stream));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// callback when user moves volume bar
				audioManager.setStreamVolume(stream, progress,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	private void onEditPlayListButtonClick() {
		Intent editIntent = new Intent(getActivity(),
				EditPlayListActivity.class);
		startActivity(editIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEditPlaylist:
			onEditPlayListButtonClick();
			break;
		case R.id.btnPlay:
			// Play needs at least one playlist item; otherwise an alert points the user to the
			// playlist editor.
			if (EditPlayListActivity.playItemsList.size() > 0) {
				activity.isMainView = false;
				mainView.setVisibility(View.GONE);
				playView.setVisibility(View.VISIBLE);
				// Playback picks up at the index left from the last session, because Stop leaves
				// playListCount unchanged.
				playMusic(playListCount);
				if (swAlarm.isChecked()) {
					tvWake.setVisibility(View.VISIBLE);
					tvWake.setText(getString(R.string.wake)
							+ formatter.format(time));
				}
			} else {
				Utils.showAlertDialog(getActivity(),
						getString(R.string.edit_playlist),
						getString(R.string.edit_play_list_alert));
			}
			break;
		case R.id.ivDecrease:
			// Keeps repeat at 1 or more: at 1 a toast is shown and nothing changes.
			if (repeat > 1) {
				repeat--;
				tvPlayCount.setText("" + repeat);
			} else
				Utils.showToast(getActivity(), "Can not set further less.");
			break;
		case R.id.ivIncrease:
			repeat++;
			tvPlayCount.setText("" + repeat);
			break;
		case R.id.btnSetTime:
			// A dialog of a non-static inner class cannot be added as a fragment, so it is shown
			// directly.
			new WakeTimeSet().onCreateDialog(null).show();
			break;
		case R.id.btnStop:
			// The ticker is removed before stopping so it doesn't poll a stopped player. reset
			// returns the player to idle so playMusic can load a new source.
			seekHandler.removeCallbacksAndMessages(null);
			mPlayer.stop();
			mPlayer.reset();
			activity.isMainView = true;
			mainView.setVisibility(View.VISIBLE);
			playView.setVisibility(View.GONE);
			// Stopping the wake-up track unchecks the alarm switch. That runs onCheckedChanged,
			// which removes any pending PlayAlarmMusic and saves the alarm as off.
			if (isWakePlayed == 1) {
				isWakePlayed = 0;
				swAlarm.setChecked(false);
				setTimeView.setVisibility(View.GONE);
			}
			break;
		case R.id.btnPause:
			// A single button toggles pause and resume, and its icon shows the action the next tap
			// will take.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				btPause.setImageResource(R.drawable.player_play);
			} else {
				mPlayer.start();
				btPause.setImageResource(R.drawable.player_pause);
			}
			break;
		case R.id.btnPrevious:
			playPrev();
			break;
		case R.id.btnNext:
			playNext();
			break;
		case R.id.ibPlaylist:
			// Unlike the Edit Playlist button, this path saves KEY_IS_PLAY as true before opening
			// the editor.
			preferences.edit().putBoolean(MainActivity.KEY_IS_PLAY, true).commit();
			startActivity(new Intent(getActivity(), EditPlayListActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Refreshes both item counts, since the static playlist may have changed in the editor
		// while this fragment was paused.
		tvPlaylistItems.setText(getString(R.string.playlist_colon) + " ("
				+ EditPlayListActivity.playItemsList.size() + ")");
		tvPlayItemsEdit.setText(getString(R.string.playlist_colon) + ": "
				+ EditPlayListActivity.playItemsList.size() + " items");
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void playMusic(int index) {
		tvPlayItemsEdit.setText(getString(R.string.playlist_colon) + ": "
				+ EditPlayListActivity.playItemsList.size() + " items");
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
		}
		// reset takes the player from any state back to idle, which setDataSource requires.
		mPlayer.reset();
		btPause.setImageResource(R.drawable.player_pause);

		// check alarm is played music (index -1 stands for the wake-up track)
		if (index == -1) {
			tvNowPlaying.setText(getString(R.string.wake_up_music_trac));
			// MediaPlayer.create returns an already-prepared player, so this replaces mPlayer
			// rather than reusing it, and the old one is released. The completion listener is
			// attached again because it belongs to the old instance.
			mPlayer.release();
			mPlayer = MediaPlayer.create(getActivity(), R.raw.wake_up_music);
			mPlayer.setLooping(true);
			mPlayer.setOnCompletionListener(this);
			if (activity.isMainView) {
				activity.isMainView = false;
				mainView.setVisibility(View.GONE);
				playView.setVisibility(View.VISIBLE);
			}
		} else {
			tvNowPlaying.setText(EditPlayListActivity.playItemsList.get(index)
					.get(SONGS_TITLE));
			String path = EditPlayListActivity.playItemsList.get(index).get(
					SONGS_PATH);
			// Looping is turned off for playlist tracks so onCompletion fires and playback moves
			// on; the looping wake-up track never completes.
			mPlayer.setLooping(false);
			// A track that can't be loaded is logged and not started, so start() and
			// getDuration() below only run on a prepared player.
			try {
				mPlayer.setDataSource(path);
				mPlayer.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return;
			} catch (SecurityException e) {
				e.printStackTrace();
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		mPlayer.start();
		// Duration is in milliseconds; for example, a 3:30 track gives 210000, which becomes the
		// bar's maximum.
		finalTime = mPlayer.getDuration();
		sbPosition.setMax((int) finalTime);
		sbPosition.setProgress(0);
		updatePositionBar();
		initVolumeBar(sbVolume, AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playListCount < EditPlayListActivity.playItemsList.size() - 1 && playListCount != -1) {
			playListCount++;
			playMusic(playListCount);
		} else { // at end of the list
			if (swRepeat.isChecked()) {
				if (repeat > 1 && repeatDone < repeat) {
					repeatDone++;
					playListCount = 0;
					playMusic(playListCount);
				} else { // repeat count finished, stop trigged
					// reset count and start main screen
					repeatDone = 1;
					playListCount = 0;
					// The player is stopped only if it is still playing, and the ticker is removed
					// with it.
					if (mPlayer.isPlaying()) {
						seekHandler.removeCallbacksAndMessages(null);
						mPlayer.stop();
					}
					activity.isMainView = true;
					mainView.setVisibility(View.VISIBLE);
					playView.setVisibility(View.GONE);
				}
			} else { // repeat not selected, stop trigged
				// reset count and start main screen
				repeatDone = 1;
				playListCount = 0;
				if (mPlayer.isPlaying()) {
					seekHandler.removeCallbacksAndMessages(null);
					mPlayer.stop();
				}
				activity.isMainView = true;
				mainView.setVisibility(View.VISIBLE);
				playView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the same end-of-list rule as onCompletion, so Next on the last item counts as
	 * finishing a pass.
	 */
	private void playNext() {
		// Playlist is not ended. Play next
		if (playListCount < EditPlayListActivity.playItemsList.size() - 1) {
			playListCount++;
			playMusic(playListCount);
		} else { // Playlist is ended and repeat is checked
			if (swRepeat.isChecked()) {
				if (repeat > 1 && repeatDone < repeat) {
					repeatDone++;

					playListCount = 0;
					playMusic(playListCount);
				} else { // If repeated final time
					// reset count and start main screen
					repeatDone = 1;
					playListCount = 0;
					if (mPlayer.isPlaying()) {
						seekHandler.removeCallbacksAndMessages(null);
						mPlayer.stop();
					}
					activity.isMainView = true;
					mainView.setVisibility(View.VISIBLE);
					playView.setVisibility(View.GONE);
				}
			} else {
				// reset count and start main screen
				repeatDone = 1;
				playListCount = 0;
				if (mPlayer.isPlaying()) {
					seekHandler.removeCallbacksAndMessages(null);
					mPlayer.stop();
				}
				activity.isMainView = true;
				mainView.setVisibility(View.VISIBLE);
				playView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * At index 0, Previous counts as a new pass when repeat passes remain and plays item 0 again;
	 * otherwise it ends playback like reaching the end.
	 */
	private void playPrev() {
		// Playlist not at its start. Play previous
		if (playListCount > 0) {
			playListCount--;
			playMusic(playListCount);
		} else { // if at start of Playlist
			if (swRepeat.isChecked()) {
				if (repeat > 1 && repeatDone < repeat) {
					repeatDone++;
					playListCount = 0;
					playMusic(playListCount);
				} else { // If repeated final time
					// reset count and start main screen
					repeatDone = 1;
					playListCount = 0;
					if (mPlayer.isPlaying()) {
						seekHandler.removeCallbacksAndMessages(null);
						mPlayer.stop();
					}
					activity.isMainView = true;
					mainView.setVisibility(View.VISIBLE);
					playView.setVisibility(View.GONE);
				}
			} else {
				playListCount = 0;
				// reset count and start main screen
				repeatDone = 1;
				if (mPlayer.isPlaying()) {
					seekHandler.removeCallbacksAndMessages(null);
					mPlayer.stop();
				}
				activity.isMainView = true;
				mainView.setVisibility(View.VISIBLE);
				playView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates both time labels and the thumb from the player, then posts itself again after one
	 * second. It keeps running until the handler's callbacks are removed.
	 */
	Runnable run = new Runnable() {
		public void run() {
			long totalDuration = mPlayer.getDuration();
			long currentDuration = mPlayer.getCurrentPosition();

			tvPlayerFinalTime.setText(Utils.milliSecondsToTimer(totalDuration));
			tvPlayerCurrentTime.setText(Utils.milliSecondsToTimer(currentDuration));
			sbPosition.setProgress((int) currentDuration);

			seekHandler.postDelayed(run, 1000);

		}
	};
	/**
	 * Stops whatever is playing, then plays the wake-up track; playMusic(-1) also switches to the
	 * player panel if the home panel is showing.
	 */
	Runnable PlayAlarmMusic = new Runnable() {

		@Override
		public void run() {
			// if older media player is running make it stop
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			playMusic(-1);
			isWakePlayed = 1;
		}
	};

	public void updatePositionBar() {
		// The first tick comes one second after the call, and later ticks are posted by run
		// itself.
		seekHandler.postDelayed(run, 1000);
	}

	/**
	 * A plain listener that builds its own TimePickerDialog rather than a DialogFragment; the
	 * Bundle argument is not used.
	 */
	class WakeTimeSet implements
			OnTimeSetListener {

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			int hour = 0, min = 0;
			// The picker opens at the saved alarm time, or at the current time when none is set.
			if (time == null) {
				hour = c.get(Calendar.HOUR_OF_DAY);
				min = c.get(Calendar.MINUTE);
			} else {
				c.setTime(time);
				hour = c.get(Calendar.HOUR_OF_DAY);
				min = c.get(Calendar.MINUTE);
			}
			// The last argument false asks for a 12-hour picker, matching formatter.
			return new TimePickerDialog(getActivity(), this, hour, min, false);

		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Today's date with the picked hour and minute and zeroed seconds; playAlarm moves it
			// to tomorrow if that moment has already passed.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			time = c.getTime();
			// Saved as epoch milliseconds so initView can restore it next time.
			preferences.edit().putLong(KEY_ALARM_TIME, time.getTime())
					.commit();
			alarmTime = formatter.format(time);
			tvAlarmTime.setText(alarmTime);
			tvAlarmTime.setVisibility(View.VISIBLE);
			playAlarm();
		}
	}

	/**
	 * Schedules the wake-up track relative to now with a plain Handler delay. A chosen time that
	 * has already passed is moved on by whole days, so picking 07:00 at 23:00 rings at 07:00 the
	 * next morning. Removing PlayAlarmMusic first keeps only one alarm queued when the time or the
	 * switch changes.
	 */
	private void playAlarm() {
		Calendar c1 = Calendar.getInstance();
		long timeNow = c1.getTimeInMillis();
		// drop an alarm scheduled for an earlier chosen time
		playAlarmHandler.removeCallbacks(PlayAlarmMusic);
		c1.setTime(time);
		while (c1.getTimeInMillis() <= timeNow) {
			c1.add(Calendar.DATE, 1);
		}
		time = c1.getTime();
		// After the loop, time is always later than timeNow, so the delay is positive. For
		// example, a time two hours ahead gives 7200000 ms.
		if (time.getTime() > timeNow) {
			long timePause = time.getTime() - timeNow;
			playAlarmHandler.postDelayed(PlayAlarmMusic, timePause);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.swRepeat:
			if (isChecked) {
				if (swAlarm.isChecked()) {
					swAlarm.setChecked(false);
					setTimeView.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.swAlarm:
			if (isChecked) {
				setTimeView.setVisibility(View.VISIBLE);
				// Turning the alarm on schedules it right away from the stored time, even if the
				// user doesn't open the picker.
				playAlarm();
				preferences.edit().putBoolean(KEY_IS_ALARM_ON, true).commit();
				if (swRepeat.isChecked()) {
					swRepeat.setChecked(false);
				}
			} else {
				setTimeView.setVisibility(View.GONE);
				playAlarmHandler.removeCallbacks(PlayAlarmMusic);
				preferences.edit().putBoolean(KEY_IS_ALARM_ON, false).commit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the ticker and a pending wake alarm before releasing the player, so neither
		// runnable calls a released MediaPlayer.
		if (mPlayer != null) {
			seekHandler.removeCallbacksAndMessages(null);
			playAlarmHandler.removeCallbacks(PlayAlarmMusic);
			mPlayer.stop();
			mPlayer.release();
		}
		// Cancels the system alarm only when both the manager and the PendingIntent exist.
		if (alarmManager != null && alarmIntent != null)
			alarmManager.cancel(alarmIntent);
		super.onDestroy();
	}
}
