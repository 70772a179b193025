/*
 * Runs a radio screen that lists a playlist's tracks in a RecyclerView and passes play, pause,
 * stop, previous and next requests to a bound AudioService by starting it with action intents.
 * Playback state returns as local broadcasts, which AudioServiceReceiver turns into title, time
 * and button updates, while PlaylistManagerReceiver swaps in playlists that
 * Radio266454_PlaylistManager has loaded or expanded. A second binding to AudioCacheService starts
 * CacheSyncTask, which reconciles each track's cache record with the files on disk and with what
 * the service is playing. Track context menus lead to a track info dialog, sharing, cache actions
 * and setting a track as a ringtone, notification or alarm sound after permission prompts.
 * Bindings and receivers are made in onStart and released in onStop, so code that touches
 * audioService or audioCacheService has to allow for null.
 */
package com.norrera;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives player button clicks directly, and track taps and track context menu requests through
 * the TrackListAdapter listener interfaces. The playlist, the two service references and the
 * dialog state are shared fields of this instance, and CacheSyncTask reads the playlist and
 * service fields from a background thread.
 */
public class Radio266454 extends AndromoActivity implements
		View.OnClickListener,
		TrackListAdapter.TrackSelectListener,
		TrackListAdapter.AudioContextMenuListener {
	private static final String EVENT_CATEGORY = "Radio";
	/**
	 * Request code for the system write-settings screen. It is matched in onActivityResult and
	 * differs from the codes 1 to 3 that the runtime storage permission requests use.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final boolean enabled = true;
	/**
	 * Shared by every instance and consulted by isParentReachable.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Filled in when the service connection comes up and cleared in onDestroy.
	 * onServiceDisconnected only clears serviceBound, so this reference can outlive the binding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService in onStart, so onStop unbinds only when the bind call
	 * succeeded.
	 */
	private boolean cacheBound;
	/**
	 * Started once the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with instance state so a recreated dialog
	 * opens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. showTrackInfo sets them and onSaveInstanceState and onCreate carry
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While non-null a lookup is in flight behind progress
	 * dialog 3; it is saved with instance state so a recreated activity still counts as showing
	 * track info.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a stream url in isNewLastHtml to decide whether to fetch stream info again; it
	 * is saved and restored with instance state.
	 */
	volatile String lastHtml;
	/**
	 * True when the track arrays call for expansion by the playlist manager. In that case the list
	 * is loaded from and saved to Radio266454_playlist.json instead of being built from resources
	 * in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. It is used up the first time
	 * both the playlist and the service are present, in refreshList or in onServiceConnected,
	 * whichever comes first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being kept for a configuration change and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed, so
	 * onCreateOptionsMenu can start the spinner once the menu item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * restored after recreation and compared with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingCallback pendingTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station has been chosen yet; onCreate then fills in the default from
	 * StationNames.
	 */
	int stationId = -1;
	/**
	 * Sound action (1 ringtone, 2 notification, 3 alarm) waiting on a permission prompt; -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the track index that goes with pendingRequestCode; -1 means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Tint for the player controls and texts, replaced by applyToolbarColor.
	 */
	private int defaultColor = -536870913;
	private int accentColor = -536870913; // accent
	/**
	 * Primary color from the toolbar swatch, applied to the music controls background.
	 */
	private int toolbarColor; // toolbar color

	/**
	 * serviceBound means the connection is live; bindRequested means bindService was called and
	 * not yet undone. Together they stop onStart from binding twice before the first connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The three sound actions start disabled, so onCreateTrackContextMenu does not add those
	 * entries and onContextItemSelected ignores their groups; sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * Toggled by the blink runnable so each tick flips the time display.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on its main thread; background callbacks post UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means no particular track was asked for.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs once the AudioService binding is live and reconciles this screen's playlist with the
	 * one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unwraps the service through the binder's reference; the null checks below cover the
			// case where that reference is empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// If we reconnect while this list is paused, the time display should blink.
			if (audioService != null && isPlayingThisPlaylist()) {
				// Paused state is shown by blinking the time text, matching what
				// AudioServiceReceiver does on a Paused broadcast.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			// If the service has no list yet, this list is handed over. If it already holds the
			// same list, this activity adopts the service's instance so its current index and
			// state show in the adapter. Any other list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// Auto-play may start only when the service is stopped, or when it is paused on a
				// different list. Example: paused on this same list gives false, so the user's
				// paused session is not restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A requested track index takes precedence over the plain auto-play flag. Either
				// request is used up here even when canAutoPlay is false, so it cannot fire later.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache is selected and the per-screen cache file merged before the sync
			// task starts, because the task reads cache entries for each track.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio266454_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Dropped along with the binding.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each tick writes the current flag to the time view's visibility and then flips it, so
	 * consecutive ticks alternate between visible and invisible.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView == null) return;
					timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
	);

	/**
	 * Refreshes the seek bar and time text from the service once and reposts itself every 1000 ms
	 * only while the service reports playing, so the loop ends by itself on pause or stop. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle state) {
		// Builds the controls and the list, restores saved state, then either starts an
		// asynchronous playlist load or builds the playlist at once from resource arrays.
		super.onCreate(state);

		// Get a local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio266454_activity_title);

		// Inflates the radio controls into the music_controls placeholder. With an inflated id of
		// -1 (View.NO_ID) the inflated layout keeps the id it declares.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View stubView = viewStub.inflate();
			if (stubView == null) viewStub.setVisibility(View.GONE);
		}

		// Buttons are optional in the layout, so a listener is set only on those that are found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) stationId = StationNames.getDefaultStationId(this);

		boolean tmpShowingTrackInfo = false;

		// Saved values are read before the playlist setup below because the load age depends on
		// whether track info was showing.
		if (state != null) {
			// If the Activity is re-initialized after
			// having been completely destroyed. The
			// Bundle state will be populated with data
			// that was saved in onSaveInstanceState().
			tmpShowingTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = tmpShowingTrackInfo;
			lastHtml = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// A lookup still in flight counts as showing track info, which makes the playlist load
			// below ask for a fresh copy.
			if (pendingTrackItem != null) tmpShowingTrackInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			// Puts the previous status text back into the title view right away.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlayAlready = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayAlready = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh start (no saved state) that did not come from the
		// notification, so rotation or returning from the notification does not restart playback.
		autoPlayPending = (state == null && !autoPlayAlready);

		// With no load running, an expandable list is requested from the playlist manager service
		// and arrives later by broadcast, while a fixed list is built here and shown at once.
		if (!Radio266454_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio266454_track_types, R.array.Radio266454_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age for the saved playlist: 0 forces a fresh copy while track info is
				// involved, otherwise 86400000 ms, that is 24 hours.
				long maxAgeMillis = (tmpShowingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
				Intent i = new Intent("com.norrera.Radio266454.PlaylistManager.action.LOAD", null, this, Radio266454_PlaylistManager.class);
				i.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266454_playlist.json");
				i.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(i);
			}
			else {
				// The fixed list is built from the parallel file, title, description and type
				// arrays, with the stored shuffle mode and repeat switched off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio266454/radio_playlist_11";
				expander = expander.addTracks(this, R.array.Radio266454_track_files,
						R.array.Radio266454_track_titles,
						R.array.Radio266454_track_descriptions,
						R.array.Radio266454_track_types);
				expander.autoMode = Playlist.AutoMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// There is an async load in progress
			if (state == null) {
				// A load started earlier is still running; on a fresh create the expandable flag
				// is worked out again, since no saved state supplies it.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio266454_track_types, R.array.Radio266454_track_files);
			}
			// Shows the spinner while the manager is expanding; if the menu is not built yet the
			// request is stored for onCreateOptionsMenu.
			if (Radio266454_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Keep the device volume controls consistent
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds to the audio and cache services, registers the broadcast receivers not yet
		// registered, and brings the controls up to date.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				// Marked before binding so another onStart before the connection arrives does not
				// bind again.
				bindRequested = true;
				Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
				// Player type 3 is the value this screen passes in every play intent and sets on
				// the service.
				intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so they are registered once per start.
		if (audioServiceReceiver == null) {
			// Set up audio service broadcast listeners
			IntentFilter intentFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norrera.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Set up SetRingtone broadcast listeners
			IntentFilter intentFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norrera.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up playlist manager broadcast listeners
			IntentFilter intentFilter = new IntentFilter("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norrera.Radio266454.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onStop() {
		// Saves the playlist, stops background work and blinking, unbinds both services and
		// unregisters the receivers.
		super.onStop();

		for (;;) {
			// Saves only expandable lists and skips the save when the manager is already saving
			// one.
			if (playlistExpandable && !Radio266454_PlaylistManager.isSaving(this)) savePlaylist();
			break;
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		// The service is unbound if it connected or a bind is pending, which clears bindRequested
		// for the next onStart.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again; a null title view also makes updatePlayerUi
		// rewrite the title on the next update.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Cancels any running track info lookup before the activity goes away.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Ads are refreshed on restart only when the playlist is expandable.
		super.onRestart();
		for (;;) {
			if (!playlistExpandable) break;
			AdManager.refresh();
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Always call the superclass so it can
		// restore the view hierarchy.
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onPause() {
		// Stores the list's scroll position and playback state in preferences each time the
		// activity leaves the foreground.
		super.onPause();
		for (;;) {
			saveListState();
			retainedForConfigChange = false;
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again once the superclass signals a delayed ad load.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is written only while the dialog is showing; otherwise the
		// key is absent and onCreate reads the default 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primary color of -1 leaves the controls background as it is; the accent value goes to
		// applyToolbarColor, where -1 means taking the color from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed when not.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Hide the share option if disabled
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. Its reference is held so
		// showRefreshItem can later put the spinner on it, and a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Example: title "Song", artist "A", year "1999" and a shareable url u give "Song (A, 1999)
	 * u". Missing parts and their commas are left out. With no title, only the url is used. The
	 * result is wrapped in the listening_to string, or is empty when there is nothing to describe.
	 */
	private String describeNowPlaying(AudioItem item) {
		String r = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String description = title;
				// The parenthesis is added only when artist, album or year exists. Example: title
				// "Song", no artist, album "B", year "1999" gives "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				// The track's url follows the description after one space.
				if (item.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
				r = description;
			}
			else {
				String dataSource = item.uri;
				if (dataSource != null && dataSource.length() > 0) {
					r = item.uri;
				}
			}
		}

		// An empty result stays empty rather than being wrapped, so callers can fall back to the
		// station name.
		return (r.length() > 0) ? getString(R.string.listening_to, r) : "";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Handles shuffle, repeat, share, refresh and stop actions; anything not consumed here
		// goes to the superclass.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				// result stays false for shuffle, so the item is also passed on to the superclass.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// Share text is the service's now-playing text (not the no_track placeholder) plus the
			// current track's url. Without a track in the service, the playlist's current item is
			// described instead, and when both give nothing the station name is used.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					shareText = describeNowPlaying(trackItem);
				}

				if (shareText.length() == 0) {
					String stationName = StationNames.getStationName(this, stationId);
					shareText = getString(R.string.listening_to, stationName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				result = true;
				break;
			}

			// The scroll position is saved before expansion replaces the list, so refreshList can
			// restore it afterwards.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as an intent to the service class rather than as a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		for (;;) {
			result = super.onPrepareOptionsMenu(menu);
			break;
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Context menu items carry the track index as their id and the action as their group, as
		// set up in onCreateTrackContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Records the item and opens progress dialog 3; onPrepareDialog starts the actual
			// lookup.
			case 6: // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				result = true;
				break;

			// Groups 1 to 3 match the action codes used by saveTrackAs and the permission request
			// codes. On API 23 and later, setting a sound needs the write-settings grant first,
			// and onActivityResult resumes the action after the user returns from settings.
			case 1: // ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveTrackAs(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				result = true;
				break;

			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveTrackAs(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				result = true;
				break;

			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveTrackAs(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				result = true;
				break;

			case 4: // share
				// The share text falls back to the station name when the track gives no
				// description.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String text = describeNowPlaying(trackItem);
							if (text.length() == 0) {
								String stationName = StationNames.getStationName(Radio266454.this, stationId);
								text = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;

			// Live streams and non-downloadable items are skipped. A PLAY intent for this track is
			// wrapped in a PendingIntent and given to the cache service to fire once the download
			// finishes.
			case 11: // save to cache and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep each PendingIntent apart,
						// since PendingIntents with equal intents and the same request code are
						// reused.
						int msgId = IdGenerator.next();

						Playlist listSnapshot = playlist;
						String listTitle = trackItem.title;
						Intent playActionIntent = new Intent("com.norrera.audio.action.PLAY", null,
								this, AudioService.class);
						playActionIntent.putExtra("com.norrera.extra.TRACK_INDEX", position);
						playActionIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);

						if (listSnapshot != null) {
							playActionIntent.putExtra("com.norrera.extra.PLAYLIST_ID", listSnapshot.id);
						}

						playActionIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
								Radio266454_PlaylistManager.getActionPrefix());

						if (listTitle != null && !listTitle.isEmpty()) {
							playActionIntent.putExtra("com.norrera.extra.TITLE", listTitle);
						}

						// An Intent to the playlist manager may be used to reload the playlist.
						Intent loadIntent = Radio266454_PlaylistManager.createLoadIntent(this, "Radio266454_playlist.json");
						playActionIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent resultIntent = PendingIntent.getService(this, msgId, playActionIntent, 0);

						if (resultIntent != null) {
							// With the cache service bound it is called directly; otherwise it is
							// started with a DOWNLOAD intent carrying the same url and auto-play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.uri, false, true, resultIntent);
							}
							else {
								Intent intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.norrera.extra.AUTOPLAY", true);
								intent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", resultIntent);
								startService(intent);
							}
							sendAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				result = true;
				break;

			// Same download path as above but without auto-play.
			case 12: // queue for cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.norrera.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				result = true;
				break;

			case 13: // cancel download
				// Cancelling works only through the bound cache service; nothing is sent when it
				// is not connected.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
				}
				result = true;
				break;

			// Both groups play the track and log the same analytics calls.
			case 14:
			case 15: // play
				playTrack(position);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case 16: // pause
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track, so other rows leave playback alone.
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canPlay = isCurrentList && playlist.isCurrentIndex(position);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canPlay = isCurrentList && playlist.isCurrentIndex(position);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
				break;

			case 18: { // reset position
				// For the current track the service position and the cached progress are both
				// reset; for another track only the cached progress is, and that needs the cache
				// service. The list is redrawn so progress shown in rows updates.
				boolean redraw = false;
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetTrack();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						redraw = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						redraw = true;
					}
				}
				if (redraw) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				result = true;
				break;
			}

			// Deletes through the bound cache service or, when unbound, by starting it with a
			// DELETE intent.
			case 19: // remove from cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				result = true;
				break;

			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem trackItem = playlist.getItem(track);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackSelected(int track) {
		// Negative indexes (no row) are ignored.
		if (track < 0) return;
		playTrack(track);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Lower-cases the category and adds a suffix, giving "radio_event".
	 */
	private static String sendAnalyticsEvent() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checked against the "material" key through the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio266454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.norrera.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
					startService(intent);
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this list it moves to the previous track itself;
				// otherwise only the local current index moves and the list is redrawn without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored mode and confirms with
				// a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts as if it were OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
				}
			}
		}
	}

	/**
	 * True when the service holds the same list as this screen, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings grant, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	private boolean hasTelephony() {
		// Starts as true so a missing TelephonyManager does not block ringtones; a phone type of
		// PHONE_TYPE_NONE marks a device without a phone radio.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Records the pending action and track first. Without the storage permission it asks for it,
	 * optionally after a rationale, using the action as request code, and returns;
	 * onRequestPermissionsResult finishes the job. With the permission it sets the sound now and
	 * clears the pending values.
	 */
	private void saveTrackAs(int action, int track) {
		pendingRequestCode = action;
		pendingRequestType = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener requestPermissionListener =
						new DialogInterface.OnClickListener() {
							// Callback to request permission
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The "positive button" triggers the button to
										// request permission.
										ActivityCompat.requestPermissions(Radio266454.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Permission denied
										pendingRequestCode = -1;
										pendingRequestType = -1;
									}
								}
							}
						};
				DialogInterface.OnCancelListener cancelPermissionListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User canceled the permission request dialog.
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						};
				// Give the user a chance to find out what he is
				// denying permission for.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						requestPermissionListener, cancelPermissionListener);
			}
			else {
				// User will be prompted to allow or deny the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
			}
			return;
		}

		switch (action) {
			case 1:
				setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system settings screen;
	 * the result comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int action, final int selectedItem) {
		pendingRequestCode = action;
		pendingRequestType = selectedItem;

		DialogInterface.OnClickListener requestPermissionListener =
				new DialogInterface.OnClickListener() {
					// Callback to request permission
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The "positive button" opens the system settings
								// screen to grant the permission.
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.norrera"));
								startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Permission denied
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
					}
				};
		DialogInterface.OnCancelListener cancelPermissionListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User canceled the permission request dialog.
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
		// Give the user a chance to find out what he is
		// denying permission for.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				requestPermissionListener, cancelPermissionListener);
	}

	@Override
	public void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the settings screen, the grant is checked again. If present, the saved
			// action resumes through saveTrackAs, which may still ask for storage permission; if
			// not, the pending request is dropped.
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						saveTrackAs(pendingRequestCode, pendingRequestType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 are the sound actions; the track comes from pendingRequestType.
		// Example: code 2 with a granted result sets that track as the notification sound.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared for every request code, whether or not it was granted.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener requestPermissionListener,
									  DialogInterface.OnCancelListener cancelPermissionListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel and tells them apart by the button id; dismissing
		// with back or outside the dialog goes to the cancel listener.
		builder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, requestPermissionListener)
				.setNegativeButton(android.R.string.cancel, requestPermissionListener)
				.setOnCancelListener(cancelPermissionListener)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted() {
		boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each field's heading, line and text are shown only when the value is non-empty,
				// so missing artist, album, year, stream stats or description leave no empty rows.
				if (showingTrackInfo && trackInfoView != null) {
					TextView myTextView;

					myTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (myTextView != null) {
						myTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					myTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (myTextView != null) {
							myTextView.setText(trackInfoArtist);
							myTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (myTextView != null) myTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					myTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (myTextView != null) {
							myTextView.setText(trackInfoAlbum);
							myTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (myTextView != null) myTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					myTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (myTextView != null) {
							myTextView.setText(trackInfoYear);
							myTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (myTextView != null) myTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					myTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (myTextView != null) {
							myTextView.setText(trackInfoShoutcast);
							myTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (myTextView != null) myTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					myTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (myTextView != null) {
							myTextView.setText(trackInfoDescription);
							myTextView.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							break;
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (myTextView != null) myTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: {
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Stream info is fetched only when the url differs from lastHtml; otherwise
					// the dialog opens with empty stream info.
					if (item.type.isLiveStream()) {
						String url = item.uri;
						if (isNewLastHtml(url)) {
							pendingTrackItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio266454StreamInfoListener(this, item));
							currentTask = task;
							task.execute(url);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// Non-stream tracks are read either as an asset file descriptor or by
						// fetching metadata from the uri; both report through the same callback.
						pendingTrackItem = item;
						TrackInfoCallbackImpl resultPoster = new TrackInfoCallbackImpl(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(resultPoster);
							currentTask = task;

							try {
								String path = item.uri;
								// Assets sit under the playlist name as folder. Example: name
								// "Radio266454/radio_playlist_11" and uri "a.mp3" give
								// "Radio266454/radio_playlist_11/a.mp3".
								String folder = (playlist != null) ? playlist.name : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new NoTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							MetadataFetchTask task = new MetadataFetchTask(resultPoster);
							currentTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no item to look up, an error runnable is posted.
					if (handler != null) {
						handler.post(new Radio266454TrackInfoErrorRunnable(this));
					}
				}
			}

			default:
		}
	}

	/**
	 * True only for a non-null value different from lastHtml. Example: lastHtml null and url "x"
	 * gives true; the same url twice gives false the second time only when lastHtml holds it.
	 */
	private boolean isNewLastHtml(String html) {
		boolean result = false;
		for (;;) {
			if (html == null || html.equals(lastHtml)) break;
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Clears the lookup state at once and posts the UI work to the handler, so lookup callbacks
	 * can call this from any thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed so the next showDialog(3) builds a fresh one
					// and starts a new lookup.
					removeDialog(3);
					String shoutcast = "";
					// Stream stats are added only for a real result; ShoutcastInfo.empty() is
					// compared by identity.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						String shoutcastDescription = info.getSongTitle();
						trackInfoTitle = item.title;
						if (shoutcastDescription.length() > 0) {
							// The stream's current song follows the track title after two line
							// separators.
							trackInfoTitle += newLine + newLine + shoutcastDescription;
						}

						// A status of 0 shows as offline and any other value as online.
						String online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine;
						String currentListeners =
								getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + newLine;
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						shoutcast =
								online +
										currentListeners +
										peakListeners +
										maxListeners +
										bitrate;
					}
					else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are cleared, the description comes from the item, and
					// the scroll starts at the top.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new view is inflated each time dialog 2 is created and stored in trackInfoView
				// for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog
				// so it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Sets the local current index, then asks the service to play that track. Nothing is sent when
	 * the adapter has no item at that index or the service is not connected.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(track) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.norrera.extra.TRACK_INDEX", track);

				startService(playIntent);
				// Nulling the title view makes updatePlayerUi write the new now-playing text.
				trackTitleView = null;
				// serviceBound can be false while audioService still holds a reference after a
				// disconnect; binding again with the play intent reconnects.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the sound type; each failed check shows its own toast.
	 */
	private void setTrackAsSound(int track, int code) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || code != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
							serviceIntent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", code);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String soundTypeName = getSoundTypeName(code);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundTypeName),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeName = getSoundTypeName(code);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types and throws for any other code.
	 */
	private String getSoundTypeName(int code) {
		int typeResId;
		switch (code) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + code);
		}
		String soundTypeName = getString(typeResId);
		return soundTypeName;
	}

	/**
	 * -1 means taking the text color from the toolbar theme; if that theme is not set,
	 * defaultColor keeps its previous value. The accent is derived from the same theme with
	 * defaultColor as fallback, and the controls and texts are tinted with defaultColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeResId));
				defaultColor = color;
			}
		}
		else {
			defaultColor = color;
		}

		accentColor = defaultColor;

		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, toolbarThemeResId), defaultColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(defaultColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(defaultColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the adapter on first use or hands it the new list, restores the scroll position,
	 * then uses up any pending auto-play the same way onServiceConnected does.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266454));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play starts only if the service is stopped, or is paused on a different
				// list. Either way the request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// An app-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE, unlike the
		// per-activity preferences used for the list position.
		return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// Reads the per-activity preferences; with no saved index the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, using 0 when none is fully visible, plus the
			// playlist's playback state name and current index. commit writes synchronously.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, then stores it so getPlaylistMode
	 * and new lists pick it up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) showToast(statusMsg);
	}

	/**
	 * Sets the mode on the service and on this list and stores it; a toast confirms when a message
	 * is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) showToast(statusMsg);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// A stored name wins; Enum.valueOf throws if the stored name matches no constant. Without
		// a stored value the mode falls back to this list, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the current one but is the same playlist
				// as the new one, the current track is carried over. Otherwise, for a different
				// playlist, nothing is handed to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is used when its item matches the service's
					// current item; otherwise the current item is searched in the new list by
					// item, then by uri. Example: item not found by either gives -1, and the new
					// list's index stays unchanged.
					int begin = servicePlaylist.getCurrentIndex();
					if (begin == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(begin), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							begin = newPlaylist.indexOf(current);
							if (begin == -1) begin = newPlaylist.indexOfUri(current.uri);
						}
						else {
							begin = -1;
						}
					}
					if (newPlaylist.isValidIndex(begin)) {
						newPlaylist.setCurrentIndex(begin);
					}
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True when the cache service is bound, the name is non-empty and the file it maps to exists.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private void showToast(String mesg) {
		// Empty messages are ignored; the reused toast replaces any message still showing.
		if (mesg != null && mesg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(mesg);
				toast.show();
			}
		}
	}

	/**
	 * Finds the time view lazily, since it is part of the inflated controls.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * The text is stored even when the title view is missing, so it survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Updates the controls only when the service holds this list. The title is written only when
	 * the title view has been cleared, the time is refreshed, and the progress loop starts while
	 * playing.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause swap visibility; pause shows only while the service is playing this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the progress view on the refresh item if the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		boolean needStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			needStart = false;
		}
		startProgressWhenReady = needStart;
	}

	/**
	 * Clears the spinner and any stored request to start it.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent starts, so
	 * the service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.norrera.Radio266454.PlaylistManager.action.SAVE", null, this, Radio266454_PlaylistManager.class);
		i.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266454_playlist.json");
		Playlist p = playlist;
		Radio266454_PlaylistManager.setCurrentPlaylist(p);
		startService(i);
	}

	/**
	 * Puts an empty template list in the manager's static slot and passes the resource array ids
	 * so the manager can expand and then save it. The spinner stays up until an EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.norrera.Radio266454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266454_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio266454/radio_playlist_11";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio266454_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266454_track_files);
		i.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266454_track_titles);
		i.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266454_track_descriptions);
		i.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266454_track_types);
		i.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266454_playlist.json");
		i.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshItem();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the player controls from the service's broadcasts about state, position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore any broadcasts that were intended for another activity
			if (!isPlayingThisPlaylist()) return;

			if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.norrera.extra.STATE");
				intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

				switch (playbackState) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					default:
				}

				// Every state change redraws the list so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is missing.
					position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While stopped, other texts are
				// blanked unless the title already shows that placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.norrera.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String message = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norrera.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlists the manager service has loaded or expanded and refreshes the screen, or
	 * starts an expansion when nothing could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: true when the service is bound and
				// either has no list or holds the same list as the old one. Being true also means
				// audioService is non-null for the call below.
				boolean playWhenReady = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist p = Radio266454_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// Repeat is reset to OFF and shuffle comes from the stored mode before the
					// list is synced and shown.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is rebuilt from resources by expansion.
				expandPlaylist();
			}
			else if ("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playWhenReady = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist p = Radio266454_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden after an expansion even when the manager has no list to
				// hand over.
				hideRefreshItem();
			}
			else if ("com.norrera.Radio266454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.norrera.Radio266454.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background once the cache service connects and reports whether any cache record
	 * changed so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// The playlist is read once into a local so a swap on the main thread does not change
			// the list mid-loop.
			Playlist playlist = Radio266454.this.playlist;

			if (playlist == null || audioCacheService == null) {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			}
			else {
				// With the service bound, the full pass also restarts queued downloads, stops
				// records that claim to play another track and marks the current track's live
				// status.
				boolean keepCache = CachePreferences.isCacheEnabled();
				boolean queueCacheRequests = CachePreferences.isAutoDownload();
				if (audioService != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

					int n = playlist.size();
					// The loop checks isCancelled each step so onStop's cancel ends it early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String sourceUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(sourceUrl)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(sourceUrl);

								// Example: a record marked downloaded whose file is gone, or with
								// caching disabled, loses the flag. A DOWNLOADED state without the
								// flag regains it when the file exists, else falls back to NONE.
								if (cacheItem.downloaded) {
									// Check that the recorded cached file is still present.
									if (!(keepCache && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setItemDownloaded(sourceUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that the recorded cached file is still present.
									if (keepCache && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(sourceUrl, true);
									}
									else {
										audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Look for a queued download
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded again only when auto-download is
								// enabled and the item can be downloaded.
								if (queueCacheRequests && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// isCurrent is used only together with isCurrentList, so
									// records for another list's tracks are always set to STOPPED
									// here.
									if (!isCurrentList || !isCurrent) {
										audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the downloaded-file checks run; items that need no
					// change skip the changed flag through continue.
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String sourceUrl = item.uri;
							if (audioCacheService.containsItem(sourceUrl)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(sourceUrl);

								if (cacheItem.downloaded) {
									if (keepCache && isCachedFilePresent(cacheItem.fileName)) continue;
									audioCacheService.setItemDownloaded(sourceUrl, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(sourceUrl, true);
									}
									else {
										audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
