/*
 * Activity that lists a playlist, plays it through a bound AudioService and keeps a bound
 * AudioCacheService's records in step with the list. onStart binds both services and registers
 * three local broadcast receivers; onStop undoes that and saves an expandable playlist through
 * Radio247760_PlaylistManager. The playlist is either built from resource arrays in onCreate or
 * requested from that manager, whose broadcasts install it or trigger an expansion. Auto-play runs
 * in whichever of service connection or list installation finds both ready. Service broadcasts
 * drive the title, time, seek bar, buttons and pause blinking, while track context menus set
 * system sounds behind a permission flow or open a track-info dialog.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Radio247760
    extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackSelectListener,
    TrackListAdapter.AudioContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultStationId, and it names the
     * station in share text whenever no track text can be built.
     */
    int stationId = -1;
    /**
     * These values double as context-menu group ids and as runtime-permission request codes:
     * setSoundWithPermission passes its type to requestPermissions and onRequestPermissionsResult
     * switches on the same constants, so changing one changes both mappings.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * Group ids from 11 up are handled in onContextItemSelected next to the 1 to 6 range; the two
     * ranges must not overlap because a single switch on the group id dispatches both sets.
     */
    private static final int STREAMING_CONTEXT_MENU_PLAY = 11;
    private static final int STREAMING_CONTEXT_MENU_CACHE = 12;
    private static final int STREAMING_CONTEXT_MENU_CANCEL = 13;
    private static final int STREAMING_CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int STREAMING_CONTEXT_MENU_RESUME = 15;
    private static final int STREAMING_CONTEXT_MENU_PAUSE = 16;
    private static final int STREAMING_CONTEXT_MENU_STOP = 17;
    private static final int STREAMING_CONTEXT_MENU_RESTART = 18;
    private static final int STREAMING_CONTEXT_MENU_DELETE_CACHE = 19;
    /** Dialog ids used with showDialog. */
    private static final int ACTIVITY_TRACK_INFO = 2;
    /**
     * Shows the indeterminate progress dialog; preparing it in onPrepareDialog starts the
     * background fetch for pendingItem.
     */
    private static final int ACTIVITY_GET_TRACK_INFO = 3;
    /** Request code passed to startActivityForResult. */
    private static final int REQUEST_FOR_WRITE = 50;
    /**
     * Remembers which sound type (1, 2 or 3) and which playlist position wait on a permission; -1
     * in both means nothing is pending. Negative and cancel choices reset both at once, the grant
     * paths reset them after acting, and onActivityResult retries only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Item whose details the progress dialog is fetching. It survives recreation as a Parcelable,
     * and a restored non-null value makes onCreate treat the info dialog as in use, which also
     * gives the playlist load a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Background task currently fetching track info; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream-info error callback, which may run off the UI thread, hence volatile;
     * onPrepareDialog skips the network fetch for a stream whose uri equals it and shows empty
     * info instead.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK and cancel handlers,
     * saved across recreation, and checked by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty one hides its heading, divider and text
     * view. They are saved in the Bundle so the dialog can be refilled after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private PlayerType audioPlayer = PlayerType.STREAM;
    /**
     * When true the playlist is loaded, expanded and saved through Radio247760_PlaylistManager
     * instead of being built directly from resources, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from the notification; onServiceConnected or
     * refreshTrackList, whichever runs with both playlist and service present, consumes and clears
     * it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, kept only when refreshNeeded held at menu creation; null
     * otherwise, which makes showRefreshAction defer through startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the refresh menu item existed, so onCreateOptionsMenu
     * can attach the progress view once the item is created; saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private AudioService audioService;
    private PendingCallback pendingLoader;
    /**
     * Holds bindService's return from onStart and turns true on connection, so a bind that failed
     * is not unbound in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Single Toast reused by showToast so a new message replaces the visible one rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Player text and icon tint in ARGB; applyColors replaces it from the toolbar theme or the
     * toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * playerBound turns true on connection; bindRequested is set as soon as bindService is called,
     * so onStart does not bind again while a bind is outstanding and onStop unbinds even if the
     * connection has not arrived yet.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Visibility flipped by blinkTask on each run to flash the elapsed time while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog work coming from background task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayOnStart and is cleared after the first attempt whether or not
     * playback starts.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; on connect it settles which Playlist instance the activity and
     * service share and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; the steps below test audioService
            // for null before relying on it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            // Redraws title, time and buttons from the service's state as soon as it is reachable.
            updatePlayerUi();
            // A paused session on this playlist restarts the blinking time display that a freshly
            // created activity would otherwise lack.
            if ((audioService != null) && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }
            // Three cases: the service has no or an empty playlist, so it takes this one without
            // auto-play; it holds the same playlist, so the activity adopts the service's instance
            // and points the adapter at it, sharing index and state; or it holds a different
            // playlist, which is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null)
                        {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // activity does not restart a track the user paused.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over plain auto-start; both flags are
                // cleared even when canAutoPlay is false, so the attempt happens once per launch.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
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
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once bound it selects "audio_cache.dat", calls
     * mergeAndDelete for this activity's own cache file and starts a CacheSyncTask to reconcile
     * the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio247760_cache.dat");
            // Each connection starts a fresh task; onStop cancels it, and the task reaches the
            // activity's playlist and services through the activity field set here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio247760.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Flips the elapsed-time view between visible and invisible on each run; paused states start
     * it, other states stop it, and stopBlinking restores visibility.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service's position and reposts itself one second
     * later while the service is playing, so the loop ends by itself once playback stops. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (audioService != null)
            {
                int currentPosition;
                // The two branches differ only in which view's handler carries the next post: the
                // seek bar when it exists, otherwise the time view.
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        // -1 goes straight to setProgress, which clamps it to the bar's minimum,
                        // so the bar reads empty.
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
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
     * Last text given to setTrackTitle, kept even when the view is absent so it can be saved and
     * restored; compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Yields "radio_event" by lower-casing the activity type string.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio247760_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for an item. With a title it appends the non-empty album, artist and year,
     * in that order and comma-separated, inside parentheses, then the uri when hasUrl holds;
     * without a title it uses the bare uri. Example: title "Song", album "", artist "Band", year
     * "1999" gives "Song (Band, 1999)". An empty result returns "" instead of the listening_to
     * text.
     */
    private String getListeningText(AudioItem item)
    {
        String trackText = "";
        if ((item != null))
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                // The item's year field fills the third slot of the parenthesised list.
                String shoutcast = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
                if (haveAlbum || haveArtist || haveShoutcast)
                {
                    trackText = title + " (";
                    if (haveAlbum)
                    {
                        trackText += album;
                        if (haveArtist)
                        {
                            trackText += ", " + artist;
                        }
                        if (haveShoutcast)
                        {
                            trackText += ", " + shoutcast;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            trackText += artist;
                            if (haveShoutcast)
                            {
                                trackText += ", " + shoutcast;
                            }
                        }
                        else
                        {
                            if (haveShoutcast)
                            {
                                trackText += shoutcast;
                            }
                        }
                    }
                    trackText += ")";
                }
                else
                {
                    trackText = title;
                }
                // The uri is appended only on the titled path; the untitled path already used it
                // as the whole text.
                if (item.hasUrl())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else
            {
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                {
                    trackText = item.uri;
                }
            }
        }
        // Callers treat an empty return as the signal to fall back to the station name.
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult read it
     * back later. Without the storage permission it either explains first, when the platform asks
     * for a rationale, or requests directly using the sound type as request code; with it, the
     * sound is set at once and the pending state cleared.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // showConfirmDialog wires one listener to both buttons, so which tells
                            // them apart; anything but OK abandons the request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio247760.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // The request code is the sound type, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types other than the three sound constants fall through and only clear the pending
            // state.
            switch (type)
            {
                case CONTEXT_MENU_RINGTONE:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Turns a fetched result into the info dialog's fields. It can be reached from task callbacks,
     * so all dialog work is posted to the UI thread; the task and pending item are dropped first
     * so a later cancel of the progress dialog finds nothing to cancel. Stream info adds the song
     * title under the item title plus status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(ACTIVITY_GET_TRACK_INFO);
                    // Identity comparison with ShoutcastInfo.empty() marks a missing result.
                    // Example: item title "Station" and song title "Tune" give "Station", two line
                    // separators, then "Tune"; an empty song title leaves just "Station".
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator +
                            info.getSongTitle() : item.title;
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier track do not
                    // carry into this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the views from the fields set
                    // above.
                    Radio247760.this.showDialog(ACTIVITY_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share listener, told apart by the which
     * argument; cancelling the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service reports playing and holds
     * this activity's playlist, play in every other case. Both views are looked up on first use
     * and cached.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playing = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean isCachedFile(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null gives false; any other url counts as new unless it equals lastFailedUrl. Example: with
     * lastFailedUrl null, "x" is new.
     */
    private boolean isNewFailedUrl(String url)
    {
        boolean newUrl = false;
        if ((url != null))
        {
            if (!url.equals(lastFailedUrl))
            {
                newUrl = true;
            }
        }
        return newUrl;
    }

    /**
     * From API 23 on, setting a system sound is gated on canWriteSettings, a grant given only on
     * the system settings screen; OK opens that screen for this package, and onActivityResult with
     * REQUEST_FOR_WRITE resumes the flow with the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name is written out here rather than read from
                            // getPackageName.
                            intent.setData(Uri.parse("package:com.norrera"));
                            startActivityForResult(intent, REQUEST_FOR_WRITE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service holds a playlist that neither matches the activity's nor is the same as loaded,
     * it returns without handing over. Otherwise loaded takes the service's current index, kept by
     * position when the service's own index still points at its current item, else searched by
     * item and then by uri, and copies the playback state.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if ((audioService != null) && (loaded != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // Example: service index 2 whose item equals the service's current item keeps
                    // index 2; index -1 or a mismatch searches loaded, and a search that finds
                    // nothing leaves loaded's index unchanged because -1 fails isValidIndex.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loaded.indexOf(current);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so a first load is handed over
            // directly.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the cached Toast is retexted and shown again.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio247760.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour: the text colour then comes from the toolbar theme when it
     * resolves and otherwise keeps its previous value. The accent colour falls back to the text
     * colour when no toolbar theme exists. The text colour tints the play, pause and stop icons
     * with SRC_IN, which keeps their shapes, and colours the title and time texts.
     */
    private void applyColors(int playerColor)
    {
        if (playerColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
            }
        }
        else
        {
            textColor = playerColor;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream; a ringtone also needs a phone radio. Passing all, it
     * hands the item, the playlist name as folder and the sound type to SetRingtoneService; each
     * failure shows its own long toast.
     */
    private void setSoundFromItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    Intent intent;
                    if (!item.type.isLiveStream())
                    {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            intent = new Intent(Radio247760.this, SetRingtoneService.class);
                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                            intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Radio247760.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio247760.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else
                {
                    Toast.makeText(Radio247760.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(Radio247760.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(Radio247760.this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records statusText before touching the view so the text reaches onSaveInstanceState even
     * when the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use; onStop leaves this one cached, unlike trackTitleView and
     * seekBar.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then persists its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaylistMode sees it at once. Menu paths pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, playlist, then "REPEAT_MODE" in the app preferences.
     * Playlists installed later by PlaylistManagerReceiver are still set to RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Makes the time visible again after stopping, since the last blink may have left it hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTask != null) && (timeCurrentView != null))
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and resets the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Negative positions are ignored; any other goes to playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int soundTypeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(soundTypeName);
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected reads back. Track info needs a non-null item; the ringtone entry also
     * requires ringtoneEnabled and a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = ((TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE));
        return (manager == null) ||
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Item id -1 marks an entry that is not a track row and goes straight to super. For track rows
     * the group id picks the action: sound types first need the settings-write grant, then the
     * storage permission; share, info and the streaming actions work on the item at the row
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean processed;
        int index = menuItem.getItemId();
        if (index != -1)
        {
            processed = true;
            switch (menuItem.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled)
                    {
                        // Share text comes from getListeningText, falling back to the station name
                        // when the item yields nothing.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String trackText = getListeningText(item);
                                if (trackText.length() == 0)
                                {
                                    trackText = getString(R.string.listening_to,
                                        StationNames.getStationName(Radio247760.this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                Toast.makeText(Radio247760.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio247760.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_INFO:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // pendingItem.
                            pendingItem = item;
                            Radio247760.this.showDialog(ACTIVITY_GET_TRACK_INFO);
                        }
                    }
                    break;
                case STREAMING_CONTEXT_MENU_PLAY:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        // Only downloadable, non-live items are played through the cache.
                        if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream())
                        {
                            // The two PendingIntents get distinct request codes from IdGenerator
                            // so the platform does not treat them as one, as it does for equal
                            // intents with the same code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.norrera.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.norrera.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247760_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.norrera.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that starts a load of
                            // "Radio247760_playlist.json" through the playlist manager.
                            Intent loadIntent = Radio247760_PlaylistManager.createLoadIntent(this,
                                "Radio247760_playlist.json");
                            playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // With the cache service bound, the download starts directly with the
                            // play intent; otherwise a DOWNLOAD intent carries the uri, AUTOPLAY
                            // true and the same play intent.
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(item.uri, false, true, service);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", service);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case STREAMING_CONTEXT_MENU_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream())
                        {
                            // Same download without auto-play: a direct call when bound, a service
                            // intent otherwise.
                            Intent cacheIntent;
                            if (cacheService == null)
                            {
                                cacheIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.download(item.uri);
                            }
                        }
                    }
                }
                break;
                case STREAMING_CONTEXT_MENU_CANCEL:
                {
                    // Cancelling needs a bound cache service; with none the request is dropped.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                case STREAMING_CONTEXT_MENU_DELETE_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                }
                break;
                // Both entries go through playTrack with the row position.
                case STREAMING_CONTEXT_MENU_PLAY_TRACK:
                case STREAMING_CONTEXT_MENU_RESUME:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case STREAMING_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are ignored.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio247760.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case STREAMING_CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio247760.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case STREAMING_CONTEXT_MENU_RESTART:
                    if ((audioService != null) && (playlist != null))
                    {
                        // For the current track the service rewinds it and its saved progress is
                        // zeroed; for another row only the saved progress is zeroed, which needs
                        // the cache service. The list redraws only when something changed.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            processed = super.onContextItemSelected(menuItem);
        }
        return processed;
    }

    /**
     * The layout set here provides the music_controls stub, the recycler and the ad banner used by
     * onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved state, reads launch
     * extras and then obtains the playlist either from resources or from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247760_activity_title);
        Intent intent;
        boolean fromNotification = false;
        boolean showTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from radio_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets the list skip full relayouts when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultStationId(this);
        }
        // Restores dialog fields, the failed stream url, the pending info item, the status text
        // and menu flags; a pending item alone is enough to mark the info dialog as in use.
        if ((savedInstanceState != null))
        {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a first launch, not after recreation and not when reopened from the
        // notification.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // Without a load in progress a new LOAD or a direct build follows; with one, the broadcast
        // of that load will install the playlist.
        if (!Radio247760_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio247760_track_types, R.array.Radio247760_track_files);
            if (playlistExpandable)
            {
                // Expandable: first try to load the saved playlist.
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000; 0 is passed instead while the info dialog is
                // showing or its fetch is pending.
                long maxAge = ((!showingTrackInfo) && (!showTrackInfo)) ? 86400000L : 0L; // One day.
                intent = new Intent("com.norrera.Radio247760.PlaylistManager.action.LOAD", null,
                    this, Radio247760_PlaylistManager.class);
                intent.putExtra(
                    "com.norrera.PlaylistManager.extra.FILENAME", "Radio247760_playlist.json");
                intent.putExtra(
                    "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays with the saved shuffle mode, repeat off and the class name as id, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio247760/radio_playlist_5";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio247760_track_files,
                    R.array.Radio247760_track_titles,
                    R.array.Radio247760_track_descriptions,
                    R.array.Radio247760_track_types);
                tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        }
        else
        {
            // Only a fresh launch recomputes expandability here; after recreation the restored
            // flags stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio247760_track_types, R.array.Radio247760_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion gets its progress indicator back; with no menu yet this only
            // sets startProgressPending.
            if (Radio247760_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, banner);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 asks applyColors to derive colours from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Share is forced into the toolbar with its icon when shareInToolbar is set and removed
     * otherwise. The refresh item survives only when refreshNeeded, and a progress display
     * requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInToolbar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Request codes are the sound-type constants passed by setSoundWithPermission; a grant re-runs
     * setSoundFromItem with the stored position. Pending state is cleared afterwards in every
     * case, the super path included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Below API 23 the settings-write permission is granted at install, so only API 23 and later
     * need the runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(Radio247760.this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The settings screen gives no meaningful result code, so the grant is checked again directly;
     * with it and a pending request the flow resumes at the storage-permission step. super runs
     * for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_FOR_WRITE:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
                    {
                        setSoundWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases set processed to true to end handling here; the shuffle items set false so super still
     * sees them, and repeat items set false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:
                // With a track in the service, the text is its now-playing text unless that equals
                // the no_track string, plus the current item's uri when it has one; otherwise it
                // is built from the playlist's current item. An empty result falls back to the
                // station name.
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            trackText = getListeningText(currentItem);
                        }
                    }
                }
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshTrackList can restore it
                // on the rebuilt list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            // Stop goes to the service as an intent; with no service bound the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * A fixed file name that any code using the same name shares, unlike getPreferences, which is
     * keyed by the activity class; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved name wins; otherwise the current playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Reads the per-activity "listIndex", 0 when unset, and scrolls there.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. It also records the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. When the service is already bound it applies the same one-shot auto-play
     * rules as onServiceConnected, so auto-play happens in whichever of the two runs with both
     * playlist and service present.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio247760));
        }
        else
        {
            TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
            if (trackAdapter != null)
            {
                trackAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    same = true;
                }
                // Example: service paused on this same playlist means no auto-play; paused on
                // another playlist or stopped means the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                {
                    // Returning here leaves autoPlayOnStart false, as it already was.
                    return;
                }
                boolean isSame = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    isSame = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Dispatches the player controls by view id. Play hands this playlist to the service and plays
     * its current index; previous and next go to the service while it holds this playlist and
     * otherwise only move the playlist cursor and redraw; the shuffle and repeat indicators cycle
     * modes with a toast.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
        {
            return;
        }
        int actionId = view.getId();
        if (actionId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                    Radio247760.this, audioService.getClass());
                intent.putExtra("com.norrera.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        {
            if (actionId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                        Radio247760.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            {
                if (actionId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null,
                            Radio247760.this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if (actionId == R.id.prev)
                    {
                        // isPlayingPlaylist also guarantees audioService is non-null for the calls
                        // below.
                        if ((isPlayingPlaylist()))
                        {
                            intent = new Intent(audioService.getPreviousAction(), null,
                                Radio247760.this, audioService.getClass());
                            startService(intent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        if (actionId == R.id.next)
                        {
                            if ((isPlayingPlaylist()))
                            {
                                intent = new Intent(audioService.getNextAction(), null,
                                    Radio247760.this, audioService.getClass());
                                startService(intent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            if (actionId == R.id.indicator_shuffle)
                            {
                                // The toggle reads the mode through getPlaylistMode, so a saved
                                // preference decides which way it flips.
                                Playlist.ShuffleMode mode = getPlaylistMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    // Turn shuffle on.
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    // Turn shuffle off.
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else
                            {
                                if (actionId == R.id.indicator_repeat)
                                {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
                                    // without a playlist the cycle starts from OFF.
                                    Playlist.RepeatMode mode = (playlist != null) ?
                                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (mode)
                                    {
                                        case OFF:
                                            // Turn repeat on.
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                getString(R.string.repeating_current_song));
                                            break;
                                        case ONE_TRACK:
                                            // Turn repeat on.
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                getString(R.string.repeating_all_songs));
                                            break;
                                        case ALL_TRACKS:
                                            // Turn repeat off.
                                            setRepeatMode(Playlist.RepeatMode.OFF,
                                                getString(R.string.repeat_is_off));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects index in the playlist before handing it to the service, then sends a play intent. If
     * the service is not yet bound it binds with the same intent and leaves the UI update to
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; a missing adapter or item, or no service, leaves the
        // call having only moved the playlist cursor.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updatePlayerUi look it up again and rewrite the
            // title, which it otherwise skips.
            trackTitleView = null;
            if (!playerBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager receives the playlist through its static setCurrentPlaylist, set before the SAVE
     * intent starts it; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norrera.Radio247760.PlaylistManager.action.SAVE", null,
            this, Radio247760_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME",
            "Radio247760_playlist.json");
        Radio247760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
     * no scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_ACTION, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position on every pause so a later refresh or recreation can scroll back to
     * it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel clear showingTrackInfo. The progress dialog's cancel
     * stops a running task and removes itself so the next request builds a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case ACTIVITY_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case ACTIVITY_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio247760.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ACTIVITY_GET_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including the managed reshow after recreation, which is why a
     * restored pendingItem restarts the fetch here. Live streams fetch info over the network
     * unless their uri is a known failure; other items read metadata from assets or from the uri.
     * A null pendingItem removes the progress dialog, posted so it happens after this call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case ACTIVITY_GET_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Stream branch: a StreamInfoTask fetches info for the uri, and its error
                    // callback records lastFailedUrl for the check above.
                    if (item.type.isLiveStream())
                    {
                        // Streaming from URL.
                        if (isNewFailedUrl(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.InfoListener callback = new StreamInfoTask.InfoListener()
                            {
                                @Override
                                public void onInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                    lastFailedUrl = html;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // This is already a known bad url.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                new ShowTrackInfoCallback(Radio247760.this, item).onTrackInfo(info);
                            }

                            public void onError(AudioItem infoItem)
                            {
                                showTrackInfo(infoItem, ShoutcastInfo.empty());
                            }
                        };
                        // Asset items are opened through the asset manager; all others go to
                        // MetadataFetchTask with their uri.
                        if (item.isAsset())
                        {
                            // From assets folder.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                // The asset path is the playlist name as folder plus the file
                                // name. openFd throws for assets stored compressed, which lands in
                                // the catch below.
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.name : null;
                                String path = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // Posted rather than called so the progress dialog being prepared
                                // is removed only after preparation finishes.
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // From external storage.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(ACTIVITY_GET_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
            // The title falls back to track_has_no_title; each further section (artist, album,
            // year, trackShoutcast, description) shows its heading, divider and text only when its
            // text is non-empty.
            case ACTIVITY_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView view = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            view.setText(((trackTitle != null) && (trackTitle.length() > 0)) ?
                                trackTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackDescription);
                                view.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                                // Scroll is restored in a post so it applies after layout; it
                                // happens only when a description is present.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {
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
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless a save is already
     * running, cancels the sync task, unbinds both services, unregisters the three receivers and
     * forgets cached views so they are looked up again. hideRefreshAction also clears
     * startProgressPending.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio247760_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind whose connection never arrived, so the binding is still
        // released.
        if (playerBound || bindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, banner);
    }

    /**
     * Refreshes ads on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    /**
     * Cancels an info fetch, stops blinking and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio service with a START action and player type 3, guarded by bindRequested; the
     * cache binding stores bindService's result. Receivers are created only while their field is
     * null, as after onStop. onStop does not clear audioService, so the final updatePlayerUi can
     * redraw from the previous reference before the new connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        audioPlayer = PodcastPreferences.getPlayerType(this);
        if (!playerBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent service = new Intent("com.norrera.audio.action.START", null,
                    this, AudioService.class);
                service.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norrera.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                "com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norrera.Radio247760.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null, as after onStop or playTrack; time comes from the service position
     * with -1 shown as "0:00", and the one-second progress loop starts while playing.
     */
    private void updatePlayerUi()
    {
        int currentPosition;
        if ((audioService != null) && (isPlayingPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ?
                    TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True in any playback state, stopped or paused included, as long as the service holds the
     * same playlist by isSamePlaylist.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean isPlayingPlaylist()
    {
        boolean result = (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A skeleton playlist
     * with name, modes and id goes over through the static setter first; the intent names the
     * arrays and the save file and asks for saving after expansion, and the progress indicator
     * stays until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norrera.Radio247760.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio247760_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio247760.this);
        expander.name = "Radio247760/radio_playlist_5";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247760_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio247760_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio247760_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio247760_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio247760_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247760_playlist.json");
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * With the menu item present, attaches the progress view and clears the pending flag; without
     * it, sets startProgressPending so onCreateOptionsMenu applies it later. Example: a call from
     * onCreate, before any menu exists, leaves startProgressPending true.
     */
    private void showRefreshAction()
    {
        boolean start = false;
        if (refreshMenuItem != null)
        {
            start = true;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
        }
        startProgressPending = !start;
    }

    /**
     * Removes the progress view when the item exists and clears the pending flag in every case.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Background reconciliation of cache records with the playlist and player. Per item it clears
     * a downloaded flag whose file is gone or whose caching is off, restores or resets a
     * DOWNLOADED state the same way, starts queued downloads when auto-download is on, marks stale
     * PLAYING or STREAMING entries STOPPED and mirrors the player state onto the current item. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's playlist and services from its
         * background thread.
         */
        Radio247760 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null))
            {
                final boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownload();
                AudioItem currentItem;
                boolean isPlaylist;
                if (activity.audioService != null)
                {
                    isPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another playlist, isCurrentItem is computed
                        // against AudioItem.empty(); isPlaylist is false then, so the current-item
                        // branches stay off.
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // isCancelled is checked per item so onStop's cancel(true) ends the loop
                    // early.
                    for (int t = 0; (t < count) && !isCancelled(); t++)
                    {
                        AudioItem item = playlist.getItem(t);
                        if (item != null)
                        {
                            final String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // Example: downloaded true but caching disabled, or the file
                                    // deleted, clears the flag and records a change.
                                    if (!(keepCachedFiles && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Check if file is still cached.
                                        if (keepCachedFiles && activity.isCachedFile(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state captured here drives the queue and stale-status checks
                                // below.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // If auto-download is enabled, start the download of queued items.
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // An item that is no longer playing or streaming gets the stopped status.
                                    if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!isPlaylist || !isCurrentItem)
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Mirror the player state of the current item in the cache.
                            if (isPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only check the file cache status of the items.
                    int count = playlist.size();
                    for (int n = 0; (n < count) && !isCancelled(); n++)
                    {
                        AudioItem item = playlist.getItem(n);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (activity.cacheService.containsItem(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepCachedFiles && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Check if file is still cached.
                                        if (keepCachedFiles && activity.isCachedFile(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheSvc = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A run that was not cancelled and found changes redraws the list on the UI thread.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * A dominant colour of -1 leaves the header background as it was; the text colour, possibly
     * -1, goes to applyColors, which then uses the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int toolbarTextColor)
    {
        if (dominantColor != -1)
        {
            toolbarColor = dominantColor;
            LinearLayout header = (LinearLayout) findViewById(R.id.music_controls);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Handles player broadcasts only while the service holds this playlist, so events for other
     * playlists leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.norrera.extra.STATE"));
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                switch (state)
                {
                    // Preparing shows the pause button early and zeroes the time so the previous
                    // track's position is not shown.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.norrera.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when absent.
                        final int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        final int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else
                {
                    if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String nowPlayingText = intent.getStringExtra(
                            "com.norrera.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. Non-empty text while the service is stopped
                        // becomes "" unless the title already reads no_track.
                        if (nowPlayingText == null || nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else
                        {
                            if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    }
                    else
                    {
                        if (!"com.norrera.broadcast.TRACK_CHANGED".equals(action))
                        {
                            // An error with a message replaces the title; TRACK_CHANGED and errors
                            // without a message change nothing.
                            if ("com.norrera.broadcast.ERROR".equals(action))
                            {
                                String errorMessage = intent.getStringExtra(
                                    "com.norrera.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.norrera.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager, or asks it to expand when none was
     * loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service gets the new playlist only when
                // bound and holding either no playlist or the one this activity showed.
                boolean updateQueue = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateQueue = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist through its static holder; null leaves the
                // screen unchanged.
                Playlist loaded = Radio247760_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded playlist is saved straight back after install.
                    savePlaylist();
                    if (updateQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // A paused session on this playlist restarts the blinking time display.
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else
            {
                if ("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // Nothing was loaded, so the resource arrays are expanded instead.
                    expandPlaylist();
                }
                else
                {
                    if ("com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        boolean updateQueue = true;
                        if ((audioService == null) ||
                            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                        {
                            updateQueue = false;
                        }
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        Playlist loaded = Radio247760_PlaylistManager.getCurrentPlaylist();
                        if (loaded != null)
                        {
                            playlist = loaded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshTrackList();
                            if (updateQueue)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        // Unlike the load path nothing is saved here, since expandPlaylist asked
                        // the manager to save after expanding; the progress indicator is hidden
                        // even when no playlist came back.
                        hideRefreshAction();
                    }
                    else
                    {
                        if (!"com.norrera.Radio247760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                            if ("com.norrera.Radio247760.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                final String stateName = intent.getStringExtra(
                                    "com.norrera.PlaylistManager.extra.STATUS");
                                if (stateName != null)
                                {
                                    // Only ERROR_EXPANDING hides the progress indicator; other
                                    // statuses are ignored.
                                    final PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                                    switch (state)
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
                }
            }
        }
    }
}
