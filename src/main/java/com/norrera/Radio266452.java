/*
 * Shows a radio playlist screen: a RecyclerView of tracks, play/pause/stop controls, and a track
 * title with elapsed time. Playback itself runs in AudioService and downloads run in
 * AudioCacheService. onStart binds both services and registers local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so the service
 * references are refreshed only between those calls. The playlist is either built from resource
 * arrays in onCreate or requested from Radio266452_PlaylistManager; that manager's broadcasts swap
 * in the delivered playlist, sync it with the player service and refresh the adapter. Track info
 * is fetched behind progress dialog 3 and shown in dialog 2, and ringtone-type actions pass
 * through a write-settings check and a storage-permission request before SetRingtoneService is
 * started.
 */
package com.norrera;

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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps (onTrackSelected) and row context menus (onCreateTrackContextMenu), which is why
 * refreshPlaylistAdapter passes this activity to the TrackListAdapter in three roles.
 */
public class Radio266452
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.AudioContextMenuListener 
{
    /**
     * The no-argument Handler is tied to the looper of the thread that creates the activity, the
     * main thread, so runnables posted from showTrackInfo and onPrepareDialog touch views and
     * dialogs on that thread whichever thread calls them.
     */
    private final Handler handler = new Handler();

    // Contents of the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built in showTrackInfo for live streams; it is set
     * to "" when no stream info came back, which hides that section in onPrepareDialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by context menu group 6 just before
     * showDialog(3), and cleared by showTrackInfo, the progress dialog's cancel, a failed asset
     * open or onDestroy. It is saved as "GettingTrackInfo", so a recreated activity whose dialog 3
     * is prepared again starts the fetch anew.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task started in onPrepareDialog; kept so the progress dialog's cancel and onDestroy
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewTrackInfoHtml; when they are equal the stream
     * fetch is skipped and the dialog opens without stream data. It is saved and restored under
     * the key "LastBad7Html". Being volatile, a write made on another thread is seen by the main
     * thread without locking.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays must go through
     * Radio266452_PlaylistManager. In that case the playlist is loaded or expanded by that service
     * and saved again in onStop, and onRestart refreshes ads. When false, the playlist is built in
     * place in onCreate.
     */
    private boolean playlistExpandable;

    private static boolean initialFlag = true;

    /** Identifies the station whose name is used in share texts */
    int accentColor = -1;

    /** For remembering the pending action, in case the user can't allow it right away */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the list position of the track, while pendingPermissionRequest
     * holds the action code 1, 2 or 3. Both are -1 when nothing is pending, and the permission
     * flow resets them to -1 when it completes or is refused.
     */
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Primary swatch color from onToolbarSwatchReady, painted as the background of the
     * music_controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for the control icons and the title and time text; it starts as white with alpha 0xDF
     * and is replaced by applyToolbarColorIfThemed.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarColorAlt = 0xDFFFFFFF;

    private boolean serviceBound                    = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, so a second onStart
     * in that window does not bind twice. onStop unbinds when either flag is set, because a bind
     * still in progress has to be released too.
     */
    private boolean bindRequested                   = false;
    
    /**
     * Which actions the track context menu offers.
     */
    private boolean ringtoneEnabled                 = false;
    private boolean notificationSoundEnabled        = false;
    /**
     * With these defaults the context menu offers none of the three sound actions, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean alarmSoundEnabled               = false;
    
    /**
     * shareEnabled governs the share entry of the track context menu (group 4); shareVisible
     * governs the share item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /** Whether the refresh menu item should be shown */
    private boolean needRefreshAction;

    // Track info for showing the track info dialog
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to read the first fully visible row and by restoreListScroll to scroll
     * back to it.
     */
    protected LinearLayoutManager listLayoutManager;
    /**
     * The activity's playlist; null until onCreate builds it or the playlist manager delivers one.
     * onServiceConnected can replace it with the service's own instance when both describe the
     * same playlist, after which the current index and modes live in one object shared with the
     * service.
     */
    private Playlist playlist;

    /** For managing the blinking effect */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time text while playback is paused; each run flips timeCurrentView's
     * visibility. It is started on the Paused state, and stopped with the text forced visible on
     * Preparing, Playing and Stopped when the time view exists. onDestroy also stops it.
     */
    private BlinkHandler progressTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // setTimeText looks up the time view lazily, so it may still be null when a tick
            // arrives; that tick is then skipped without flipping the flag.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                // Toggling after applying makes consecutive ticks alternate; since the field
                // starts false, the first tick hides the text.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean retainedInstance;

    /**
     * The bound cache service. CacheSyncTask reads it on its background thread and the menu
     * actions read it on the main thread; when it is null, those actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private PendingCallback cacheBindSession;
    /**
     * Holds bindService's return value from onStart, so it is true as soon as a bind is under way,
     * before onServiceConnected. It is cleared on disconnect and after unbinding in onStop.
     */
    private boolean cacheBound;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled in each
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker sharedNavState = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with "material" as the key.
        return sharedNavState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, so navigation parents are
        // configured in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266452_activity_title);
    }

    /**
     * Derives the control tint, then recolors the play, pause and stop icons and the title and
     * time text. A color of -1 means "use the toolbar theme's text color"; if that theme attribute
     * is absent, toolbarColor keeps its previous value. Because -1 is also the int value of opaque
     * white 0xFFFFFFFF, that exact color cannot be passed in explicitly. Views absent from the
     * inflated controls are skipped.
     */
    private void applyToolbarColorIfThemed(int color) {
        TextView tv;
        ImageView iv;
        int themeRes;

        // Use the given color, or the toolbar theme's primary color if none is given
        if (color != -1) {
            toolbarColor = color;
        } else {
            themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeRes));
            }
        }

        // toolbarColorAlt starts equal to toolbarColor so it has a defined value without the theme
        // attribute; otherwise it becomes the theme's accent color, with toolbarColor as the
        // fallback.
        toolbarColorAlt = toolbarColor;
        themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeRes), toolbarColor);
        }
        
        iv = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint, so every icon
        // is drawn in the one color whatever its own colors were.
        if (iv != null) { iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) { iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) { tv.setTextColor(toolbarColor); }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) { tv.setTextColor(toolbarColor); }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) { iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Receives the toolbar palette colors. A primary of -1 leaves the control background
     * untouched. The secondary is passed on unchanged, so -1 there falls back to the theme color
     * in applyToolbarColorIfThemed.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        LinearLayout controlLayout;

        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColorIfThemed(secondaryColor);
    }

    /**
     * Overridden with an empty body and without calling super, so nothing runs when the user
     * leaves the screen through the home key.
     */
    @Override
    protected void onUserLeaveHint() {}
    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void setContentView() {
        // Supplies the layout inflated by the base class; onCreate below looks up the
        // music_controls stub, the recycler view and contentAdLayout inside it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the dialog and status state written by
     * onSaveInstanceState, decides whether auto-play should happen, and starts obtaining the
     * playlist. Binding to the services waits for onStart, so audioService is always null while
     * this runs on a new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub contentAdVS;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266452_activity_title);
        // The controls start as a ViewStub with the id music_controls, inflated with
        // radio_controls. Passing -1 (View.NO_ID) as the inflated id lets the inflated root keep
        // the id from its own layout file instead of taking the stub's.
        contentAdVS = (ViewStub) findViewById(R.id.music_controls);
        if (contentAdVS != null) {
            contentAdVS.setLayoutResource(R.layout.radio_controls);
            contentAdVS.setInflatedId(-1);
            if (contentAdVS.inflate() == null) {
                contentAdVS.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if not already cached, and is wired to onClick when
        // present; the layout may omit any of them.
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

        // Used without a null check, so the layout must contain R.id.recycler. Fixed size tells
        // RecyclerView that adapter changes do not alter its own dimensions, which saves relayouts
        // of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        // The default station id is filled in only while the field still holds its initial -1.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }

        // Becomes true when the track info dialog was open or its fetch was pending before
        // recreation; it changes the playlist max age passed to the manager below.
        boolean didShowTrackInfo = false;

        if (savedInstanceState != null) {
            // Keys mirror those written in onSaveInstanceState; a missing key reads as false, null
            // or 0.
            showingTrackInfo = didShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means dialog 3 was fetching, and that counts as showing track
            // info for the max-age choice.
            if ((pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                didShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back on screen before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that a refresh spinner requested before the menu existed is still shown
            // once onCreateOptionsMenu runs.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra selects the track to start; -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }
        // True only for a fresh launch that did not come from the notification. After a rotation
        // savedInstanceState is non-null, and a notification tap sets fromNotification, so both
        // skip auto-play. refreshPlaylistAdapter or onServiceConnected consumes the flag once.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With no load in progress, the choice between the manager and an in-place build is made
        // here. A load already under way delivers its result through PlaylistManagerReceiver
        // instead.
        if (!Radio266452_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(Radio266452.this,
                    R.array.Radio266452_track_types,
                    R.array.Radio266452_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead after a
                // recreation that involved the track info dialog. PlaylistManagerReceiver,
                // registered in onStart, handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
                // broadcasts it listens for.
                long maxPlaylistAge =
                    !showingTrackInfo && !didShowTrackInfo ? 86400000L : 0L;
                Intent playlistManagerIntent = new Intent(
                        "com.norrera.Radio266452.PlaylistManager.action.LOAD",
                        null, Radio266452.this, Radio266452_PlaylistManager.class);
                playlistManagerIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME",
                        "Radio266452_playlist.json");
                playlistManagerIntent.putExtra(
                        "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxPlaylistAge);
                startService(playlistManagerIntent);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays. The
                // shuffle mode comes from the saved preference, repeat is off on every new build,
                // and the class name becomes the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        Radio266452.this);
                expander.name = "Radio266452/radio_playlist_7";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio266452_track_files,
                        R.array.Radio266452_track_titles,
                        R.array.Radio266452_track_descriptions,
                        R.array.Radio266452_track_types);
                tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // audioService is still null here, so this only installs the adapter and restores
                // the scroll; auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // A load is already running. The flags are recomputed only without saved state,
                // because a recreated instance restored them above.
                playlistExpandable =
                        Playlist.isExpandable(Radio266452.this,
                                R.array.Radio266452_track_types,
                                R.array.Radio266452_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is requested again; if the menu
            // does not exist yet, showRefreshMenu only records the request.
            if (Radio266452_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies palette
        // colors.
        applyToolbarColorIfThemed(-1);
    }

    /**
     * Builds the options menu. It runs after onCreate, so a refresh spinner requested earlier is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater toolbarMenuInflater = getMenuInflater();
        toolbarMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        /* If sharing is enabled, the share item is always shown in the
         * action bar with a share icon; otherwise it is removed.
         */
        if (shareVisible) {
            // When shareVisible is set, the share item is kept and forced into the action bar with
            // the share icon; otherwise it is removed.
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is needed. A spinner request
        // recorded earlier by showRefreshMenu is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            // Nulling the field keeps showRefreshMenu and hideRefreshMenu from touching an item
            // that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(toolbarMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. success decides whether the item is also passed on: any item that
     * leaves it false falls through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track, whatever is playing.
                Toast.makeText(Radio266452.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll can return
                // to it when the expanded playlist is installed.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items do nothing without a playlist and then fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.share:
                // Share text is chosen in this order. First, when the service has a track, its
                // now-playing text plus the current item's uri. Next, the activity's current item
                // through buildNowPlayingText. Last, listening_to with the station name. For
                // example, with now-playing text "Hit" and uri U, the text is listening_to("Hit"),
                // then a space, then U.
                String extra = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    // A blank status or the no_track placeholder is not shared, so only the uri
                    // may remain.
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        extra += getString(R.string.listening_to, status);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasUrl()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extra = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to,
                            StationNames.getStationName(this, accentColor));
                }

                Intent sendIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(sendIntent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                // success stays false for both shuffle items, so after the mode changes the item
                // is also passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                // Stopping goes through an intent to the service rather than a direct call;
                // without a bound service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio266452.this,
                            audioService.getClass()));
                }
                success = true;
                break;
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Returns false for a null uri, and otherwise whether the uri differs from lastTrackInfoHtml;
     * onPrepareDialog fetches stream info only when this is true.
     */
    private boolean hasNewTrackInfoHtml(String uri) {
        if (uri == null) {
            return false;
        }
        return !uri.equals(lastTrackInfoHtml);
    }

    /**
     * Installs the playlist in the list. The first call creates the TrackListAdapter with this
     * activity as its listeners; later calls swap the playlist into the existing adapter. It then
     * restores the saved scroll and, if the service is bound, performs the one-time auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266452));
        }
        else {
            TrackListAdapter adapter =
                    (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after every playlist swap keeps the list at the saved row when the manager
        // delivers or expands a playlist.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. The flags are cleared in every case, so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. It is cleared by
     * whichever of refreshPlaylistAdapter and onServiceConnected first runs with both a playlist
     * and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra; when it is 0 or more, it takes precedence over
     * starting track 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate; it stays -1 when no display is available.
     */
    private int rotation = -1;

    /* 
     * This is the service connection for binding to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from onStart or playTrack connects. It stores the
        // service and refreshes the controls, restarts the pause blink when the service is paused
        // on this playlist, reconciles the activity's playlist with the service's, and performs
        // any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; audioService is still checked
            // for null below rather than assumed set.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTimer != null) {
                    progressTimer.start();
                }
            }

            // There are three cases. If the service already holds a non-empty copy of this
            // playlist, the activity adopts that copy. If the service holds nothing, it receives
            // the activity's playlist. If it holds a different non-empty playlist, that playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // and the adapter is pointed at the same object so rows reflect what is
                    // playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is replaced by the activity's, so later
                    // play intents with a track index refer to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play checks the service state as refreshPlaylistAdapter does.
                // autoPlayTrack takes precedence over playing the first track, and both flags are
                // cleared so auto-play happens only once.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is playing anything, nothing starts, yet the flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last value. bindRequested stays
        // set, so onStart does not bind again until onStop has unbound. With BIND_AUTO_CREATE the
        // platform reconnects by itself if the service comes back.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /* 
     * This is the service connection for binding to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs each time the cache service connects. It stores the service, selects
        // "audio_cache.dat", calls mergeAndDelete with this screen's cache file name, and starts a
        // CacheSyncTask. The task's radio field is set before execute because doInBackground reads
        // everything through it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();

            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio266452_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio266452.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag together with cacheBindSession; audioCacheService itself keeps
            // its last value.
            cacheBound = false;
            cacheBindSession = null;
        }
    };

    /**
     * Swaps the refresh item's view for a progress indicator. Before onCreateOptionsMenu has run,
     * refreshMenuItem is null, so the request is recorded in startProgressWhenReady and replayed
     * when the menu is built; that flag is also saved across recreation.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon by clearing the action view, and drops any recorded request
     * so the spinner is not applied later.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested while no menu item existed.
     */
    private boolean startProgressWhenReady;

    // Some basic media stuff
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText; it is also driven by the blink timer and progressRunnable,
     * which check or assume it has been found.
     */
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver; while it is null, position
     * updates set only the time text. onStop clears it together with trackTitleView, so both are
     * looked up again after a restart.
     */
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, kept even when the view is absent. It is saved across
     * recreation and compared with no_track to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and nulled in onDestroy; neither onStop nor a disconnect clears
     * it.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so each start after a stop registers fresh ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Broadcasts sent through this manager stay inside the app's process, and receivers registered
     * with it hear only those.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shows exactly one of play and pause: pause appears only when play is requested and the
     * service holds this playlist. For example, with play true but the service on another
     * playlist, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean pauseVisible =
        		(play && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped; false without a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, which may be the same
     * object, and stores the enum name under PLAYLIST_MODE, where getPlaybackMode reads it. The
     * toast shows only for a non-empty message: the options menu passes null and stays silent,
     * while the shuffle indicator passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) { 
            servicePlaylist.shuffleMode = shuffleMode;
        }
        
        // Save the current shuffle preference
        prefs = getPlayerPreferences();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change to disk before returning, unlike apply.
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Persist the current repeat mode */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        // The service takes the mode through its setter while the playlist field is written
        // directly; the name is stored under REPEAT_MODE in the same preferences file as the
        // shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the current repeat preference
        prefs = getPlayerPreferences();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Returns the shuffle mode to use for the playlist */
    private Playlist.ShuffleMode getPlaybackMode() {
        // A stored preference always wins; without one, the activity's playlist decides, then the
        // service, then SEQUENTIAL. For example, a stored "SHUFFLE" yields SHUFFLE even when the
        // playlist is sequential. Enum.valueOf throws IllegalArgumentException for a stored name
        // that is not a ShuffleMode constant.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                /* Safe default if there's no playlist or service yet. */
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Runs on every start. It binds the player and cache services unless they are already bound or
     * requested, registers the three local receivers, and refreshes the controls.
     */
    @Override
    public void onStart() {
        IntentFilter      serviceFilter;
        IntentFilter      ringtoneFilter;
        IntentFilter      mgrFilter;

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.norrera.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent,
                playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true once the binding is under way, so cacheBound turns true before
        // onServiceConnected and blocks a second bind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        /** Receiver for the audio service messages */
        if (audioServiceReceiver == null) {
            // Five audio service actions are routed to AudioServiceReceiver; every filter here
            // also adds the default category.
            serviceFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.norrera.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    serviceFilter);
            }
        }
        
        /** Receiver for the set ringtone service messages */
        if (setRingtoneReceiver == null) {
            ringtoneFilter =
                new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norrera.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            mgrFilter = new IntentFilter("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("com.norrera.Radio266452.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    mgrFilter);
            }
        }

        // On the first start audioService is still null, so this does nothing; after a restart it
        // refreshes from the reference kept since the previous connection.
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Saves everything onCreate restores. The scroll position is read from the live dialog only
     * while it is showing, and the TrackInfoScrollY key is written only then, so otherwise
     * onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when the platform asks for a non-configuration instance; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch task is cancelled and the pending item dropped before super.onDestroy, so the
     * fetch does not continue for a destroyed instance. A cancelled AsyncTask reports to
     * onCancelled instead of onPostExecute. Stopping the blink timer keeps it from touching this
     * instance's views.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (progressTimer != null) {
            progressTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll can return to it after a
        // playlist swap or in a new instance.
        saveListState();
        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences. findFirstCompletelyVisibleItemPosition returns NO_POSITION
     * (-1) for an empty list or when no row fits entirely, and 0 is stored then. Nothing is saved
     * before the layout manager exists.
     */
    private void saveListState() {
        int listIndex = 0;
        if (listLayoutManager != null) {
            listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Releases what onStart acquired. The playlist is saved when expandable and no save is
     * running, the cache sync task is cancelled, the bindings are released and the receivers
     * unregistered. Cached views are then cleared and the refresh spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio266452_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected must also be released, so either flag
        // triggers unbindService.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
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

        // Clear cached references
        trackTitleView = null;
        // Clearing trackTitleView makes the next updatePlayerUi write the title again, since it
        // only does so while that field is null.
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a sound type to its display name. Only 1, 2 and 4 are valid, and anything else throws.
     * requestStoragePermissionAndSet and onRequestPermissionsResult translate action code 3
     * (alarm) to type 4 before calling setRingtoneOrSound.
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, the device has a phone. The first failed
     * check shows a toast. Otherwise SetRingtoneService is started with the item, the playlist
     * name as folder, and the type.
     */
    private void setRingtoneOrSound(int positionIndex, int type) {
        Intent setIntent;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(positionIndex)) {
                    item = playlist.getItem(positionIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio266452.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable()
                            && type == 1) {
                        Toast.makeText(Radio266452.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra(
                                "com.norrera.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra(
                                "com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                        setIntent.putExtra(
                                "com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(Radio266452.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio266452.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio266452.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The grant is checked with
     * canWriteSettings rather than resultCode. When the grant was made and an action is pending,
     * the flow continues with the storage permission step; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Result of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionType != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest,
                            pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the managed dialogs. The platform calls this once per id and keeps the dialog until
     * removeDialog, while onPrepareDialog runs on every showDialog. Id 2 is the track info dialog
     * and id 3 is the progress dialog shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        Dialog result;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own frame;
                // trackInfoView keeps it reachable for onPrepareDialog and onSaveInstanceState.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState see the dialog as closed.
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
                
            /* Progress shown while the track info is fetched */
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // removes the dialog, so the next showDialog(3) builds a fresh one. When no task
                // is running, cancelling only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills the dialogs each time they are shown. For id 2, each of the artist, album, year,
     * stream and description sections shows its heading, divider and text only for a non-empty
     * value, and the title falls back to track_has_no_title. For id 3, it starts the fetch that
     * suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View labelView;
        View labelViewLine;
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set, which showTrackInfo does just
        // before calling showDialog(2).
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            textView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (textView != null) {
                textView
                        .setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }
            labelView = trackInfoView
                    .findViewById(R.id.artist_heading);
            labelViewLine = trackInfoView
                    .findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView
                    .findViewById(R.id.album_heading);
            labelViewLine = trackInfoView
                    .findViewById(R.id.album_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView
                    .findViewById(R.id.year_heading);
            labelViewLine = trackInfoView
                    .findViewById(R.id.year_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            labelViewLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView
                    .findViewById(R.id.description_heading);
            labelViewLine = trackInfoView
                    .findViewById(R.id.description_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable so it runs after layout has
                    // measured the newly set text; scrolling earlier would be clamped to the old
                    // content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (labelViewLine != null) {
                    labelViewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3
                && pendingTrackInfoItem != null) {
            // Live streams fetch stream info with StreamInfoTask unless the uri equals
            // lastTrackInfoHtml, in which case the dialog opens at once with
            // ShoutcastInfo.empty(). Other items read their metadata either from the app's assets
            // or from their uri.
            if (pendingTrackInfoItem.type.isLiveStream()) {
                if (hasNewTrackInfoHtml(
                        pendingTrackInfoItem.uri)) {
                    AudioItem item = pendingTrackInfoItem;
                    StreamInfoTask streamTask = new StreamInfoTask(
                            new StreamInfoCallback(Radio266452.this, item));
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                }
            } else {
                AudioItem pending = pendingTrackInfoItem;
                FetchInfoCallback fetchCallback =
                        new FetchInfoCallback(Radio266452.this, pending);
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fetchCallback);
                    trackInfoTask = assetTask; 
                    AssetFileDescriptor afd = null;
                    try {
                        String folder;
                        // Asset paths are relative to a folder named after the playlist. With
                        // playlist name "Radio266452/radio_playlist_7" and uri "a.mp3", the file
                        // opened is "Radio266452/radio_playlist_7/a.mp3"; an empty or null name
                        // leaves the uri unchanged.
                        String filename = pending.uri;
                        if ((folder = (playlist != null ? playlist.name : null)) != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        afd = getAssets().openFd(filename);
                        assetTask.execute(afd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        AudioItem pendingOut = pendingTrackInfoItem;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(Radio266452.this, pendingOut));
                        }
                    }
                } else {
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(fetchCallback);
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(pending.uri);
                }
            }
        } else if (id == 3) {
            // Dialog 3 shown without a pending item posts NoItemRunnable instead of starting any
            // fetch.
            if (handler != null) {
                    handler.post(new NoItemRunnable(Radio266452.this));
            }
        }
    }

    /**
     * Ends a fetch: it clears the task and pending item at once, then, on the main thread, fills
     * the dialog fields, removes the progress dialog and shows dialog 2. Artist, album and year
     * are set to "" here, so those sections stay hidden. The description comes from the item, and
     * the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSep = System
                            .getProperty("line.separator");
                    String artist = "", album = "", year = "";

                    removeDialog(3);

                    // A null info, or the object returned by ShoutcastInfo.empty() (compared by
                    // identity), gives the plain item title and no stream section.
                    if (info != null
                            && info != ShoutcastInfo.empty()) {
                        // With item title "Station" and song title "Hit", the dialog title becomes
                        // "Station", two line separators, then "Hit"; an empty song title keeps
                        // just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep
                                    + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status reads online when info.status is non-zero; then come current
                        // and unique listeners, peak, maximum and bitrate, one line each.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send intents to the bound
     * service and do nothing without one. Previous and next go to the service only when it holds
     * this playlist, and otherwise just move the activity's own selection. The two indicators
     * toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent serviceIntent;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, then asks for its
                    // current index, using 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, Radio266452.this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.norrera.extra.TRACK_INDEX",
                            (playlist != null? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.norrera.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, Radio266452.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, Radio266452.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio266452.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Moving the selection locally changes which row is current, so the whole list
                    // is redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio266452.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, Radio266452.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio266452.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                // playlist it starts from OFF, so the first tap selects ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * One Toast is created and reused, so rapid taps replace its text instead of queueing several
     * toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Radio266452.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
     * fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks Radio266452_PlaylistManager to rebuild the playlist from the resource arrays. First, a
     * playlist carrying only settings (name, automatic mode, saved shuffle, repeat off, class-name
     * id) and no tracks goes into the manager's static slot. The EXPAND intent then passes the
     * four array ids and the file name, with save-after-expanding set, and the spinner is shown.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides the spinner again.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.norrera.Radio266452.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio266452_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266452/radio_playlist_7";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266452_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio266452_track_files);
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio266452_track_titles);
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio266452_track_descriptions);
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio266452_track_types);
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME",
                "Radio266452_playlist.json");
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshMenu();
    }

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot, while the
        // intent carries only the SAVE action and the file name; with a null playlist, the slot is
        // set to null.
        Intent serviceIntent = new Intent(
                "com.norrera.Radio266452.PlaylistManager.action.SAVE", null, this,
                Radio266452_PlaylistManager.class);
        serviceIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME",
                "Radio266452_playlist.json");
        Radio266452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    /**
     * Row context menu: each entry's group id is its action code and its item id is the row
     * position, which onContextItemSelected reads back. An invalid position or no playlist adds
     * nothing; a null item still gets a generic header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also needs a phone-capable device, whereas the notification and alarm
        // entries need only their flags.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id selects the action; -1 goes to the
     * superclass. Sound actions pass through the write-settings and storage-permission steps. The
     * other groups share, show track info, download, cancel, play, pause, stop, reset progress or
     * delete the cached file. Every listed group returns true, even when a guard stops it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        String extra;
        int position = menuItem.getItemId();
        Intent serviceIntent, shareIntent;
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        serviceIntent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                // Codes 1 to 3 become permission request codes. When settings are writable the
                // storage step runs directly; otherwise the write-settings screen is requested
                // first, and onActivityResult resumes the flow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // An item with neither title nor uri gives "", which falls back to the
                            // station name.
                            extra = buildNowPlayingText(item);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to,
                                        StationNames.getStationName(Radio266452.this, accentColor));
                            }
                            shareIntent = new Intent()
                                    .setAction(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, extra);
                            serviceIntent = shareIntent;
                        } else {
                            Toast.makeText(Radio266452.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio266452.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The pending item drives onPrepareDialog, which starts the fetch when
                        // dialog 3 is shown.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for this position, wrapped in a PendingIntent, is
            // handed to the cache service along with the download. Each PendingIntent takes a
            // fresh IdGenerator request code, because the platform returns an existing
            // PendingIntent for an equal intent (extras not counted) with the same request code.
            // The PLAY intent also carries a PendingIntent that loads the saved playlist file
            // through the manager.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String itemTitle = item.title;
                        Intent intent = new Intent("com.norrera.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                        intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("com.norrera.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio266452_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.norrera.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio266452_PlaylistManager.createLoadIntent(this,
                                "Radio266452_playlist.json");
                        intent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: like group 11 but without a play intent; live streams and items that
            // are not downloadable are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; any other row sends nothing.
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null, Radio266452.this, audioService.getClass());
                    }
                }
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
                break;
            case 17: {
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(),
                                null, Radio266452.this, audioService.getClass());
                    }
                }
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
                break;
            }
            // For the service's current track, the service resets the track and its cached
            // progress is set to 0. For other rows only the cached progress is zeroed, which needs
            // the cache service. The list is redrawn only when something changed.
            case 18: {
                boolean redraw = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        redraw = true;
                    } else {
                        if (audioCacheService != null) {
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
                }
                break;
            }
            // Deleting a cached file goes through the bound service or, when it is not bound,
            // through a DELETE intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.norrera.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * With title "Song", artist "B", year "1999" and no album, the text is "Song (B, 1999)". When
     * the item is playable, a space and the URI follow. Without a title only the URI is used. The
     * result goes through the listening_to format when not empty; an empty one stays "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String extra = "";
        if (item != null) {
            String itemTitle = item.title;
            String itemAlbum, itemArtist, itemYear;
            // With album "Al", artist "B" and year "1999", the title becomes "Song (Al, B, 1999)";
            // only the present parts are joined, so a year alone gives "Song (1999)".
            if (itemTitle != null && itemTitle.length() > 0) {
                itemAlbum = item.album;
                itemArtist = item.artist;
                itemYear = item.year;

                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    // Album, artist, and/or year available
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += itemAlbum;
                        if (haveArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (haveArtist) {
                        itemTitle += itemArtist;
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (haveYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                extra = itemTitle;
            } else {
                // Without a title, a null or empty uri leaves the result "", and the share callers
                // then fall back to the station name.
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    extra = item.uri;
                }
            }
        }
        extra = extra.length() > 0 ? getString(R.string.listening_to, extra) : "";
        return extra;
    }

    /**
     * True when the cache service is bound and the path it reports for the name exists on disk;
     * null or empty names, or no service, give false. CacheSyncTask calls this on its background
     * thread.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receives the player service's local broadcasts. Each one is ignored unless the service holds
     * this activity's playlist, so events for other playlists never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();
            
            // Only respond while the service plays this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norrera.broadcast.STATE_CHANGED".equals(action))
            {
                // stateName must be the name of a PlaybackState constant: Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                String stateName = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing sets the title from the service, shows the pause button, stops the
                    // blink with the time visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressTimer != null && timeCurrentView != null) {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    case Playing:
                        // updatePlayerUi schedules progressRunnable, which keeps the time
                        // advancing once a second while playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        if (progressTimer != null && timeCurrentView != null) {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // This is the only place seekBar is looked up; without it, the position
                        // reset applies to the time text alone.
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTimer != null && timeCurrentView != null) {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Pausing starts the blink on the elapsed time.
                        updatePlayPauseButtons(false);
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn on every state change so row icons follow the playback
                // state.
                RecyclerView.Adapter adapter =
                        Radio266452.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position value feeds both the seek bar and the formatted time.
                if (seekBar != null)
                {
                    int audioPosition = 0;
                    audioPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setTimeText(TimeFormatter.format(audioPosition));
                } else {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // This is used to show the now playing text
                String nowPlayingText = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the text once playback has stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.norrera.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            if ("com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norrera.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * playlist with repeat off and the saved shuffle mode, sync it with the player service and
     * refresh the list. LOADED also saves it and refreshes the controls, while EXPANDED hides the
     * refresh spinner. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String errorStatusName;
            PlaylistStatus errorStatus;

            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean serviceHasPlaylist = false;

            if ("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, in which case the new playlist is handed
                // to the service below.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
            	shuffleMode = getPlaybackMode();
                
                loadedPlaylist = Radio266452_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshPlaylistAdapter lets the new playlist carry the
                    // service's current index and state when the adapter and auto-play read it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A SAVE request for the newly loaded playlist follows straight away.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlayerUi();
                    // A paused service on this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                    }
                }
            } else if ("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No stored playlist, so build it from the resources
                expandPlaylist();
            } else if ("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                loadedPlaylist = Radio266452_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null.
                hideRefreshMenu();
            } else if ("com.norrera.Radio266452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.norrera.Radio266452.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                errorStatusName =
                        intent.getStringExtra(
                            "com.norrera.PlaylistManager.extra.STATUS");
                if (errorStatusName != null) {
                    // The status extra must name a PlaylistStatus constant; statuses other than
                    // ERROR_EXPANDING are ignored here.
                    errorStatus = PlaylistStatus.valueOf(errorStatusName);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ticks once a second while the service is playing. It reads the position, updates the seek
     * bar if found and the time text, and reposts itself on whichever of the two views is used;
     * once playback stops it is not reposted. A position of -1 shows "0:00", and the seek bar
     * clamps -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                    	setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /* Audio cache state */
    private CacheSyncTask cacheSyncTask;

    /** Refreshes the track title, elapsed time and play/pause buttons from
     * the audio service.
     */
    private void updatePlayerUi() {
        if (audioService != null) {
        	// When the service holds another playlist, the controls are left as they are.
        	if (!isPlayingThisPlaylist()) {
                return;
            }
            if (audioService.hasTrack()) {
                // The title is written only while trackTitleView is null, which holds after onStop
                // and after playTrack clears it; a title set later by a broadcast is not
                // overwritten here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // While playing, the first progress tick is scheduled one second from now.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Plays the track at the given position in the current playlist.
     * 
     * @param position the track index in the given playlist. Should not be -1.
     */
    private void playTrack(int position) {
        Intent serviceIntent;
        if (playlist != null) {
            // The index is set on the activity's playlist first, so the adapter row and the
            // service see the same selection.
            playlist.setCurrentIndex(position);
        }

        // The row's item is read from the adapter; with no adapter, no item or no service, nothing
        // is sent to the service.
        TrackListAdapter adapter = (TrackListAdapter)
                recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getPlayAction(), null, Radio266452.this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.norrera.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Bind to the service if it isn't bound yet
            trackTitleView = null;
            // A new binding reuses the PLAY intent; when already bound, the controls refresh at
            // once, and clearing trackTitleView above lets that refresh write the new title.
            if (!serviceBound) {
                bindRequested = true;
                Intent bindIntent = serviceIntent;
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is absent, so onSaveInstanceState keeps
     * it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks up the time view once and caches it; with no such view, the text is dropped.
     */
    private void setTimeText(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    /**
     * Carries the service's current track and playback state over to a newly
     * loaded playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's playlist field but is
                // the same playlist as the new one, the current track is carried over. The
                // service's own index is used when its item is the service's current item;
                // otherwise that item is searched for in the new playlist by item, then by uri.
                // For example, with a service index of -1 and a current item whose uri is at
                // position 3 of the new playlist, position 3 becomes current. A service playlist
                // that is a different playlist ends the method without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new one takes the service's playback
                // state, whether or not an index was carried.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A named preferences file shared with any code using the same name, unlike getPreferences,
     * which is private to this activity class and holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.norrera.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Restores the scroll position that was saved before a list update.
     */
    private void restoreListScroll() {
        // Scrolls to the saved first row, or to 0 when none was saved.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the
     * cache files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; every read of activity state goes through it.
         */
        Radio266452 radio;

        /**
         * Runs on a background thread over the activity's playlist, correcting each item's cache
         * record against the files on disk and the player's state. A downloaded flag is cleared
         * when caching is off or the file is gone, and a DOWNLOADED state without the flag either
         * gains the flag or drops to NONE. With the player bound, queued items start downloading
         * when auto-download is on, and a playing or streaming record that is not the current item
         * is stopped. The result says whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object... arg0) {
            Playlist currentPlaylist = radio.playlist;
            boolean updatePlaylist = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean playingThisPlaylist;
                int count;
                AudioItem currentItem;
                AudioItem audioItem;

                // Read once per run; with caching disabled, every downloaded flag is cleared.
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (radio.audioService != null) {
                    playingThisPlaylist =
                            currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, isCurrentItem is compared against
                    // AudioItem.empty().
                    currentItem =
                            playingThisPlaylist? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = currentPlaylist.size();
                    updatePlaylist = false;
                    // The loop checks isCancelled on each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            boolean isCurrentItem =
                                    audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.containsItem(audioItemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioItemUrl);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = keepCachedFiles &&
                                            radio.isCachedFile(cacheItem.fileName);
                                    if (!downloaded) {
                                        radio.audioCacheService.setItemDownloaded(audioItemUrl, false);
                                        updatePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = keepCachedFiles &&
                                            radio.isCachedFile(cacheItem.fileName);
                                    if (downloaded) {
                                        radio.audioCacheService.setItemDownloaded(audioItemUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(audioItemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylist = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // Only the current item can be playing
                                    radio.audioCacheService.setItemStatus(audioItemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    updatePlaylist = true;
                                }
                            }
                            // The current item's status is set from the player even when the cache
                            // has no record of it, and a playing or paused current item marks the
                            // run as changed, so the list is redrawn after every such run.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(audioItemUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(audioItemUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updatePlaylist = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(audioItemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playing states are left
                    // alone.
                    count = currentPlaylist.size();
                    updatePlaylist = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            if (radio.audioCacheService.containsItem(audioItemUrl)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getCacheItem(audioItemUrl);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = keepCachedFiles &&
                                            radio.isCachedFile(cacheItem.fileName);
                                    if (!downloaded) {
                                        radio.audioCacheService.setItemDownloaded(audioItemUrl, false);
                                        updatePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = keepCachedFiles &&
                                            radio.isCachedFile(cacheItem.fileName);
                                    if (downloaded) {
                                        radio.audioCacheService.setItemDownloaded(audioItemUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(audioItemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updatePlaylist;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only for an uncancelled run that changed
         * something, and only while the recycler exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row taps with a negative position, such as NO_POSITION, are ignored; any other position
     * plays that row.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        Radio266452.this.playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * One listener receives both OK and Cancel and tells them apart by its which argument; cl
     * handles dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener l,
            DialogInterface.OnCancelListener cl) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new
            android.support.v7.app.AlertDialog.Builder(Radio266452.this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, l)
            .setNegativeButton(android.R.string.cancel, l)
            .setOnCancelListener(cl);
        builder
            .create().show();
    }

    /**
     * A null TelephonyManager counts as capable; PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, does
     * not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * M is API level 23, from which writing system settings is a special permission that
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        /* Before Marshmallow, settings can be written without asking */
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio266452.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /** For the set ringtone, we have to both be able to write settings and to
     * write to the external data directory.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        // The action code and position are stored first because the permission callbacks run later
        // and read them back. The action code doubles as the permission request code, so
        // onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm (3) apart.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Without the storage permission it asks for it, showing an explanation dialog first when
        // the platform suggests one, and returns with the pending action still stored;
        // onRequestPermissionsResult handles the answer.
        if (ContextCompat.checkSelfPermission(Radio266452.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio266452.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field, which still holds
                                    // requestCode unless the flow was reset meanwhile.
                                    ActivityCompat.requestPermissions(Radio266452.this,
                                        new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio266452.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
            return;
        }

        // With the permission already granted, the action runs now: codes 1 and 2 keep their type,
        // while code 3 becomes type 4.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(position, 1);
                break;
            case 2:
                setRingtoneOrSound(position, 2);
                break;
            case 3:
                setRingtoneOrSound(position, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Resumes a ringtone-type action after the storage permission dialog. Only a non-empty result
     * whose first entry is granted proceeds, using the stored position. Other request codes go to
     * the superclass, and the pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingPermissionType, 1);
                }
                break;
            }
            case 2: { // notification sound
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingPermissionType, 2);
                }

                break;
            }
            case 3: { // alarm sound
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingPermissionType, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50, and onActivityResult continues the flow from there. The negative
     * button, any other button and cancelling all drop the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeRequestIntent =
                                new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI tells the system settings screen which app the
                            // permission is for.
                            writeRequestIntent.setData(Uri.parse("package:com.norrera"));
                            startActivityForResult(writeRequestIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }
}
