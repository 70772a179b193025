/*
 * Shows a radio track list and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-item download and play states in step with the files on disk.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it and saves an expandable playlist. The playlist is built from resource arrays in onCreate,
 * or it arrives later from Radio247771_PlaylistManager as a LOADED or EXPANDED broadcast. The
 * activity's playlist field, the adapter's copy and the service's playlist are brought back into
 * agreement whenever the service connects or a new playlist arrives. Setting a ringtone,
 * notification or alarm sound first passes write-settings and storage permission checks. The track
 * info dialog is filled by background tasks started from onPrepareDialog, and its text is carried
 * through recreation in the saved instance state.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-select and context-menu listener, which is why refreshTrackList passes this three times to
 * the TrackListAdapter constructor.
 */
public class Radio247771 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {

    // Context menu groups:
    private static final int GROUP_RINGTONE_OPTION = 1;
    /**
     * Each context menu entry carries its action as the group id and the track position as the
     * item id, so onContextItemSelected switches on getGroupId and uses getItemId as the playlist
     * index. The numbering has gaps, so a new group only has to avoid the values already taken.
     */
    private static final int GROUP_NOTIFICATION_OPTION = 2;
    private static final int GROUP_ALARM_OPTION = 3;
    private static final int GROUP_SHARE_OPTION = 4;
    private static final int GROUP_TRACK_INFO_OPTION = 6;
    private static final int GROUP_AUDIO_ITEM_DOWNLOAD_AND_PLAY_OPTION = 11;
    private static final int GROUP_AUDIO_ITEM_DOWNLOAD_NOW_OPTION = 12;
    private static final int GROUP_AUDIO_ITEM_DOWNLOAD_STOP_OPTION = 13;
    private static final int GROUP_AUDIO_ITEM_PLAY_OPTION = 14;
    private static final int GROUP_AUDIO_ITEM_LISTEN_OPTION = 15;
    private static final int GROUP_AUDIO_ITEM_PAUSE_OPTION = 16;
    private static final int GROUP_AUDIO_ITEM_STOP_OPTION = 17;
    private static final int GROUP_AUDIO_ITEM_RESET_OPTION = 18;
    private static final int GROUP_AUDIO_ITEM_DELETE_CACHE_OPTION = 19;

    // Dialogs:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go to showDialog and removeDialog. The WAIT dialog's onPrepareDialog starts the
     * background fetch, and the INFO dialog shows whatever that fetch put into the trackInfo
     * fields.
     */
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    // Permission request codes:
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The storage request codes also serve as the type argument of setMediaWithPermission, so the
     * code handed back to onRequestPermissionsResult picks the ringtone type directly.
     * REQUEST_WRITE_SETTINGS is only used with startActivityForResult and is checked in
     * onActivityResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Player type passed to the audio service for playlist playback */
    private static final int PLAYLIST_PLAYER = 3;

    private static boolean analyticsEnabled = true;

    /**
     * The checker is static, so every instance of this activity shares it; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    // Service:
    private AudioService audioService;
    /**
     * Registered on localBroadcast in onStart and set back to null in onStop. The null check in
     * onStart relies on this so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, so it is already true once the bind has
     * been requested, before onServiceConnected runs. It is cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * A new task is made each time the cache service connects, and onStop cancels it so a finished
     * task does not touch a stopped activity's list.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state:
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the INFO dialog shows. onSaveInstanceState stores them
     * and onCreate reads them back, so the dialog can be rebuilt after rotation without fetching
     * again. trackInfoItem is non-null only while a fetch is in progress.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Holds the running fetch so the WAIT dialog's cancel listener and onDestroy can cancel it.
     * The completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by StreamInfoTask's error callback and read by isNewHtml, so a stream whose status
     * page failed once is shown with empty info after that instead of being fetched again. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /** True if this activity allows the playlist to be expanded */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. It is used up by
     * refreshTrackList or by the service connection, whichever first has both a playlist and the
     * service, so track 0 starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /** Track list */
    protected RecyclerView recyclerView;
    /** Layout manager for the recyclerView */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item */
    private MenuItem refreshMenuItem;
    /** Start the action bar progress indicator when it becomes available? */
    private boolean startProgressPending;
    /** Does the action bar need a Refresh button? */
    private boolean needRefreshAction;
    /**
     * True while the INFO dialog is up. It is saved and restored, and onCreate uses it to pick a
     * zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /** Current playlist */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private PendingCallback pendingLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the default station has not been resolved yet. onCreate fills it from StationNames,
     * and the share paths use it to name the station when a track gives no text.
     */
    int defaultIconRes = -1;
    /**
     * Together with permissionPendingType this holds a ringtone request while permission dialogs,
     * the system settings screen and the permission callback run; -1 in both means nothing is
     * pending. permissionPendingType holds the track position, not a ringtone type.
     */
    private int permissionRequestCode = -1;
    private int permissionPendingType = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and reused after that, so a new message replaces the text of the
     * visible toast instead of queuing another.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested covers the gap
     * before that, so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries exist and whether onContextItemSelected acts
     * on them. With the values given, only Share and Track Info appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The blink runnable flips this on each run, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread. Task callbacks post their
     * dialog and field updates through it so those run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra; -1 means none. When set it wins over
     * autoPlayPending, and it is reset to -1 after one attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;

