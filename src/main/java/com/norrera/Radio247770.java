/*
 * Shows a radio station's track list and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached files for each track. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio247770_PlaylistManager; its broadcasts land in PlaylistManagerReceiver, which installs the
 * playlist, hands it to the audio service and refreshes the RecyclerView. Service bindings and the
 * three local broadcast receivers are set up in onStart and torn down in onStop, so any code that
 * touches audioService or cacheService must allow for it being unset. Context menu actions cover
 * track info dialogs, sharing, setting a track as a ringtone, notification or alarm sound through
 * a chain of permission checks, and cache downloads. Small UI state such as dialog text, status
 * text and refresh progress is saved in the instance state bundle and read back in onCreate.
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

import com.norrera.AudioService.PlaybackState;
import com.norrera.Playlist.AdvanceMode;
import com.norrera.Playlist.AutoMode;
import com.norrera.Playlist.RepeatMode;
import com.norrera.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and both adapter callbacks,
 * which is why refreshPlaylistView passes this three times when it creates the TrackListAdapter.
 */
public class Radio247770 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means no station chosen; onCreate replaces it with the default from StationNames, and the
     * share actions use it to build fallback text from the station name.
     */
    int stationId = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Together with pendingRingtoneType, this carries a sound request through the permission
     * dialog, the system permission prompt and the write-settings screen. Request code 1, 2 or 3
     * stands for ringtone, notification or alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Kept at this start value until applyColorTheme resolves a theme colour or receives one from
     * onToolbarSwatchReady.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * audioBindRequested is set as soon as bindService is called, so a second onStart or playTrack
     * does not bind again before onServiceConnected arrives; onStop unbinds if either flag is set
     * and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and the result can still be null, which
            // is why the rest of this callback and most other methods check audioService before
            // use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Syncing first makes the title, time and buttons match the service before the
            // playlist is adjusted below.
            syncPlayerState();
            // A paused service that holds this activity's playlist starts the blinking time
            // display, the same way the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Neither handing over a playlist nor auto-play can happen without both the activity's
            // playlist and the service.
            if (playlist == null || audioService == null) return;
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service takes this activity's playlist, with auto-play turned off so it
            // does not start on its own. The value 3 is the player type this activity uses in
            // every intent and assignment.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Auto-play is allowed only when the service is stopped, or paused on a different
            // playlist. This is checked after the branches above, so it compares against whatever
            // playlist the service holds now.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit AutoPlayTrack extra wins over the general pending flag. For example,
            // AutoPlayTrack 4 with a stopped service plays track 4. Both requests are used up
            // whether or not they played, so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };
    private PendingCallback cachedInfo;
    /**
     * Started on each cache service connection and cancelled in onStop, so at most one sync runs
     * while the activity is visible.
     */
    private CacheSyncTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected, and this activity's own cache file is handed to
            // mergeAndDelete, before the sync task starts and reads cache entries.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio247770_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field in doInBackground, so it must be set
            // before execute.
            cacheTask.activity = Radio247770.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedInfo = null;
        }
    };
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * These flags gate both the creation of context menu entries and the handling of the chosen
     * entry, so turning one on needs no other change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The text last put in the title view; it is saved in instance state and compared against the
     * no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible. It starts when playback pauses,
     * and every stop, play or prepare state stops it and forces the view visible again.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshes the seek bar and elapsed time from the service, and posts itself again 1000 ms
     * later only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Any attached view's handler will do for rescheduling; the seek bar is used
                    // when it exists.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // seekBar is only looked up in the Stopped broadcast handler and is cleared in
                    // onStop, so this branch covers the times it is unset and only the time text
                    // is updated.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * These trackInfo fields hold the contents of the track info dialog. They are filled by
     * showTrackInfo, saved in onSaveInstanceState and read back in onCreate, so onPrepareDialog
     * can redraw the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is active. It is
     * saved as a parcelable, so a recreated activity starts the fetch again when the dialog is
     * prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so that a write from another thread is seen here. A live stream whose uri equals
     * this value skips the stream info query and shows its info with empty metadata.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1; it is consumed once by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from a notification; it asks for track 0 to
     * play once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    private boolean retainedInstance;
    /**
     * playlistExpandable is true when the tracks come through the playlist manager; needRefresh
     * keeps the refresh menu item; progressWhenReady records a spinner request made before the
     * menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * the UI is touched only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should be visible; saved across recreation, and cleared by its OK
     * button or by cancelling it.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and status state, works out the auto-play
     * request, then either builds the playlist at once or asks the playlist manager to load it.
     * The services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247770_activity_title);
        // Inflates the radio controls into the stub; -1 is View.NO_ID, so the inflated root keeps
        // the id from its own layout. The stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each transport button is optional; a layout without it simply gets no listener.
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
        // The recycler view is not null-checked, so the audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        // true while a track info dialog is shown or being prepared
        boolean trackInfoPending;
        // trackInfoPending becomes true when the saved state shows the dialog open or a fetch
        // still running (a saved trackInfoItem).
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back into the title view at once, so the user
                // sees it before the service reconnects.
                setTitleText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher sets autoPlayPending, while a launch from the
        // notification or any recreation with a bundle does not.
        autoPlayPending = bundle == null && !fromNotification;
        // Nothing new is started while the manager is already loading; the receiver will deliver
        // the result.
        if (!Radio247770_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247770_track_types, R.array.Radio247770_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The load intent allows a saved playlist up to 86400000 ms (24 hours) old, but
                // passes 0 when the info dialog is open or being prepared.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.norrera.Radio247770.PlaylistManager.action.LOAD", null, this,
                        Radio247770_PlaylistManager.class);
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247770_playlist.json");
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays,
                // with the saved shuffle mode, repeat off and the class name as its id.
                // audioService is still null during onCreate, so refreshPlaylistView only shows
                // the list and leaves auto-play to onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio247770/radio_playlist_15";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio247770_track_files,
                        R.array.Radio247770_track_titles, R.array.Radio247770_track_descriptions,
                        R.array.Radio247770_track_types);
                loaded.autoMode = AutoMode.AUTOMATIC;
                loaded.shuffleMode = resolveShuffleMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With a bundle, these flags were already restored from saved state; only a fresh
            // create works them out again.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247770_track_types,
                        R.array.Radio247770_track_files);
            }
            // Shows the refresh spinner if an expansion is already running, or queues it until the
            // menu exists.
            if (Radio247770_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme to take the colour from the toolbar theme instead of a given
        // value.
        applyColorTheme(-1);
    }

    /**
     * Builds the "listening to" sentence for a track. Example: title "Song", artist "A", no album,
     * year "1999" and no url gives "Song (A, 1999)" inside the listening_to string; a url, when
     * present, is appended after a space.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of artist, album or year is
                // present, and the parts that are present are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    String s = title + " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveAlbum) {
                        s += album;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    title = s + ")";
                }
                // hasUrl decides whether the uri is appended; a title with no url stays unchanged.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title only the url is used. A null item, or one with neither title nor
                // url, yields an empty string.
                String uri = item.uri;
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can test its length
        // and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Negative positions from the adapter are ignored; otherwise the selected track is played.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Final step of the sound chain, reached once write-settings access is present. The request is
     * stored first because the dialog callbacks and onRequestPermissionsResult read the pending
     * fields. With storage permission already granted it sets the sound at once; otherwise it
     * shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSetSound(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, which holds the same value as the
                                // requestCode argument set above.
                                ActivityCompat.requestPermissions(Radio247770.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button both drop the pending request, so
                                // a later permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types 1, 2 and 4 (ringtone, notification, alarm), the
            // values getSoundTypeName accepts. Example: request 3 sets the item as an alarm with
            // type 4.
            switch (requestCode) {
                case 1:
                    setAsSound(id, 1);
                    break;
                case 2:
                    setAsSound(id, 2);
                    break;
                case 3:
                    setAsSound(id, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Each entry's item id is the track position and its group id names the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as the flag, matching the check in
        // setAsSound.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a fetch finishes. It clears the task and item at once, then does all view work
     * in a posted runnable: it removes the progress dialog, fills the dialog fields and shows the
     * info dialog. Example: item title "Station" with song title "Song" gives "Station", a blank
     * line, then "Song".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String metadataText = "";
                    // empty() is compared by identity, so only that exact instance counts as no
                    // metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item
                                .title;
                        // Any non-zero status counts as online.
                        String statusString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        metadataText = statusString + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataText;
                    // Only the title, the stream block and the description are filled; artist,
                    // album and year are emptied so their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops a recreated activity from
                        // showing the dialog again.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog dialogView = new ProgressDialog(this);
                dialog = dialogView;
                dialogView.setMessage(getString(R.string.getting_track_info));
                dialogView.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item;
                // removeDialog discards the dialog so the next showDialog(3) builds a new one.
                dialogView.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 is what starts the info
     * fetch, so every showDialog(3) — including the one a recreated activity runs with a restored
     * trackInfoItem — starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be open or its view was never built.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView sView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (sView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    sView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // line and text only for non-empty text.
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                TextView sView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (sView2 != null) {
                        sView2.setText(trackInfoArtist);
                        sView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (sView2 != null) {
                        sView2.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                sView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (sView2 != null) {
                        sView2.setText(trackInfoAlbum);
                        sView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (sView2 != null) {
                        sView2.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                sView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (sView2 != null) {
                        sView2.setText(trackInfoYear);
                        sView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (sView2 != null) {
                        sView2.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                sView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (sView2 != null) {
                        sView2.setText(trackInfoShoutcast);
                        sView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (sView2 != null) {
                        sView2.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                sView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (sView2 != null) {
                        sView2.setText(trackInfoDescription);
                        sView2.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out; trackInfoScrollY is 0 for new info and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (sView2 != null) {
                        sView2.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried through StreamInfoTask unless its uri equals
                    // lastBadHtml; in that case its info is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio247770StreamInfoListener callback = new Radio247770StreamInfoListener(this, item);
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {

                        trackInfoItem = item;
                        Radio247770TrackInfoCallback callback = new Radio247770TrackInfoCallback(this, item);
                        MetadataFetchTask mfTask;
                        // Asset tracks are opened relative to the playlist name. Example: name
                        // "Radio247770/radio_playlist_15" and uri "a.mp3" open
                        // "Radio247770/radio_playlist_15/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(callback);
                            trackInfoTask = aTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.name : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio247770ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other tracks are read from their uri by MetadataFetchTask.
                            mfTask = new MetadataFetchTask(callback);
                            trackInfoTask = mfTask;
                            mfTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio247770TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The share item is always shown as an action or removed. The refresh item is kept only when
     * needRefresh is set, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pause button shows only when playback is on and the service holds this activity's
     * playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode is set on both the activity's and the service's playlist and saved by enum name
     * under PLAYLIST_MODE, which resolveShuffleMode reads back. The toast is optional; null or
     * empty shows nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Saved under REPEAT_MODE. Playlists loaded, expanded or built here are given RepeatMode.OFF
     * rather than this saved value.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) return false;
        return true;
    }

    /**
     * First step for changing a system sound when write-settings access is missing: the request is
     * stored, then a dialog offers the system settings screen. It is opened with request code 50,
     * and onActivityResult picks the request up again on return.
     */
    private void requestWriteSettings(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri limits the settings screen to this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.norrera"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /** Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible. */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // With no playlist in the service, index mapping is skipped and the new playlist is
            // simply installed.
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's old one and is also not
                // the same as the new one, the method returns early and leaves the service alone.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is still the item being
                    // played; otherwise the playing item is looked up in the new playlist, first
                    // by item and then by uri. Example: index -1 with a playing item whose uri
                    // sits at position 2 of the new playlist gives index 2.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * goto_current_track only ever shows the no_current_track toast. Shuffle items leave result
     * false, so the superclass also receives those ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the track url, then
                // from the activity's current track, then from the station name. A now-playing
                // text equal to no_track is ignored.
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, current);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeNowPlaying(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", desc);
                startActivity(i);
                result = true;
                break;
            // The scroll position is saved before expansion because the list is rebuilt when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent command = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(command);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Records that the instance is being retained for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row plus the playback state and current track every time
        // the activity pauses.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with its start action and player type, binds the cache service,
     * registers the three local receivers, then syncs the UI. Each step is guarded, so a repeated
     * onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        Context context = this;
        playerType = PodcastPreferences.getPlayerType(context);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.norrera.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            filter.addAction("com.norrera.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrera.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio247770.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until audioService is set, since syncPlayerState returns early without it.
        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so later code finds
     * them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio247770_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The connection is unbound even when only requested, because bindService has already
        // registered it.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next syncPlayerState refill the title, since it only
        // sets the title when this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any info fetch, stops the blinker and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
     * preferences that hold scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText is recorded even when the view is missing, so the text still survives in instance
     * state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the playlist's current index and, if the adapter has an item at that position and the
     * service reference is set, hands over the playlist and starts the play action for that index.
     * When the connection has been lost, the play intent is also used to bind again, and
     * onServiceConnected performs the sync.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes syncPlayerState write the new track's
            // now-playing text.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * Gives the manager a playlist holding only name, modes and id, then passes the resource array
     * ids and file name so it can fill and save the tracks. The result arrives through the
     * PLAYLIST_EXPANDED branch of PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrera.Radio247770.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio247770_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio247770/radio_playlist_15";
        expander.autoMode = AutoMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247770_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247770_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247770_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247770_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247770_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247770_playlist.json");
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible, with the playlist's
     * playback state name and current index in the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Scrolls back to the saved row, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = 0;
            savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. Auto-play follows the same rule as onServiceConnected: it plays only when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247770));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a service the auto-play requests stay pending for onServiceConnected.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else return;
        autoPlayPending = false;
    }

    /**
     * Type is 1, 2 or 4 as in getSoundTypeName. The request needs mounted external storage, a
     * playlist, a valid index and a track that is not a live stream, and a ringtone also needs
     * telephony. When all hold, the item, folder and type go to SetRingtoneService; each failure
     * shows its own toast instead.
     */
    private void setAsSound(int index, int type) {
        if (Radio247770.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                        intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M no runtime check exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated messages replace each other
     * rather than queue.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True whenever the service is set and holds a playlist this activity's playlist treats as the
     * same, whether or not audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The saved preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
     * The saved name comes from setShuffleMode; valueOf throws IllegalArgumentException for a name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * -1 means take the text colour of the toolbar theme; any other value is used directly. An
     * accent colour is also worked out, but only the theme colour tints the play, pause and stop
     * buttons, the title and the time.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                android.content.res.TypedArray style = ThemeUtils.getThemeAttributes(this, attr);
                color = ThemeUtils.getTextColor(style);
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarAccentColor = toolbarThemeColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, attr), toolbarThemeColor);
        }
        ImageView rsView = (ImageView) findViewById(R.id.play);
        if (rsView != null) {
            rsView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        rsView = (ImageView) findViewById(R.id.pause);
        if (rsView != null) {
            rsView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView sView = (TextView) findViewById(R.id.track_title);
        if (sView != null) {
            sView.setTextColor(toolbarThemeColor);
        }
        sView = (TextView) findViewById(R.id.time_current);
        if (sView != null) {
            sView.setTextColor(toolbarThemeColor);
        }
        rsView = (ImageView) findViewById(R.id.stop);
        if (rsView != null) {
            rsView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means no swatch, so the controls background is left as it is; the theme
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(themeColor);
    }

    /**
     * If the refresh item exists, it is replaced by the progress view now; otherwise
     * progressWhenReady is set, and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshItem() {
        boolean reqRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            reqRefresh = false;
        }
        progressWhenReady = reqRefresh;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the manager has it when the action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norrera.Radio247770.PlaylistManager.action.SAVE", null, this,
                Radio247770_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247770_playlist.json");
        Radio247770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id carries the track position set in onCreateTrackContextMenu; -1 means the
        // item is not one of this activity's track entries.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound action first needs write-settings access and then storage permission;
                // requestWriteSettings and checkPermissionAndSetSound pass the request along that
                // chain.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Storing the item and showing dialog 3 is enough, because preparing that dialog
                // starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Shares the track's listening_to text, falling back to the station name when the
                // track gives none.
                case 4:
                    if (!shareEnabled) break;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackName = describeNowPlaying(audioItem);
                            boolean trackNameEmpty = trackName.length() == 0;
                            if (trackNameEmpty) {
                                trackName = getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                // Download and play: builds a play PendingIntent for AudioService that carries the
                // track index, player type, playlist id, manager action prefix, title and a
                // PendingIntent to reload the saved playlist. It then starts the download through
                // the bound cache service, or through a DOWNLOAD intent with autoplay when
                // unbound. IdGenerator.next supplies a new request code for each PendingIntent, so
                // an earlier one with an equal intent is not reused.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist pl = this.playlist;
                            final String title = item3.title;
                            Intent intent = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                intent.putExtra("com.norrera.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio247770_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.norrera.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio247770_PlaylistManager.createLoadIntent(this, "Radio247770_playlist.json");
                            intent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item3.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norrera.extra.FROM_URI", item3.uri);
                                    downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                // Download only; it goes through the bound cache service if there is one,
                // otherwise through a DOWNLOAD intent with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(position);
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norrera.extra.FROM_URI", item4.uri);
                                downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.cacheService.download(item4.uri);
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item5 = this.playlist.getItem(position);
                        if (item5 != null) {
                            if (this.cacheService == null) {
                                Intent cancelIntent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cancelIntent.putExtra("com.norrera.extra.FROM_URI", item5.uri);
                                startService(cancelIntent);
                            } else {
                                this.cacheService.deleteCachedFile(item5.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item6 = this.playlist.getItem(position);
                        if (item6 != null) {
                            this.cacheService.cancelDownload(item6.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act on the service only when the position is the current
                // track of the playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseIntent);
                            break;
                        }
                    }
                    break;
                // Resetting puts the track's saved progress back to 0; for the playing track the
                // service's track is reset as well. The list is redrawn only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        boolean updateList = false;
                        if (currentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetTrack();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);
                            break;
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The title is written only
     * when trackTitleView is null, which happens after onStop or playTrack; the time is shown from
     * the position, or "0:00" for -1, and the progress loop starts if playback is running.
     */
    private void syncPlayerState() {
        if (audioService == null || !isPlayingCurrentPlaylist()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next control the service when it holds this playlist; otherwise they only move
     * the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, not only the
                // playlist's own field.
                case R.id.indicator_shuffle:
                    ShuffleMode mode = resolveShuffleMode();
                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each; without a playlist the cycle starts from OFF.
                    RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the chain continues with the storage permission check; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 set the pending track as sound type 1, 2 or 4 when the first result
     * is granted. The pending request is cleared afterwards in every case, the default branch
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * An expandable playlist refreshes the ad when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses the same keys onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Brings cache entries in line with the files on disk and with what the audio service is
     * playing, then redraws the list if any entry changed. It runs off the main thread and reads
     * everything through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio247770 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean itemUpdated = false;
            final Playlist syncPlaylist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned.
            if (syncPlaylist == null || activity.cacheService == null) {
                if (syncPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return itemUpdated;
            }
            // A cached file counts as valid only if caching is enabled, the entry has a file name
            // and that file exists.
            boolean keepCachedIfDeleted = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownload();
            if (activity.audioService != null) {
                boolean currentPodcast = syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // The playing item is used only when the service holds this playlist; otherwise
                // the placeholder from AudioItem.empty() is compared instead.
                AudioItem current = currentPodcast ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = syncPlaylist.size();
                // Each loop checks isCancelled so onStop can end the scan between items.
                for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                    AudioItem item = syncPlaylist.getItem(position);
                    if (item != null) {
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(current);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cached = activity.cacheService.getCacheItem(uri);
                            // An entry marked downloaded whose file is not valid loses its
                            // downloaded flag.
                            if (cached.downloaded) {
                                boolean cachedItemValid = keepCachedIfDeleted && activity.cacheService != null && cached.fileName != null &&
                                        cached.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cached.fileName)).exists();
                                if (!cachedItemValid) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemUpdated = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedItemValid = keepCachedIfDeleted && activity.cacheService != null && cached.fileName != null &&
                                        cached.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cached.fileName)).exists();
                                if (!cachedItemValid) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }
                                itemUpdated = true;
                            }
                            CacheItem.CacheState status = cached.state;
                            // With auto-download on, a queued track starts downloading if it is
                            // downloadable and not a live stream.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentPodcast ||
                                    !currentTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                itemUpdated = true;
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (currentPodcast && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                itemUpdated = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only the file checks run; playback states are left
                // untouched.
                int itemCount = syncPlaylist.size();
                for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                    AudioItem item = syncPlaylist.getItem(position);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cached = activity.cacheService.getCacheItem(uri);
                            if (cached.downloaded) {
                                boolean cachedItemValid = keepCachedIfDeleted && activity.cacheService != null && cached.fileName != null &&
                                        cached.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cached.fileName)).exists();
                                if (!cachedItemValid) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemUpdated = true;
                                } else {
                                    // A downloaded entry whose file is still valid needs no
                                    // change, so the scan moves to the next item.
                                    continue;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedItemValid = keepCachedIfDeleted && activity.cacheService != null && cached.fileName != null &&
                                        cached.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cached.fileName)).exists();
                                if (!cachedItemValid) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }
                                itemUpdated = true;
                            }
                        }
                    }
                }
            }
            return itemUpdated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // while the recycler view exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager's results. LOADED and EXPANDED install the incoming playlist
     * with repeat off and the saved shuffle mode, hand it to the service and refresh the list;
     * NOT_LOADED starts an expansion; an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean samePlaylist;
            RepeatMode repeatModeSetting;
            ShuffleMode shuffleModeSetting;
            Playlist incomingPlaylist;
            if ("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is set and
                // either holds no playlist or holds one the same as the old activity playlist. In
                // that case the service is given the new playlist outright after
                // attachPlaylistToService.
                samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatModeSetting = RepeatMode.OFF;
                shuffleModeSetting = resolveShuffleMode();
                incomingPlaylist = Radio247770_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager right after
                    // installing it.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatModeSetting = RepeatMode.OFF;
                shuffleModeSetting = resolveShuffleMode();
                incomingPlaylist = Radio247770_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager handed back a playlist.
                hideRefreshItem();
            } else if ("com.norrera.Radio247770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norrera.Radio247770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; null or any other value makes
                // valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, ends blinking and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button, and resets
                    // the progress to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, the title is blanked
                // instead, unless it already shows no_track.
                String text = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norrera.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
}
