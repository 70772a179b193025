/*
 * Runs one radio station screen that plays a playlist through a bound AudioService and tracks
 * download state through a bound AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it. The playlist is either built
 * directly from resource arrays in onCreate or loaded and expanded by Radio247759_PlaylistManager,
 * which hands the result back through a static slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. Playback broadcasts from the service drive the title, the time text, the seek bar and
 * the play and pause buttons, but only while the service holds this screen's playlist. Context
 * menu groups chosen per list row trigger setting a sound, sharing, track info dialogs, cache
 * downloads, deletes and playback commands, each keyed by the row's playlist index.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and its own listener for the
 * adapter, so row taps and row context menus come back to onTrackSelected and
 * onCreateTrackContextMenu with the row's playlist index.
 */
public class Radio247759 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when the swatch colour is not -1, then painted onto the
     * controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setStatusText; it is saved as "StatusText" and restored in onCreate, and
     * the Stopped and now-playing handlers compare it with R.string.no_track before blanking it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so after
     * onStop it can still refer to the service from an earlier binding; nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so neither method registers or
     * unregisters twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart rather than waiting for the connection,
     * so onStop unbinds even if onServiceConnected has not run yet.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache service connection and cancelled in onStop so its background loop
     * stops checking items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled from the trackInfo* fields in
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; saved in onSaveInstanceState, restored in onCreate and
     * reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context menu choice until
     * showTrackInfoDialog or a cancel clears it, and saved as "GettingTrackInfo" so a fetch can be
     * restarted after the activity is recreated.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind progress dialog 3; cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so a write from another thread is seen by the main thread; isNewLastBadHtml
     * compares a live stream uri with it, and an equal uri skips the stream info fetch.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays; true sends the playlist
     * through the manager service, saves it in onStop and refreshes ads in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a launch with no saved state and no "fromNotification" extra; cleared after
     * the first start attempt so playback is started at most once.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu; it is null before the menu exists or
     * when the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is up; cleared by its OK button or by cancelling, and saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist; onServiceConnected may replace it with the service's instance
     * when both are the same playlist.
     */
    private Playlist playlist;
    private PendingCallback cacheObserver;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced in onCreate by StationNames' default id while still -1; sharing uses the station
     * name from it when no track text can be built.
     */
    int stationId = -1;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the settings screen is open, so the result callbacks can resume it; -1 means none pending.
     */
    private int permissionRequestType = -1;
    /**
     * Playlist index of the row whose sound request is pending; -1 means none, and it is cleared
     * together with permissionRequestType.
     */
    private int permissionItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused, with only its text changed for each new
     * message.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyControlColor, called at the end of onCreate, overwrites it from
     * the theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set just before each bindService call so onStart and playTrack do not bind again while a
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBinding = false;
    /**
     * Each of these flags gates one context menu entry in onCreateTrackContextMenu and the
     * matching group in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by the blink runnable each tick; it decides whether the next tick shows or hides the
     * time text.
     */
    private boolean timeVisible = false;
    /**
     * Handler created with the activity, so posted runnables run on the main thread; dialog
     * changes are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1; it is cleared after the first
     * attempt to play it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceRef, which only works when the service runs in this process.
            Radio247759.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio247759.this.audioServiceBound = true;
            Radio247759.isTimeDisplayEnabled();
            Radio247759.this.updateStatus();
            // A service paused on this playlist makes the time text blink straight away, matching
            // what the Paused broadcast would have done.
            if (Radio247759.this.audioService != null && Radio247759.this.isPlaylistActive()
                    && Radio247759.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio247759.startBlinking(Radio247759.this);
            }
            // Reconciles the two playlists: a non-empty service playlist that is the same playlist
            // replaces the local one so both share index and state; an empty or missing one
            // receives the local playlist; a different one is left alone.
            if (Radio247759.this.playlist != null && Radio247759.this.audioService != null) {
                Playlist servicePlaylist = Radio247759.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio247759.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio247759.this.playlist = servicePlaylist;
                        // Every handoff of a playlist to the service also sets playerType to 3.
                        Radio247759.this.audioService.playerType = 3;
                        Radio247759.this.audioService.setAutoPlay(Radio247759.isAutoPlayEnabled());
                        Radio247759.isAutoPlayEnabled();
                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current index and state.
                        TrackListAdapter adapter = (TrackListAdapter) Radio247759.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio247759.this.audioService.setPlaylist(Radio247759.this.playlist);
                    Radio247759.this.audioService.playerType = 3;
                    Radio247759.this.audioService.setAutoPlay(Radio247759.isAutoPlayEnabled());
                }
                Radio247759.isAutoPlayEnabled();
                // A track index passed in the launch intent wins over autoplay of the first track.
                // Both flags are cleared so a later reconnect does not start playback again. The
                // return skips the first-track branch.
                // Playback starts only when the service is stopped, or paused on another playlist.
                boolean canStart = Radio247759.this.audioService.isStopped() || Radio247759.this.audioService.isPaused()
                        && !Radio247759.this.playlist.isSamePlaylist(Radio247759.this.audioService.getPlaylist());
                if (Radio247759.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Radio247759.this.playTrack(Radio247759.this.autoPlayTrack);
                    }
                    Radio247759.clearAutoPlayTrack(Radio247759.this);
                    Radio247759.clearAutoPlayFirstTrack(Radio247759.this);
                    return;
                }
                // With no launch index, a fresh launch plays from track 0 under the same start
                // rule and then clears the flag.
                if (Radio247759.this.autoPlayFirstTrack) {
                    if (canStart) {
                        Radio247759.this.playTrack(0);
                    }
                    Radio247759.clearAutoPlayFirstTrack(Radio247759.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            Radio247759.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service is read from the binder the same way as the audio service.
            Radio247759.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio247759.this.cacheServiceBound = true;
            // Selects the shared cache file first, then passes this screen's own cache file to
            // mergeAndDelete, so the sync task that follows works on the selected cache.
            Radio247759.this.audioCacheService.selectCache("audio_cache.dat");
            Radio247759.this.audioCacheService.mergeAndDelete("Radio247759_cache.dat");
            // The activity is set before execute because doInBackground reads the playlist and
            // both services through it.
            Radio247759.this.cacheSyncTask = new CacheSyncTask();
            Radio247759.this.cacheSyncTask.activity = Radio247759.this;
            Radio247759.this.cacheSyncTask.execute();
            Radio247759.isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag and the cache observer so no later code treats the cache as
            // connected.
            Radio247759.this.cacheServiceBound = false;
            Radio247759.clearCacheObserver(Radio247759.this);
            Radio247759.isAutoPlayEnabled();
        }
    };
    /**
     * INVISIBLE, not GONE, so the time text keeps its space and the other controls do not
     * shift while it blinks.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up by setTimeText.
            if (Radio247759.this.timeText != null) {
                if (Radio247759.this.timeVisible) {
                    Radio247759.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio247759.this.timeText.setVisibility(View.INVISIBLE);
                }
                Radio247759.this.timeVisible = !Radio247759.this.timeVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the position once and reposts itself every 1000 ms only while the service
            // reports playing, so pausing or stopping ends the loop on the next tick.
            if (Radio247759.this.audioService != null) {
                if (Radio247759.this.seekBar != null) {
                    int position = Radio247759.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time text then shows
                    // "0:00".
                    if (position != -1) {
                        Radio247759.this.seekBar.setProgress(position);
                        Radio247759.this.setTimeText(Radio247759.formatPosition(position));
                    } else {
                        Radio247759.this.seekBar.setProgress(position);
                        Radio247759.this.setTimeText("0:00");
                    }
                    if (Radio247759.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the main thread and
                        // ties it to that view.
                        Radio247759.this.seekBar.postDelayed(Radio247759.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is refreshed, and the next tick is posted
                // through the time view instead.
                Radio247759.isTimeDisplayEnabled();
                int position = Radio247759.this.audioService.getPosition();
                if (position != -1) {
                    Radio247759.this.setTimeText(Radio247759.formatPosition(position));
                } else {
                    Radio247759.this.setTimeText("0:00");
                }
                if (Radio247759.this.audioService.isPlaying()) {
                    Radio247759.this.timeText.postDelayed(Radio247759.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static helpers of this kind take the activity, store a reset value in one field and return
     * that same value, so inner classes and callbacks can reset fields in a single expression.
     */
    static PendingCallback clearCacheObserver(Radio247759 radio) {
        radio.cacheObserver = null;
        return null;
    }

    /**
     * Builds the share text, for example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". Album "B" and year "1999" without artist give "Song (B, 1999)". A year alone gives
     * "Song (1999)". Remote items add a space and then the uri. With no title, the uri alone is
     * used. A non-empty result goes through R.string.listening_to; an empty one, as when the item
     * has neither title nor uri, is returned as "".
     */
    private String buildListeningText(AudioItem audioItem) {
        // Stays "" when the item is null or has neither title nor uri, which makes the method
        // return "" instead of a formatted message.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: title "Song (A)" on an item with a url gives "Song (A)", a space, then
                // the uri; items without a url give the title alone.
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is formatted into R.string.listening_to only when non-empty, so callers can
        // test for "" and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request before anything else because the rationale dialog, the system permission
     * dialog and onRequestPermissionsResult all resume from the stored type and index.
     */
    private void setSoundWithPermission(int type, int index) {
        this.permissionRequestType = type;
        this.permissionItemIndex = index;
        // A result other than 0, the granted value, means storage access is still missing and must
        // be asked for first.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user first confirms the app's
            // own explanation before the system request appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmation(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; every answer
                            // except OK drops the pending request.
                            case -2:
                                Radio247759.clearPermissionRequestType(Radio247759.this);
                                Radio247759.clearPermissionItemIndex(Radio247759.this);
                                return;
                            case -1:
                                // The stored type doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Radio247759.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio247759.this.permissionRequestType);
                                return;
                            default:
                                Radio247759.clearPermissionRequestType(Radio247759.this);
                                Radio247759.clearPermissionItemIndex(Radio247759.this);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio247759.clearPermissionRequestType(Radio247759.this);
                        Radio247759.clearPermissionItemIndex(Radio247759.this);
                    }
                });
                return;
            }
            // No rationale needed: ask directly with request code 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types 1 and 2 pass through as sound types 1 and 2, while type 3 (alarm) becomes sound
        // type 4, the value getSoundTypeName expects.
        switch (type) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        // The request is consumed here so a later permission or settings result does not replay
        // it.
        this.permissionRequestType = -1;
        this.permissionItemIndex = -1;
    }

    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and item first means a cancel of progress dialog 3 and
        // onSaveInstanceState no longer treat a fetch as pending.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Callers may be fetch callbacks, so the dialog work is posted to the main thread
            // handler.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog, fills the fields, resets the scroll to the top
                    // and shows dialog 2, whose onPrepareDialog reads those fields.
                    Radio247759.this.removeDialog(3);
                    Radio247759.setTrackInfo(Radio247759.this, audioItem, shoutcastInfo);
                    Radio247759.resetTrackInfoScroll(Radio247759.this);
                    Radio247759.this.showingTrackInfo = true;
                    Radio247759.this.showDialog(2);
                    Radio247759.this.isNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then saves it under "PLAYLIST_MODE", the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getPlaylistMode call already sees
                // the new value.
                edit.commit();
            }
        }
        // The options menu passes null, so only the indicator button shows a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Goes through the service's setRepeatMode rather than its playlist field, updates the local
     * playlist, saves "REPEAT_MODE" and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Fills the trackInfo* fields that onPrepareDialog shows; artist, album and year are always
     * set to "" here, so their rows stay hidden in dialog 2.
     */
    static void setTrackInfo(Radio247759 radio, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference; the live stream path passes exactly that
        // object when it skips the fetch.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With song title "Now" the title becomes the item title, two line separators, then
            // "Now"; an empty song title leaves the item title alone.
            radio.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
            // Builds five lines: online or offline (status 0 is offline), current and unique
            // listeners, peak, maximum and bitrate, each from a formatted string resource.
            shoutcast = new StringBuilder()
                    .append(radio.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            radio.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        radio.trackInfoShoutcast = shoutcast;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons and switches on the button value; the cancel listener
     * handles back or a tap outside, which press no button.
     */
    private void showConfirmation(String str, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist. Otherwise
     * the play button shows. The hidden one is GONE, so the two share one slot.
     */
    private void showPlayingControls(boolean playing) {
        // A service playing another screen's playlist still leaves the play button showing here.
        boolean showPause = playing && isPlaylistActive();
        // Views are looked up lazily and kept in fields; onStop clears titleText and seekBar, but
        // the buttons stay cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isSeekEnabled() {
        return false;
    }

    /**
     * False whenever the cache service is not bound or the path is null or empty, even if the file
     * exists; otherwise the path goes through getFilePath and is checked on disk.
     */
    static boolean cachedFileExists(Radio247759 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewLastBadHtml(String str) {
        // A null lastBadHtml makes any non-null uri count as new, and a null uri is never new.
        return str != null && !str.equals(this.lastBadHtml);
    }

    static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system screen for changing
     * system settings with request code 50, which onActivityResult uses to resume.
     */
    private void requestWriteSettings(int type, int index) {
        this.permissionRequestType = type;
        this.permissionItemIndex = index;
        showConfirmation(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio247759.clearPermissionRequestType(Radio247759.this);
                        Radio247759.clearPermissionItemIndex(Radio247759.this);
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri opens that screen on the entry for this application's
                        // package.
                        intent.setData(Uri.parse("package:com.norrera"));
                        Radio247759.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio247759.clearPermissionRequestType(Radio247759.this);
                        Radio247759.clearPermissionItemIndex(Radio247759.this);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio247759.clearPermissionRequestType(Radio247759.this);
                Radio247759.clearPermissionItemIndex(Radio247759.this);
            }
        });
    }

    /**
     * Static entry point for callbacks that finish a track info fetch.
     */
    static void showTrackInfo(Radio247759 radio, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfoDialog(audioItem, shoutcastInfo);
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track when the service
     * already holds an earlier copy of the same playlist.
     */
    static void syncServicePlaylist(Radio247759 radio, Playlist newPlaylist) {
        if (radio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches the local playlist no index is carried, but
                // the playback state is still copied and the playlist replaced.
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playlist that is a different playlist is left untouched and
                        // the new one is not handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while its item is the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: service index -1 with current item X at position 5 of the new
                    // playlist sets index 5; when X is not found the index stays -1 and the new
                    // playlist's index is not changed.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the list rows show the service's state on the new
                // instance.
                newPlaylist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.playerType = 3;
        }
    }

    private void showToast(String str) {
        // Null or empty messages are ignored.
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    static boolean isTimeDisplayEnabled() {
        return true;
    }

    private void applyControlColor(int color) {
        // -1 means derive the colour from the toolbar theme's text colour; if that theme attribute
        // does not resolve, the previous controlColor is kept.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlTintColor = this.controlColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The tint falls back to controlColor unless the toolbar theme supplies an accent.
            this.controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but paints it entirely in the control
            // colour.
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones a phone is present; each failure ends with a
     * long toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName accepts only 1, 2 and 4 and throws for anything else,
                        // so callers must pass already mapped sound types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist name as the audio folder, and
                    // the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", this.playlist.name);
                    intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily and caches it; nothing happens when the layout has no such
     * view.
     */
    private void setTimeText(String str) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(str);
        }
    }

    static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Sets the playlist's current index before handing the playlist over, so the service starts
     * from the chosen row.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // Nothing is played unless the adapter has an item at that index and the service reference
        // exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            // Autoplay is turned off so the explicit index in the intent decides what plays.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateStatus fetch the now-playing text again,
            // since it only sets the status while titleText is null.
            this.titleText = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // Binds with the same intent when not bound yet; flag 1 is BIND_AUTO_CREATE, and
                // onServiceConnected later calls updateStatus.
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updateStatus();
        }
    }

    private void setStatusText(String str) {
        // The text is stored even when the view is missing, so it can still be saved with the
        // instance state.
        this.statusText = str;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(str);
        }
    }

    static boolean isAutoPlayEnabled() {
        return false;
    }

    static int clearPermissionRequestType(Radio247759 radio) {
        radio.permissionRequestType = -1;
        return -1;
    }

    /**
     * Playlists arriving from the manager always get OFF here, whatever "REPEAT_MODE" holds.
     */
    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names used in error toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        int i2;
        switch (i) {
            case 1:
                i2 = R.string.ringtone;
                break;
            case 2:
                i2 = R.string.notification_sound;
                break;
            case 4:
                i2 = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(i2);
    }

    static int clearPermissionItemIndex(Radio247759 radio) {
        radio.permissionItemIndex = -1;
        return -1;
    }

    private static String getAnalyticsEvent() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(Radio247759 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * The manager receives an empty playlist with the same name, modes and id as the one built in
     * onCreate, through the static slot set before startService, plus the resource array ids it
     * expands the tracks from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrera.Radio247759.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247759_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio247759/radio_playlist_4";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio247759_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247759_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247759_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247759_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247759_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247759_playlist.json");
        // Asks the manager to save the expanded playlist to the same file the LOAD action reads.
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    static AudioItem clearTrackInfoItem(Radio247759 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio247759));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs both a playlist and a bound service; when the service is missing, the
        // flags stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same start rule as onServiceConnected: play only if the service is stopped, or
                // paused on another playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Neither flag set: nothing to start and nothing to clear.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either attempt, so a launch index also cancels the first-track
            // autoplay.
            this.autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // A named preferences file, separate from getPreferences(0), which holds the list
        // position.
        return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
    }

    static TrackInfoTask clearTrackInfoTask(Radio247759 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved name must be a ShuffleMode constant, since valueOf throws
        // IllegalArgumentException for any other string.
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode it falls back to the local playlist, then the service, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Defaults to the top when nothing was saved.
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The playlist's state and current index are saved alongside the scroll
                        // position.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    static void stopBlinking(Radio247759 radio) {
        if (radio.blinkHandler != null && radio.timeText != null) {
            // The blink may have stopped on an INVISIBLE phase, so the time text is made visible
            // explicitly.
            radio.blinkHandler.stop();
            radio.timeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds the same playlist; most UI updates from
        // the service depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older versions need no separate grant, so
        // they count as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    static void resetProgress(Radio247759 radio) {
        // Looks up the seek bar if needed, then zeroes both it and the time text.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Counts as a phone unless the telephony service reports phone type 0 (none); a missing
        // telephony service counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // Swaps the refresh item for a spinner; without the item yet, the request is remembered
        // for onCreateOptionsMenu.
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    private void hideRefreshProgress() {
        // Restores the normal refresh icon and drops any remembered request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenActionReady = false;
    }

    static void startBlinking(Radio247759 radio) {
        if (radio.blinkHandler != null) {
            radio.blinkHandler.start();
        }
    }

    private void updateStatus() {
        // Does nothing unless the service holds this playlist, so another screen's playback is not
        // shown here.
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                // The now-playing text is only fetched when the title view is not cached, which
                // playTrack and onStop force by clearing it.
                if (this.titleText == null) {
                    setStatusText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeText != null) {
                    // Starts the progress loop after 1000 ms when playing.
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            showPlayingControls(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes through the manager's static slot before the service is started, and
        // is written to the same file the LOAD action reads.
        Intent intent = new Intent("com.norrera.Radio247759.PlaylistManager.action.SAVE", null, this,
                Radio247759_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247759_playlist.json");
        Radio247759_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    static int clearAutoPlayTrack(Radio247759 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFirstTrack(Radio247759 radio) {
        radio.autoPlayFirstTrack = false;
        return false;
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative indexes from the adapter are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Groups 6, 1, 2, 3 and 4 match the cases in onContextItemSelected, and the item id carries
     * the row's playlist index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, mirroring the check in
            // setRingtoneFromItem.
            if (this.ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247759_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            // Only when the user granted the setting while away does the stored request resume,
            // which may still ask for storage permission; otherwise it is dropped.
            if (canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.permissionItemIndex != -1) {
                    setSoundWithPermission(this.permissionRequestType, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionItemIndex = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.norrera.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it holds.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL marks the step as a user action rather than an automatic advance at
                    // track end.
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode through getPlaylistMode, so it follows the
                // preference rather than the local playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode; without a playlist the cycle starts from OFF.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no playlist index, so it goes straight to super.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The group says which action was chosen and the item id is the playlist index; every case
        // listed returns true even when its checks stop it from acting.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Sound groups need permission to write system settings first;
                    // setSoundWithPermission then checks storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // An item that yields no text is shared as "listening to" plus the
                            // station name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getStationName(this, this.stationId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 starts the fetch, since
                        // onPrepareDialog for that dialog reads trackInfoItem.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since getService with an equal intent and the same code would
                        // return the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.norrera.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.norrera.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247759_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norrera.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio247759_PlaylistManager.newLoadIntent(this, "Radio247759_playlist.json");
                        // The load intent lets the play request reload this playlist from its file
                        // if the service does not have it.
                        playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same bound-or-intent choice as above, but without autoplay.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; nothing is sent when it is not bound.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    // For the current track the service track is reset as well; for other rows
                    // only the saved progress is zeroed, which needs the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the uri.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247759_activity_title);
        // The controls stub is inflated before the buttons are looked up, since they live in the
        // inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the id from the inflated layout in place.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler and layout manager must exist before updatePlaylistView runs further down.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A dialog that was showing, or a fetch still pending through GettingTrackInfo, counts
            // as pending track info.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status is pushed into the title view at once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation from saved state or a launch from the notification must not restart playback.
        this.autoPlayFirstTrack = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new load is started; the playlist
        // then arrives through the manager's broadcast.
        if (!Radio247759_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio247759_track_types,
                    R.array.Radio247759_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it drops to 0 while track info is
                // showing or pending.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.norrera.Radio247759.PlaylistManager.action.LOAD", null, this,
                        Radio247759_PlaylistManager.class);
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247759_playlist.json");
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio247759/radio_playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio247759_track_files,
                        R.array.Radio247759_track_titles, R.array.Radio247759_track_descriptions,
                        R.array.Radio247759_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // Without saved state the expandable flag is recomputed; with saved state the
                // bundle values are kept.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio247759_track_types, R.array.Radio247759_track_files);
            }
            if (Radio247759_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is the music audio stream, so the volume keys adjust playback volume.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColor to take the colour from the toolbar theme.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both dialogs are managed: showDialog creates them once through this method, and
            // removeDialog forces a fresh one next time.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both end the track info state, so it is not
                                // restored after recreation.
                                Radio247759.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio247759.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch and forgets the item;
                        // with no task running, the cancel does nothing further.
                        if (Radio247759.this.trackInfoTask != null) {
                            Radio247759.this.trackInfoTask.cancel(true);
                            Radio247759.clearTrackInfoTask(Radio247759.this);
                            Radio247759.clearTrackInfoItem(Radio247759.this);
                            Radio247759.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share entry stays only when sharing is enabled; 2 is SHOW_AS_ACTION_ALWAYS, which
        // keeps it on the toolbar with its icon.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured for showRefreshProgress, and a spinner requested before the
        // menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and its item dropped so no late callback tries to show a dialog.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
        // The only place the service reference is cleared.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String str = "";
                // While the service has a track, its now-playing text is shared unless it is the
                // no_track placeholder, followed by the uri of items that have a url.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildListeningText(this.playlist.getCurrentItem());
                }
                // Any empty result falls back to "listening to" plus the station name.
                String shareText = str.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, this.stationId)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries return false, so super also gets the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                // Stop is handled even when the service is not bound.
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playlist state whenever the screen leaves the foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when its field is non-empty and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would use the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio247759.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream info unless the uri equals lastBadHtml, in which case
                // the dialog opens at once with empty shoutcast info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewLastBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Radio247759StreamInfoListener streamInfoCallback = new Radio247759StreamInfoListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                Radio247759TrackInfoCallback assetInfoCallback = new Radio247759TrackInfoCallback(this, audioItem);
                // Asset items read tags from an asset file descriptor, and the file is opened here
                // on the main thread.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.name : null;
                        // Example: playlist name "Radio247759/radio_playlist_4" with uri "a.mp3"
                        // opens "Radio247759/radio_playlist_4/a.mp3"; an empty or missing name
                        // uses the uri alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio247759ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Everything else fetches metadata from the uri.
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(assetInfoCallback);
                this.trackInfoTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch: an error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio247759TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission, with alarm again mapped to sound
        // type 4.
        switch (requestCode) {
            case 1:
                // An empty result array, as after an interrupted request, counts as a denial; 0 is
                // the granted value.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether or not it was granted.
        this.permissionRequestType = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch still running is saved so onCreate treats the track info as pending.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent carrying player type 3 unless a binding exists or is pending.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            // BIND_AUTO_CREATE creates the cache service if needed; the flag takes bindService's
            // result.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts arrive through the local broadcast manager, so only this
            // process's senders reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norrera.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norrera.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norrera.Radio247759.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes controls from the service right away; the reference from an earlier binding
        // may still be set at this point.
        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistIsExpandable && !Radio247759_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, so a pending connection is released as well.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar are dropped so later lookups find the current views.
        this.titleText = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // i is the controls background and i2 the control colour; a background of -1 is left as
        // is, while an i2 of -1 makes applyControlColor use the theme.
        if (i != -1) {
            this.controlsBackgroundColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyControlColor(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED replaces the playlist, syncs the service, redraws, saves and
            // refreshes status.
            boolean loaded = "com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced: a missing service, or one holding a
                // different playlist, does not receive the loaded playlist here.
                if (Radio247759.this.audioService == null || Radio247759.this.audioService.getPlaylist() != null
                        && !Radio247759.this.audioService.getPlaylist().isSamePlaylist(Radio247759.this.playlist)) {
                    updateService = false;
                }
                // Loaded playlists get repeat OFF and the saved or fallback shuffle mode.
                Playlist.RepeatMode repeatMode = Radio247759.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio247759.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio247759_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio247759.this.playlist = loadedPlaylist;
                    Radio247759.this.playlist.repeatMode = repeatMode;
                    Radio247759.this.playlist.shuffleMode = shuffleMode;
                    Radio247759.syncServicePlaylist(Radio247759.this, Radio247759.this.playlist);
                    Radio247759.this.updatePlaylistView();
                    Radio247759.this.savePlaylist();
                    if (updateService) {
                        Radio247759.this.audioService.setPlaylist(Radio247759.this.playlist);
                        Radio247759.this.audioService.playerType = 3;
                    }
                    Radio247759.isSeekEnabled();
                    Radio247759.isTimeDisplayEnabled();
                    Radio247759.this.updateStatus();
                    if (Radio247759.this.audioService != null && Radio247759.this.isPlaylistActive()
                            && Radio247759.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this playlist makes the time text blink.
                        Radio247759.startBlinking(Radio247759.this);
                    }
                    Radio247759.isAutoPlayEnabled();
                }
                return;
            }
            if ("com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                Radio247759.this.expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED updates like a load but does not save, since the expand request
            // already asked the manager to save, and it hides the spinner even without a playlist.
            if ("com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio247759.this.audioService == null || Radio247759.this.audioService.getPlaylist() != null
                        && !Radio247759.this.audioService.getPlaylist().isSamePlaylist(Radio247759.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio247759.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio247759.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio247759_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio247759.this.playlist = loadedPlaylist;
                    Radio247759.this.playlist.repeatMode = repeatMode;
                    Radio247759.this.playlist.shuffleMode = shuffleMode;
                    Radio247759.syncServicePlaylist(Radio247759.this, Radio247759.this.playlist);
                    Radio247759.this.updatePlaylistView();
                    if (updateService) {
                        Radio247759.this.audioService.setPlaylist(Radio247759.this.playlist);
                        Radio247759.this.audioService.playerType = 3;
                    }
                    Radio247759.isAutoPlayEnabled();
                }
                Radio247759.this.hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts carry a status, and only ERROR_EXPANDING hides the spinner; a
            // status name that is not a PlaylistStatus constant makes valueOf throw.
            if (!"com.norrera.Radio247759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norrera.Radio247759.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio247759.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio247759.isAutoPlayEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (!Radio247759.this.isPlaylistActive()) {
                return;
            }
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Preparing zeroes the
                // progress and shows the pause button before playback begins.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio247759.this.audioService != null) {
                            Radio247759.this.setStatusText(Radio247759.this.audioService.getNowPlayingText());
                        }
                        Radio247759.this.showPlayingControls(true);
                        Radio247759.stopBlinking(Radio247759.this);
                        if (Radio247759.this.seekBar != null) {
                            Radio247759.this.seekBar.setProgress(0);
                        }
                        Radio247759.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio247759.resetProgress(Radio247759.this);
                        Radio247759.this.showPlayingControls(false);
                        Radio247759.stopBlinking(Radio247759.this);
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (Radio247759.this.statusText != null
                                && !Radio247759.this.statusText.equals(Radio247759.this.getString(R.string.no_track))) {
                            Radio247759.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Radio247759.isSeekEnabled();
                        Radio247759.isTimeDisplayEnabled();
                        // Playing restarts status and the progress loop through updateStatus and
                        // stops any blink.
                        Radio247759.this.updateStatus();
                        Radio247759.this.showPlayingControls(true);
                        Radio247759.stopBlinking(Radio247759.this);
                        break;
                    case Paused:
                        Radio247759.this.showPlayingControls(false);
                        Radio247759.startBlinking(Radio247759.this);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = Radio247759.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio247759.this.seekBar != null) {
                    // Without a seek bar only the time text is updated from the broadcast
                    // position.
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    Radio247759.this.seekBar.setProgress(position);
                    Radio247759.this.setTimeText(Radio247759.formatPosition(position));
                    return;
                }
                Radio247759.isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                Radio247759.this.setTimeText(Radio247759.formatPosition(position));
                return;
            }
            if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio247759.isNowPlayingEnabled();
                String stringExtra = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while stopped blanks the title
                // unless it shows no_track.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio247759.this.audioService != null
                            && Radio247759.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio247759.this.statusText != null
                            && !Radio247759.this.statusText.equals(Radio247759.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio247759.this.getString(R.string.no_track);
                }
                Radio247759.this.setStatusText(stringExtra);
                return;
            }
            if (!"com.norrera.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norrera.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title; TRACK_CHANGED changes nothing.
                String stringExtra = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio247759.this.setStatusText(stringExtra);
                }
            }
        }
    }

    // Brings cache item states in line with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Radio247759 activity;

        /**
         * Runs off the main thread; returns whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent only counts together with samePlaylist; for another playlist,
                    // AudioItem.empty() is what each row is compared with.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag stays only while caching is enabled and the
                                // file still exists on disk.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && Radio247759.cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && Radio247759.cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are downloaded again.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A service that is neither playing nor paused leaves the
                                        // current item's state unchanged.
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && Radio247759.cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && Radio247759.cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