    // Service Connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. The result can be null, so the code
            // below checks audioService before using it while still marking the binding as made.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // Blink the time while the service is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service already has a non-empty copy of this playlist, and the
            // activity then uses the service's instance so both see the same current index and
            // state; the service has no playlist or an empty one, and this one is handed over; or
            // the service is busy with a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We have a playlist. Make sure this activity uses it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYLIST_PLAYER;
                        audioService.setAutoPlay(false);

                        // The adapter has a stale playlist too. Fix that...
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYLIST_PLAYER;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only if the service is stopped, or paused on some other
                // playlist. Example: reopening the activity while this playlist is paused gives
                // false, so the paused track is not restarted from the top.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Both calls finish before CacheSyncTask starts below, so the task reads item states
            // from the service after the cache files were selected and merged.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio247771_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through radio, so this must
            // be set before execute.
            cacheSyncTask.radio = Radio247771.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // "Blink" effect:
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        // Each run flips timeCurrentView between shown and hidden. startBlinking and stopBlinking
        // drive the BlinkHandler, and stopBlinking leaves the view visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the time text, and the seek bar when one has been looked up, then reschedules itself
     * 1000 ms later only while the service reports playing. Pausing or stopping therefore ends the
     * loop on its own. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Show the current track's time position in the time entries:
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Show the current track's time position in the time entry:
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", album empty, artist "A", year
     * "1999" gives "Song (A, 1999)". An item with a URL then gets a space and its uri appended.
     * With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // A part counts only when it is non-null and non-empty, so "" for an album behaves
                // like a missing album.
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                // The parts inside the parentheses follow a fixed order, album then artist then
                // year, with ", " between the parts present. Example: album "B" and year "2001"
                // without an artist gives "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used. If that is empty too, an empty
                // string is returned.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // An empty result comes back as "" rather than a formatted sentence, so callers can tell
        // and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request before checking, because the rationale dialog and the system prompt
     * finish later in other callbacks that read these fields. Only when storage permission is
     * already granted does it act at once and clear the pending state.
     */
    private void setMediaWithPermission(int type, int selectedMediaItem) {
        permissionRequestCode = type;
        permissionPendingType = selectedMediaItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits on the confirm dialog. OK asks
            // again using the stored code; Cancel or dismissing the dialog clears both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request again and wait on the result
                                        ActivityCompat.requestPermissions(Radio247771.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        // User bailed altogether
                                        permissionRequestCode = -1;
                                        permissionPendingType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionPendingType = -1;
                            }
                        });
                return;
            }
            // The request code is the type, so onRequestPermissionsResult can map it straight back
            // to a ringtone type and use the stored position.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // An unknown type does nothing here but still falls through to clear the pending state.
        switch (type) {
            case REQUEST_RINGTONE_PERMISSION:
                startSetRingtone(selectedMediaItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                startSetRingtone(selectedMediaItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                startSetRingtone(selectedMediaItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionPendingType = -1;
    }

    /**
     * Called from the StreamInfoTask listener, so the dialog work is posted to the handler. The
     * task and item are cleared first, so a save after this point no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the WAIT dialog is created again next
                    // time and its onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillStreamTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then stores it under PLAYLIST_MODE in the shared audio preferences, where
     * getPlaylistMode reads it first. A null or empty desc shows no toast, as the menu path uses.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Updates the service and the activity's playlist and stores the mode under REPEAT_MODE.
     * Playlists that arrive from the playlist manager are still set to RepeatMode.OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode rptMode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(rptMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rptMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", rptMode.name());
                ed.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /** Fills the track info dialog fields for a live stream */
    private void fillStreamTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // Artist, album and year are set to empty so onPrepareDialog hides those sections for
        // streams. With info, the title becomes the item title, a blank line and the song title;
        // for example "Station", a blank line, then "Song X". Without info only the stream's
        // description and title show.
        String shoutcast;
        // Compares by reference with ShoutcastInfo.empty(), which showTrackInfo receives when a
        // stream's URI is a known failure.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener handles both buttons, so callers tell OK from Cancel by checking which
     * against BUTTON_POSITIVE. A back press reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service is on this playlist; in every other
     * case Play shows, so another playlist's playback never shows a Pause button here. The buttons
     * are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** True if the cached file exists on the filesystem */
    private boolean isCachedFileOnDisk(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise the file at
        // the service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Any non-null URI other than the last failed one counts as new; null never does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for changing system settings for this app's package. When the user
     * returns, onActivityResult with REQUEST_WRITE_SETTINGS replays the stored request through
     * setMediaWithPermission, which then checks storage permission.
     */
    private void requestWriteSettingsPermission(int type, int selectedMediaItem) {
        permissionRequestCode = type;
        permissionPendingType = selectedMediaItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.norrera"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    return;
                                }
                            default:
                                // User bailed altogether
                                permissionRequestCode = -1;
                                permissionPendingType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPendingType = -1;
                    }
                });
    }

    /** Carries the service's current track over to a newly loaded playlist */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position over to a newly loaded playlist before handing it to the
        // service. If the service's playlist matches neither the old playlist nor the new one, the
        // service is left alone. Otherwise the current track index is kept or looked up again, the
        // playback state is copied, and the new playlist goes to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is still the service's
                    // current item. Example: the service plays index 4 but a track was added ahead
                    // of it; index 4 now holds another item, so the search by item, then by URI,
                    // finds 5.
                    int newTrack = servicePlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack),
                            audioService.getCurrentItem())) {
                        // Try the slow hard way via the audio service's track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = newPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // Only a valid index is set; -1 or an out-of-range result leaves the new
                    // playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // Patch in the latest state of the service:
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYLIST_PLAYER;
        }
    }

    /**
     * Empty or null text shows nothing. The one toast is reused, so fast taps on shuffle or repeat
     * replace the message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // User Interface:

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing,
        // themeColor keeps its previous value. Any other value is used as given. The secondary
        // color is the theme's accent, falling back to themeColor.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        secondaryColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, theme), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, while the title and time text take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index holding an item, not a
     * live stream, and for ringtones a phone-capable device. Each failure shows its own long
     * toast. On success SetRingtoneService gets the item, the playlist name as folder, and the
     * type.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds go ahead on
                    // devices without it.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                    intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use and kept; onStop does not clear it, unlike the title
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * chosen track. Nothing happens unless the adapter has an item at that position and the
     * service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYLIST_PLAYER;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying fetch it again and write the
            // service's now-playing text, since it only sets the title when the view is null.
            trackTitleView = null;

            // If the binding is not made yet, the play intent is reused to bind;
            // onServiceConnected then calls updateNowPlaying, so it is not called here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the no_track comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist descriptor with automatic mode, the saved shuffle mode and repeat off,
     * hands it to the manager, and starts EXPAND with the track resource arrays.
     * SAVE_AFTER_EXPANDING has the manager write the file. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrera.Radio247771.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247771_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio247771/radio_playlist_16";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247771_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247771_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247771_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247771_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247771_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247771_playlist.json");
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
     * keeps its adapter. The auto-play rules match onServiceConnected: an explicit track wins over
     * track 0, and both are used up only when a playlist and the service are both present.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio247771));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so autoPlayPending is also cleared when an explicit
            // track was used.
            autoPlayPending = false;
        }
    }

    /**
     * One shared preferences file under a fixed name, so shuffle and repeat choices are kept
     * across launches.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Without one, the activity's playlist, then the service, then SEQUENTIAL
     * decide. valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
     * constant, so what is stored must be one of those names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the per-activity preferences written by saveListState; with no saved value the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int ndx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(ndx);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible the call gives -1, stored
     * as 0, so restoreListPosition never scrolls to -1. The playlist's state and current index go
     * into the same commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ndx == -1) {
                ndx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", ndx);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * forces the view visible, so the text never stays hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Predicate to determine if the service is playing this activity's playlist */
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. The receivers and the play/pause buttons use it so
        // another playlist's playback never updates this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant exists, so it always reports true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and the time text back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone device; only a reported phone type of NONE
        // counts as non-phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the pending flag makes onCreateOptionsMenu start the spinner;
     * the flag is saved in the instance state so it survives recreation.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            pending = false;
        } else {
            // Start it once the menu item becomes available
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Clears the pending flag as well, so a later menu build does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is taken from the service only
     * when the title view is not cached yet; otherwise broadcasts keep it current. While playing,
     * the progress loop is started 1000 ms later.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist through its static current-playlist slot, so that is set
     * before the SAVE intent starts it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norrera.Radio247771.PlaylistManager.action.SAVE", null, this,
                Radio247771_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247771_playlist.json");
        Radio247771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Create the context menu for the given track */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        // Builds the menu only for a valid position, and each entry uses trackPosition as its item
        // id. Track Info needs a real item; Ringtone also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO_OPTION, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(GROUP_RINGTONE_OPTION, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_OPTION, trackPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_OPTION, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_OPTION, trackPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247771_activity_title);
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
        // Reads the parent class names from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen. If writing is now allowed and a request is stored,
        // it is replayed; otherwise the stored request is dropped. The result code is not checked,
        // only the current grant.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPendingType != -1) {
                    setMediaWithPermission(permissionRequestCode, permissionPendingType);
                }
            } else {
                permissionRequestCode = -1;
                permissionPendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Onscreen button actions:

    @Override
    public void onClick(View view) {
        // Play starts the service on the playlist's current index (0 without a playlist) with the
        // playlist player type. Prev and next go to the service only while it plays this playlist;
        // otherwise they just move the selection, and the list is redrawn.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYLIST_PLAYER;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norrera.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norrera.extra.PLAYER_TYPE", PLAYLIST_PLAYER);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause (preserve position)
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop (reset position to the beginning)
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Playback hasn't started yet, select the previous track without playing it:
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Playback hasn't started yet, select the next track without playing it:
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles using the effective mode from getPlaylistMode, so a saved choice counts even
            // before a playlist exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
            // current mode counts as OFF, so the first tap sets ONE_TRACK on the service only.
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
        }
    }

    /** Process the context menu events */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position; -1 means no track, so the menu item goes to the
        // superclass. Groups not listed also go there, and every handled group returns true.
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            case GROUP_TRACK_INFO_OPTION:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // WAIT dialog reads trackInfoItem to choose its fetch.
                        trackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            case GROUP_RINGTONE_OPTION:
                if (ringtoneEnabled) {
                    // Write-settings permission comes first; once granted, setMediaWithPermission
                    // still checks storage permission before the ringtone service starts.
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_RINGTONE_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
                    }
                }
                break;
            case GROUP_NOTIFICATION_OPTION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    }
                }
                break;
            case GROUP_ALARM_OPTION:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_ALARM_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, id);
                    }
                }
                break;
            case GROUP_SHARE_OPTION:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An item that gives no text is shared as listening to the station
                            // name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getStationName(this, defaultIconRes))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_AUDIO_ITEM_DOWNLOAD_AND_PLAY_OPTION:
                // The play intent has to stand alone, since it runs later from the cache service:
                // it carries the track index, player type, playlist id, the manager's action
                // prefix, the title and a PendingIntent that reloads the playlist file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0 and a matching request code the system hands back an existing
                        // PendingIntent with its old extras, so a reused code would play the
                        // earlier track.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        // Pending player intent, started once the download is complete:
                        Intent playIntent = new Intent("com.norrera.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.norrera.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", PLAYLIST_PLAYER);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247771_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.norrera.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio247771_PlaylistManager.createLoadIntent(this,
                                "Radio247771_playlist.json");
                        playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (autoPlay != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI and auto-play PendingIntent to a newly
                            // started service.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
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
            case GROUP_AUDIO_ITEM_DOWNLOAD_NOW_OPTION:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without a binding the service is started with AUTOPLAY false, so it only
                        // downloads.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                            intent.putExtra("com.norrera.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            case GROUP_AUDIO_ITEM_DOWNLOAD_STOP_OPTION:
                // Cancelling needs the bound service; with no binding nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case GROUP_AUDIO_ITEM_PLAY_OPTION:
            case GROUP_AUDIO_ITEM_LISTEN_OPTION:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_AUDIO_ITEM_PAUSE_OPTION:
                // Pause and Stop act only when the chosen row is the current track of the playlist
                // the service is playing; a tap on any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYLIST_PLAYER;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_AUDIO_ITEM_STOP_OPTION:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYLIST_PLAYER;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_AUDIO_ITEM_RESET_OPTION:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the service's current track the player is reset and the cached progress
                    // set to 0. For any other track only the cache progress is reset, which needs
                    // the cache binding. The list is redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // Reset the service's current track to the beginning:
                        audioService.playerType = PLAYLIST_PLAYER;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_AUDIO_ITEM_DELETE_CACHE_OPTION:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Deletion goes directly to a bound cache service, or through a DELETE
                        // intent when none is bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norrera.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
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
     * Inflates the controls, wires the buttons and the list, restores dialog and menu state, reads
     * the auto-play extras, then gets a playlist. Expandable playlists are loaded by the manager
     * and arrive by broadcast after onStart registers the receiver; fixed ones are built from
     * resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247771_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // With no view from inflating the stub, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Row changes do not resize the RecyclerView, which lets it skip a relayout of the whole
        // list on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = StationNames.getDefaultStationId(this);
        }

        // Restore the dialog state:
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The dialog counts as pending if it was showing or if a fetch was still running when
            // state was saved, since trackInfoItem is saved only in that case.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent currentIntent = getIntent();
        boolean fromNotification;
        if (currentIntent != null) {
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay unless the activity is being restored or was opened from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, for example after a rotation, no new load starts; the
        // result comes by broadcast. A fresh start still works out whether the playlist can
        // expand, and the spinner comes back if an expansion is running.
        if (!Radio247771_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247771_track_types,
                    R.array.Radio247771_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload after one day unless track info is being shown
                long timeout = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                Intent loadIntent = new Intent("com.norrera.Radio247771.PlaylistManager.action.LOAD", null,
                        this, Radio247771_PlaylistManager.class);
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME",
                        "Radio247771_playlist.json");
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio247771/radio_playlist_16";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio247771_track_files,
                        R.array.Radio247771_track_titles,
                        R.array.Radio247771_track_descriptions,
                        R.array.Radio247771_track_types);
                loaded.autoMode = Playlist.AutoMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                // A fixed playlist is built here and shown right away; the service gets it when it
                // connects or when a track is played.
                playlist = loaded.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247771_track_types, R.array.Radio247771_track_files);
            }
            if (Radio247771_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 derives the controls' color from the toolbar theme until onToolbarSwatchReady brings
        // generated colors.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The INFO dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo so it is not restored later.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    // Cancelling the wait stops the running fetch and removes the dialog, so the
                    // next request builds it again. With no task stored, the dialog just closes.
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and the blinker, and drops the service reference; unbinding
        // has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            case R.id.share:
                {
                    // Start a sharing intent for the current track:
                    String text = "";
                    // The service's text wins when it has a track, unless the text is the no_track
                    // string; its URL is added after a space. Otherwise the playlist's current
                    // item is described, and with nothing at all the station name is used.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0
                                && !trackName.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackName);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getStationName(this, defaultIconRes)) : text;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    ret = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For INFO, each section (artist, album, year, stream status, description) is shown only when
     * its text is non-empty and hidden with its heading and rule otherwise. For WAIT, a fetch is
     * started that fits the item: stream status, asset metadata or network metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Display the Artist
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

                // Display the Album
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

                // Display the Year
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

                // Display the Shoutcast data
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

                // Set the Description
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll offset once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling earlier would
                            // be limited by a content height not yet measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Load the stream's metadata:
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.InfoListener() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // An unreachable or unreadable status page is not fetched again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                // Shared by the asset and network paths. It clears the fetch state and then, on
                // the handler, fills the fields from the result, or from the item's own fields
                // when the result is null, before showing INFO.
                TrackInfoCallback loader = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    trackInfoTitle = result != null ? result.title : audioItem.title;
                                    trackInfoAlbum = result != null ? result.album : audioItem.album;
                                    trackInfoArtist = result != null ? result.artist : audioItem.artist;
                                    trackInfoYear = result != null ? result.year : audioItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(loader);
                    trackInfoTask = assetTask;
                    try {
                        String file = audioItem.uri;
                        String folder = playlist != null ? playlist.name : null;
                        // Example: folder "songs" and file "a.mp3" open "songs/a.mp3"; a null or
                        // empty folder opens "a.mp3" at the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Could not read the file:
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                                    trackInfoTitle = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Assume the resource is from the network
                MetadataFetchTask fetchTask = new MetadataFetchTask(loader);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No audio item:
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant replays the stored track position with the type chosen by the request code. A denial
     * does nothing. In every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionPendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change keeps the instance; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The in-progress item is saved only during a fetch, which makes onCreate treat the dialog
        // as pending. The scroll offset is read from the live view only while the dialog is
        // showing; otherwise the last stored value is kept in trackInfoScrollY.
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

        // Preserve the loading status of the progress indicator:
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with START and the playlist player type, unless a binding exists or
     * is on its way. The cache bind result goes straight into cacheBound. Receivers are registered
     * only when their field is null, so a repeated start does not register them twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", PLAYLIST_PLAYER);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            filter.addAction("com.norrera.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio247771.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cached title view and seek bar are dropped, so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio247771_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            // A requested or established binding is unbound. The request flag is reset so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister any receivers:
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorGenerated, int secondaryColorGenerated) {
        // -1 means no primary color was generated, so the controls keep their background. A -1
        // secondary color makes applyThemeColor derive the color from the theme.
        if (primaryColorGenerated != -1) {
            toolbarColor = primaryColorGenerated;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColorGenerated);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * LOADED and EXPANDED replace the activity's playlist with the manager's current one, reset
     * repeat to OFF and apply the user's shuffle mode. NOT_LOADED falls back to expanding from
     * resources. An ERROR with ERROR_EXPANDING only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another one
                boolean updateService = true;
                // Decided before playlist is replaced, so the comparison is with the old playlist.
                // The service is updated if it has no playlist or has this same one; with no
                // service or another playlist playing, it is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Manually transfer settings that are managed by the user:
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio247771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // Syncing first moves the service's current track into the new playlist, so
                    // the list drawn next highlights the right row.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // Only the LOADED path saves again and refreshes the now-playing display. The
                    // EXPANDED path relies on the manager's save-after-expanding option.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio247771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norrera.Radio247771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives playback state information */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All updates are dropped unless the service plays this playlist. STATE_CHANGED drives the
         * buttons, the blink and the title, then redraws the list. POSITION_CHANGED moves the time
         * display. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows its message as the
         * title, and TRACK_CHANGED changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Listen for updates only if the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows as if playing, and the time
                        // resets to 0:00 for the new track.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears a real title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Make sure that the audio list is up to date
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // An incoming title is blanked while the service is stopped and a real title
                    // is on screen, so a stopped player does not show a stale track. An empty or
                    // missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.norrera.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norrera.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /** Syncs the cache state of the playlist's items with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache service connection before execute; every field the task reads goes
         * through this reference.
         */
        Radio247771 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Runs on a background thread. Each cached item's downloaded flag and state are
            // checked against the file on disk and the cache setting. Queued items are downloaded
            // when auto-download is on. The played item's state follows the service. Returns
            // whether any item changed, and stops early once cancelled.
            Playlist p = radio.playlist;
            boolean updatedAtLeastOneItem = false;
            if (p != null && radio.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownload();
                if (radio.audioService != null) {
                    boolean playing = p.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty(),
                    // and the current-item update below also requires playing to be true.
                    AudioItem playingItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = p.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(playingItem);
                            if (radio.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is reset when caching is off or its file
                                    // is gone. Example: with caching disabled, every downloaded
                                    // item is marked not downloaded, even if its file still
                                    // exists.
                                    if (!(cacheEnabled && radio.isCachedFileOnDisk(cacheItem.fileName))) {
                                        // The file no longer exists; drop the cached entry
                                        radio.cacheService.setItemDownloaded(itemUri, false);
                                        updatedAtLeastOneItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        radio.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAtLeastOneItem = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !itemIsCurrent)) {
                                    radio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updatedAtLeastOneItem = true;
                                }
                            }
                            if (playing && itemIsCurrent) {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When stopped, neither playing nor paused, the item's state
                                    // is left as it is.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setItemStatus(itemUri, playState);
                                updatedAtLeastOneItem = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are not
                    // touched.
                    int count = p.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (radio.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        radio.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedAtLeastOneItem = true;
                            }
                        }
                    }
                }
            } else if (p != null) {
                AudioCacheService service = radio.cacheService;
            }
            return updatedAtLeastOneItem;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the task was not cancelled, something changed and the
            // list exists.
            Boolean updatedAtLeastOneItem = (Boolean) result;
            if (!isCancelled() && updatedAtLeastOneItem && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
