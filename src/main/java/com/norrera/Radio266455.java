/*
 * Shows a radio station's track list with a play, pause and stop bar, and drives playback through
 * a bound AudioService and a bound AudioCacheService. The playlist is either built on the spot
 * from resource arrays or loaded and expanded by Radio266455_PlaylistManager, which reports back
 * through local broadcasts. Each new playlist is reconciled with whatever the audio service
 * already holds, so a track that is already playing keeps its place. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters them in
 * the reverse direction. Track-info dialog state, the status text and the refresh flags go into
 * the saved instance state and are read back in onCreate under the same keys.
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

/**
 * One activity plays three listener roles: it handles clicks on the control bar buttons, takes
 * taps on list rows through onTrackSelected, and builds each row's context menu. In that menu the
 * item id carries the row position and the group id carries the action, which
 * onContextItemSelected decodes again.
 */
public class Radio266455 extends AndromoActivity
        implements
            View.OnClickListener,
            TrackListAdapter.TrackSelectListener,
            TrackListAdapter.AudioContextMenuListener
{
    /**
     * Assets folder prefix used to build the playlist name, for example
     * "Radio266455/radio_playlist_12". The same name later serves as the subfolder for opening
     * asset tracks when track info is fetched.
     */
    protected final static String TRACK_ASSETS_FOLDER = "Radio266455";
    /**
     * Internal file name given to the playlist manager for its LOAD, SAVE and EXPAND actions, so
     * all three read and write the same stored playlist.
     */
    protected final static String PLAYLIST_INTERNAL_FILENAME = "Radio266455_playlist.json";
    /**
     * Cache selected on the cache service as soon as it connects, before the merge below runs.
     */
    protected final static String AUDIO_CACHE_INTERNAL_FILENAME = "audio_cache.dat";
    /**
     * Cache file that is merged into the selected cache and then deleted, each time the cache
     * service connects.
     */
    protected final static String MERGE_CACHE_EXTERNAL_FILENAME = "Radio266455_cache.dat";
    /**
     * These three codes do several jobs: context-menu group ids, runtime permission request codes,
     * and pendingRequestCode values. setSoundWithPermission and onRequestPermissionsResult map
     * each one to a RingtoneManager sound type.
     */
    protected final static int RINGTONE_REQUEST = 1;
    protected final static int NOTIFICATION_REQUEST = 2;
    protected final static int ALARM_REQUEST = 3;

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner later and the flag is cleared. It is saved across recreation so a spinner
     * that was running survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it whenever the
     * resource arrays describe an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet set, and onCreate then fills it from StationNames.getDefaultStationId. The
     * share actions pass it to StationNames.getStationName for their fallback text.
     */
    int accentColor = -1;

    /**
     * The list shown by the adapter. onServiceConnected may swap it for the very object the audio
     * service holds, so that the index and playback state are then shared by both.
     */
    private Playlist playlist;

    private View trackInfoView;
    /**
     * True while dialog 2 (track info) should be on screen. OK or cancel clears it. It is saved so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. It is captured in onSaveInstanceState and restored by
     * a posted scrollTo when the description section is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable, so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewBadHtml. When the two are equal, the live-stream info
     * fetch is skipped and empty info is shown straight away.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for the manager to expand the playlist. onStop saves the
     * playlist only in that case, and onRestart refreshes ads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. Track 0 is then started once
     * both the service and the playlist are ready, unless a specific autoPlayTrack was given.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private PendingCallback cacheConnection;

    /**
     * These two hold a pending set-sound request across the write-settings screen or the
     * permission prompt. pendingSoundType holds the track position, and pendingRequestCode holds
     * which of the three sound kinds was chosen. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;
    /**
     * Only the connection callback sets serviceBound. serviceBindRequested marks that bindService
     * was called, so onStart does not bind twice while the connection is pending, and onStop still
     * unbinds if the callback never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context-menu entries. The ringtone, notification and alarm gates start false,
     * so those three entries appear only if these fields are changed. shareVisible separately
     * controls the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder and the service comes out of its serviceRef. The later
            // checks allow audioService to still be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled. If the service is already
            // on this playlist, the title, time and buttons appear at once.
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the elapsed time blink, just as a
            // live Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService
                        .PlaybackState.Paused)
                {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            // Reconciles the two playlists. If the service has no playlist or an empty one, it
            // gets ours. If it holds the same playlist, we adopt its object so both share one
            // current index. If it holds a different playlist, that playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist controller = audioService.getPlaylist();
                if (controller == null || controller.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every call into the service in this activity tags it with player type 3 and
                    // turns its auto-play off. Keep the value the same at each site.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(controller)) {
                    // After this swap, the adapter is pointed at the service's object too, so the
                    // rows reflect the live current index and state.
                    playlist = controller;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(controller);
                    }
                }
                // Auto-play may start only when the service is stopped, or is paused on some other
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launch intent takes priority over the generic pending
                // auto-play. Both are cleared after this one attempt, whether or not a track
                // actually started.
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
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is here, the internal cache is selected and the external one
            // is merged into it and deleted. A CacheSyncTask then checks the playlist's cache
            // entries against the files; onStop cancels that task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(AUDIO_CACHE_INTERNAL_FILENAME);
            audioCacheService.mergeAndDelete(MERGE_CACHE_EXTERNAL_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The connection is gone, so the bound flag is cleared and onStart will bind again.
            cacheConnection = null;
        }
    };

    // toggles the elapsed time label so that it blinks while playback is paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after every run, so runs alternate hidden and shown. Because it
                // starts false, the first run hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the visibility the next blink run will apply; see the runnable above.
     */
    private boolean blinkVisible = false;
    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 shows as "0:00". The seek bar still receives -1 in that
                    // case.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable posts itself again only while the service reports playing, so
                    // the loop ends by itself on pause or stop. refreshPlaybackUi starts it again,
                    // and the Playing state broadcast calls refreshPlaybackUi.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated, and the repost goes through
                // currentTimeView instead.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Created when the activity is constructed. It is used to post track-info results and errors,
     * so the dialog work runs through this handler's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none was given.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same contentAdLayout container that onCreate loads it into.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the pending item dropped here. onSaveInstanceState has
        // already stored the item by then, so a recreated activity can still show the progress
        // state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match the ones onCreate reads back. The scroll offset is read
        // from the live dialog view only while the info dialog is shown; otherwise the last stored
        // value stays in the field.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on each start, so a change made in the preferences takes effect
        // when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type extra go with the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.norrera.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's return value, so a failed bind leaves it false and
        // the next onStart tries again.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every start and stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norrera.broadcast.STATE_CHANGED");
            filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            filter.addAction("com.norrera.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered on the LocalBroadcastManager, so only broadcasts sent within this app
                // through that manager reach these receivers.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio266455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This is a no-op until the audio service connects, and onServiceConnected repeats the
        // call then.
        refreshPlaybackUi();
    }

    /**
     * Brings the controls in line with the service, but only when the service is playing this
     * activity's playlist. Otherwise nothing is touched, so another playlist's state never shows
     * here.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached. onStop and playTrack
                // null the cache, so the next refresh after either one rewrites the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setCurrentTimeText(seekPos != -1
                        ? TimeFormatter.format(seekPos)
                        : "0:00");
                // Starts the once-a-second progress loop after a one-second delay, but only while
                // playback is running.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists, and the service's playlist
        // counts as the same one.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable && !Radio266455_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound. Its loop checks
        // isCancelled on each item, and onPostExecute skips the redraw once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is included here because unbindService must match the bindService
        // from onStart even if the connection never completed.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped so that the next start looks them up again, and
        // refreshPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * service is started, so the manager reads it from there and not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norrera.Radio266455.PlaylistManager.action.SAVE", null, this, Radio266455_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_INTERNAL_FILENAME);
        Radio266455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already assigned the new list to the playlist field, so the matches
        // check compares the service's playlist with the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist controller = audioService.getPlaylist();
            if (controller != null) {
                Playlist.prepare();
                if (!controller.matches(playlist)) {
                    // The service holds a different playlist, so it is left untouched and nothing
                    // is handed over.
                    if (!controller.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The position comes from the service's own index, unless that index is -1 or
                    // points at an item other than the one the service is playing. Example: the
                    // controller index is 2 but the service is playing item X, which sits at 5 in
                    // the new list; indexOf gives 5, or indexOfUri gives 5 when the objects differ
                    // but the uri matches.
                    int newPosition = controller.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(controller.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newPosition = newPlaylist.indexOf(audioItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index that was not found (-1), or one outside the new list, leaves the
                    // new list's index unchanged.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The new list inherits the service's playback state, and the service gets the
                // list even when no controller playlist existed before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with repeat forced OFF and the saved shuffle mode. NOT_LOADED starts an
     * expansion. An ERROR carrying the ERROR_EXPANDING status ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the old one, and then the service is switched to the new
                // list below.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio266455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    // A freshly loaded list is written back to the internal file right away.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService
                                .PlaybackState.Paused)
                        {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }

                }
            } else if ("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt through an expansion instead;
                // see loadPlaylist.
                loadPlaylist();
            } else if ("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as LOADED, but without a save here, because loadPlaylist asks the
                // manager to save after expanding. The spinner is stopped at the end.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio266455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.norrera.Radio266455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norrera.Radio266455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not in the enum.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into control-bar updates. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so another playlist's progress and
     * titles never show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.norrera.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateText = intent
                        .getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The state name travels as text and is mapped back to the enum; the switch below
                // handles four of its values.
                AudioService
                        .PlaybackState state = AudioService
                        .PlaybackState
                        .valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and resets the time to 0:00 before playback
                    // begins, and stops any blink left over from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no_track text, so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // Playing calls refreshPlaybackUi, which restarts the progress loop that
                        // ended at the last pause or stop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, because the adapter shows each track's
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norrera.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra(
                            "com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter
                            .format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlayingText = intent
                        .getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped and the title shows something other than no_track, the new text is
                // blanked, which matches the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService
                            .PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.norrera.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.norrera.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; with no message, the title
                // is kept.
                String extra = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrera.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norrera.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored before anything starts.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid position. Each entry's item id is the position and
        // its group id is the action that onContextItemSelected dispatches on.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 (track info) is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware; see hasPhone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id carries the row position, and -1 falls through to the superclass. Each
        // handled group returns true even when its guards skip the action.
        int position = aItem.getItemId();
        if (position != -1) {
            switch (aItem.getGroupId()) {
                case RINGTONE_REQUEST:
                    // Setting a sound takes two grants: write-settings first, then storage inside
                    // setSoundWithPermission. A missing write-settings grant sends the user to the
                    // system screen first.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                        } else {
                            setSoundWithPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case NOTIFICATION_REQUEST:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                        } else {
                            setSoundWithPermission(NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case ALARM_REQUEST:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(ALARM_REQUEST, position);
                        } else {
                            setSoundWithPermission(ALARM_REQUEST, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // When describeTrack returns an empty string, the text falls back
                                // to "listening to" plus the station name for accentColor.
                                String playingText = describeTrack(audioItem);
                                if (playingText.length() == 0) {
                                    String stationName = StationNames.getStationName(this, accentColor);
                                    playingText = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Only the item is stored and progress dialog 3 is shown.
                            // onPrepareDialog then starts the actual fetch.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Download-then-play applies only to downloadable tracks that are not
                            // live streams.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator. A
                                // PendingIntent whose request code and intent match an existing
                                // one is reused, so fresh codes keep two requests from merging.
                                int notificationId = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent audioIntent = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
                                audioIntent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    audioIntent.putExtra("com.norrera.extra.PLAYLIST_ID", playlist.id);
                                }
                                audioIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio266455_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.norrera.extra.TITLE", title);
                                }

                                // A second PendingIntent nested in the play intent can reload this
                                // playlist from the internal file.
                                Intent loadIntent = Radio266455_PlaylistManager.createLoadIntent(this, PLAYLIST_INTERNAL_FILENAME);
                                audioIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, audioIntent, 0);
                                if (pendingIntent != null) {
                                    // The bound cache service is used directly when available.
                                    // Otherwise a DOWNLOAD intent that carries the same play
                                    // PendingIntent starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                } case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent cacheIntent;
                                // Plain download with AUTOPLAY false, either directly or through
                                // the cache service's DOWNLOAD action.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    cacheIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                } case 13: {
                    // Cancelling needs the bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                } case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                } case 16: {
                    // Pause applies only when the chosen row is the service's current track on
                    // this same playlist.
                    boolean current = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            current = true;
                        }
                    }
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop uses the same current-track check as pause.
                    boolean current = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            current = true;
                        }
                    }
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        // For the current track, both the service's track and the cached progress
                        // are reset. For any other row, only the cached progress is zeroed, and
                        // only when the cache service is bound. The rows are redrawn only after a
                        // change.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The bound cache service deletes the file directly; otherwise a
                            // DELETE intent carrying the uri starts the service.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist index is moved first, so it changes even when nothing can start. The item is
     * looked up through the adapter, and with no adapter item or no service, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The PLAY intent carries the track index. The same intent is used to bind when the
            // service is not yet bound, and once the connection arrives the UI refresh follows.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so that the next refreshPlaybackUi writes the new
            // track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences that hold the shuffle and repeat modes. List position goes into the
        // activity's own getPreferences store instead.
        return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // The saved first visible row is restored, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playback state name and
            // current index are saved alongside. commit writes synchronously.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Despite its name, soundType holds the track position. Both values stay pending until the
     * settings screen returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dx, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel, any other button, or dismissing the dialog all clear the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norrera"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dx) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then checks storage permission. Without it, the user either sees a
     * rationale dialog first or gets the system prompt. With it, the sound is set right away and
     * the pending request is cleared.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dx, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is the permission request code, so
                                // onRequestPermissionsResult can tell which sound kind to set.
                                ActivityCompat.requestPermissions(Radio266455.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dx) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code maps to the RingtoneManager type; any other code sets nothing.
            switch (requestCode) {
                case RINGTONE_REQUEST: {
                    setSoundForTrack(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST: {
                    setSoundForTrack(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST: {
                    setSoundForTrack(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // Only the first grant result is checked, since a single permission was asked for.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
     * a phone for ringtones. The first failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist name as folder, and the type.
     */
    private void setSoundForTrack(int position, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String typeName = getSoundTypeName(type);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhone()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
            intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(typeId);
        return typeName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266455_activity_title);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked through the shared static ParentChecker with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is forced to always show as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void startRefreshProgress() {
        // The spinner works by swapping in the progress layout as the item's action view. Without
        // the item yet, it is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clearing the action view restores the normal refresh icon. The deferred request is
            // also dropped, so a later menu build will not start the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266455_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout. It is hidden if
        // inflation yields no view.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(-1);
            View inflatedView = audioControls.inflate();
            if (inflatedView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is resolved only once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // A pending fetch also counts as showing info. That keeps maxAge at 0 below for a
            // restored info session.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is written back to the title straight away, before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: a fresh launch from the launcher gives true; a rotation (saved state present)
        // or a launch from the notification gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, this activity decides the load path itself. When it is already
        // loading, the playlist arrives later through the PLAYLIST_LOADED broadcast, and the flags
        // are recomputed only on a fresh start.
        if (!Radio266455_PlaylistManager.isLoading(this)) {
            boolean expandingLists = Playlist.isExpandable(this, R.array.Radio266455_track_types, R.array.Radio266455_track_files);
            playlistExpandable = expandingLists;
            if (expandingLists) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, passed as the maximum age. 0 is
                // passed instead while the track info dialog is being restored.
                long maxAge = (!showingTrackInfo && !showingInfo) ? 24 * 60 * 60 * 1000 : 0;
                Intent playlistIntent = new Intent("com.norrera.Radio266455.PlaylistManager.action.LOAD", null, this, Radio266455_PlaylistManager.class);
                playlistIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_INTERNAL_FILENAME);
                playlistIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                // The non-expandable path builds the playlist from the four resource arrays on the
                // spot and installs it without using the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = TRACK_ASSETS_FOLDER + "/radio_playlist_12";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio266455_track_files,
                        R.array.Radio266455_track_titles,
                        R.array.Radio266455_track_descriptions,
                        R.array.Radio266455_track_types);
                loadedExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same one loadPlaylist gives its expander.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();

                updateRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandingLists = Playlist.isExpandable(this, R.array.Radio266455_track_types, R.array.Radio266455_track_files);
                needRefreshAction = expandingLists;
                playlistExpandable = expandingLists;
            }
            // An expansion already under way shows the refresh spinner again.
            if (Radio266455_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the adapter once, or points the existing one at the new playlist, then restores the
     * scroll position. Auto-play runs only when both the playlist and the service exist. Otherwise
     * onServiceConnected makes the same decision later.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266455));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play requested, the method returns before the flag reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int selectedColor) {
        // -1 means no window color; otherwise the control bar takes it as its background.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(selectedColor);
    }

    private void applyThemeColor(int themeColor) {
        // For -1, the toolbar theme's text color is used when the theme attribute resolves. If it
        // does not resolve, the field keeps its previous color.
        if (themeColor == -1) {
            int themeBaseId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeBaseId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeBaseId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        themeColorAlt = this.themeColor;
        // The alternate color is the theme's accent, computed against the chosen color, or just
        // that color when the theme does not resolve.
        int themeBaseId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeBaseId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeBaseId), this.themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN; the title and time text take the same
        // color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looked up lazily by the setters. seekBar and trackTitleView are nulled in onStop so they are
     * fetched fresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton, stopButton;

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play uses the playlist's current index, or 0 with no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The toggle reads the saved mode, so the stored value decides the next state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its message.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved name wins. Only without one does the mode come from the playlist, then the
        // service, then SEQUENTIAL. valueOf throws on an unknown saved name.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both the activity's playlist and the service's are updated, because they may be separate
        // objects. The choice is then persisted.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist controller = audioService != null ? audioService.getPlaylist() : null;
        if (controller != null) {
            controller.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the new repeat mode through its setter; the local playlist field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState keeps it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist, so another playlist playing leaves the play
        // button showing. The two buttons are always opposite in visibility.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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
     * Both buttons share one listener, which tells them apart by the which argument. Cancel gets
     * its own listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog
            // and for saving the scroll offset. OK and cancel both clear showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            } case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
                // showDialog(3) rebuilds it. This happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            } default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills each section from the saved fields. A section whose value is null or empty
                // hides its heading, line and text. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            } case 3: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get a StreamInfoTask unless the uri matches lastBadHtml, in
                    // which case empty info is shown straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio266455StreamInfoListener callback = new Radio266455StreamInfoListener(Radio266455.this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Radio266455TrackInfoCallback callback = new Radio266455TrackInfoCallback(Radio266455.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            AssetFileDescriptor audioFileDescriptor;
                            try {
                                // Asset tracks open under the playlist name. Example: name
                                // "Radio266455/radio_playlist_12" and uri "song.mp3" give
                                // "Radio266455/radio_playlist_12/song.mp3". With no name, the bare
                                // uri is used.
                                String subFolder = item.uri;
                                if (playlist != null && playlist.name != null && !"".equals(playlist.name))
                                    subFolder = playlist.name + "/" + subFolder;
                                audioFileDescriptor = getAssets().openFd(subFolder);
                                task.execute(new AssetFileDescriptor[]{audioFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio266455ShowTrackInfoRunnable(Radio266455.this, item));
                                }
                            }
                        } else {
                            // Non-asset, non-live tracks have their metadata fetched from the uri.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, the error runnable is posted.
                    handler.post(new Radio266455TrackInfoErrorRunnable(Radio266455.this));
                }
                break;
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri other than the last recorded one; null is never new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then does the dialog work in a posted runnable on the
     * handler. It removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String shoutcastInfo;
                    // Only real stream info is formatted; null or the shared empty instance gives
                    // just the item title. A song title is appended after two line separators, and
                    // the status, listener, peak, max and bitrate lines follow.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle() : item.title;
                        shoutcastInfo = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += LINE_SEPARATOR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += LINE_SEPARATOR + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += LINE_SEPARATOR + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, then appends the uri
     * when the item has a URL. Example: title "Song", album "A", no artist, year "1999" gives
     * "Song (A, 1999)". Without a title, the uri alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String shoutcast = audioItem.year;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                String trackText = name;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasShoutcast) {
                            trackText += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            trackText += artist;
                            if (hasShoutcast) {
                                trackText += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                trackText += shoutcast;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (audioItem.hasUrl()) {
                    trackText += " " + audioItem.uri;
                }
                playingText = trackText;
            } else {
                String description = audioItem.uri;
                if (description != null && description.length() > 0) {
                    playingText = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty track text gives ""
        // so the caller can fall back.
        playingText = playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
        return playingText;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback snapshot are saved on every pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code from the write-settings screen. If the grant now holds and a
            // request is pending, the storage step runs. Otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String playingText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's URL. Next comes describeTrack for the
                // playlist's current item, and finally the station-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    boolean hasTrack = trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track));
                    if (hasTrack) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = describeTrack(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    String stationName = StationNames.getStationName(this, accentColor);
                    playingText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists. The shuffle items
                // are never marked as handled, so the superclass also receives them.
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position, then re-expands the playlist through the
                // manager.
                saveListPosition();
                loadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    private void loadPlaylist() {
        Intent intent = new Intent("com.norrera.Radio266455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266455_PlaylistManager.class);

        // The expander gets no tracks here. It passes a named, empty-track playlist to the
        // manager, and the resource ids below supply the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = TRACK_ASSETS_FOLDER + "/radio_playlist_12";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266455_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266455_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266455_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266455_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266455_track_types);

        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_INTERNAL_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save. The spinner runs until EXPANDED or an ERROR_EXPANDING status arrives.
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    // brings the cache entries of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] aParams) {
            boolean changed = false;
            Playlist playlist = Radio266455.this.playlist;
            if (playlist != null && audioCacheService != null) {
                boolean cacheAudioFiles = CachePreferences.isCacheEnabled();
                boolean autoCacheMonitored = CachePreferences.isAutoDownload();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, isCurrent is irrelevant, because
                    // every use below also requires isPlaying.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so onStop ends the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromPath = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.containsItem(fromPath)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromPath);
                                // Entries marked downloaded whose file is gone lose the mark.
                                // Entries not marked but in the DOWNLOADED state gain the mark
                                // when the file exists, and are reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean success = cacheFileExists(cacheAudioFiles, audioCacheService, cacheItem);
                                    if (!success) {
                                        audioCacheService.setItemDownloaded(fromPath, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean success = cacheFileExists(cacheAudioFiles, audioCacheService, cacheItem);
                                        if (success) {
                                            audioCacheService.setItemDownloaded(fromPath, true);
                                        } else {
                                            audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A PLAYING or STREAMING mark on anything but the
                                // service's current track becomes STOPPED.
                                if (autoCacheMonitored && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaying || !isCurrent) {
                                        audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded marks are checked against the
                    // files.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromPath = audioItem.uri;
                            if (audioCacheService.containsItem(fromPath)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromPath);
                                if (cacheItem.downloaded) {
                                    if (!cacheFileExists(cacheAudioFiles, audioCacheService, cacheItem)) {
                                        audioCacheService.setItemDownloaded(fromPath, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean success = cacheFileExists(cacheAudioFiles, audioCacheService, cacheItem);
                                        if (success) {
                                            audioCacheService.setItemDownloaded(fromPath, true);
                                        } else {
                                            audioCacheService.setItemStatus(fromPath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        private boolean cacheFileExists(boolean cacheAudioFiles, AudioCacheService audioCacheService, CacheItem cacheItem) {
            // False whenever caching is disabled. Example: with caching off, every entry marked
            // downloaded has its mark cleared on the next sync.
            return cacheAudioFiles && audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
        }
    }
}
