/*
 * Drives a radio screen that lists a station playlist, sends play, pause, stop and track commands
 * to AudioService through start intents, and mirrors the service's state back into the track
 * title, time text and play/pause buttons. In onStart it binds AudioService and AudioCacheService
 * and registers local receivers for service, ringtone and playlist-manager broadcasts, and onStop
 * saves the playlist, unbinds and unregisters them. The playlist is either built at once from
 * packaged resource arrays or, when expandable, loaded or expanded by Radio266451_PlaylistManager
 * and delivered later through PlaylistManagerReceiver. Track info is fetched in the background
 * behind managed dialog 3 and shown in dialog 2. Sound-setting actions pass through a
 * write-settings step and a storage permission step before SetRingtoneService is started.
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

import com.norrera.AudioService.PlaybackState;
import com.norrera.Playlist.AdvanceMode;
import com.norrera.Playlist.AutoMode;
import com.norrera.Playlist.PlaylistExpander;
import com.norrera.Playlist.RepeatMode;
import com.norrera.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and the adapter's select and context-menu
 * callbacks, so TrackListAdapter rows created in refreshAdapter report taps and long presses back
 * here.
 */
public class Radio266451 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();	///< Helper for getting parent activity info

	/**
	 * Stays -1 until onCreate replaces it with StationNames' default id; the share actions use it
	 * to name the station when no track text can be built.
	 */
	int stationId = -1;

	/**
	 * Replaced wholesale when the audio service already holds the same playlist on connect, and
	 * when the playlist manager reports a load or expansion; play, share and ringtone actions read
	 * items from whichever instance is current.
	 */
	private Playlist playlist;
	/**
	 * The background lookup feeding the track info dialog; set in onPrepareDialog, cancelled when
	 * the progress dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo
	 * when results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Saved and restored under the key "LastBad7Html"; a live stream whose uri equals it skips the
	 * stream lookup and shows empty stream info straight away.
	 */
	volatile String lastBadUrl;
	/**
	 * Sound request in flight: 1 ringtone, 2 notification, 3 alarm, matching the context-menu
	 * group ids and the permission request codes; -1 means none. Kept with pendingTrackIndex
	 * across the permission prompt or the write-settings screen and reset once the result is
	 * handled or the prompt is refused.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True while dialog 2 is up; saved in the bundle so onPrepareDialog refills the dialog after
	 * recreation, and it makes onCreate ask the manager for a zero cache age.
	 */
	boolean showingTrackInfo;
	/**
	 * Started each time the cache service connects and cancelled in onStop alongside the
	 * unbinding.
	 */
	private CacheSyncTask cacheTask;
	private PendingCallback pendingLoader;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver is registered in onStart only while its field is null and set back to null
	 * after unregistering in onStop, so a null field means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Looked up lazily by setTrackTitle; set to null in playTrack and onStop, and
	 * updateNowPlayingUi only rewrites the title while it is null.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton stopButton;
	/**
	 * Looked up only in the Stopped branch of the state receiver and dropped in onStop; while it
	 * is null the progress code updates just the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredPlayer = PlayerType.STREAM;
	
	/**
	 * Created on first use and reused, so a new message replaces the text of the one showing
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * Defaults used until applyToolbarColors runs at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int textColor = 0xDFffffff;
	private int tintColor = 0xDFffffff;
	
	/**
	 * serviceBound is set in onServiceConnected, serviceBinding as soon as bindService is
	 * requested. onStart checks both so a pending connection is not bound twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Track info dialog contents */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState while the
	 * dialog shows, restored in onCreate with 0 as default, and reset to 0 whenever fresh info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in dialog 2; each section is hidden when its string is null or empty. They
	 * travel through the instance bundle so a recreated dialog can be refilled without a new
	 * lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; stored as a Parcelable so that after recreation the
	 * restored progress dialog's onPrepareDialog starts the lookup again. Its presence in the
	 * bundle also sets gotPendingLoader in onCreate.
	 */
	AudioItem pendingItem;

	/**
	 * Context-menu entries for ringtone, notification and alarm sounds are added only while the
	 * matching flag is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Below Build.VERSION_CODES.M no runtime grant is needed to write system settings, so true is
	 * returned; from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Returns true when the service is missing; only a reported PHONE_TYPE_NONE counts as no
	 * telephony. It gates the ringtone menu entry and the ringtone type in startSetRingtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager systemService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		/*
		 * If we have a valid service, test the phone type.
		 * If it's PHONE_TYPE_NONE, then there's no supported telephony network.
		 */
		if (systemService != null && systemService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		return true;
	}
	private boolean canShare = true;  ///< Whether tracks can be shared
	private boolean showShareAction = true;  ///< Whether share action should show
	
	///<! The currently playing audio service.
	private AudioService audioService;
	
	///<! The cache service.
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again on connection, so onStop only
	 * unbinds a binding that was accepted.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Make "current time" blink */ 
	private BlinkHandler blinker = new BlinkHandler(new Runnable()
	{
		// Toggles the time text between visible and invisible on each tick while paused;
		// blinkVisible starts false, so the first tick hides the text. The state receiver stops it
		// and forces the view visible on Preparing, Playing and Stopped.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility to apply on the next blink tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;

	/** Update player progress and time */
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position and shows it, with -1 meaning no position and showing "0:00".
		// It reposts itself one second later only while the service reports playing, so the loop
		// ends by itself once playback stops or pauses. It posts on the seek bar when one is
		// known, otherwise on the time view.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Created on the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run on that thread, where showDialog and removeDialog are called.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; saved across
	 * recreation and compared with the no_track string to decide whether a stopped player should
	 * blank the title.
	 */
	private	String	statusText;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio266451_activity_title);
	}

	/** Name of the analytics event for this activity. */
	private static String getEventName()
	{
		// Lower-cases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	///<! The rotation when the activity was created.
	private int initialRotation = -1;

	/**
	 * From the "AutoPlayTrack" intent extra, -1 when absent. Consumed, played or not, by whichever
	 * of onServiceConnected and refreshAdapter first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;  ///<! Track index to autoplay
	private boolean autoPlayOnStart;  ///<! Whether to auto play track zero on start
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;  ///<! Whether we are retaining our instance
	/**
	 * Decides whether onStop saves the playlist and onRestart refreshes ads; restored from the
	 * bundle after recreation.
	 */
	private boolean playlistExpandable;  ///<! Whether our playlist is a dynamically-expandable one
	/**
	 * Keeps the Refresh item in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;

	/** Menu item for Refresh, if present */
	private MenuItem refreshMenuItem;
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Controls are inflated and wired first, then saved state and intent extras are read, and only
	 * then is the playlist source chosen, because refreshAdapter reads the autoplay fields taken
	 * from the extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar title
		setToolbarTitle(R.string.Radio266451_activity_title);

		/* Get the controls */
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// Swaps the stub's layout for radio_controls; passing -1, View.NO_ID, leaves the
			// inflated root with the id from its own layout.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if its field is still null, and a missing button is simply
		// not wired.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes do not alter the RecyclerView's own size, so it can skip a
		// full relayout on updates.
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation of this instance fills in the default station.
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultStationId(this);
		}

		// Becomes true when the bundle still holds an item whose info was being fetched; that
		// zeroes the cache age requested below.
		boolean gotPendingLoader = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gotPendingLoader = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Shows the last status text again at once instead of waiting for the service to
			// report.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Refresh state is restored so the spinner and the Refresh item survive recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		/* Get any extra info we were sent */
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no explicit track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is offered only on a fresh launch: a recreation with a bundle, or a tap from
		// the playback notification, leaves current playback alone.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the playlist manager is loading, do nothing, otherwise check to see whether we built-in tracks
		if (!Radio266451_PlaylistManager.isLoading(this))
		{
			// Determine whether we are expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio266451_track_types, R.array.Radio266451_track_files);
			// Expandable playlists are loaded from the saved JSON by the manager, and the Refresh
			// action is enabled for them.
			if (playlistExpandable)
			{
				// Ask the playlist manager to load our saved playlist
				needRefreshAction = true;
				
				// Max age is zero when track info is pending or showing
				long cacheLifetimeMilliSecs = gotPendingLoader || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the value goes to the manager as
				// MAX_AGE_MILLISECS.
				Intent loadIntent = new Intent("com.norrera.Radio266451.PlaylistManager.action.LOAD", null, this, Radio266451_PlaylistManager.class);
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266451_playlist.json");
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLifetimeMilliSecs);
				startService(loadIntent);
			}
			else
			{
		        // Expand packaged playlist
		        PlaylistExpander expander = new PlaylistExpander(this);
		        // Built synchronously from the packaged arrays. audioService is still null here
		        // because binding starts in onStart, so refreshAdapter only shows the list and
		        // autoplay waits for onServiceConnected.
		        expander.name = "Radio266451/radio_playlist_6";
		        // Expand into our final playlist object
		        PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio266451_track_files,
		        			R.array.Radio266451_track_titles, R.array.Radio266451_track_descriptions,
		        			R.array.Radio266451_track_types);

		        // Set data needed to access the assets, and the final playlist
		        trackExpander.autoMode = AutoMode.AUTOMATIC;
		        // Shuffle mode comes from saved preferences first, then from any existing playlist
		        // or service.
		        trackExpander.shuffleMode = getPlaybackMode();
		        trackExpander.repeatMode = RepeatMode.OFF;
		        trackExpander.id = getClass().getName();
		        playlist = trackExpander.build();

		        refreshAdapter();
			}
		}
		else
		{
			// If we have no previous playlist, we are on-the-fly expandable
			if (savedInstanceState == null)
			{
				// This branch runs while the manager is already loading, so the playlist arrives
				// later through PLAYLIST_LOADED. Only a first launch decides expandability here;
				// after recreation the flags restored from the bundle stand.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio266451_track_types, R.array.Radio266451_track_files);
			}
			
			// Also check here whether we've got an expand in progress, so we can show refresh progress
			if (Radio266451_PlaylistManager.isExpanding(this))
			{
				// No menu exists yet during onCreate, so this only sets startProgressWhenReady for
				// onCreateOptionsMenu to act on.
				startRefreshProgress();
			}
		}

		// Set audio volume keys to appropriate stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Load the content ad */
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		/* Check initial rotation */
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
		
		/* Set the initial-state colours */
		applyToolbarColors(-1);
	}

	/** Set up this activity based on the colour being used on the toolbar.
	 *  Called initially with -1 for the theme's default colour, and later
	 *  from onToolbarSwatchReady.
	 * 
	 * @param newTextColor text colour to use, or -1 for the toolbar theme's default
	 */
	private void applyToolbarColors(int newTextColor)
	{
		// With -1 the theme's text colour is used when toolbar_theme resolves; if it resolves to
		// 0, textColor keeps its previous value. tintColor starts equal to textColor and becomes
		// the theme accent when a theme exists.
		if (newTextColor == -1)
		{
			// If no explicit text colour is set, get the current toolbar theme and default text colour
			int newThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (newThemeId != 0)
			{
				newTextColor = textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, newThemeId));
			}
		}
		else
		{
			textColor = newTextColor;
		}
		tintColor = textColor;

		int newThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (newThemeId != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, newThemeId), textColor);
		}
		
        // Views are looked up afresh by id; the local trackTitleView and stopButton here shadow
        // the fields and leave them untouched.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
        	// SRC_IN keeps each icon's shape and alpha while replacing its colour with textColor.
        	playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
        	pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
        	trackTitleView.setTextColor(textColor);
        }
        
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null)
        {
        	timeTextView.setTextColor(textColor);
        }
        
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
        	stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Keys written here must match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save pending info in case we get destroyed during lookup
		if (pendingItem != null)
		{
			// Only written while a lookup is pending; its absence leaves gotPendingLoader false
			// after restore.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If we're showing track info, save dialog's scrollpos too
		if (showingTrackInfo && trackInfoView != null)
		{
			// The offset is read from the live dialog only while it shows; otherwise no offset is
			// saved and onCreate falls back to 0.
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save current refresh state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save current status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Managed-dialog factory: id 2 is the track info dialog and id 3 the indeterminate progress
	 * shown during a lookup. A managed dialog is built once per id and reused until removeDialog,
	 * so content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 2: // TrackInfo dialog
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text views
			// and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// OK and cancel both clear the flag, so a later save no
										// longer asks for the dialog to be refilled or for a zero
										// cache age.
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
			
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface progressDialog)
				{
					// Cancelling while a lookup runs stops the task, forgets the item so it is not
					// saved, and removes dialog 3 so the next showDialog(3) builds a fresh one.
					// With no task running the dialog just closes.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Runs on every showDialog and when managed dialogs are restored after recreation, so it both
	 * refreshes dialog 2 from the stored strings and, for dialog 3, starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2: // TrackInfo dialog
			// Filled only while the flag is set and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set fields from current track info
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each optional section is a heading, a divider line and a text view, shown
				// together when the string is non-empty and all hidden otherwise; the same pattern
				// repeats for artist, album, year, stream info and description.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; the offset is the restored trackInfoScrollY, or 0 for freshly
						// shown info.
						if (scrollView != null)
						{
							// Scroll to previous scrollY position in case we're restoring the dialog after activity recreation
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
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3: // Getting track info
			// In case activity was recreated...
			if (pendingItem != null)
			{
				// A restored dialog 3 restarts the lookup for the saved item; each branch records
				// its task in infoTask so cancel and onDestroy can stop it.
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream())  // Is it a live stream?
				{
					// Stream info is fetched only when the uri differs from lastBadUrl; a null uri
					// or one equal to it shows the dialog with empty stream info.
					if (isNewBadUrl(item.uri))
					{
						// Record pending item in case we're destroyed whilst we're running
						pendingItem = item;

						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio266451StreamInfoListener(this, item));
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Record pending item in case we're destroyed whilst we're running
					pendingItem = item;

					// Packaged assets are opened as file descriptors inside the playlist's folder.
					// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
					// folder uses "a.mp3" alone.
					if (item.isAsset())
					{
						// Or get the asset info
						AssetInfoTask assetInfoTask = new AssetInfoTask(new Radio266451TrackInfoCallback(this, item));
						infoTask = assetInfoTask;
						try
						{
							String assetFilename = item.uri;
							String assetFolder = playlist != null ? playlist.name : null;
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + '/' + assetFilename : assetFilename;
							assetInfoTask.execute(getAssets().openFd(assetPath));
							// Returning keeps pendingItem and infoTask set until the callback
							// reports; only the failure path below clears them.
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// When the asset cannot be opened, the lookup state is cleared and
						// Radio266451ShowTrackInfoRunnable is posted with the item instead.
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio266451ShowTrackInfoRunnable(this, item));
						}
					}
					else
					{
						// Items that are neither live streams nor assets have their metadata
						// fetched from their uri in the background.
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Radio266451TrackInfoCallback(this, item));
						infoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Dialog 3 shown with no pending item posts the error runnable instead of starting
				// a lookup.
				if (handler != null)
				{
					handler.post(new Radio266451TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/** Fills the track info fields from the given item and stream info. */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// With real stream info (non-null and not the ShoutcastInfo.empty() instance, compared by
		// identity) the current song goes below the item title, and the stream text lists status,
		// current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album
		// and year are blanked so those sections hide. Example: title "Jazz" and song "Blue" with
		// a "\n" separator give "Jazz\n\nBlue"; an empty song leaves "Jazz".
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// A status of 0 reads as offline, any other value as online.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Replaces the progress dialog with the track info dialog. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Callable from lookup callbacks: lookup state is cleared at once, and the dialog swap is
		// posted to handler, which removes progress dialog 3, stores the text, resets the scroll
		// to the top, sets the flag and shows dialog 2.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadUrl; while lastBadUrl is null, any
	 * non-null url counts as new.
	 */
	private boolean isNewBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}
	
	/** Event handler for clicks on buttons
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
	{
		// Play, pause and stop act only while the service is bound; otherwise the click does
		// nothing. Previous and next go to the service when it plays our playlist, else they move
		// the local current index and redraw the list, with a toast when there is no playlist.
		int viewId;
		if (view != null)
		{
			viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					// 3 is the player type this activity sets on the service and sends as
					// PLAYER_TYPE in every play intent; the index sent is the playlist's current
					// one, or 0 with no playlist.
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
					startService(audioIntent);

					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
					
					return;
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
					
					return;
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
					return;
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
					return;
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
				if (getPlaybackMode() == ShuffleMode.SEQUENTIAL)
				{
					setPlaybackMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
				// counts as OFF and moves to ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/*
	 * Option menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Refresh stays only when needRefreshAction is set, and its item is kept in
		// refreshMenuItem so the spinner can be attached. A spinner requested before the menu
		// existed is started here, which clears startProgressWhenReady once the item is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (!showShareAction)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareAction != null)
    		{
    			shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareAction.setIcon(R.drawable.ic_share_black_24dp);
    		}
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Inflater and menu go to the base class's three-argument overload, with false as the last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for actions fully handled here; otherwise the base class also sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, and refreshAdapter restores it when the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// Repeat choices need a playlist; without one they fall through to the base class.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
		{
			// Share text order: the service's now-playing text (unless it equals no_track)
			// followed by the current item's URL, then the local current item through
			// buildNowPlayingText, then the station name. Example: now-playing "Song" and uri "U"
			// give listening_to("Song") + " U".
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			// Shuffle choices report false, so the base class also receives them after the mode is
			// stored.
			setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaybackMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				// Counted as handled even when no service is bound.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Use delayed ad loading if we can re-expand our list quickly.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// The list position is saved on every pause so restoreScrollPosition can return to it.
		super.onPause();
		
    	// Save list position
    	saveListState();
    	
		// Cleared here and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * When state is saved for recreation, onSaveInstanceState has already written pendingItem
	 * before this runs, so clearing it here does not stop a recreated activity from restarting the
	 * lookup. Unbinding happened in onStop; only the reference is released here.
	 */
	@Override
	public void onDestroy()
	{
		// Clean up audio service info, and stop getting track info
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * The shared file "com.norrera.AudioActivity" holds PLAYLIST_MODE and REPEAT_MODE;
	 * getPreferences, used for the list position, is a separate file private to this activity
	 * class.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Scrolls to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    	// Restore list position
		if (sharedPrefs != null)
    	{
			int index = sharedPrefs.getInt("listIndex", 0);
	    	if (layoutManager != null)
	    	{
	    		layoutManager.scrollToPosition(index);
	    	}
    	}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playback state name and
	 * current index when a playlist exists; commit writes synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null)	
    	{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
    	}
	}
	
	/**
	 * Adopts the service's playlist instance when it already holds a non-empty copy of the same
	 * playlist, so index and state are shared with the service; when it holds none or an empty
	 * one, ours is handed over. A different non-empty playlist is left playing. Autoplay then runs
	 * once: an explicit AutoPlayTrack wins over track 0, and both are cleared whether or not
	 * playback started.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; 
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// The UI is refreshed first, and the time text starts blinking if the service is
			// paused on our playlist.
			updateNowPlayingUi();
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							// Update the currently-playing view
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								TrackListAdapter listAdapter = (TrackListAdapter)adapter;
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					
					// Autoplay may start only when the service is stopped, or paused on a
					// different playlist; a paused copy of ours is left for the user to resume.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						if (canAutoPlay)
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceBinding stays set after connecting and disconnecting, so onStop still
			// unbinds.
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared cache "audio_cache.dat" is selected, "Radio266451_cache.dat" is merged
	 * into it and deleted, and a CacheSyncTask reconciles the playlist items with it in the
	 * background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; 
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio266451_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and both service fields through this reference.
			cacheTask.activity = Radio266451.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};
	
	/**
	 * Binds both services, registers the three receivers and refreshes the now-playing views;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Set player type to use based on preference
		preferredPlayer = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// Marked before binding so a second onStart does not bind again while the connection
			// is pending.
			serviceBinding = true;
			Intent audioIntent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
			// The START intent carries player type 3, like the other intents this activity sends
			// to the service.
			audioIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Holds bindService's return value, so a rejected bind is not unbound in onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Set up broadcast handler for playlist/state change...
		if (audioServiceReceiver == null)
		{
			// Create and register receiver for audioService-state-changed broadcasts
			IntentFilter broadcastFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.norrera.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Registered through LocalBroadcastManager, so only broadcasts sent inside this
				// process reach them.
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			// Create and register receiver for ringtone-set broadcasts
			IntentFilter broadcastFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.norrera.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.norrera.Radio266451.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}
		
		// Uses whatever audioService reference survived onStop, since only onDestroy clears it; on
		// a first start it is null and nothing changes until the connection callback.
		updateNowPlayingUi();
	}
	
	/**
	 * An expandable playlist is saved on each stop unless the manager is already saving.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

    	// Save playlist
    	if (playlistExpandable)
    	{
        	if (!Radio266451_PlaylistManager.isSaving(this))
        	{
        		savePlaylist();
        	}
    	}
    	
		// The sync task is cancelled before unbinding the cache service it reads.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A requested binding is registered at once, so it is unbound whether or not it has
		// connected yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
	    if (audioServiceReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next start looks them up again; a null trackTitleView
		// also lets updateNowPlayingUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner and clears any pending start.
		stopRefreshProgress();
	}

	/**
	 * Start the audio service playing the track at the given index.
	 *
	 * @param index index of track to play
	 */
	private void playTrack(int index)
	{
		// Sets the local current index, then reads the item through the adapter; without an
		// adapter or an item at that row nothing is sent. With the service bound it gets our
		// playlist and a PLAY intent for the index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null)
		{
			TrackListAdapter listAdapter = (TrackListAdapter)adapter;
			playItem = (AudioItem)listAdapter.getItem(index);
		}
		if (playItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.norrera.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Clearing the cached title view makes updateNowPlayingUi write the title for the
				// new track.
				trackTitleView = null;

				// Bind to service if not already bound
				if (!serviceBound)
				{
					// When not yet connected, the service is bound with the same play intent and
					// the connection callback refreshes the UI.
					serviceBinding = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingUi();
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int rowNo)
	{
		// the variable rowNo contains the selected row number
		if (rowNo >= 0)
		{
			// Only non-negative rows are played.
			playTrack(rowNo);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is kept even if no title view exists, so it is saved and restored with the
		// instance.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String format)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(format);
		}
	}

	/** Whether the audio service is playing our playlist. */
	private boolean isPlayingPlaylist()
	{
		// Playlists are compared with Playlist.isSamePlaylist, not by reference; false when either
		// side is missing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Refresh track title, time and play/pause buttons from the audio service. */
	private void updateNowPlayingUi()
	{
		// Does nothing unless the service plays our playlist. The title is written only while the
		// cached view is null, so a title set by broadcasts is not overwritten on each refresh,
		// and the one-second progress loop starts only while playing.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			// Passing isPlaying shows Pause while playing and Play otherwise.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Builds the "listening to" text for sharing a track. */
	private String buildNowPlayingText(AudioItem item)
	{
		// Forms "title (artist, album, year)" from the non-empty parts, appends the URL after a
		// space when the item has one, and wraps the result in listening_to. Examples: artist "A"
		// and year "Y" give "T (A, Y)"; album "B" alone gives "T (B)"; no details give "T". A null
		// item, or no title and no uri, returns "".
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// An item with no title falls back to its uri alone. A non-empty result is wrapped
				// in the listening_to text, and an empty one is returned as is.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Applied to both our playlist and the service's, then stored as the enum name under
	 * PLAYLIST_MODE, which getPlaybackMode reads back. A null or empty message shows no toast, and
	 * the menu path passes null.
	 */
	private void setPlaybackMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode rather than by editing its playlist; the mode is
	 * stored as its enum name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row index; onContextItemSelected decodes both. An invalid index
	 * leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Items with id -1 go straight to the base class. Otherwise the group picks the action and the
	 * item id is the row; every listed group returns true even when its preconditions fail and
	 * nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int viewId = item.getItemId();
		if (viewId != -1)
		{
			viewId = item.getGroupId();
			int index = item.getItemId();
			Intent intent = null;
			switch (viewId)
			{
			case 1: // Ringtone
				// Sound groups 1 to 3 need write-settings access first; without it the settings
				// screen is requested, and onActivityResult continues to the storage permission
				// step.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
				
			case 2: // Notification sound
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
				
			case 3: // Alarm sound
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
				
			case 4: // Share
				if (canShare)
				{
					String shareText = "";
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							shareText = buildNowPlayingText(track);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();						
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
				
			// The item is parked in pendingItem and dialog 3 is shown; its onPrepareDialog starts
			// the lookup.
			case 6: // View track info
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
				
			case 14:
			case 15: // Play track
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Builds a PLAY intent for the row wrapped in a service PendingIntent and passes it
			// with the download request, directly to a bound cache service or through a DOWNLOAD
			// intent with AUTOPLAY true. A nested PendingIntent wraps the manager's load intent
			// for the playlist file. Live streams and non-downloadable items are skipped.
			case 11: // Download and play track
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// Fresh request codes from IdGenerator.next keep each download's
						// PendingIntents distinct, since with flags 0 a matching existing
						// PendingIntent would be returned with its old extras.
						int notificationId = IdGenerator.next();

						Playlist playlistCopy = playlist;
						String trackTitle = item1.title;
						Intent resumeIntent = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
						resumeIntent.putExtra("com.norrera.extra.TRACK_INDEX", index);
						resumeIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null)
						{
							resumeIntent.putExtra("com.norrera.extra.PLAYLIST_ID", playlistCopy.id);
						}
						resumeIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio266451_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							resumeIntent.putExtra("com.norrera.extra.TITLE", trackTitle);
						}
						Intent saveIntent = Radio266451_PlaylistManager.createLoadIntent(this, "Radio266451_playlist.json");
						resumeIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), saveIntent, 0));
						PendingIntent streamingIntent = PendingIntent.getService(this, notificationId, resumeIntent, 0);
						if (streamingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(item1.uri, false, true, streamingIntent);
							}
							else
							{
								Intent intent1 = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.norrera.extra.FROM_URI", item1.uri);
								intent1.putExtra("com.norrera.extra.AUTOPLAY", true);
								intent1.putExtra("com.norrera.extra.AUTOPLAY_INTENT", streamingIntent);
								startService(intent1);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();						
						}
					}
				}
				break;
				
			// Pause and stop act only on the row that is current in the service's copy of our
			// playlist.
			case 16: // Pause track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{	
					if (playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
				
			case 17: // Stop track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{	
					if (playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
				
			// When the row is the service's current track of our playlist, the service resets it
			// and its cached progress is zeroed; otherwise only the cached progress is zeroed,
			// which needs the cache service. The list redraws only if something changed.
			case 18: // Reset track
				if (audioService != null && playlist != null)
				{	
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingTrack = playlist.isCurrentIndex(index);
					boolean didSomething = false;
					if (isPlayingPlaylist && isPlayingTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetTrack();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						didSomething = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						didSomething = true;
					}
					if (didSomething)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Needs the cache service bound; cancels its download for the item's uri.
			case 13: // Clear failed download
				if (playlist != null && cacheService != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
				
			// Queues a download without autoplay, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false; live streams and non-downloadable items are skipped.
			case 12: // Queue track download
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item1.uri);
						}
						else
						{
							Intent intent1 = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.norrera.extra.FROM_URI", item1.uri);
							intent1.putExtra("com.norrera.extra.AUTOPLAY", false);
							startService(intent1);
						}
					}
				}
				break;
				
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19: // Delete from cache
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item1.uri);
						}
						else
						{
							Intent intent1 = new Intent("com.norrera.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.norrera.extra.FROM_URI", item1.uri);
							startService(intent1);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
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
	 * A dominant colour of -1 means no swatch and leaves the control background unchanged; the
	 * text colour is applied either way, with -1 meaning the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int newTextColor)
	{
		// Colour the music controls with the toolbar's dominant colour
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;
			LinearLayout toolbardContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbardContainer != null)
			{
				toolbardContainer.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(newTextColor);
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * The manager gets a descriptor built without tracks, carrying name, modes and id, through the
	 * static setCurrentPlaylist, plus the four resource array ids and target file in the intent.
	 * It reports back with PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Send intent to playlist manager to expand the new playlist
		Intent intent = new Intent("com.norrera.Radio266451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266451_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio266451/radio_playlist_6";
        expander.autoMode = AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266451_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266451_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266451_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266451_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266451_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266451_playlist.json");
        // Ask playlist manager to save the playlist when it's done
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshProgress();
	}
	
	/**
	 * Example: called from onCreate, refreshMenuItem is null, so startProgressWhenReady becomes
	 * true; onCreateOptionsMenu later finds the item, calls this again, attaches the spinner and
	 * sets the flag back to false.
	 */
	private void startRefreshProgress()
	{
		boolean startProgressPending = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
		}
		else
		{
			startProgressPending = true;
		}
		
		// If the menu item isn't there yet, start progress once it is.
		startProgressWhenReady = startProgressPending;
	}
	
	/**
	 * Detaches the spinner and drops any pending start.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * The playlist to save reaches the manager through the static setCurrentPlaylist, set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		// Send intent to playlist manager to save the current playlist
		Intent intent = new Intent("com.norrera.Radio266451.PlaylistManager.action.SAVE", null, this, Radio266451_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266451_playlist.json");
        Radio266451_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Hands a newly loaded playlist to the audio service, keeping its current track and state. */
	private void syncPlaylist(Playlist newPlaylist)
	{
		// A service with no playlist simply receives the new one. A service playing a playlist
		// that neither matches the old one nor is the same as the new one is left alone. Otherwise
		// the new playlist takes over the service's current track and playback state before being
		// handed to the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing a different playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item there is still the service's
					// current item; otherwise the current item is searched in the new playlist by
					// item and then by uri, with -1 for not found. An index outside the new
					// playlist is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Creates the TrackListAdapter on the first call and afterwards only swaps its playlist, then
	 * restores the saved row. Autoplay follows the connection callback's rule: with && binding
	 * tighter than ||, it plays when the service is stopped, or paused on another playlist. Either
	 * request is cleared after one try; without a connected service both are left for
	 * onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			// The activity passes itself as context and as both listeners.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266451));
		}
		else
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				TrackListAdapter listAdapter = (TrackListAdapter)adapter;
				listAdapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isPlaylistMatch)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
				{
					if (autoPlayOnStart)
					{
						boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !isPlaylistMatch)
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}
	}
	
	/**
	 * A saved PLAYLIST_MODE name wins, and ShuffleMode.valueOf throws IllegalArgumentException for
	 * a name that is not a constant. Without one, our playlist's mode is used, then the service's,
	 * then SEQUENTIAL.
	 */
	private ShuffleMode getPlaybackMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			//
			// Use the current playlist if we have one
			//
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			//
			// Else use the playlist from the service if one exists
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/** Requests target soundType for AudioItem, including checking & requesting WRITE_EXTERNAL_STORAGE permission */
	private void requestSoundPermission(int requestType, int index)
	{
		// The request type doubles as the permission request code, so onRequestPermissionsResult
		// can map 1, 2 or 3 back to a ringtone type. When storage access is already granted, the
		// sound is set at once and the pending fields are cleared.
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is advised it is shown first; OK requests the permission with
			// pendingRequestType as code, while Cancel, back or any other button clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int button)
											{
												switch (button)
												{
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Radio266451.this,
																						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																						pendingRequestType);
													// callback is onRequestPermissionsResult
													break;
													
												case DialogInterface.BUTTON_NEGATIVE:
												default:
													pendingRequestType = -1;
													pendingTrackIndex = -1;
													break;
												}
											}
										},
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog)
											{
												pendingRequestType = -1;
												pendingTrackIndex = -1;
											}
										});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
				// callback is onRequestPermissionsResult
			}
		}
		else
		{
			// We've already got the permission, so just start it
			switch (requestType)
			{
			case 1: startSetRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: startSetRingtone(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/** Requests WRITE_SETTINGS permission */
	private void requestWriteSettingsPermission(int requestType, int index)
	{
		// After the explanation, OK opens the system write-settings screen for
		// "package:com.norrera" with request code 50; onActivityResult rechecks access and
		// continues to the storage step.
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int button)
									{
										switch (button)
										{
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:com.norrera"));
											startActivityForResult(intent, 50);
											// callback is onActivityResult
											break;
											
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRequestType = -1;
											pendingTrackIndex = -1;
											break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestType = -1;
										pendingTrackIndex = -1;
									}
								});
	}
	
	/**
	 * A grant for code 1, 2 or 3 sets the sound for the stored track index; a denial or empty
	 * result does nothing. The pending fields are cleared for every code, including those passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only code 50 is handled here: the storage step runs only if access is now granted and a
	 * request is still pending. The base class sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50: // Write settings
			if (canWriteSettings())
			{
				// Permisson granted
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				// Permission denied.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only media and other states count as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type, each failure with its own toast. The service receives the
	 * item, the playlist name as folder and the ringtone type; its outcome arrives at
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasTelephony())
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
						intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button argument.
	 */
	private void showPermissionDialog(String messageText,
										final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Pause shows only when the argument is true and the service plays our playlist; otherwise
	 * Play shows. Buttons are looked up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean forceUpdate)
	{
		// Show either 'Pause' or 'Play' button depending on state and currently-playing playlist
		boolean showPauseButton;
		if (forceUpdate && isPlayingPlaylist())
		{
			showPauseButton = true;
		}
		else
		{
			showPauseButton = false;
		}
	
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Whether the cached file at the given path exists. */
	private boolean cachedFileExists(String path)
	{
		// The cache service maps the stored name to a full path; a null or empty name or an
		// unbound cache counts as missing.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Receiver for broadcasts from AudioService...
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Delivered on the main thread through LocalBroadcastManager; each recognised action
		 * updates title, time, buttons or list and returns.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Are we even bound to the audio service, and playing from our own playlist?
			if (!isPlayingPlaylist())
			{
				// Ignore service events when we don't own the playlist being played
				return;
			}
			
			if ("com.norrera.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.norrera.extra.STATE");
				intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state)
				{
				// Preparing shows the new title and the Pause button, stops blinking with the time
				// visible, and resets progress to zero.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null)
					{
						if (timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				// The seek bar is looked up here if needed; the title is blanked unless it already
				// reads no_track.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						if (timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
					
				// Paused shows Play and makes the time text blink.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null)
					{
						blinker.start();
					}
					break;
					
				// Playing refreshes the now-playing views, which restarts the progress loop, and
				// stops blinking.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null)
					{
						if (timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				default:
					break;
				}
				
				// Update the currently-playing view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// After any state change the list redraws so rows reflect the new playback state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.norrera.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra reads as 0.
				if (seekBar != null)
				{
					// Get and display the latest position from the audio service
					// so the seekbar moves along whilst playing.
					int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track; a non-empty one is blanked while the service is
				// stopped and the status is something other than no_track, matching the Stopped
				// branch.
				if (trackTitle != null && trackTitle.length() != 0)
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			if ("com.norrera.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.norrera.broadcast.ERROR".equals(action))
			{
				// A present error message replaces the title.
				String statusMessage = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
				if (statusMessage != null)
				{
					setTrackTitle(statusMessage);
				}
				return;
			}
		}
	}
	
	/**
	 * Receiver for broadcasts from AudioCacheService...
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Receiver for broadcasts from PlaylistManager...
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the manager's results: a loaded or expanded playlist becomes ours and is synced
		 * with the service, a missing one triggers an expansion, and errors while expanding stop
		 * the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();
			if ("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the same one as the playlist being replaced.
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackMode();
				Playlist manager = Radio266451_PlaylistManager.getCurrentPlaylist();
				if (manager != null)
				{
					playlist = manager;
					// Repeat is reset to OFF and shuffle taken from preferences on every load.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist hands the playlist to the service when it has none or plays
					// this one; refreshAdapter then redraws and may autoplay, and the loaded list
					// is saved back through the manager.
					syncPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
				return;
			}
			if ("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast))
			{
				// With no saved playlist, one is expanded from the packaged resources and the
				// spinner starts.
				expandPlaylist();
				return;
			}
			if ("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast))
			{
				// Same as a load but without saving, because the expand request asked the manager
				// to save after expanding.
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackMode();
				Playlist manager = Radio266451_PlaylistManager.getCurrentPlaylist();
				if (manager != null)
				{
					playlist = manager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Always stop progress on EXPAND, even if no playlist was loaded
				stopRefreshProgress();
				return;
			}
			if ("com.norrera.Radio266451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast))
			{
				return;
			}
			if ("com.norrera.Radio266451.PlaylistManager.broadcast.ERROR".equals(broadcast))
			{
				String errorString = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
				if (errorString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Receiver for broadcasts from SetRingtoneService...
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("com.norrera.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}

	}

	/**
	 * Reconciles cache records for each playlist item with the files on storage and with the
	 * service's playback state, stopping early when cancelled. It returns true when any record
	 * changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio266451 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Set whenever a record is rewritten; it becomes the task result.
			Boolean updatedStatus = false;
			Playlist currentPlaylist = activity.playlist;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// With caching disabled, a downloaded record counts as missing its file.
				boolean cacheOnToSdCard = CachePreferences.isCacheEnabled();
				boolean queueCompleteOn = CachePreferences.isAutoDownload();
				
				//
				// Check the status of all the items
				//
				int count;
				if (activity.audioService != null)
				{
					boolean servicePlayingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service is not playing this playlist, items are compared with
					// AudioItem.empty(), and no status is written for a service item.
					AudioItem serviceAudioItem = servicePlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					count = currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null)
						{
							String audioUrl = item.uri;
							boolean isServiceItem = item.isSameAs(serviceAudioItem);

							// Sync status with cache file
							if (activity.cacheService.containsItem(audioUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
								// A record flagged downloaded whose file is missing loses the
								// flag; a DOWNLOADED state without the flag is confirmed if the
								// file exists or reset to NONE.
								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheOnToSdCard && activity.cachedFileExists(cacheItem.fileName);
									// No sdcard or missing file
									if (!fileExists)
									{
										activity.cacheService.setItemDownloaded(audioUrl, false);
										updatedStatus = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheOnToSdCard && activity.cachedFileExists(cacheItem.fileName);
									// Cached file is actually available on sdcard
									if (fileExists)
									{
										activity.cacheService.setItemDownloaded(audioUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									updatedStatus = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued downloadable items start
								// downloading; a record left PLAYING or STREAMING for an item the
								// service is not currently playing from this playlist is set to
								// STOPPED.
								if (queueCompleteOn && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!servicePlayingThisPlaylist || !isServiceItem)
									{
										activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
										updatedStatus = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its record is left as it
							// is.
							if (servicePlayingThisPlaylist && isServiceItem)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.cacheService.setItemStatus(audioUrl, status);
								updatedStatus = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run.
					count = currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null)
						{
							String audioUrl = item.uri;

							// Sync status with cache file
							if (activity.cacheService.containsItem(audioUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheOnToSdCard && activity.cachedFileExists(cacheItem.fileName);
									// No sdcard or missing file
									if (!fileExists)
									{
										activity.cacheService.setItemDownloaded(audioUrl, false);
										updatedStatus = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheOnToSdCard && activity.cachedFileExists(cacheItem.fileName);
									// Cached file is actually available on sdcard
									if (fileExists)
									{
										activity.cacheService.setItemDownloaded(audioUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									updatedStatus = true;
								}
							}
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return updatedStatus;
		}

		/**
		 * The result is the Boolean from doInBackground; the list redraws only when a record
		 * changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			if (!isCancelled())
			{
				if ((Boolean)result)
				{
					if (activity.recyclerView != null)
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
	}
}
