/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, with a bound AudioCacheService keeping track of downloads. onCreate either asks
 * the playlist manager service to load the saved playlist or builds it from resource arrays.
 * onStart binds both services and registers three local receivers, and onStop undoes that.
 * PlaylistManagerReceiver swaps in loaded or expanded playlists, and AudioServiceReceiver turns
 * playback broadcasts into title, time and button changes. A start-up auto-play request waits in
 * autoPlayTrack and autoPlayPending until a binding or a load finds both a service and a playlist.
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

/**
  * The audio activity
  */
public class Radio266448 extends AndromoActivity implements 
    View.OnClickListener,
    TrackListAdapter.TrackSelectListener,
    TrackListAdapter.AudioContextMenuListener { 

    /**
     * Scrolls the list. saveListState reads its first fully visible position, and
     * restoreListPosition scrolls back to the stored one.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set in onCreate. onStart registers the three receivers on it and onStop unregisters them, so
     * broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart creates one only when
     * the field is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track info dialog is shown, and cleared by the dialog's OK and cancel
     * handlers. It is saved in the instance state, and onPrepareDialog fills the dialog only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * is loaded through the playlist manager service and written back to its file in onStop. When
     * false, onCreate builds it in place.
     */
    private boolean playlistExpandable;
    /**
     * Follows playlistExpandable in onCreate. It decides in onCreateOptionsMenu whether the
     * refresh item stays in the menu, and it is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * The list shown by the adapter. It is replaced by the service's own instance when both hold
     * the same playlist, and by the manager's playlist when a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Set only on a fresh launch that did not come from the notification. It is cleared by
     * whichever of onServiceConnected or refreshPlaylistView first runs with both a service and a
     * playlist, so the first-track request is used once.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PendingCallback cacheWatcher;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time while the connection is still pending.
     */
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService in onStart and is set again when the connection arrives.
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private static boolean sEnabled = true;
    /**
     * One checker shared by all instances, used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate fills it with StationNames.getDefaultStationId. The share actions
     * use it for the station-name fallback text.
     */
    int stationIndex = -1;
    /**
     * The track whose details are being fetched. Non-null means the metadata progress dialog is
     * running. It is saved as "GettingTrackInfo", so a recreated activity asks for the details
     * again.
     */
    AudioItem pendingItem;
    /**
     * The stream URL whose status page last failed with code -1 or -3. It is declared volatile, so
     * a write made on one thread is seen by reads on another, and it is saved as "LastBad7Html".
     */
    volatile String lastErrorPage;

    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null once showTrackInfo runs.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * Fields of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * the view and hides each empty section, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is read from the view on save and reapplied
     * by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Created each time the cache service connects and cancelled in onStop. onPostExecute checks
     * isCancelled, so a cancelled run does not redraw the list.
     */
    private ActivityAsyncLoader loadTask;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView titleView, currentTimeView;
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop buttons and for the title and time text.
     * applyToolbarColors overwrites this starting value when a toolbar theme resolves or a title
     * sample is given.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", put back in onCreate, and compared with no_track when playback stops or the
     * now-playing text changes.
     */
    private String statusText;
    /**
     * Created on first use and then reused, so each message only changes the text of this one
     * Toast and shows it again.
     */
    private Toast toast = null;

    /**
     * Non-null only when the options menu was built with the refresh item present.
     * showRefreshAction and hideRefreshAction switch its action view between a progress layout and
     * none.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * Remembers a refresh spinner that was asked for before the menu existed. onCreateOptionsMenu
     * shows it once the refresh item is found, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Switches for the track context menu. Each one both adds the entry in
     * onCreateTrackContextMenu and allows the action in onContextItemSelected, and the ringtone
     * entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item in the options menu is pinned as an action with the share icon;
     * when false, the item is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The permission request in progress and the track index it is for, or -1 when there is none.
     * They live through the trip to the system settings screen and back, and the dialog handlers
     * and result callbacks reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Bound to the looper of the thread that creates the activity. It moves dialog changes out of
     * the metadata callbacks and onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by each blinker tick. Each tick applies the value it held before the flip, so the
     * time label alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent. A value of 0 or more wins over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it redraws the controls and resumes blinking
     * for a paused track of this playlist. It then shares or hands over the playlist and uses up
     * any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The result of its get() is
            // checked against null before it is used below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update the UI
            updatePlaybackUi();
            // A paused track of this playlist keeps the time label blinking when the activity
            // comes back.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist with
                // auto-play off. It then holds the list without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, its instance replaces the
                    // activity's copy and the adapter is pointed at it. The list and the service
                    // then share one current index and state. A service holding a different
                    // playlist is left alone.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Same priority as refreshPlaylistView: an explicit AutoPlayTrack index beats
                // auto-playing the first track. Both the binding and the playlist load clear these
                // fields, so whichever of them gets here with a service and a playlist consumes
                // the request. It plays only when the service is stopped or paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connect it selects the shared cache file and merges this
     * screen's own cache file into it. Only then does it start ActivityAsyncLoader, which checks
     * the merged records against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio266448_cache.dat");
            loadTask = new ActivityAsyncLoader();
            loadTask.activity = Radio266448.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    // Toggles the visibility of the current time label
    private BlinkHandler blinker = new BlinkHandler(
        new Runnable() {
            @Override
            public void run() {
                // Does nothing until setCurrentTime has found the time label. It sets the
                // visibility from blinkVisible and then flips the flag, so successive ticks hide
                // and show the label.
                if (currentTimeView != null) {
                    int visibility = View.INVISIBLE;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, so the bar is set to -1 and the
                    // label to 0:00. The runnable posts itself again one second later only while
                    // the service reports playing, so a pause or stop ends the loop.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
      * Overriding this method allows us to provide our own media content view, i.e. with player/recorder controls
      */
    @Override
    protected void setContentView() {
        // Uses the audio_main layout. The radio control bar is inflated into its music_controls
        // stub later, in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266448_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the system write-settings screen. If writing is now allowed and a
        // request was pending, the flow moves on to the storage permission step with the saved
        // code and index. If writing is still not allowed, the pending request is dropped.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A call-back for when the user presses the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The track info dialog keeps its inflated view in
        // trackInfoView, so onPrepareDialog can fill it each time it is shown. The metadata dialog
        // is an indeterminate progress dialog, and cancelling it stops the fetch.
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            break;
        case TRACK_METADATA_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog, so the next showDialog builds a fresh one. When no task is set,
                        // cancelling does nothing here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_METADATA_DIALOG);
                        }
                    }
                }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Handles the control bar and the shuffle and repeat indicators by view id. A null view is
        // ignored.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, then sends the play action
                    // with the playlist's current index, or with 0 when there is no playlist.
                    // Playback therefore starts on the row the list marks as current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norrera.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the playlist's current index moves and the list is redrawn,
                // without starting playback.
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
            } else if (viewId == R.id.next) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so the next tap turns shuffle off.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
                // reads as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode currentMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (currentMode) {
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
    public void onTrackSelected(int index) {
        // A negative index means no row and is ignored. Any other index goes to playTrackAt, which
        // hands the playlist to the service before playing.
        if (index < 0) {
            return;
        }
        // Playlist might not be set on the service, update it and play the selected track
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No playlist or an invalid index leaves the menu empty. Each entry uses the track index
        // as its item id and the action as its group id, which onContextItemSelected reads back,
        // and the track info entry appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    GROUP_TRACK_INFO,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title
                );
            }
            // The ringtone entry needs both its switch and a phone radio. Notification, alarm and
            // share need only their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    GROUP_RINGTONE,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                    GROUP_NOTIFICATION_SOUND,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                    GROUP_ALARM_SOUND,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                    GROUP_SHARE,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as set in
        // onCreateTrackContextMenu. An item id of -1 is left to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Each group runs its own action. The cache actions use the bound cache service when there
        // is one and otherwise send an intent to AudioCacheService.
        int groupId = item.getGroupId();
        AudioItem audioItem = null;
        Intent intent = null;
        switch (groupId) {
        case GROUP_TRACK_INFO:
            // Post a metadata dialog and start running the metadata task
            if (playlist != null) {
                // Showing the metadata dialog makes onPrepareDialog start the fetch for
                // pendingItem. A missing item shows nothing.
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(TRACK_METADATA_DIALOG);
                }
            }
            break;
        case GROUP_RINGTONE:
            // Ringtone, notification and alarm share one flow. With write-settings access the
            // storage permission is checked next; without it the user is first offered the
            // settings screen. Before API 23 write access counts as granted.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_RINGTONE_SAVE, index);
                } else {
                    requestWriteSettings(REQUEST_RINGTONE_SAVE, index);
                }
            }
            break;
        case GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_NOTIFICATION_SOUND_SAVE, index);
                } else {
                    requestWriteSettings(REQUEST_NOTIFICATION_SOUND_SAVE, index);
                }
            }
            break;
        case GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_ALARM_SOUND_SAVE, index);
                } else {
                    requestWriteSettings(REQUEST_ALARM_SOUND_SAVE, index);
                }
            }
            break;
        case GROUP_SHARE:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String text = listeningToText(track); 
                        // Fall back to the station name if the text comes up blank
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                        }
                        // The text is sent with ACTION_SEND as text/plain. No activity is started
                        // when the track or the playlist is missing.
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
        case GROUP_CACHE_QUEUE:
            // Download the track and play it once it is cached
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Queue and play: the track is downloaded and the service is then asked to
                    // play it. Only downloadable items that are not live streams qualify.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playActionIntent = new Intent(
                        "com.norrera.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                    );
                    playActionIntent.putExtra(
                        "com.norrera.extra.TRACK_INDEX", 
                        index
                    );
                    playActionIntent.putExtra(
                        "com.norrera.extra.PLAYER_TYPE",
                        3
                    );
                    // The play intent carries the track index, player type 3, the playlist id, the
                    // manager's action prefix, the title when present, and a pending load intent.
                    // With these the service can find the list again after the download.
                    if (currentPlaylist != null) {
                        playActionIntent.putExtra(
                            "com.norrera.extra.PLAYLIST_ID",
                            currentPlaylist.id
                        );
                    }
                    playActionIntent.putExtra(
                        "com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio266448_PlaylistManager.getActionPrefix()
                    );
                    if (title != null && !title.isEmpty()) {
                        playActionIntent.putExtra(
                            "com.norrera.extra.TITLE",
                            title
                        );
                    }
                    Intent loadIntent = Radio266448_PlaylistManager.createLoadIntent(
                        this,
                        "Radio266448_playlist.json"
                    );
                    playActionIntent.putExtra(
                        "com.norrera.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                    );
                    // Each PendingIntent gets its own request code from IdGenerator, so it does
                    // not match an earlier PendingIntent built from an equal intent. A null play
                    // intent shows the unable-to-start message.
                    PendingIntent playIntent = PendingIntent.getService(
                        this,
                        requestCode,
                        playActionIntent,
                        0
                    );

                    if (playIntent != null) {
                        // A bound cache service starts the download directly with the play intent.
                        // Otherwise the same request goes out as a DOWNLOAD action with AUTOPLAY
                        // set to true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                audioItem.uri,
                                false,
                                true,
                                playIntent
                            );
                        } else {
                            intent = new Intent(
                                "com.norrera.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norrera.extra.AUTOPLAY", true);
                            intent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case GROUP_CACHE_DOWNLOAD:
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With a bound service the download starts directly, and the break leaves
                        // the switch before the intent fallback. Without one, a DOWNLOAD intent
                        // with AUTOPLAY set to false is sent. Live streams and non-downloadable
                        // items are ignored.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        intent = new Intent(
                            "com.norrera.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.norrera.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case GROUP_CACHE_CANCEL:
            // Cancelling works only through a bound cache service.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case GROUP_CACHE_PLAY:
        // Group 15 is handled the same way as GROUP_CACHE_PLAY.
        case 15:
            // Play the audio
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case GROUP_CACHE_PLAY_PAUSE:
            // Pause and stop act only when the index is the current track of the playlist the
            // service holds, and they turn auto-play off first.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case GROUP_CACHE_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case GROUP_CACHE_RESET:
            if (audioService != null && playlist != null) {
                // Reset on the service's current track also calls resetTrack on the service. On
                // any other track it only sets the stored cache progress to 0, which needs the
                // cache service. The list is redrawn only when something was reset.
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUri(index),
                            0
                        );
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(
                        playlist.getUri(index),
                        0
                    );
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
        case GROUP_CACHE_DELETE:
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Same pattern as download: a direct call when the service is bound, otherwise
                    // a DELETE intent for the item's URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        break;
                    }
                    intent = new Intent(
                        "com.norrera.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The control bar is inflated before its buttons are wired. Saved state
        // is restored before the playlist is chosen, because showingTrackInfo and pendingItem set
        // the load age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266448_activity_title);
        // Replaces the stub with the radio_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already set, and this activity then becomes its
        // click handler.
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

        // Fixed size tells the RecyclerView that its own size does not depend on the adapter's
        // content. The adapter is attached later, by refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1, so each create fills it with the default station id.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState. A saved pendingItem counts
            // as a track info request even when the dialog was not showing.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back in the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Example: a normal launch with no extras gives autoPlayTrack -1 and autoPlayPending
            // true, so the first track plays once the service and the playlist are both ready. A
            // launch from the notification, or a recreation, gives autoPlayPending false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is already loading, no second load starts, and its broadcast delivers
        // the result.
        if (!Radio266448_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio266448_track_types,
                R.array.Radio266448_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending track info request loads the saved playlist regardless of its age
                long maxAge = (!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
                // The manager loads the saved JSON file with an age limit of 86400000 ms, which is
                // 24 × 60 × 60 × 1000, one day. A PLAYLIST_NOT_LOADED reply starts an expansion
                // from the resource arrays.
                Intent loadIntent = new Intent(
                    "com.norrera.Radio266448.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Radio266448_PlaylistManager.class
                );
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266448_playlist.json");
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays, with automatic advance, the saved shuffle mode and repeat off. It
                // is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio266448/radio_playlist_0";
                expander = expander.addTracks(
                    this,
                    R.array.Radio266448_track_files,
                    R.array.Radio266448_track_titles,
                    R.array.Radio266448_track_descriptions,
                    R.array.Radio266448_track_types
                );
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id that
                // loadPlaylistFromResources gives its playlist.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept, and only a fresh start works out again
            // whether the playlist is expandable. A running expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio266448_track_types,
                    R.array.Radio266448_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            if (Radio266448_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Stores the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means there is no title sample, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the action bar with the share icon.
        // Otherwise it is removed.
        if (shareMenuEnabled) {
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
        // The refresh item stays only for expandable playlists. A spinner asked for before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflated menu, with false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed stays false for shuffle, and for repeat when there is no playlist, so those
        // also go on to the base class.
        boolean consumed = false;
        switch (item.getItemId()) {
        // There is no jump to the playing row; a toast says so.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            // Refresh first saves the scroll position, then starts expansion from the resources.
            // The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            saveListState();
            loadPlaylistFromResources();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
        case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
        case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
        case R.id.share:
            {
                String text = "";
                // Share text comes first from the service's now-playing text, unless it is empty
                // or no_track, followed by a space and the current track's URI. Example:
                // now-playing "Morning Show" and URI U give listening_to("Morning Show"), then a
                // space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = listeningToText(playlist.getCurrentItem());
                }
                // Fall back to the station name if the text comes up blank
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        default:
            break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // pendingItemIndex is used rather than anything in the result, so it must still hold the
        // index saved before the request. Both pending fields are reset after any result,
        // including codes passed to the base class.
        switch (requestCode) {
        case REQUEST_RINGTONE_SAVE:
            if (grantResults.length > 0 && 
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND_SAVE:
            if (grantResults.length > 0 && 
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND_SAVE:
            if (grantResults.length > 0 && 
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch, forgets the pending item and stops the blinker before the
        // activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // TRACK_INFO fills the view only while showingTrackInfo is true and the view exists. Each
        // optional section shows its heading, rule and text when its text is non-empty and hides
        // all three otherwise. A missing title shows track_has_no_title.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title)
                    );
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description text
                        // has a height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        case TRACK_METADATA_DIALOG:
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // Live streams fetch server statistics from the stream URL, unless that URL equals
                // lastErrorPage. In that case, or when the URL is null, the dialog opens with
                // ShoutcastInfo.empty() and no fetch is made.
                if (item.type.isLiveStream()) {
                    boolean isSame = !isDifferentFromLastError(item.uri);
                    if (!isSame) {
                        pendingItem = item;
                        ShoutcastCallback callback = new ShoutcastCallback(item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        // The stream URL is passed to the task
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback(item);
                    // Assets are opened through the AssetManager. Other items are fetched from
                    // their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String path = item.uri;
                            // The asset path is prefixed with the playlist name as its folder.
                            // Example: name "Radio266448/radio_playlist_0" and uri "a.mp3" give
                            // "Radio266448/radio_playlist_0/a.mp3".
                            String audioFolder = (playlist != null ? playlist.name : null);
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + '/' + path;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailedRunnable(item));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        // The file URL is passed to the task
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is just
                // closed on the next pass of the handler.
                if (handler != null) {
                    handler.post(new NoItemRunnable());
                }
            }
            return;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load tries the banner again in the content ad layout.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // streamType is read from the podcast preferences at each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries player type 3, and BIND_AUTO_CREATE creates the service if it is
        // not running. The connection callback arrives later.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether binding began. That value becomes cacheBound, so onStop
        // unbinds only a binding that started.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. The other two listen for ringtone results and for playlist manager replies.
        if (audioReceiver == null) {
            // Create filter for broadcast intents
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
        if (ringtoneReceiver == null) {
            // Create filter for broadcast intents
            IntentFilter filter = new IntentFilter(
                "com.norrera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norrera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Create filter for broadcast intents
            IntentFilter filter = new IntentFilter(
                "com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio266448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing while audioService is null. onServiceConnected calls it again once the
        // service is bound.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        // The scroll position and a playback summary are saved each time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system asks for a retained instance. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The dialog scroll is read from the live view
        // only while the dialog is showing; otherwise no scroll key is written and onCreate uses
        // 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while a save is already running, so two saves do not overlap.
        if (playlistExpandable && !Radio266448_PlaylistManager.isSaving(this)) {
            // Always save the list when stopping, because it could have expanded recently
            savePlaylistFile();
        }

        // A running loader is cancelled before the cache service it reads is unbound.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // bindRequested covers a bind whose connection never arrived, so that pending binding is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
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

        // Nulling titleView makes updatePlaybackUi set the title again on the next start, because
        // it writes the title only when this field is null. The seek bar is looked up again when a
        // stop broadcast needs it.
        titleView = null;

        seekBar = null;

        // Clears the spinner and the flag for a pending spinner, since the menu is built again
        // later.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSample, int titleSample) {
        // -1 means there is no palette sample. The control bar keeps its background, and only the
        // tint is updated.
        if (paletteSample != -1) {
            toolbarColor = paletteSample;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleSample);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called from the stream info callback and from AssetFailedRunnable. The task and item are
     * cleared at once, and the dialog swap is posted to the handler so it runs on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_METADATA_DIALOG);

                        String shoutcast = "";
                        // ShoutcastInfo.empty() is compared by identity and means no statistics,
                        // so only the title is shown.
                        if (result != null && 
                            result != ShoutcastInfo.empty()) {
                            // The station title and the song title are joined by a blank line. The
                            // statistics list online status, current and unique listeners, peak,
                            // maximum and bitrate, one per line. Example: title "Station" with
                            // song "Tune" gives "Station", an empty line, then "Tune".
                            String lineEnding = System.getProperty("line.separator");
                            String shoutcastDescription = result.getSongTitle();
                            if (shoutcastDescription.length() > 0) {
                                trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastDescription;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A status of 0 reads as offline; any other value reads as online.
                            shoutcast = getString(
                                (result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            ) + lineEnding + getString(
                                R.string.metadata_current_listeners, 
                                result.currentListeners,
                                result.uniqueListeners
                            ) + lineEnding + getString(
                                R.string.metadata_peak_listeners, 
                                result.peakListeners
                            ) + lineEnding + getString(
                                R.string.metadata_max_listeners, 
                                result.maxListeners
                            ) + lineEnding + getString(
                                R.string.metadata_bitrate, 
                                result.bitrate
                            );
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Artist, album and year are emptied so values from the previous track do
                        // not show, and the description comes from the playlist item.
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        isDifferentFromLastError(item.uri);
                    }
                }
            );
        }
    }

    /**
     * True only when a service is bound, a playlist is loaded and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Runtime write-settings access exists from API 23 on; earlier versions report true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
      * Returns false on devices without a phone radio
      */
    private boolean hasTelephony() {
        // A missing telephony manager counts as having a phone radio. Only PHONE_TYPE_NONE gives
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrackAt(int index) {
        // The index is stored in the playlist first, even when no item is found below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a missing adapter or row means nothing is played.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes updatePlaybackUi write the new now-playing text.
            titleView = null;
            // If the service is not bound, the play intent itself is used to bind, and
            // onServiceConnected then redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * If the refresh item exists, the progress layout replaces its icon. Otherwise
     * progressWhenReady asks onCreateOptionsMenu to show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showMessage(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and cached. If the layout has no time view, the text is
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlaybackUi() {
        // Runs only when the service holds this playlist. With a track it sets the title (only if
        // titleView is null), sets the current time, and schedules a progress update one second
        // later while playing. Without a track the time reads 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setCurrentTime(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseVisibility(isPlaying);
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only while the service is playing this playlist, and play shows in every
        // other case. Example: with the service playing a different list, isPlaying true still
        // gives play visible and pause gone.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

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

    private void savePlaylistFile() {
        // Do this as a service intent so that if the activity is recreated,
        // the service can continue working in the background
        Intent intent = new Intent(
            "com.norrera.Radio266448.PlaylistManager.action.SAVE",
            null,
            this,
            Radio266448_PlaylistManager.class
        );
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266448_playlist.json");
        // The playlist is handed over through the manager's static field before the service
        // starts, because the intent carries only the file name.
        Radio266448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyToolbarColors(int titleSample) {
        // -1 means use the toolbar theme's text colour; any other value is the title sample
        // itself. accentColor starts as themeColor and is then taken from the theme when one
        // resolves.
        if (titleSample == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
            }
        } else {
            themeColor = titleSample;
        }
        accentColor = themeColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeResId), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
             imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
             imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // This local variable shadows the titleView field, so the field's cached view is left
        // untouched.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
             titleView.setTextColor(themeColor);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
             textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
             imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String string) {
        // The mode goes to the activity's playlist, to the service's playlist and to the shared
        // preferences, so getPlaylistMode returns it on later loads.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showMessage(string);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String string) {
        // Repeat is set through the service and on the activity's playlist, then saved as
        // REPEAT_MODE. A newly loaded playlist gets repeat OFF in PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showMessage(string);
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display names. Any other type throws
        // IllegalArgumentException.
        String str;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            str = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            str = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return str;
    }

    private void sendAsRingtone(int index, int soundType) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and a phone radio for the ringtone type only. Each
        // failure shows its own toast. Success starts SetRingtoneService with the item, the
        // playlist name as folder, and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                            intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isDifferentFromLastError(String html) {
        // A null URL returns false, so it is treated like the last failed page and no fetch is
        // made.
        return html != null && !html.equals(lastErrorPage);
    }

    private void loadPlaylistFromResources() {
        // Expand the playlist in the playlist manager service
        Intent loadActionIntent = new Intent(
            "com.norrera.Radio266448.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio266448_PlaylistManager.class
        );
        // The manager is seeded with a playlist carrying this screen's name, modes and id, with no
        // tracks added here. The EXPAND action then fills it from the resource arrays named in the
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266448/radio_playlist_0";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266448_PlaylistManager.setCurrentPlaylist(expander.build());
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio266448_track_files
        );
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio266448_track_titles
        );
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio266448_track_descriptions
        );
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio266448_track_types
        );
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.FILENAME",
            "Radio266448_playlist.json"
        );
        // Saves it after expanding it
        loadActionIntent.putExtra(
            "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        startService(loadActionIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as its three listeners. Later calls only
        // swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio266448
                )
            );
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls to the saved position before any auto-play.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this plays when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as above: play when the service is stopped, or when it is paused
                // on another playlist. autoPlayPending is set only on a fresh launch that did not
                // come from the notification, so this path never runs after recreation.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared after either branch, so a later binding does not start auto-play again.
            autoPlayPending = false;
        }
    }

    // Hands the playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // This compares against the playlist field, which both callers have just set to
                // newPlaylist. A matching list skips the index mapping. A list that neither
                // matches nor is the same playlist stays on the service, and the method returns
                // without handing anything over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: the current item sits at index 2 of the new
                    // list, so the new index becomes 2. When it is not found, no index is set.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || 
                        !AudioItem.areSame(
                            serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()
                        )
                    ) {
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file that holds this screen's shuffle and repeat settings.
        return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved PLAYLIST_MODE wins, and an unknown saved name makes valueOf throw
        // IllegalArgumentException. Without one, the mode comes from the playlist, then from the
        // service, then defaults to SEQUENTIAL.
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

    private void restoreListPosition() {
        // Uses this activity's own preferences. With no saved index the list goes to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0. The playback
            // state name and the current index are saved alongside when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState", 
                            playlist.playbackState.name()
                        );
                        editor.putInt(
                            "currentTrack", 
                            playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background pass that checks the cache service's record for each playlist item against the
     * files on disk and against what the service is playing. It returns whether any record
     * changed, and onPostExecute then redraws the list. The loop stops early when the task is
     * cancelled.
     */
    final class ActivityAsyncLoader extends AsyncTask<Void, Void, Boolean> {
        Radio266448 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean wasEvicted = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With offline caching off, keepOffline is false and no cached file counts as
                // existing, so each downloaded record met in the loop is cleared.
                boolean keepOffline = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    // If the service is playing a different playlist, currentItem is
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist ? 
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty()
                    );
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A record marked downloaded whose file is gone is marked as not
                            // downloaded.
                            if (cacheItem.downloaded) {
                                boolean fileExists = (keepOffline && 
                                    activity.audioCacheService != null && 
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && 
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    wasEvicted = true;
                                }
                            } else {
                                // A DOWNLOADED state without the downloaded flag is settled by the
                                // file. A present file sets the flag; a missing one resets the
                                // state to NONE. Either way the list needs a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (keepOffline && 
                                        activity.audioCacheService != null && 
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && 
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    wasEvicted = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED record starts its download if the
                            // item is downloadable and not live. Otherwise a PLAYING or STREAMING
                            // record that is not the service's current track is set to STOPPED.
                            if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        wasEvicted = true;
                                    }
                                }
                            } else {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                        }
                        // The current track's record takes the service's live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the
                        // record is left as it is.
                        if (samePlaylist && sameTrack) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, cacheState);
                            wasEvicted = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and play states are
                    // not touched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue; 
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            // Validate whether the cached item is still valid
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean exists = (keepOffline && 
                                    activity.audioCacheService != null && 
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && 
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (exists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url, false);
                                wasEvicted = true;
                                continue;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (keepOffline && 
                                    activity.audioCacheService != null && 
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && 
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (exists) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                wasEvicted = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(wasEvicted);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean wasEvicted) {
            // Redraws only when the task was not cancelled, a record changed, and the list view
            // exists.
            if (!isCancelled() && wasEvicted && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    /**
     * Handles replies from the playlist manager. Loaded and expanded playlists replace the current
     * one, a missing saved file leads to expansion from resources, and an ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // movePlayer is true when a service is bound and holds either no playlist or the
                // same one. Example: a service holding a different playlist gives false, so that
                // playback is not moved onto this list.
                boolean movePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    movePlayer = false;
                }

                // A loaded list starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio266448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service gets the list with its index mapped first,
                    // then the adapter shows it, then it is saved back to its file.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (movePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays and
                // saved after expanding.
                loadPlaylistFromResources();
            } else if ("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean movePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    movePlayer = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio266448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (movePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.norrera.Radio266448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norrera.Radio266448.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. An unknown name makes valueOf
                // throw IllegalArgumentException.
                String strError = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (strError != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strError);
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

    /**
     * Turns audio service broadcasts into UI changes. Every broadcast is ignored while the service
     * is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norrera.extra.STATE");
                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // While preparing, the pause button shows and the time resets to 0:00.
                    updatePlayPauseVisibility(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // On stop the seek bar and time reset and play shows again. The title is
                    // cleared unless it already reads no_track.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseVisibility(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updatePlaybackUi starts the once-a-second progress updates again.
                    updatePlaybackUi();

                    updatePlayPauseVisibility(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseVisibility(false);
                    // Only Paused starts the blinker. Preparing, Stopped and Playing all stop it
                    // and force the time label visible.
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Each state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                // Empty text reads as no_track. While the service is stopped, new text blanks the
                // title unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norrera.broadcast.ERROR".equals(action)) {
                String strError = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (strError != null) {
                    // An error message replaces the track title; an error without a message
                    // changes nothing.
                    setTrackTitle(strError);
                } 
            }
        }
    }

    /**
     * Builds the share text. It is the title, then artist, album and year in brackets with empty
     * ones skipped, then the URL when the item has now-playing info. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title only the URL is
     * used. A non-empty result is wrapped in listening_to, and an empty one is returned as "".
     */
    private String listeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noArtist = (artist == null || artist.length() == 0);
                boolean noAlbum = (album == null || album.length() == 0);
                boolean noYear = (year == null || year.length() == 0);
                text = item.title;
                if (!noArtist || !noAlbum || !noYear) {
                    text += " (";
                    if (!noArtist) {
                        text += artist;
                        if (!noAlbum) {
                            text += ", " + album;
                        }
                        if (!noYear) {
                            text += ", " + year;
                        }
                    } else if (!noAlbum) {
                        text += album;
                        if (!noYear) {
                            text += ", " + year;
                        }
                    } else if (!noYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void requestStoragePermission(int requestCode, int index) {
        // The code and index are stored first, so the asynchronous permission result can find
        // them.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
        
            // When Android suggests showing a rationale, the confirm dialog explains first, and OK
            // then asks for the permission with the stored code. Cancel or dismissal drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio266448.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // When the permission is already held, the action runs at once and the pending fields
            // are cleared.
            switch (requestCode) {
            case REQUEST_RINGTONE_SAVE:
                sendAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_SAVE:
                sendAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_SAVE:
                sendAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int index) {
        // Stores the request, then offers to open the system settings screen for this package. The
        // result comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI selects this app's page on the write-settings screen.
                        intent.setData(Uri.parse("package:com.norrera"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    private void showConfirmDialog(
        String requestMessage, 
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same click listener serves OK and Cancel and tells them apart by the button code.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(requestMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private final class ShoutcastCallback implements StreamInfoTask.InfoListener {
        private final AudioItem item;

        ShoutcastCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onInfo(ShoutcastInfo result) {
            // Statistics go straight to showTrackInfo, which closes the progress dialog and opens
            // the info dialog.
            showTrackInfo(item, result);
        }

        @Override
        public void onError(String html, int code) {
            // An unreachable or unreadable status page is not fetched again.
            if (code == -1 || code == -3) {
                lastErrorPage = html;
            }
        }
    }

    private final class MetadataCallback implements TrackInfoCallback {
        private final AudioItem item;

        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            // Each result goes to a new TrackInfoCallbackListener built with this activity and the
            // item.
            new TrackInfoCallbackListener(Radio266448.this, item).onTrackInfo(result);
        }
    }

    private final class AssetFailedRunnable implements Runnable {
        private final AudioItem item;

        AssetFailedRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Posted when an asset file cannot be opened. It shows the info dialog with the item's
            // own title and description.
            removeDialog(TRACK_METADATA_DIALOG);
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    private final class NoItemRunnable implements Runnable {
        @Override
        public void run() {
            // Posted when the metadata dialog opens with no pending item, and only closes that
            // dialog.
            removeDialog(TRACK_METADATA_DIALOG);
        }
    }

    /**
     * Request codes for the runtime permission requests. The same values come back in
     * onRequestPermissionsResult and are also kept in pendingRequestCode.
     */
    public static final int REQUEST_RINGTONE_SAVE = 1;
    public static final int REQUEST_NOTIFICATION_SOUND_SAVE = 2;
    public static final int REQUEST_ALARM_SOUND_SAVE = 3;
    /**
     * Activity result code for the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected dispatches on them and reads the track index
     * from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_QUEUE = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_CACHE_PLAY = 14;
    private static final int GROUP_CACHE_PLAY_PAUSE = 16;
    private static final int GROUP_CACHE_STOP = 17;
    private static final int GROUP_CACHE_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_METADATA_DIALOG = 3;

}
