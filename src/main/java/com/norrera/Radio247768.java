/*
 * An Android screen that shows a radio playlist and drives playback through a bound audio service,
 * with a second bound service that caches and downloads tracks. onCreate either builds the
 * playlist directly from resource arrays or asks a playlist manager service to load or expand it;
 * the result comes back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks and broadcasts only reach a started screen. The playlist field, the audioService
 * reference and the pending autoplay request are shared by the service connection, the receivers
 * and setupPlaylistAdapter, and whichever first has both a playlist and a bound service consumes
 * the autoplay request. User actions become start-service intents, while context menu actions open
 * track info dialogs, share text, manage downloads and set device sounds after permission checks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as the click listener for the transport buttons and as the adapter's track-select and
 * context-menu listener, so row taps and long presses on the track list come back into this
 * activity.
 */
public class Radio247768 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors audio service broadcasts into the title, time text, seek bar and play/pause buttons.
	 * It is registered in onStart and unregistered in onStop, so it only acts while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless a service is bound and is playing this screen's
			// playlist, so playback started from another screen never changes these controls.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.norrera.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.norrera.extra.STATE");
				intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant;
				// the player type extra is read but not used.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Stopped:
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it shows something other than the
						// no_track placeholder, so the placeholder survives a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text before audio starts and
					// switches to the pause button at once, with the time reset to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi reads the current position and schedules
						// progressUpdater, so the elapsed time starts ticking from this state.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blinker, which toggles the time view on each tick; every
					// other state stops it and forces the view visible so it is never left hidden.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}

				// After any state change the whole list is rebound so rows can redraw for the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when absent; it is used both as the seek
					// bar progress and, formatted, as the time text, and the time text is still
					// written when no seek bar exists.
					int pos = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// This local shadows the statusText field, which is reached below through
				// Radio247768.this.
				String statusText = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");

				// A missing or empty text falls back to the no_track string.
				if ((statusText == null) || (statusText.length() == 0))
				{
					statusText = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped and the title already shows something other
					// than no_track, the incoming text is replaced by an empty string, so a
					// stopped player keeps a blank title instead of taking a new track name.
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(Radio247768.this.statusText != null) &&
							!Radio247768.this.statusText.equals(getString(R.string.no_track)))
					{
						statusText = "";
					}
				}

				setTrackTitle(statusText);
			}
			else if ("com.norrera.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the title untouched; otherwise the message
				// replaces the track title.
				String errorMessage = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.norrera.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service, which is started by onCreate,
	 * startPlaylistLoad and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: the loaded list becomes the
				// service's playlist only if the service has none or already plays the list this
				// screen showed, so playback of another list is left alone.
				boolean useAsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is forced to OFF for every loaded list, while shuffle comes from the
				// saved preference through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded list is read from the manager's static current playlist, not from the
				// intent; a null here skips the whole update.
				Playlist loadedPlaylist = Radio247768_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// merge copies the service's current index and playback state into the new
					// list and hands it to the service before the adapter is pointed at it.
					merge(playlist);
					setupPlaylistAdapter();
					// The loaded list is written straight back, which stores the forced repeat
					// mode and the preferred shuffle mode with it.
					savePlaylist();

					if (useAsCurrent)
					{
						audioService.setPlaylist(playlist);
						// Player type 3 is the value this screen passes everywhere it addresses
						// the audio service.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Restarts the blinking time view when the reloaded list is the one the
					// service has paused, since otherwise only a Paused broadcast starts the
					// blinker.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}

			}
			else if ("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is rebuilt by expanding it from the resource
				// arrays.
				startPlaylistLoad();
			}
			else if ("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED except that the list is not saved here,
				// because the expand request already asks the manager to save, and the refresh
				// spinner is hidden afterwards.
				boolean useAsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio247768_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					merge(playlist);
					setupPlaylistAdapter();

					if (useAsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.norrera.Radio247768.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, which is stopping the refresh spinner.
				String statusStr = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Lower-cases the activity type and adds a suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean sEnabled = true;

	/**
	 * Set only in onServiceConnected and cleared in onDestroy; most methods null-check it because
	 * buttons and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;

	private boolean audioServiceBound = false;

	/**
	 * Marks a bind in flight so onStart does not bind twice before onServiceConnected sets
	 * audioServiceBound; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	private AudioCacheService cacheService;

	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected, and cleared
	 * on disconnect or in onStop.
	 */
	private boolean cacheBound;

	private int controlsColor;

	/**
	 * ARGB colours that applyThemeColor overwrites; accentColor falls back to the foreground
	 * colour.
	 */
	private int foregroundColor = 0xdfffffff;

	private int accentColor = 0xdfffffff;

	/**
	 * The pending sound request is the menu group (1 ringtone, 2 notification, 3 alarm) and
	 * permissionTarget holds its track index, kept across the permission dialog and the settings
	 * screen; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;

	private int permissionTarget = -1;

	private ImageButton pauseButton;

	private ImageButton playButton;

	private ImageButton stopButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list this screen shows; after onServiceConnected it may be the very object the audio
	 * service plays, so changes to its index or modes affect playback.
	 */
	private Playlist playlist;

	private PlaylistManagerReceiver playlistReceiver;

	private PendingCallback playlistLoader;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;

	private Toast toast = null;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private View trackInfoView;

	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * The last text passed to setTrackTitle; it is saved with the instance state and compared
	 * against no_track to decide whether a title may be cleared.
	 */
	private String statusText;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra, and autoPlayPending is set on a
	 * fresh launch not started from the notification; both are consumed by whichever of
	 * onServiceConnected or setupPlaylistAdapter first sees a playlist and a bound service.
	 */
	private int autoPlayTrack = -1;

	private boolean autoPlayPending = false;

	/**
	 * State of the track info flow: trackInfoItem is the item whose info is being fetched and the
	 * track strings fill the info dialog; onSaveInstanceState writes all of them so the dialog can
	 * be rebuilt after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Written from task callbacks, hence volatile; a live stream whose uri equals this value is
	 * shown without fetching its stream info again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;


	/**
	 * True when the resource arrays describe a list that needs the playlist manager; it decides
	 * whether onStop saves the list and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * Set when the refresh spinner is requested before the options menu exists, so
	 * onCreateOptionsMenu can show it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; saved and restored with the instance
	 * state.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * Starts at -1 and is replaced by the default station id in onCreate; share text uses it to
	 * name the station when no track text exists.
	 */
	int stationId = -1;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; used to dismiss dialogs
	 * and show track info from task callbacks.
	 */
	private final Handler handler = new Handler();

	// Toggles the elapsed time view while playback is paused
	private BlinkHandler blinker = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips visibility, so the elapsed time blinks at the blinker's rate;
			// blinkVisible holds the visibility that the current run applies before being
			// inverted.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				} else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and reposts itself; when playback is no
	 * longer playing it simply does not repost, which ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the progress is still set to -1
					// while the text shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					} else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Without a seek bar the runnable is reposted on the time view instead.
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to the app's ServiceBinder and its reference unwrapped; the
			// checks below allow for a null service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioServiceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles playlists: if the service already plays the same list, this screen adopts
			// the service's instance so both share index and state; if the service has a missing
			// or empty list, it is handed this one.
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Autoplay starts only when it would not interrupt anything: the service is
				// stopped, or paused on a different list. Example: the service paused on this same
				// list gives canAutoPlay false, so reopening the screen does not restart the
				// track.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Pending requests are cleared whether or not they ran, so each fires at most once
				// per launch.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it, then
			// starts CacheUpdateTask; the task reads cacheService from the activity, so it must
			// start after that field is set.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio247768_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Radio247768.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-activity preferences that hold the list scroll state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		// 0xffffffff means no swatch colour, so the controls keep their background; the icon
		// colour is applied in every case.
		if (swatchColor != 0xffffffff)
		{
			controlsColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColor(iconColor);
	}

	/**
	 * Records the text in statusText even when the title view is missing, so it can be saved and
	 * restored; the view is looked up lazily because onStop and playTrack clear it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while the service plays this screen's list; otherwise the
		// play button shows, so at most one of the two is visible.
		boolean play = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the controls from the service, but does nothing unless the service plays this
	 * screen's playlist.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{

				// The title is written only when the view reference is null, as after onStop or
				// playTrack; otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && (timeCurrentView != null))
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Colours the play, pause and stop buttons and the title and time text. The foreground is the
	 * passed colour, or for 0xffffffff the toolbar theme's text colour; if the toolbar theme does
	 * not resolve, the previous foreground is kept.
	 */
	private void applyThemeColor(int foregroundColor)
	{
		// -1 means: derive the color from the toolbar theme
		if (foregroundColor == 0xffffffff)
		{
			int tbRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tbRes != 0)
			{
				this.foregroundColor = foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, tbRes));
			}
		} else
		{
			this.foregroundColor = foregroundColor;
		}

		this.accentColor = this.foregroundColor;
		// The accent starts as the foreground and is replaced by the toolbar theme's accent when
		// that theme resolves.
		int tbRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tbRes != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, tbRes), this.foregroundColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(this.foregroundColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(this.foregroundColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only when the playlist is expandable.
		if (playlistExpandable) AdManager.refresh();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio247768_activity_title);

		// Inflates the radio control layout into the stub; with -1 as inflated id the inflated
		// root keeps the id its own layout gives it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Button references are cached here and all of them dispatch through onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Row height does not depend on content, so the list can skip relayout when items change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultStationId(this);
		}

		boolean mustLoad;

		// Restores the track info dialog state and the title after recreation; a saved
		// trackInfoItem means a fetch was running, which sets mustLoad.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mustLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) mustLoad = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			mustLoad = false;
		}

		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is wanted only on a fresh launch not started from the notification; recreation
		// or a notification tap only reattaches to existing playback.
		autoPlayPending = ((savedInstanceState == null) && !isFromNotification);

		// If the manager is already loading, no new request is sent; the expandable flag is then
		// recomputed only on a fresh launch, and the spinner is shown again if an expand is
		// running.
		if (!Radio247768_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247768_track_types, R.array.Radio247768_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Allows a saved playlist up to one day old (86400000 ms); when the track info
				// state must be restored the maximum age is 0 instead.
				long maxAge = ((!showingTrackInfo && !mustLoad) ? 86400000L : 0L);

				// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
				// PlaylistManagerReceiver, which onStart registers.
				Intent loadIntent = new Intent("com.norrera.Radio247768.PlaylistManager.action.LOAD", null,
					this, Radio247768_PlaylistManager.class);
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247768_playlist.json");
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else
			{
				// A non-expandable list is built synchronously from the four parallel resource
				// arrays, with the same name, id, auto mode, shuffle and repeat that
				// startPlaylistLoad gives its expander.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio247768/radio_playlist_14";
				Playlist.PlaylistExpander filledExpander = playlistExpander.addTracks(this, R.array.Radio247768_track_files,
					R.array.Radio247768_track_titles, R.array.Radio247768_track_descriptions,
					R.array.Radio247768_track_types);
				filledExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.id = getClass().getName();
				playlist = filledExpander.build();
				setupPlaylistAdapter();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio247768_track_types, R.array.Radio247768_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio247768_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time; a null display leaves the field at -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// Passing 0xffffffff makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(0xffffffff);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is requested at most once between onStart and onStop, and the START intent
		// carries player type 3.
		boolean needAudio = !audioServiceBound && !bindRequested;

		if (needAudio)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered with LocalBroadcastManager only when absent, and
		// onStop unregisters and nulls it, so registrations never pile up.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
			filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
			filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
			filter.addAction("com.norrera.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norrera.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norrera.Radio247768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norrera.Radio247768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless a save is already running.
		if (playlistExpandable && !Radio247768_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// cancel(true) may interrupt the worker, and the task's loop also checks isCancelled
			// between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is needed even when only bindRequested is set, because bindService has already
		// been called.
		if (audioServiceBound || bindRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so the next lookups go through findViewById again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// The info fetch and the blinker are stopped before the activity goes away so neither
		// reaches its views afterwards.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Hands the list to the manager through its static current playlist before starting the SAVE
	 * action, which names Radio247768_playlist.json as the file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.norrera.Radio247768.PlaylistManager.action.SAVE", null,
			this, Radio247768_PlaylistManager.class);
		saveIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247768_playlist.json");
		Radio247768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The info dialog's scroll offset is written only while that dialog is showing; the other
		// track info strings are always written, possibly as null.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the list scroll and player state each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is shown as an always-visible action with the share icon, or removed from the
		// menu.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		// Play hands this screen's playlist to the service and asks it to play the playlist's
		// current index, or 0 when there is no playlist.
		if (id == R.id.play)
		{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent actionIntent = new Intent(audioService.getPlayAction(), null, Radio247768.this, audioService.getClass());
					actionIntent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
					startService(actionIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
			{
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
			}
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
					Intent actionIntent = new Intent(audioService.getStopAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
			}
		} else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than
			// SEQUENTIAL goes to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
			// from OFF when there is no playlist.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		} else if (id == R.id.prev)
		{
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local selection moves and the list is redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		} else if (id == R.id.next)
		{
				if (isPlayingCurrentPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getNextAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();

						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int id = menuItem.getItemId();
		if (id == R.id.refresh)
		{
			// Refresh saves the scroll position, then expands the playlist again from resources
			// and shows the spinner until PLAYLIST_EXPANDED or an expand error arrives.
			saveListState();
			startPlaylistLoad();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track)
		{
			// Only shows a message; the list is not scrolled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
		} else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle items do not set handled, so the superclass also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.share)
		{
			// Share text prefers the service's now-playing text plus the current item's url;
			// without a service track it uses the playlist's current item, and if all of that is
			// empty it names the station. Example: now-playing "Song" with a url item gives
			// listening_to("Song"), a space, then the uri.
			String sendText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
				{
					sendText = getString(R.string.listening_to, trackTitle);
				}


				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasUrl())
				{
					if (sendText.length() > 0) sendText += " ";
					sendText += track.uri;
				}
			} else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();
					sendText = buildNowPlayingText(track);
				}
			}

			if (sendText.length() == 0)
			{
				sendText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
			startActivity(shareIntent);

			handled = true;
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getStopAction(), null, Radio247768.this, audioService.getClass());
				startService(actionIntent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(menuItem); // to handle nav up

	}

	/**
	 * Builds share text from item metadata. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)". A web url is appended after a space. An item without a title
	 * uses its uri instead. The result is wrapped in the listening_to string, or is "" when empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				trackTitle = itemTitle;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean isAlbumValid = ((album != null) && (album.length() > 0));
				boolean isArtistValid = ((artist != null) && (artist.length() > 0));
				boolean isYearValid = ((year != null) && (year.length() > 0));

				// The present parts are joined with ", " inside one pair of parentheses; example:
				// only artist "B" and year "2001" give "Title (B, 2001)".
				if (isAlbumValid || isArtistValid || isYearValid)
				{
					trackTitle += " (";
					if (isAlbumValid)
					{
						trackTitle += album;
						if (isArtistValid)
						{
							trackTitle += ", " + artist;
						}
						if (isYearValid)
						{
							trackTitle += ", " + year;
						}
					} else if (isArtistValid)
					{
						trackTitle += artist;
						if (isYearValid)
						{
							trackTitle += ", " + year;
						}
					} else if (isYearValid)
					{
						trackTitle += year;
					}
					trackTitle += ')';
				}

				if (item.hasUrl())
				{
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += item.uri;
				}
			} else
			{
				// Without a title the bare uri is used and no url is appended.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Reuses one Toast so repeated mode changes replace the message instead of queueing; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the shuffle mode to this screen's list and to the service's list, which may be
	 * different objects, and stores it as PLAYLIST_MODE so getPlaylistMode and later loads pick it
	 * up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before a toast appears.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Repeat goes through the service's setter rather than its playlist field, then onto the local
	 * list and into REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info loads;
	 * both use the managed dialog API, so onPrepareDialog runs before each showDialog displays
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog(int i)
	{
		Dialog result = null;
		switch (i)
		{
			case 2:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear the flag, so the dialog state is saved as
							// closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the running fetch and removes
							// the dialog, so the next showDialog(3) creates it again.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});

					result = progressDialog;
				}
				break;
			default:
				result = super.onCreateDialog(i);
		}
		return result;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) // Track info dialog
		{
			// Each field follows one pattern: a non-empty value shows its heading, divider and
			// text, while a null or empty one hides all three.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText((trackTitle != null && (trackTitle.length() > 0)) ?
						trackTitle :
						getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0))
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0))
				{
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0))
				{
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
				{
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0))
				{
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Posting defers the scroll until the new text has been laid out,
						// restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else
				{
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) // Progress dialog while the track info loads
		{
			// Captured in a final local so the callbacks below keep the item even if trackInfoItem
			// changes later.
			final AudioItem gettingTrackInfo = trackInfoItem;
			if (gettingTrackInfo != null)
			{
				// Live streams are queried for stream info; other items get their tag metadata
				// from a bundled asset or through a fetch by uri.
				if (gettingTrackInfo.type.isLiveStream())
				{
					// A stream whose uri matches lastBadHtml is not fetched again and is shown
					// with empty info, giving just its title and description.
					if (differsFromLastBadHtml(gettingTrackInfo.uri))
					{
						trackInfoItem = gettingTrackInfo;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.InfoListener()
						{
							@Override
							public void onInfo(ShoutcastInfo info)
							{
								showTrackInfo(gettingTrackInfo, info);
							}

							@Override
							public void onError(String badHtml, int code)
							{
								// An error only records the bad response for the next attempt.
								lastBadHtml = badHtml;
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{ gettingTrackInfo.uri });
					} else
					{
						showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
					}
				} else
				{
					trackInfoItem = gettingTrackInfo;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// Passes the result on with the captured item, so it does not depend
							// on trackInfoItem at that moment.
							new TrackInfoReadyCallback(Radio247768.this, gettingTrackInfo).onTrackInfo(info);
						}

						public void onBadHtmlLoaded(String badHtml)
						{
							lastBadHtml = badHtml;
						}
					};

					if (gettingTrackInfo.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String audioFileName = gettingTrackInfo.uri;
							// Asset paths are relative to the playlist name used as folder;
							// example: name "Radio247768/radio_playlist_14" and uri "a.mp3" give
							// "Radio247768/radio_playlist_14/a.mp3".
							String folder = playlist != null ? playlist.name : null;
							if ((folder != null) && !"".equals(folder))
							{
								audioFileName = folder + "/" + audioFileName;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(audioFileName);
							assetTask.execute(new AssetFileDescriptor[]{ fd });
						} catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog removed; the removal is posted so it runs after
							// onPrepareDialog returns.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					} else
					{
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{ gettingTrackInfo.uri });
					}
				}
			} else
			{
				// With no item to query, the dialog is removed on a later pass of the message loop
				// instead of from inside onPrepareDialog.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns false for a null name, so a null uri is never fetched.
	 */
	private boolean differsFromLastBadHtml(String fileName)
	{
		return (fileName != null) && !fileName.equals(lastBadHtml);
	}



	/**
	 * May be called from a task callback: it clears the fetch state at once and posts the dialog
	 * work to the handler's thread. Artist, album and year are cleared because only stream fields
	 * are filled here.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String trackTitleText;
					String shoutcastInfo;
					// empty() is compared with ==, so only that instance counts as no info.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackTitleText = item.title;
						shoutcastInfo = "";
					} else
					{
						String br = System.getProperty("line.separator");

						// Example: title "Radio One" and song "X" give "Radio One", two line
						// separators, then "X"; an empty song title leaves just the item title.
						trackTitleText = (info.getSongTitle().length() > 0) ? (item.title + br + br + info.getSongTitle()) : item.title;

						// A status of 0 shows as offline and any other value as online, followed
						// by listener counts and bitrate on separate lines.
						shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
							getString(R.string.metadata_max_listeners, info.maxListeners) + br +
							getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackTitle = trackTitleText;
					trackShoutcast = shoutcastInfo;

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Each item carries the track index as its id and the action as its group; an id of -1
		// goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		switch (group)
		{
			case 1: // Ringtone
				// Each sound action is ignored unless its allow flag is set; without settings
				// write access the user is first sent to the system screen, and onActivityResult
				// resumes the request.
				if (!ringtoneAllowed) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(1, trackIndex);
				} else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2: // Notification sound
				if (!notificationAllowed) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(2, trackIndex);
				} else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3: // Alarm sound
				if (!alarmAllowed) break;
				if (canWriteSettings())
				{
					setRingtoneWithPermission(3, trackIndex);
				} else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4: // Share
				// Shares the chosen item's text, falling back to the station name when the item
				// yields none.
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String trackTitle = buildNowPlayingText(item);
							if (trackTitle.length() == 0)
							{
								trackTitle = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			case 6: // TrackInfo
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// The item is stored before showDialog so onPrepareDialog for dialog 3 can
						// start the matching fetch.
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isDownloadable())
					{
						if (!item.type.isLiveStream())
						{
							// Builds a PLAY intent for this track, with the playlist id, the
							// manager's action prefix and a pending LOAD intent for the playlist,
							// and wraps it in a PendingIntent handed to the cache with the
							// autoplay flag; separate request codes keep the two PendingIntents
							// distinct.
							int startDownloadRequestCode = IdGenerator.next();
							String title = item.title;
							Intent playIntent = new Intent("com.norrera.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
							if (playlist != null)
							{
								playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
								Radio247768_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.norrera.extra.TITLE", title);
							}
							Intent loadIntent = Radio247768_PlaylistManager.createLoadIntent(this, "Radio247768_playlist.json");
							playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, startDownloadRequestCode, playIntent, 0);
							if (autoplayIntent != null)
							{
								// The bound cache service is called directly when present;
								// otherwise it is started with a DOWNLOAD intent carrying the same
								// uri and autoplay data.
								if (cacheService != null)
								{
									cacheService.startDownload(item.uri, false, true, autoplayIntent);
								} else
								{
									Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isDownloadable())
					{
						// Live streams and items that are not downloadable are skipped without a
						// message.
						if (!item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri);
							} else
							{
								Intent intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norrera.extra.FROM_URI", item.uri);
								intent.putExtra("com.norrera.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Both groups play the chosen track.
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause this Track
			{
				// Pause and stop act only when the service plays this list and the chosen track is
				// its current one; otherwise nothing is sent.
				boolean playingCurrentTrack = (audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingCurrentTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			}
			case 17: // Stop this Track
			{
				boolean playingCurrentTrack = (audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingCurrentTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent actionIntent = new Intent(audioService.getStopAction(), null, Radio247768.this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			}
			case 18:
			{
				// Resets the track's saved progress to 0; for the current track the service also
				// resets its position. The list is redrawn only when something was reset.
				if ((audioService != null) && (playlist != null))
				{
					boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					boolean scrollImmediately = false;
					if (playingCurrentTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetTrack();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						scrollImmediately = true;
					} else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						scrollImmediately = true;
					}
					if (scrollImmediately)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Deletes the cached file through the bound service, or by starting the
						// cache service with a DELETE intent when not bound.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
						} else
						{
							Intent intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norrera.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;


			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio247768_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, on a worker thread, and redraws the list once if any record changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio247768 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean needNotify = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				boolean verifyCache = CachePreferences.isCacheEnabled();
				boolean startPendingDownloads = CachePreferences.isAutoDownload();

				if (activity.audioService != null)
				{
					boolean isPlaylistPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list plays, current is the empty item, so no item here counts
					// as current.
					AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String itemFile = item.uri;
						boolean isCurrent = item.isSameAs(current);

						if (activity.cacheService.containsItem(itemFile))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemFile);
							// A record flagged downloaded whose file is missing loses the flag;
							// with cache verification off cacheFileExists is false, so the flag is
							// cleared for every downloaded record.
							if (cacheItem.downloaded)
							{
								boolean cacheFileExists = verifyCache && (activity.cacheService != null) && (cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

								if (!cacheFileExists)
								{
									activity.cacheService.setItemDownloaded(itemFile, false);
									needNotify = true;
								}
							} else
							{
								// A record in the DOWNLOADED state without the flag gets the flag
								// when its file exists, and falls back to NONE otherwise.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = verifyCache && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (cacheFileExists)
									{
										activity.cacheService.setItemDownloaded(itemFile, true);
									} else
									{
										activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// With auto download on, queued items that are downloadable and not
							// live streams are started; PLAYING or STREAMING records for items
							// that are not the current one are set to STOPPED.
							if (startPendingDownloads && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
									(!isPlaylistPlaying || !isCurrent))
								{
									activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
						}

						// The current item's record then mirrors the service: STREAMING or PLAYING
						// while it plays, PAUSED when paused, and untouched when stopped.
						if (isPlaylistPlaying && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.STREAMING);
								} else
								{
									activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.PLAYING);
								}
								needNotify = true;
							} else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.PAUSED);
								needNotify = true;
							}
						}
					}
				} else
				{
					// Without a service only the file checks run and playback states are left as
					// they are.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String itemFile = item.uri;

						if (activity.cacheService.containsItem(itemFile))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemFile);
							if (cacheItem.downloaded)
							{
								boolean cacheFileExists = verifyCache && (activity.cacheService != null) && (cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

								if (!cacheFileExists)
								{
									activity.cacheService.setItemDownloaded(itemFile, false);
									needNotify = true;
								}
							} else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = verifyCache && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (cacheFileExists)
									{
										activity.cacheService.setItemDownloaded(itemFile, true);
									} else
									{
										activity.cacheService.setItemStatus(itemFile, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
							}
						}
					}
				}
			} else if (playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return needNotify;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean needNotify)
		{
			// Results of a cancelled run are dropped.
			if (!isCancelled())
			{
				if (needNotify && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Second stage after settings access: checks the external storage write permission. The menu
	 * group (1 to 3) doubles as the permission request code and is mapped to 1, 2 or 4 for the
	 * service, the values getRingtoneTypeName accepts.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTarget = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal an explanation is shown first; OK requests the permission,
			// and any other answer or a cancel forgets the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio247768.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionTarget = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTarget = -1;
						}
					});
			} else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else
		{
			switch (ringtoneType)
			{
				case 1:
					startSetRingtoneService(trackIndex, 1);
					break;
				case 2:
					startSetRingtoneService(trackIndex, 2);
					break;
				case 3:
					// The alarm group 3 is sent as type 4.
					startSetRingtoneService(trackIndex, 4);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTarget = -1;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// The request code is the menu group and permissionTarget supplies the track index; the
		// pending state is cleared afterwards in every case.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{

					startSetRingtoneService(permissionTarget, 1);
				}

				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{

					startSetRingtoneService(permissionTarget, 2);
				}

				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{

					startSetRingtoneService(permissionTarget, 4);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTarget = -1;

	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the return comes to
	 * onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTarget = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.norrera"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTarget = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTarget = -1;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// On return from the settings screen, the stored request is retried if access is now
			// granted, which moves on to the storage permission check; otherwise it is forgotten.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTarget != -1))
				{
					setRingtoneWithPermission(permissionRequestCode, permissionTarget);
				}
			} else
			{
				permissionRequestCode = -1;
				permissionTarget = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts SetRingtoneService only with mounted external storage, a playlist, a valid index, an
	 * item that is not a live stream, and for ringtones a phone-capable device; the playlist name
	 * goes along as the audio folder.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
						setRingtoneIntent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Takes the service type (1, 2 or 4), not the menu group; any other value throws.
		switch (ringtoneType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as no phone.
		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its list, restores the saved scroll,
	 * then consumes autoplay if the service is already bound.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio247768));
		} else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as onServiceConnected: autoplay starts only when the service is
				// stopped or paused on a different list.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrack(0);
				}
			} else
			{
					// With neither request pending the method returns before clearing
					// autoPlayPending.
					return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Carries the service's position over to a freshly loaded copy of the same playlist, then
	 * makes that copy the service's list. Example: the service list at index 4 whose item matches
	 * the service's current item sets the new list to 4; if it no longer matches, the item is
	 * searched by identity, then by uri.
	 */
	private void merge(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches((Object)this.playlist))
				{
					// A different playlist returns early, leaving the service's list in place.
					if (!serviceList.isSamePlaylist(playlist))
					{
						return;
					}

					int serviceIndex = serviceList.getCurrentIndex();
					if ((serviceIndex == -1) || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceIndex = playlist.indexOf(serviceItem);
							if (serviceIndex == -1)
							{
								serviceIndex = playlist.indexOfUri(serviceItem.uri);
							}
						} else
						{
							serviceIndex = -1;
						}
					}

					// An index that was not found (-1) or is out of range leaves the new list's
					// index unchanged.
					if (playlist.isValidIndex(serviceIndex))
					{
						playlist.setCurrentIndex(serviceIndex);
					}
				}

				// The playback state is copied whether or not the index was carried over.
				playlist.playbackState = audioService.getState();
			}

			// Also reached when the service has no playlist, which then receives this one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the selection, then asks the service to play the index if the adapter has an item
	 * there. The title view reference is cleared so updatePlaybackUi writes the title again; if
	 * the service is not bound, the same intent is used to bind.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter tmpAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (tmpAdapter == null) ? null : (AudioItem)tmpAdapter.getItem(trackIndex);
		if ((item != null) && (audioService != null))
		{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null,
					Radio247768.this, audioService.getClass());
				startIntent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				trackTitleView = null;
				if (!audioServiceBound)
				{
					bindRequested = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else
				{
					updatePlaybackUi();
				}
		}
	}

	@Override
	public void onTrackSelected(int trackIndex)
	{
		// Negative indices from the adapter are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void restoreListScroll()
	{
		// Reads listIndex from the activity's own preferences, written by saveListState; the
		// default 0 is the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Group ids match the cases in onContextItemSelected, and each item id is the track index.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone-capable device.
		if (ringtoneAllowed && isPhoneCapable())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2,
				trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3,
				trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Replaces the refresh item with a progress view; before the menu exists it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// Restores the plain refresh icon and drops any pending spinner request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when a service is bound and plays the same list; it guards most playback UI
	 * updates.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Seeds the manager's current playlist with a list built without adding tracks but carrying
	 * the same name, id and modes, then asks it to expand the tracks from the four resource arrays
	 * and save the result; the outcome returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void startPlaylistLoad()
	{
		Intent expandIntent = new Intent("com.norrera.Radio247768.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio247768_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio247768/radio_playlist_14";
		playlistExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio247768_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247768_track_files);
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247768_track_titles);
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247768_track_descriptions);
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247768_track_types);
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247768_playlist.json");
		expandIntent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();

	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Prefers the saved PLAYLIST_MODE, then the current list's mode, then the service's, then
		// SEQUENTIAL; a saved name matching no constant makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Save the first fully visible row
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, such as for an empty list, and is stored
			// as 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// playerState and currentTrack are written with the scroll; playbackState
						// must be non-null here or name() throws.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
}
