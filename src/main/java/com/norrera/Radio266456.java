/*
 * Runs a radio station screen that lists a playlist in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, previous and next intents, and mirrors the service's state into the
 * title, time, seek bar and buttons from local broadcasts. The playlist is built straight from
 * resource arrays or, when expandable, loaded and expanded by Radio266456_PlaylistManager, whose
 * broadcasts replace the playlist field. A bound AudioCacheService handles downloads, and
 * CacheSyncTask reconciles its records with files on disk after each connection. Services are
 * bound and receivers registered in onStart and released in onStop; track info dialogs, sharing
 * and a permission chain for setting sounds sit on top.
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

public class Radio266456 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to either
     * continue the pending sound request or drop it.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    private static boolean sUseDefaults = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the swatch colour only after onToolbarSwatchReady receives a colour other than -1, and
     * that colour is then painted on the music controls background.
     */
    private int toolbarColor;

    /**
     * -1 means no station has been chosen; onCreate replaces it with the StationNames default id,
     * and both share paths use it to build the fallback "listening to" text when a track gives no
     * description.
     */
    int stationNumber = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved in
     * the instance state, restored into the title on recreation, and compared with the no_track
     * string to decide when a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Set by audioConnection once bound and cleared in onDestroy; most callers check it for null,
     * while the prev and next branches rely on isPlayingThisPlaylist having checked it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding while a bind is pending;
     * onStart binds only when both are false, so a second onStart during a pending bind does not
     * bind twice, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;

    private AudioCacheService audioCacheService;
    /**
     * Takes the return value of bindService in onStart, so a bind that fails is attempted again on
     * the next start; the connection callback sets it again on success.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts carry all player, ringtone and playlist manager events; the three receivers
     * are registered with it in onStart and removed in onStop, so no events reach a stopped
     * screen.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task starts on each cache connection; onStop cancels it so its result does not redraw
     * the list after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog layout, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description, restored after recreation and reset to 0 by
     * showTrackInfo so a new dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog, written by showTrackInfo, saved and restored across
     * recreation and read by onPrepareDialog; a null or empty value hides that section with its
     * heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is set by the info menu choice and cleared by
     * showTrackInfo, a failed asset open, a cancel or onDestroy. It is saved as "GettingTrackInfo"
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * The running fetch for pendingItem; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask infoTask;

    /**
     * Saved and restored with the instance state; a live stream whose url equals it is shown with
     * empty stream info at once, without starting a StreamInfoTask.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; it decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists and it
     * survives recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu starts the spinner once the item is there; saved across recreation so a
     * running expansion keeps its spinner.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog should be on screen; its OK and cancel handlers clear it,
     * and onCreate uses it to request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates both the entry that onCreateTrackContextMenu adds and the matching case in
     * onContextItemSelected; only the two share flags start out true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * autoPlayPending is true only for a fresh launch that did not come from a notification, and
     * autoPlayTrack holds the AutoPlayTrack extra or -1. Whichever of refreshPlaylistView or the
     * service connection first has both a playlist and a service consumes them once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views are looked up lazily on first use; onStop clears titleView and seekBar so the next
     * start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Flipped on each tick of the blink runnable, so the time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the activity's thread during construction; fetch callbacks and error paths post
     * through it so dialog work runs there.
     */
    private final Handler handler = new Handler();

    private boolean retainingInstance;

    /**
     * May be null while the manager is still loading; replaced on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the chosen track index of a sound
     * request waiting on a permission or dialog; -1 in either means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionMode = -1;

    /**
     * Initial colours, overwritten by applyToolbarTheme when onCreate runs and again from
     * onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    private boolean serviceBinding = false;

    private PendingCallback pendingRequest;

    /**
     * Builds the share text for one item. Title "Song", artist "A", year "1999" and url "s.mp3"
     * give "Song (A, 1999) s.mp3" inside listening_to. Without a title only the url is used. A
     * null item, or one with neither title nor url, gives "" instead of a wrapped empty argument.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is set, and
                // ", " goes only between present parts: no artist, album "B" and year "1999" give
                // "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Titled items add the uri only when hasUrl is true; the untitled branch below
                // uses any non-empty uri without that check.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc += item.uri;
                }
            }
        }
        // An empty result lets both share paths substitute the station name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * The code and mode are stored first so the rationale dialog and onRequestPermissionsResult
     * can pick them up later. Without write storage permission it shows a rationale dialog or asks
     * directly; with it, codes 1, 2 and 3 map to ringtone, notification and alarm types and go to
     * setAsSound at once, after which the pending values are cleared.
     */
    private void handleStoragePermission(final int requestCode, final int mode) {
        pendingPermissionRequest = requestCode;
        pendingPermissionMode = mode;
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for the permission only after the user presses OK, passing
            // the stored request code that onRequestPermissionsResult later switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio266456.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any other button, drops the pending request so a later
                            // permission result or settings return cannot set a sound.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Other request codes fall through the switch without setting anything, and the
            // pending values are still cleared afterwards.
            int soundType = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(mode, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(mode, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(mode, soundType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Clears the fetch state at once, then builds and shows the dialog through the handler.
     * Clearing pendingItem first means a save during the post no longer records an active fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(DIALOG_PROGRESS);
                    String title = "";
                    String shoutcast = "";
                    // Reference comparison with the empty() value, so only that shared empty value
                    // or null counts as having no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Item title "Radio X" with song "Tune" gives "Radio X", a blank line,
                        // then "Tune"; an empty song title leaves just the item title.
                        if (info.getSongTitle().length() > 0)
                            title = item.title + newLine + newLine + info.getSongTitle();
                        else
                            title = item.title;

                        // Status reads online for any non-zero status, and each statistic goes on
                        // its own line: listeners current and unique, peak, max, then bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // This path supplies only title, stream statistics and description, so the
                    // artist, album and year sections of the dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; dismissing with
     * back or an outside touch calls cancelHandler instead of the listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancelHandler);

        android.support.v7.app.AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Pause shows only when changed is true and the service holds this playlist; otherwise play
     * shows. When both buttons exist exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean changed) {
        boolean isPlaying = changed && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null urls are never new; a null lastBadUrl makes every non-null url new.
     */
    private boolean isNewBadUrl(String proxiedUrl) {
        return proxiedUrl != null && !proxiedUrl.equals(lastBadUrl);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist with no tracks, carrying the name, shuffle, repeat and id settings, in the
     * manager, then asks the manager service to expand the resource arrays and save the result to
     * Radio266456_playlist.json. The result returns as a PLAYLIST_EXPANDED broadcast, which stops
     * the spinner started here, or as an ERROR broadcast, which stops it only for ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrera.Radio266456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio266456_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio266456/radio_playlist_13";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio266456_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266456_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266456_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266456_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266456_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266456_playlist.json");
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Returns from the system write-settings screen. With the right now granted and a complete
     * pending request, the flow continues to the storage permission step; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionMode != -1) {
                        handleStoragePermission(pendingPermissionRequest,
                                pendingPermissionMode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionMode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Player type 3 is set on the service and in the intent for every play request
                    // from this screen. The service gets this playlist first, so the TRACK_INDEX
                    // extra indexes the right list; index 0 is sent when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the step goes through the service;
                // otherwise only the local index moves and the list is redrawn to show the new
                // selection, and a missing playlist gives a toast.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode saves the choice
                // and shows the toast text passed here.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The menu item id is the track index and the group id the action: 1 to 3 set sounds, 4
     * shares, 6 shows info, and 11 to 19 download, play, pause, stop, reset progress or delete
     * cached copies. Every recognised group returns true even when a flag or null check made it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which != -1) {
            int type = item.getGroupId();
            Intent intent = null;
            switch (type) {
                case 11:
                    // download the track and start playing it once it is available
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            // Live streams and items that cannot be downloaded are skipped without
                            // any message.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // The play intent is wrapped in a PendingIntent with a fresh
                                // request code from IdGenerator, so it is not matched to an
                                // earlier pending intent carrying the same request code.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;

                                // filePath holds the item's title and is sent as the TITLE extra
                                // only when non-empty.
                                String filePath = audioItem.title;

                                Intent service =
                                        new Intent("com.norrera.audio.action.PLAY", null,
                                                this, AudioService.class);
                                service.putExtra("com.norrera.extra.TRACK_INDEX", which);
                                service.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    service.putExtra("com.norrera.extra.PLAYLIST_ID", playlist.id);
                                }
                                service.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio266456_PlaylistManager.getActionPrefix());
                                if (filePath != null && !filePath.isEmpty()) {
                                    service.putExtra("com.norrera.extra.TITLE", filePath);
                                }
                                // A second pending intent, which loads Radio266456_playlist.json
                                // through the manager, is sent inside the play intent under
                                // PLAYLIST_LOAD_INTENT.
                                Intent managerIntent = Radio266456_PlaylistManager.createLoadIntent(this, "Radio266456_playlist.json");
                                PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
                                service.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                PendingIntent intentToTrigger = PendingIntent.getService(this, requestCode, service, 0);
                                if (intentToTrigger != null) {
                                    // A bound cache service starts the download directly with the
                                    // play intent to fire afterwards; otherwise a DOWNLOAD intent
                                    // with AUTOPLAY true starts the service carrying the same
                                    // pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, intentToTrigger);
                                    } else {
                                        intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                        intent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", intentToTrigger);
                                        startService(intent);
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
                // Plain download with AUTOPLAY false, using the same bound and unbound paths as
                // the download-and-play case.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the selected track is the current track of the
                // playlist the service holds; autoplay is switched off before the intent goes out.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resetting the service's current track also calls resetTrack; any track's saved
                // progress goes to 0 when the cache service is bound. The list redraws only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(which), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(which), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, by a direct call when bound or by a DELETE intent that
                // starts the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Sound requests pass two gates: the write-settings right, checked from API 23,
                // and then storage permission; each may show a dialog and resume later through
                // onActivityResult or onRequestPermissionsResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1,
                                    which);
                        } else {
                            requestWriteSettingsPermission(1,
                                    which);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2,
                                    which);
                        } else {
                            requestWriteSettingsPermission(2,
                                    which);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3,
                                    which);
                        } else {
                            requestWriteSettingsPermission(3,
                                    which);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog then starts
                // the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // The share text falls back to "listening to" plus the station name when
                // describeItem returns "". A missing playlist or item shows a toast instead of a
                // share sheet.
                case 4:
                    if (shareAllowed) {
                        int errorMessage = 0;
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                String itemDescription = describeItem(audioItem);
                                if (itemDescription.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getStationName(this, stationNumber));
                                } else {
                                    message = itemDescription;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266456_activity_title);

        // The stub becomes the radio controls; an inflated id of -1 keeps whatever id the layout
        // gives its own root.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Later code calls listView methods without null checks, so the audio_main layout must
        // contain R.id.recycler.
        listView = findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (stationNumber == -1) {
            stationNumber = StationNames.getDefaultStationId(this);
        }

        boolean showTrackInfoAfterRotate = false;

        // A restored non-null pendingItem marks a fetch that was running; here it only lowers the
        // maximum playlist age requested below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(PREF_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoAfterRotate = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh start that did not come from a notification, so
        // recreation or a return from the notification does not restart playback.
        autoPlayPending = (savedInstanceState == null) && !isFromNotification;

        // When the manager is not loading, an expandable playlist is requested with LOAD and
        // arrives later by broadcast; otherwise it is built now from the resource arrays and shown
        // at once.
        if (!Radio266456_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio266456_track_types, R.array.Radio266456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, normally, and 0
                // while a track info dialog is open or a fetch was running.
                long ageInMillis = showingTrackInfo || showTrackInfoAfterRotate ? 0 : (1000 * 60 * 60 * 24);
                intent = new Intent("com.norrera.Radio266456.PlaylistManager.action.LOAD", null, this, Radio266456_PlaylistManager.class);
                intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266456_playlist.json");
                intent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
                startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio266456/radio_playlist_13";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio266456_track_files,
                        R.array.Radio266456_track_titles, R.array.Radio266456_track_descriptions,
                        R.array.Radio266456_track_types);
                trackBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load already in progress is not requested again; the expandable flags are
            // recomputed only on a fresh start, and the spinner resumes when the manager is still
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio266456_track_types, R.array.Radio266456_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio266456_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialogs are created once per id and kept by the platform until removeDialog; onPrepareDialog
     * refreshes their contents before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths clear showingTrackInfo so a recreated
                                        // activity does not treat the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                android.support.v7.app.AlertDialog alertDlg = builder.create();

                dialog = alertDlg;
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item; removeDialog discards
                        // the kept dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Share is pinned to the action bar with its icon when allowed, else removed. Refresh stays
     * only when needRefreshAction, and the item is stored so the spinner can be attached,
     * including a start requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Only the fetch, the blink and the service reference are released here; unbinding and
     * receiver removal already happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int which = item.getItemId();
        switch (which) {
            // Refresh stores the list position first, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // With a current service track, the text is "listening to" the now playing text,
                // unless it is the no_track placeholder, followed by the item's url. Now playing
                // "Tune" with url "s.mp3" gives listening_to("Tune") plus " s.mp3". Otherwise the
                // playlist's current item goes through describeItem, and an empty result falls
                // back to the station name.
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    desc = describeItem(audioItem);
                }
                String message = "";
                if (desc.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getStationName(this, stationNumber));
                } else {
                    message = desc;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the audio
     * service is bound, with the player's state, in the background. The radio field must be set
     * before execute. It returns whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio266456 radio;

        @Override
        protected final Boolean doInBackground(Object... paramses) {
            boolean changed = false;
            Playlist playlist = radio.playlist;
            if (playlist != null && radio.audioCacheService != null) {
                // A file counts as present only when caching is enabled, so with caching off every
                // downloaded record is cleared.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // Checking isCancelled on each pass lets the cancel from onStop end the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String urlToPlay = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (radio.audioCacheService.containsItem(urlToPlay)) {
                                CacheItem item = radio.audioCacheService.getCacheItem(urlToPlay);
                                // A downloaded flag without its file clears the flag; a DOWNLOADED
                                // state without the flag sets the flag when the file exists, else
                                // resets the state to NONE. Both count as a change.
                                if (item.downloaded) {
                                    boolean exists = autoDelete && radio.cachedFileExists(item.fileName);
                                    if (!exists) {
                                        radio.audioCacheService.setItemDownloaded(urlToPlay, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDelete && radio.cachedFileExists(item.fileName);
                                    if (exists) {
                                        radio.audioCacheService.setItemDownloaded(urlToPlay, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record read before the updates above.
                                // QUEUED items download when autodownload is on, and PLAYING or
                                // STREAMING marks on any track other than the service's current
                                // one in this playlist become STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record then takes STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service writes nothing for it.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and player states are
                    // left as they are.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String urlToPlay = track.uri;
                            if (radio.audioCacheService.containsItem(urlToPlay)) {
                                CacheItem item = radio.audioCacheService.getCacheItem(urlToPlay);
                                if (item.downloaded) {
                                    boolean exists = autoDelete && radio.cachedFileExists(item.fileName);
                                    if (!exists) {
                                        radio.audioCacheService.setItemDownloaded(urlToPlay, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDelete && radio.cachedFileExists(item.fileName);
                                    if (exists) {
                                        radio.audioCacheService.setItemDownloaded(urlToPlay, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(urlToPlay, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean changed = result;
            // No redraw when the task was cancelled, nothing changed, or the list view is gone.
            if (!isCancelled() && changed && radio.listView != null) {
                RecyclerView.Adapter adapter = radio.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position each time the activity leaves the foreground, so
        // restoreListPosition can scroll back later.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Dialogs built by onCreateDialog are refilled here before each show, from the fields that
     * showTrackInfo or the restored state set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to track_has_no_title; each optional section (artist, album,
            // year, stream statistics, description) shows its heading, divider and text only when
            // its text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(R.string.track_has_no_title);
                    }
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog is laid out; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Picks the fetch by item type. Live streams use StreamInfoTask unless the url equals
            // lastBadUrl, in which case empty info is shown at once; assets use AssetInfoTask on
            // an opened descriptor; other items use MetadataFetchTask on the url.
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        Radio266456StreamInfoListener callback = new Radio266456StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio266456TrackInfoCallback callback = new Radio266456TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String itemUrl = item.uri;
                            // A playlist still loading (null) gives no folder. Folder "tracks"
                            // and url "a.mp3" open the asset "tracks/a.mp3"; an empty folder
                            // leaves the url unchanged.
                            String folder = playlist != null ? playlist.name : null;
                            if (folder != null && !"".equals(folder)) {
                                itemUrl = folder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUrl);
                            AssetFileDescriptor[] params = {afd};
                            task.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio266456ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item an error runnable is posted through the handler instead of
                // a fetch.
                if (handler != null) {
                    handler.post(new Radio266456TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; only the first result is read because
     * each request asks for a single permission. The pending request is cleared afterwards
     * whatever the outcome, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while the dialog is shown; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(PREF_LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(PREF_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; audioConnection sets audioService once
        // the service connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norrera.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop removed the previous one, so
        // repeated starts do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            filter.addAction("com.norrera.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio266456.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until audioService is set; audioConnection syncs again once the service
        // connects.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving before the services are released,
        // unless a save is already running.
        if (playlistExpandable && !Radio266456_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound after a completed or a still pending connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views forces a fresh lookup after the next start.
        titleView = null;
        seekBar = null;

        // Clears the refresh spinner and the pending-start flag.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the text colour is applied either way, and applyToolbarTheme
        // treats -1 as "read from the theme".
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackSelected(int track) {
        // Negative indexes from the adapter are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // The group ids added here are the action codes that onContextItemSelected switches on,
        // and the item id is the track index. The info entry needs an item, and the ringtone entry
        // also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentlyPlaying is computed against the old playlist before it is replaced; a
                // service with no playlist also counts as playing it.
                boolean currentlyPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentlyPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio266456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist always starts with repeat OFF and takes the saved shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The loaded playlist is saved back and the controls synced; blinking restarts
                    // when the service is paused on it.
                    savePlaylist();
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded falls back to expanding from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentlyPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio266456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshProgress();

            } else if (!"com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norrera.Radio266456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // lacks; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norrera.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            // Broadcasts are ignored while the service holds another playlist or none, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the service's text and the pause button, stops blinking and
                    // zeroes seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing calls syncPlayerUi, which schedules the position updater again.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop, any title other than the no_track text is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows follow the player.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; while stopped, a new text is replaced
                // by "" when the title already shows something other than no_track.
                String nowPlaying = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if (!"com.norrera.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norrera.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * -1 reads the text colour from the toolbar_theme attribute when it resolves; otherwise the
     * given colour is used. secondaryTextColor takes the theme's accent colour with textColor as
     * default. Play, pause and stop icons are tinted with SRC_IN, and the title and time texts
     * recoloured.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, attrId));
            }
        } else {
            this.textColor = color;
        }
        secondaryTextColor = textColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, attrId), textColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * ringtone only on a phone; each failure shows a toast. SetRingtoneService then gets the item,
     * the playlist name as folder and the sound type.
     */
    private void setAsSound(int which, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(which)) {
                audioItem = playlist.getItem(which);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then plays the adapter's item at that index through the
     * service. Without a service only the index changes.
     */
    private void playTrack(int which) {
        int trackIndex = which;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) listView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes the next syncPlayerUi fill the title from the service,
                // since that method sets the title only while the view is unset.
                titleView = null;

                // When not yet bound, the play intent doubles as the bind intent and the
                // connection callback syncs the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * The first call creates the adapter with this activity as selection and context-menu
     * listener; later calls swap its playlist. An explicit AutoPlayTrack wins over the plain
     * autoplay of track 0, and both are consumed here only when playlist and service are both
     * available.
     */
    private void refreshPlaylistView() {
        if (listView == null) {
            return;
        }
        if (listView.getAdapter() == null) {
            listView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266456));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a different
                // playlist. A service already playing or paused on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A saved PLAYLIST_MODE name wins, then the playlist's mode, the service's, and finally
     * SEQUENTIAL. A stored name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * A named file readable by any activity that opens the same name, unlike getPreferences, which
     * belongs to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates this screen's playlist and the one the service holds, then persists the name that
     * getPlaylistMode reads; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service setter and the playlist field are both updated before REPEAT_MODE is persisted
     * with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Toast toast = null;

    /**
     * A single Toast is reused, so rapid taps replace its text instead of queueing new toasts.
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

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads the key that saveListState writes to this activity's preferences; 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0; the playback state
            // name and current index are stored with it when a playlist exists.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) topIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * True only when both are present and the service holds the same playlist; every UI update
     * driven by the service depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes the result false.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * With the menu item present the spinner is shown and the flag cleared; without it the flag
     * asks onCreateOptionsMenu to start the spinner later.
     */
    private void startRefreshProgress() {
        boolean ready;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            ready = false;
        } else {
            ready = true;
        }
        startProgressWhenReady = ready;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Updates seek bar and time from the service and reposts itself after 1000 ms while playing,
     * stopping once playback stops. Position -1 shows "0:00". Whether the seek bar or the time
     * view does the posting depends on which is cached.
     */
    private Runnable positionUpdater = new Runnable() {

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
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keys of the instance state bundle, shared by onSaveInstanceState and onCreate.
     */
    static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String PREF_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_STATUS_TEXT = "StatusText";
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266456_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private int displayRotation = -1;

    /**
     * The playlist is stored in the manager before the SAVE intent is sent, under the same file
     * name that LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norrera.Radio266456.PlaylistManager.action.SAVE", null, this, Radio266456_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266456_playlist.json");
        Radio266456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * playerType here carries the sound request code 1 to 3. OK opens the system screen for
     * managing this package's write-settings right under REQUEST_CHANGE_SETTINGS, and
     * onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int playerType,
                                                final int resultAudio) {
        pendingPermissionRequest = playerType;
        pendingPermissionMode = resultAudio;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.norrera"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                handler, cancelHandler);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlayerPlaylist) {
        // Callers assign playlist first, so matches compares the service's old playlist with this
        // new one. A service with no playlist gets the new one directly. When they do not match
        // and are not the same playlist, the method returns with the service untouched. Otherwise
        // the index carries over: the old index if it still points at the service's current item,
        // else that item's position by identity and then by uri, applied only when valid.
        if (audioService != null && newPlayerPlaylist != null) {
            Playlist oldPlayerPlaylist = audioService.getPlaylist();
            if (oldPlayerPlaylist != null) {
                Playlist.prepare();

                if (!oldPlayerPlaylist.matches(playlist)) {
                    if (!oldPlayerPlaylist.isSamePlaylist(newPlayerPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlayerPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlayerPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldTrackIndex = newPlayerPlaylist.indexOf(currentTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlayerPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlayerPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlayerPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlayerPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlayerPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Takes the service from the binder, syncs controls and resumes blinking when paused. A
     * service with an empty or no playlist gets this one; one holding the same playlist has its
     * instance adopted, so screen and service share one object. Any pending autoplay then runs
     * once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) listView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // Like refreshPlaylistView, this path starts the pending auto-play only when the
                // service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Selects the shared cache file and merges this screen's own cache file into it before the
     * sync task reads records; a new CacheSyncTask runs on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio266456_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio266456.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Toggles the time view's visibility on each tick; it starts on pause and stops on prepare,
     * play or stop.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True when the cache service is connected and the given cached file is on disk.
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Acts only for this playlist. The title is set only when titleView is unset; the time shows
     * the service position or "0:00"; while playing, positionUpdater is scheduled after 1000 ms;
     * the buttons follow isPlaying.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
