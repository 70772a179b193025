/*
 * Shows one radio station's track list and playback controls. It plays tracks by starting and
 * binding AudioService, and binds AudioCacheService to keep each row's download and play state
 * current. The playlist comes straight from resource arrays or, when expandable, from
 * Radio247764_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes each step, so code touching either service checks for null or a bound flag first. Service
 * callbacks, broadcasts and control clicks all update the shared playlist field, the buttons and
 * the title and time text, while background tasks fetch track info for a dialog.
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
import com.norrera.CacheItem.CacheState;
import com.norrera.Playlist.AdvanceMode;
import com.norrera.Playlist.RepeatMode;
import com.norrera.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the adapter's listener for row taps and row context menus, so every user action
 * on this screen is routed through the methods of this one class.
 */
public class Radio247764 extends AndromoActivity
        implements
            View.OnClickListener,
            TrackListAdapter.TrackSelectListener,
            TrackListAdapter.AudioContextMenuListener
    {
        //----------------------------------------
        // Static fields
        //----------------------------------------

        private static boolean enabled = true;

        /**
         * One checker shared by all instances; isParentReachable returns its answer for this
         * activity and the "material" key.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        //----------------------------------------
        // Fields
        //----------------------------------------

        private int toolbarColor;
        /**
         * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
         * and restored across recreation, and compared with the no_track string when playback
         * stops to decide whether to blank the title.
         */
        private String statusText;
        /**
         * Obtained from the binder in onServiceConnected and set to null in onDestroy, so every
         * use is guarded by a null check; it stays null until the first connection arrives.
         */
        private AudioService audioService;
        private AudioServiceReceiver audioServiceReceiver;
        /**
         * Set from bindService's return value in onStart as well as by the connection callback, so
         * onStop can unbind a cache binding that was requested but has not connected yet.
         */
        private boolean cacheServiceBound;
        private AudioCacheService audioCacheService;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Created anew each time the cache service connects, then cancelled and cleared in onStop
         * so its loop ends early through isCancelled.
         */
        private CacheUpdateTask cacheUpdateTask;
        /**
         * Root of the track info layout, inflated when dialog 2 is created; onPrepareDialog fills
         * its sections and onSaveInstanceState reads its scroll position.
         */
        private View trackInfoView;

        /**
         * Vertical scroll of the track info dialog, saved while the dialog shows and reapplied in
         * onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
         */
        int trackInfoScrollY;
        /**
         * These six strings hold the text for the track info dialog. setTrackInfo sets them, and
         * they are written to and read back from the saved instance state so the dialog can be
         * rebuilt after recreation.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Track whose info is being fetched while progress dialog 3 shows. It is saved as a
         * parcelable, and onCreate treats a restored value as track info being restored;
         * showTrackInfo and cancellation clear it.
         */
        AudioItem pendingItem;
        /**
         * The running info fetch task, kept so cancelling the progress dialog or destroying the
         * activity can cancel it; showTrackInfo clears it once a result arrives.
         */
        TrackInfoTask pendingTask;
        /**
         * Written by the stream info task's onError for two error codes and kept in the saved
         * state; differsFromLastBadHtml compares a stream address with it so that address is not
         * queried again.
         */
        volatile String lastBadHtml;

        /**
         * When true the playlist is loaded and expanded through Radio247764_PlaylistManager
         * instead of being built from resources; it also gates saving the playlist in onStop and
         * the ad refresh in onRestart.
         */
        private boolean playlistExpandable;
        /**
         * True only on a fresh launch not opened from a notification. Whichever of setupList and
         * onServiceConnected first finds both the playlist and the service starts track 0 if
         * allowed and clears the flag, so this autoplay happens at most once.
         */
        private boolean autoPlayPending;
        /**
         * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
         */
        private boolean retainingInstance;

        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;

        /**
         * The refresh menu item while the options menu keeps it. It is null before the menu is
         * created or when the refresh action is removed, and then showRefreshItem records
         * progressStartPending instead.
         */
        private MenuItem refreshMenuItem;
        /**
         * Remembers that the refresh spinner should show once the menu exists; onCreateOptionsMenu
         * applies it, and it survives recreation in the saved state.
         */
        private boolean progressStartPending;
        /**
         * Keeps the refresh item in the options menu; set when the playlist is expandable and
         * saved across recreation.
         */
        private boolean needRefreshAction;
        /**
         * True while the track info dialog is meant to be showing. The dialog's OK and cancel
         * handlers clear it, and onCreate uses it to pick the playlist's maximum age.
         */
        boolean showingTrackInfo;
        private Playlist playlist;
        private PendingCallback pendingCallback;
        /**
         * Looked up lazily only in the Stopped broadcast branch and cleared in onStop, so the
         * progress code handles both its presence and its absence.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private ImageButton stopButton;

        /**
         * -1 means no station picked yet; onCreate replaces it with the default station id, which
         * the share actions use for their fallback text.
         */
        int stationId = -1;

        /**
         * The request code, 1 to 3, and the track position of a sound request waiting on a
         * permission dialog or the system settings screen. -1 in both means nothing is waiting,
         * and every outcome resets them to -1.
         */
        private int pendingPermissionRequest = -1;
        private int pendingPermissionType = -1;
        /**
         * Overwritten from PodcastPreferences each time onStart runs.
         */
        private PlayerType playerType = PlayerType.STREAM;
        private Toast toast = null;
        /**
         * ARGB colors; the 0xDF alpha is 223 of 255, about 87 percent opaque white.
         * applyThemeColors replaces both with theme colors once the theme is resolved.
         */
        private int controlsColor = 0xDFFFFFFF;
        private int controlsActiveColor = 0xDFFFFFFF;
        /**
         * serviceBound means the connection callback has arrived, and serviceBindRequested that
         * bindService was called. onStart binds only when both are false, and onStop unbinds when
         * either is true.
         */
        private boolean serviceBound = false;
        private boolean serviceBindRequested = false;
        private boolean ringtoneMenuEnabled = false;
        private boolean notificationMenuEnabled = false;
        private boolean alarmMenuEnabled = false;
        private boolean shareMenuEnabled = true;
        private boolean shareActionEnabled = true;
        /**
         * Blink phase, flipped by progressBlinker on each tick.
         */
        private boolean textBlinkOn = false;
        /**
         * Created during field initialization on the thread that constructs the activity, so the
         * runnables posted to it run on that thread's looper, the UI thread for an activity.
         */
        private final Handler handler = new Handler();
        /**
         * Rotation of the default display, read in onCreate; -1 until then.
         */
        private int displayRotation = -1;
        /**
         * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. The first
         * place able to play it does so and resets it to -1.
         */
        private int autoPlayTrack = -1;

        /**
         * Receives the AudioService binding requested from onStart or playTrack.
         */
        private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName serviceName, IBinder binder) {
                // The binder's serviceRef yields the service. The result may be null, so each
                // later step checks audioService before use.
                Radio247764.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio247764.this.serviceBound = true;

                // Runs before the playlist is handed over, so it refreshes the title, time and
                // buttons only when the service already holds this playlist.
                Radio247764.this.updateNowPlaying();

                if(Radio247764.this.audioService != null) {
                    // Restarts the blinking time text when reconnecting to a paused session of
                    // this playlist; otherwise the blinker starts only on a Paused broadcast.
                    if(Radio247764.this.isPlayingThisPlaylist()) {
                        if(Radio247764.this.audioService.getState() == PlaybackState.Paused) {
                            if(Radio247764.this.progressBlinker != null) {
                                Radio247764.this.progressBlinker.start();
                            }
                        }
                    }
                }

                // Runs only once both a playlist and the service exist; otherwise setupList does
                // the autoplay work later.
                if(Radio247764.this.playlist != null && Radio247764.this.audioService != null) {
                    Playlist curPlaylist = Radio247764.this.audioService.getPlaylist();

                    // With nothing loaded in the service, this playlist is given to it with
                    // autoplay off, so connecting alone does not start sound.
                    if(curPlaylist == null || curPlaylist.size() == 0) {
                        Radio247764.this.audioService.setPlaylist(Radio247764.this.playlist);
                        Radio247764.this.audioService.playerType = 3;
                        Radio247764.this.audioService.setAutoPlay(false);
                    }

                    else {
                        // When the service already holds an equivalent playlist, its instance is
                        // adopted and given to the adapter, so the current index and state seen
                        // here are the service's own.
                        if(Radio247764.this.playlist.isSamePlaylist(curPlaylist)) {
                            Radio247764.this.playlist = curPlaylist;
                            Radio247764.this.audioService.playerType = 3;
                            Radio247764.this.audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter)Radio247764.this.recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.setPlaylist(curPlaylist);
                            }
                        }
                    }

                    // Example: a stopped service gives true, and a service paused on another
                    // playlist gives true. Paused or playing on this playlist gives false, so an
                    // existing session of this playlist is not restarted.
                    boolean canAutoPlay = Radio247764.this.audioService.isStopped() || (Radio247764.this.audioService.isPaused() && !Radio247764.this.playlist.isSamePlaylist(Radio247764.this.audioService.getPlaylist()));
                    // An explicit track from the intent wins over the plain autoplay request. Both
                    // flags are cleared afterwards even if nothing played, so a later reconnect
                    // does not trigger playback again.
                    if(Radio247764.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Radio247764.this.playTrack(Radio247764.this.autoPlayTrack);
                        }
                        Radio247764.this.autoPlayTrack = -1;
                        Radio247764.this.autoPlayPending = false;
                    }

                    else if(Radio247764.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Radio247764.this.playTrack(0);
                        }
                        Radio247764.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName serviceName) {
                // Only the bound flag is cleared here; audioService keeps its last value.
                Radio247764.this.serviceBound = false;
            }
        };

        private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName serviceName, IBinder binder) {
                // The shared cache file is selected first, then this activity's own cache file is
                // merged and deleted. Only then does the background pass start that reconciles
                // each playlist row with the cache.
                Radio247764.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio247764.this.cacheServiceBound = true;

                Radio247764.this.audioCacheService.selectCache("audio_cache.dat");
                Radio247764.this.audioCacheService.mergeAndDelete("Radio247764_cache.dat");
                // A fresh task per connection. It reads the playlist and both services through its
                // activity field, which must be set before execute.
                Radio247764.this.cacheUpdateTask = new CacheUpdateTask();
                Radio247764.this.cacheUpdateTask.activity = Radio247764.this;
                Radio247764.this.cacheUpdateTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName serviceName) {
                Radio247764.this.cacheServiceBound = false;
                Radio247764.this.pendingCallback = null;
            }
        };

        // Toggles the visibility of the current time text
        private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time text. textBlinkOn starts false, so the first tick hides
                // the view, the second shows it, and so on; a missing view skips the tick without
                // flipping.
                if(Radio247764.this.currentTimeView != null) {
                    TextView view = Radio247764.this.currentTimeView;

                    if(Radio247764.this.textBlinkOn) {
                        view.setVisibility(View.VISIBLE);
                    }
                    else {
                        view.setVisibility(View.INVISIBLE);
                    }

                    Radio247764.this.textBlinkOn = !Radio247764.this.textBlinkOn;
                }
            }
        });

        /**
         * Refreshes the time text, and the seek bar when present, from the service position once a
         * second. It reposts itself only while the service is playing, so pausing or stopping ends
         * the loop on its own.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio247764.this.audioService != null) {
                    if(Radio247764.this.seekBar != null) {
                        int position = Radio247764.this.audioService.getPosition();

                        // A position of -1 means the service has none. The text falls back to
                        // 0:00, and the bar is given -1, which ProgressBar clamps to its minimum
                        // of 0.
                        if(position != -1) {
                            Radio247764.this.seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio247764.this.seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if(Radio247764.this.audioService.isPlaying()) {
                            // The repost goes to the seek bar here and to the time view in the
                            // branch below; either way it runs on the UI thread one second later.
                            Radio247764.this.seekBar.postDelayed(Radio247764.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        int position = Radio247764.this.audioService.getPosition();

                        if(position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setTimeText("0:00");
                        }

                        if(Radio247764.this.audioService.isPlaying()) {
                            Radio247764.this.currentTimeView.postDelayed(Radio247764.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        //----------------------------------------
        // Interface methods
        //----------------------------------------

        @Override
        public void onClick(View view) {
            if(view != null) {
                int id = view.getId();

                // Play hands this playlist to the service and sends the play action through
                // startService, so playback runs as a started service that can outlast the
                // binding. The index is the playlist's current one, or 0 without a playlist.
                if (id == R.id.play) {
                    if(Radio247764.this.audioService != null) {
                        Radio247764.this.audioService.setPlaylist(Radio247764.this.playlist);
                        Radio247764.this.audioService.playerType = 3;

                        Intent intent = new Intent(
                            Radio247764.this.audioService.getPlayAction(),
                            null,
                            Radio247764.this,
                            Radio247764.this.audioService.getClass()
                        );

                        intent.putExtra(
                            "com.norrera.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0)
                        );

                        intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                else if (id == R.id.pause) {
                    // Pause and stop send their action to whatever the service is playing, even a
                    // different playlist, as long as the service is connected.
                    if(Radio247764.this.audioService != null) {
                        Intent intent = new Intent(
                            Radio247764.this.audioService.getPauseAction(),
                            null,
                            Radio247764.this,
                            Radio247764.this.audioService.getClass()
                        );

                        startService(intent);
                    }
                }

                else if (id == R.id.stop) {
                    if(Radio247764.this.audioService != null) {
                        Intent intent = new Intent(
                            Radio247764.this.audioService.getStopAction(),
                            null,
                            Radio247764.this,
                            Radio247764.this.audioService.getClass()
                        );

                        startService(intent);
                    }
                }

                else if (id == R.id.prev) {
                    // With the service on this playlist, the service steps back itself. Otherwise
                    // only the local current index moves and the list is redrawn so the
                    // highlighted row follows, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                            Radio247764.this.audioService.getPreviousAction(),
                            null,
                            Radio247764.this,
                            Radio247764.this.audioService.getClass()
                        );

                        startService(intent);
                    }

                    else {
                        if (Radio247764.this.playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = Radio247764.this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                Radio247764.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                else if (id == R.id.next) {
                    // Mirrors the previous button: the service steps forward when it holds this
                    // playlist; otherwise the local playlist advances in MANUAL mode and only the
                    // list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                            Radio247764.this.audioService.getNextAction(),
                            null,
                            Radio247764.this,
                            Radio247764.this.audioService.getClass()
                        );

                        startService(intent);
                    }

                    else {
                        if (Radio247764.this.playlist != null) {
                            playlist.advance(AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = Radio247764.this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                Radio247764.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                else if (id == R.id.indicator_shuffle) {
                    // Reads the effective mode through getPlaylistMode, where the stored
                    // preference outranks the playlist's own field, then flips between SEQUENTIAL
                    // and SHUFFLE and shows a toast.
                    if (this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }

                    else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }

                else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                    // the mode counts as OFF, so a tap yields ONE_TRACK, which setRepeatMode still
                    // stores and passes to the service.
                    RepeatMode currentMode = (playlist != null ? playlist.repeatMode : RepeatMode.OFF);

                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        @Override
        public final void onTrackSelected(int index) {
            // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
            if(index < 0) {
                return;
            }

            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }

        @Override
        public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }

                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(this.ringtoneMenuEnabled) {
                    // The ringtone entry is offered only where hasTelephony reports a phone; the
                    // notification, alarm and share entries depend only on their flags.
                    if(hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if(this.notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Radio247764_activity_title);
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

        @Override protected boolean isDetailActivity() {return false;}

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override protected boolean isToolbarEnabled() {return true;}

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        //----------------------------------------
        // Internal use methods
        //----------------------------------------

        private static String getEventName() {
            // Always "radio_event", since lowercasing "Radio" gives "radio".
            return "Radio".toLowerCase() + "_event";
        }

        private SharedPreferences getPrefs() {
            // Private preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from
            // getPreferences, which stores the list position and player state.
            return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
        }

        private boolean isPlayingThisPlaylist() {
            // False until the service connects and a playlist exists; equivalence is decided by
            // Playlist.isSamePlaylist, not by comparing references here.
            return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        private static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        private boolean hasTelephony() {
            TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

            // A missing TelephonyManager counts as having telephony; only a reported
            // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false.
            return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        private boolean canWriteSettings() {
            // Before API 23 (M) the write-settings permission is granted at install, so no runtime
            // check is made.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

        // Returns true if the given address is not the one that last returned bad HTML
        private boolean differsFromLastBadHtml(String uri) {
            // A null address returns false, so callers treat it like the last bad address and skip
            // the fetch.
            return uri != null && !uri.equals(lastBadHtml);
        }

        /**
         * Both buttons share one listener, which tells them apart by its which argument; a back
         * press or an outside tap goes to the cancel listener.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        private void handleWritePermission(int requestCode, int position) {
            // Recorded first so that onRequestPermissionsResult or a later onActivityResult can
            // finish the request with the same code and track position.
            this.pendingPermissionRequest = requestCode;
            this.pendingPermissionType = position;

            // Without storage permission, either a rationale dialog or a direct request follows,
            // and the method returns with the pending fields still set. The answer comes back to
            // onRequestPermissionsResult under this request code.
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                            Radio247764.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Radio247764.this.pendingPermissionRequest
                                        );
                                        break;
                                    }

                                    default: {
                                        Radio247764.this.pendingPermissionRequest = -1;
                                        Radio247764.this.pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio247764.this.pendingPermissionRequest = -1;
                                Radio247764.this.pendingPermissionType = -1;
                            }
                        }
                    );
                    return;
                }

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }

            // Permission already held: the sound is applied now, mapping 1, 2 and 3 to the
            // RingtoneManager ringtone, notification and alarm types. Other codes do nothing.
            switch(requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }

        /**
         * Used when canWriteSettings is false. After the user confirms, the system write-settings
         * screen opens with request code 50, and onActivityResult resumes through
         * handleWritePermission with the saved fields.
         */
        private void requestWriteSettings(int requestCode, int position) {
            this.pendingPermissionRequest = requestCode;
            this.pendingPermissionType = position;

            String message = getString(R.string.write_settings_permission_request);

            showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: scheme points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.norrera"));

                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                Radio247764.this.pendingPermissionRequest = -1;
                                Radio247764.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio247764.this.pendingPermissionRequest = -1;
                        Radio247764.this.pendingPermissionType = -1;
                    }
                }
            );
        }

        /**
         * Play and pause are shown one at a time, and pause appears only when isPlaying is true
         * and the service holds this playlist. Example: the service playing another playlist
         * leaves play visible here.
         */
        private void updateControls(boolean isPlaying) {
            boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

            // Buttons are cached on first lookup; a missing view is skipped.
            if(this.playButton == null) {
                this.playButton = (ImageButton)findViewById(R.id.play);
            }

            if(this.playButton != null) {
                if(playingThisPlaylist) {
                    this.playButton.setVisibility(View.GONE);
                }

                else {
                    this.playButton.setVisibility(View.VISIBLE);
                }
            }

            if(this.pauseButton == null) {
                this.pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if(this.pauseButton != null) {
                if(playingThisPlaylist) {
                    this.pauseButton.setVisibility(View.VISIBLE);
                }

                else {
                    this.pauseButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Does nothing unless the service holds this playlist. With no track the time reads 0:00;
         * otherwise the time is refreshed and the once-a-second updater restarted while playing,
         * and then the buttons are set.
         */
        private void updateNowPlaying()
            {
                if(audioService != null && isPlayingThisPlaylist())
                {
                    if(!audioService.hasTrack()) {
                        setTimeText("0:00");
                    }
                    else {
                        // The title is rewritten only when the cached title view was cleared, as
                        // playTrack and onStop do; otherwise broadcasts keep it current.
                        if(trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int progress = audioService.getPosition();

                        if(progress != -1) {
                            setTimeText(TimeFormatter.format(progress));
                        }
                        else {
                            setTimeText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            if(this.currentTimeView != null) {
                                // Starts the progressUpdater loop, which then keeps itself going
                                // while playback continues.
                                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                            }
                        }
                    }

                    boolean showPause = audioService.isPlaying();

                    updateControls(showPause);
                }
            }

        /**
         * Formats an item as its title, then artist, album and year in parentheses, then the uri
         * when the item has a URL, and wraps the whole in the listening_to string.
         */
        private String buildNowPlayingText(AudioItem item)
            {
                String nowPlayingText = "";

                if(item != null)
                {
                    if(item.title != null && item.title.length() > 0)
                    {
                        nowPlayingText = item.title;

                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasYear = (year != null && year.length() > 0);

                        // Example: title "Song", artist "Band", no album and year "1999" give
                        // "Song (Band, 1999)"; with only a year it gives "Song (1999)". Empty or
                        // null parts are skipped, and with none of the three no parentheses are
                        // added.
                        if(hasArtist || hasAlbum || hasYear) {
                            nowPlayingText += " (";

                            if(hasArtist) {
                                nowPlayingText += artist;

                                if(hasAlbum) {
                                    nowPlayingText += ", " + album;
                                }

                                if(hasYear) {
                                    nowPlayingText += ", " + year;
                                }
                            }

                            else if(hasAlbum) {
                                nowPlayingText += album;

                                if(hasYear) {
                                    nowPlayingText += ", " + year;
                                }
                            }

                            else if(hasYear) {
                                nowPlayingText += year;
                            }

                            nowPlayingText += ")";
                        }

                        // The uri follows after a single space.
                        if(item.hasUrl()) {
                            if(nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += item.uri;
                        }
                    } else {
                        // Without a title the uri alone is used. With neither, the text stays
                        // empty and an empty string is returned.
                        String uri = item.uri;

                        if(uri != null && uri.length() > 0)
                        {
                            nowPlayingText = item.uri;
                        }
                    }
                }

                // An empty result is returned as "" rather than wrapped, so callers can test its
                // length and fall back to the station name.
                return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
            }

        /**
         * Creates the adapter on the first call and rebinds the playlist afterwards, then restores
         * the scroll position. Once both playlist and service exist, it plays the requested track
         * under the same rule as onServiceConnected.
         */
        private void setupList()
            {
                if(recyclerView == null) {
                    return;
                }

                if(recyclerView.getAdapter() == null)
                {
                    recyclerView.setAdapter(
                        new TrackListAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_radio247764
                        )
                    );
                }

                else
                {
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }

                restoreListPosition();

                if(playlist != null && audioService != null) {
                    if(autoPlayTrack >= 0) {
                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Playback is started only when the service is stopped, or is paused on
                        // a different playlist. This keeps an already playing or paused track of
                        // this playlist from restarting.
                        if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                            this.playTrack(autoPlayTrack);
                        }

                        // Reset whether or not playback started, so the intent's track is tried
                        // only once.
                        autoPlayTrack = -1;
                    }

                    else {
                        // Without a pending autoplay there is nothing to do, and the flag is
                        // already false.
                        if(!autoPlayPending) {
                            return;
                        }

                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                        if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                            this.playTrack(0);
                        }
                    }

                    // Reached from both branches; after an explicit track was handled, this also
                    // clears the plain autoplay request.
                    autoPlayPending = false;
                }
            }

        /**
         * Order of precedence: the stored preference, then the playlist's mode, then the
         * service's, then SEQUENTIAL. The stored text must be a ShuffleMode constant name, as
         * setPlaylistMode writes it; Enum.valueOf throws IllegalArgumentException for anything
         * else.
         */
        private Playlist.ShuffleMode getPlaylistMode() {
            String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
            Playlist.ShuffleMode mode = (savedMode != null ? ShuffleMode.valueOf(savedMode) : null);

            if(mode == null) {
                if(playlist != null) {
                    mode = playlist.shuffleMode;
                }

                else if(audioService != null) {
                    mode = audioService.getShuffleMode();
                }

                else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }

            return mode;
        }

        /**
         * themeColor -1 means take the text color of the toolbar theme; if that theme attribute is
         * missing, controlsColor keeps its current value. The active color is the theme accent,
         * falling back to controlsColor, and only controlsColor is applied to the views below.
         */
        private void applyThemeColors(int themeColor) {
            if(themeColor == -1) {
                int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

                if(themeResId != 0) {
                    themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
                    this.controlsColor = themeColor;
                }
            }

            else {
                this.controlsColor = themeColor;
            }

            this.controlsActiveColor = this.controlsColor;

            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if(themeResId != 0) {
                this.controlsActiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeResId), this.controlsColor);
            }

            // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
            // replaces its color; the title and time text take the same color.
            ImageView imageView = (ImageView)findViewById(R.id.play);

            if(imageView != null) {
                imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView)findViewById(R.id.pause);

            if(imageView != null) {
                imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView)findViewById(R.id.track_title);

            if(textView != null) {
                textView.setTextColor(this.controlsColor);
            }

            textView = (TextView)findViewById(R.id.time_current);

            if(textView != null) {
                textView.setTextColor(this.controlsColor);
            }

            imageView = (ImageView)findViewById(R.id.stop);

            if(imageView != null) {
                imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Writes the mode into both the local playlist and the service's, which may be different
         * objects, and stores its name under PLAYLIST_MODE. A toast is shown only when text is
         * given; the options menu passes null.
         */
        private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String popupText)
            {
                if(playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }

                Playlist curPlaylist = (audioService != null ? audioService.getPlaylist() : null);

                if(curPlaylist != null) {
                    curPlaylist.shuffleMode = shuffleMode;
                }

                SharedPreferences settings = getPrefs();

                if(settings != null) {
                    SharedPreferences.Editor editor = settings.edit();

                    if(editor != null) {
                        editor.putString("PLAYLIST_MODE", shuffleMode.name());
                        // commit blocks until the preference is written, so getPlaylistMode sees
                        // the new value at once.
                        editor.commit();
                    }
                }

                if(popupText != null && popupText.length() > 0) {
                    showToast(popupText);
                }
            }

        /**
         * Routes the repeat mode through the service's setter, sets the local playlist's field and
         * stores the name under REPEAT_MODE; the toast follows the same rule as in
         * setPlaylistMode.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText)
            {
                if(audioService != null)
                {
                    audioService.setRepeatMode(repeatMode);
                }

                if(playlist != null) {
                    playlist.repeatMode = repeatMode;
                }

                SharedPreferences settings = getPrefs();

                if(settings != null) {
                    SharedPreferences.Editor editor = settings.edit();

                    if(editor != null) {
                        editor.putString("REPEAT_MODE", repeatMode.name());
                        editor.commit();
                    }
                }

                if(popupText != null && popupText.length() > 0) {
                    showToast(popupText);
                }
            }

        /**
         * One Toast is reused, so rapid taps replace its text rather than queueing a new popup for
         * each.
         */
        private void showToast(String message) {
            if(message != null && message.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        /**
         * Checks in order: external storage mounted, playlist present, valid item, not a live
         * stream, and telephony for ringtones; each failure shows its own message. Otherwise
         * SetRingtoneService receives the item, the playlist name as its folder, and the sound
         * type.
         */
        private void setAsSound(int playlistPos, int ringtoneType)
            {
                if(isExternalStorageMounted()) {
                    if(playlist != null) {
                        AudioItem item = (playlist.isValidIndex(playlistPos) ? playlist.getItem(playlistPos) : null);

                        if (item != null) {
                            // Live streams cannot become sounds; the message names the sound type
                            // through getSoundTypeName.
                            if(item.type.isLiveStream()) {
                                Toast.makeText(
                                    this,
                                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG
                                ).show();

                                return;
                            }

                            // A ringtone needs telephony, while notification and alarm sounds do
                            // not.
                            if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                                ).show();

                                return;
                            }

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                            intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                            ).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                    ).show();
                }
            }

        /**
         * Only the three RingtoneManager types are accepted and any other value throws; every
         * caller here passes one of the three.
         */
        private String getSoundTypeName(int ringtoneType)
            {
                int resId;

                switch(ringtoneType)
                    {
                        case RingtoneManager.TYPE_ALARM:
                            resId = R.string.alarm_sound;
                            break;

                        case RingtoneManager.TYPE_NOTIFICATION:
                            resId = R.string.notification_sound;
                            break;

                        case RingtoneManager.TYPE_RINGTONE:
                            resId = R.string.ringtone;
                            break;

                        default:
                            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                    }

                return getString(resId);
            }

        /**
         * Finds the time view on first use and caches it; nothing happens while it is absent.
         */
        private void setTimeText(String text) {
            if(currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }

            if(currentTimeView != null) {
                currentTimeView.setText(text);
            }
        }

        private void setTrackTitle(String text) {
            // Stored before the view check, so text set while the view is missing is still saved
            // and restored.
            statusText = text;

            if(trackTitleView == null) {
                trackTitleView = (TextView)findViewById(R.id.track_title);
            }

            if(trackTitleView != null) {
                trackTitleView.setText(text);
            }
        }

        /**
         * Moves the playlist's current index first, then plays only when the adapter has an item
         * at that index and the service is connected. The service gets the playlist and a play
         * intent through startService; if it is not yet bound, a binding is requested and
         * onServiceConnected refreshes the display.
         */
        private void playTrack(int index) {
            if(playlist != null) {
                playlist.setCurrentIndex(index);
            }

            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            // Without an adapter nothing plays, even though the current index has already moved.
            if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.norrera.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateNowPlaying rewrite the title for the
                // new track.
                trackTitleView = null;

                if(!serviceBound) {
                    serviceBindRequested = true;
                    // Binds with the play intent itself; serviceBindRequested stops onStart from
                    // binding a second time.
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                    return;
                }

                updateNowPlaying();
            }
        }

        /**
         * Gives the service a new playlist while keeping its place. If the service's playlist
         * differs from both the local and the new one, nothing changes. Otherwise the current
         * index is kept when it still points at the service's current item, else it is looked up
         * by item and then by uri, and the playback state is copied across.
         */
        private void syncPlaylist(Playlist newPlaylist)
            {
                if(audioService != null && newPlaylist != null) {
                    Playlist curPlaylist = audioService.getPlaylist();

                    if(curPlaylist != null) {
                        Playlist.prepare();

                        if(!curPlaylist.matches((Object)this.playlist)) {
                            if(!curPlaylist.isSamePlaylist(newPlaylist)) {
                                return;
                            }

                            int index = curPlaylist.getCurrentIndex();

                            // Example: the service is on index 4, but new entries shifted its
                            // track to 5. areSame fails, indexOf finds 5, and the new playlist's
                            // current index becomes 5. The index is applied only if isValidIndex
                            // accepts it.
                            if(index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                                AudioItem currentItem = audioService.getCurrentItem();

                                if(currentItem != null) {
                                    index = newPlaylist.indexOf(currentItem);

                                    if(index == -1) {
                                        index = newPlaylist.indexOfUri(currentItem.uri);
                                    }
                                }

                                else {
                                    index = -1;
                                }
                            }

                            if(newPlaylist.isValidIndex(index)) {
                                newPlaylist.setCurrentIndex(index);
                            }
                        }

                        // When the service had a playlist, its playback state is copied so the new
                        // playlist reports the same state.
                        newPlaylist.playbackState = audioService.getState();
                    }

                    // Runs even when the service had no playlist yet.
                    audioService.setPlaylist(newPlaylist);
                    audioService.playerType = 3;
                }
            }

        /**
         * Clears the pending fetch at once, then posts the dialog work to the handler so it runs
         * on the UI thread: the progress dialog is removed, the fields filled, the scroll reset
         * and dialog 2 shown.
         */
        void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
            {
                this.pendingTask = null;
                this.pendingItem = null;

                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog(3) discards the progress dialog, so onCreateDialog
                            // builds a fresh one the next time.
                            removeDialog(3);

                            setTrackInfo(item, info);

                            Radio247764.this.trackInfoScrollY = 0;
                            Radio247764.this.showingTrackInfo = true;
                            Radio247764.this.showDialog(2);

                            differsFromLastBadHtml(item.uri);
                        }
                    });
                }
            }

        /**
         * With real stream info, the title gains the song title after a blank line and a five-line
         * stream section is built; otherwise only the item title remains. Artist, album and year
         * are always blanked here, so onPrepareDialog hides those sections.
         */
        private void setTrackInfo(AudioItem item, ShoutcastInfo info)
            {
                String shoutcast;

                // Compared by reference with the ShoutcastInfo.empty() value, which callers pass
                // when no info exists.
                if(info != null && info != ShoutcastInfo.empty()) {
                    String delim = System.getProperty("line.separator");

                    if(info.getSongTitle().length() > 0) {
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune", joined with the platform line separator.
                        this.trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                    }
                    else {
                        this.trackInfoTitle = item.title;
                    }

                    // Lines, in order: online or offline depending on whether status is nonzero,
                    // current and unique listeners, peak, maximum and bitrate.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + delim
                        + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    this.trackInfoTitle = item.title;
                    shoutcast = "";
                }

                this.trackInfoShoutcast = shoutcast;
                this.trackInfoArtist = "";
                this.trackInfoAlbum = "";
                this.trackInfoYear = "";
                this.trackInfoDescription = item.description;
            }

        /**
         * The intent carries only the file name; the playlist itself is passed by storing it with
         * setCurrentPlaylist before the service starts.
         */
        private void savePlaylist() {
            Intent intent = new Intent(
                "com.norrera.Radio247764.PlaylistManager.action.SAVE",
                null,
                this,
                Radio247764_PlaylistManager.class
            );

            intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247764_playlist.json");

            Radio247764_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }

        /**
         * Stores a named playlist built with no tracks added as the manager's current playlist,
         * then asks the manager to expand it from the four resource arrays and save it to the JSON
         * file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
         * it.
         */
        private void startPlaylistLoad()
            {
                Intent intent = new Intent(
                    "com.norrera.Radio247764.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Radio247764_PlaylistManager.class
                );

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio247764/radio_playlist_9";
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                // Shuffle comes from getPlaylistMode while repeat is OFF, as in onCreate and the
                // receivers.
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();

                Radio247764_PlaylistManager.setCurrentPlaylist(expander.build());

                intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247764_track_files);
                intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247764_track_titles);
                intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247764_track_descriptions);
                intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247764_track_types);
                intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247764_playlist.json");
                intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                showRefreshItem();
            }

        /**
         * Swaps in the progress action view when the menu item exists; otherwise it only sets
         * progressStartPending, so onCreateOptionsMenu shows the spinner later.
         */
        private void showRefreshItem()
            {
                boolean start;

                if(this.refreshMenuItem != null) {
                    android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
                    start = false;
                }

                else {
                    start = true;
                }

                this.progressStartPending = start;
            }

        /**
         * Restores the plain refresh icon and drops any deferred spinner request.
         */
        private void hideRefreshItem()
            {
                if(this.refreshMenuItem != null) {
                    android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
                }

                this.progressStartPending = false;
            }

        /**
         * Saves the first fully visible row, storing NO_POSITION (-1) as 0, plus the playlist's
         * playback state name and current index, in this activity's own preferences.
         */
        private void saveListState()
            {
                if(layoutManager != null) {
                    int itemPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

                    if (itemPos == RecyclerView.NO_POSITION) {
                        itemPos = 0;
                    }

                    // getPreferences keys the file to this activity, separate from the file
                    // holding PLAYLIST_MODE.
                    SharedPreferences settings = getPreferences(MODE_PRIVATE);

                    if (settings != null) {
                        SharedPreferences.Editor editor = settings.edit();

                        if (editor != null) {
                            editor.putInt("listIndex", itemPos);

                            // Without a playlist only the list position is saved.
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
         * Scrolls to the saved row, or to 0 if none was saved; called from setupList after the
         * adapter is set.
         */
        private void restoreListPosition()
            {
                SharedPreferences settings = getPreferences(MODE_PRIVATE);

                if(settings != null)
                {
                    int itemPos = settings.getInt("listIndex", 0);

                    if(this.layoutManager != null) {
                        this.layoutManager.scrollToPosition(itemPos);
                    }
                }
            }

        //----------------------------------------
        // Activity methods
        //----------------------------------------

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Local broadcasts stay within this process; onStart registers the receivers with this
            // manager.
            this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Radio247764_activity_title);

            // Inflate the music controls view
            ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

            if(controlsStub != null) {
                // -1 is View.NO_ID, so the inflated root keeps the id given in radio_controls
                // instead of taking one from the stub.
                controlsStub.setLayoutResource(R.layout.radio_controls);
                controlsStub.setInflatedId(-1);

                View controlsView = controlsStub.inflate();

                if(controlsView == null) {
                    controlsStub.setVisibility(View.GONE);
                }
            }

            // Each control is looked up and wired to onClick when present; a layout without a
            // given button simply skips it.
            if(this.playButton == null) {
                this.playButton = (ImageButton)findViewById(R.id.play);
            }

            if(this.playButton != null) {
                playButton.setOnClickListener(this);
            }

            if(this.pauseButton == null) {
                this.pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if(this.pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            if(this.stopButton == null) {
                this.stopButton = (ImageButton)findViewById(R.id.stop);
            }

            if(this.stopButton != null) {
                stopButton.setOnClickListener(this);
            }

            // The recycler view is required in audio_main; the next call would fail without it. A
            // fixed size lets RecyclerView skip resizing itself when items change.
            this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
            this.recyclerView.setHasFixedSize(true);
            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(layoutManager);

            if(stationId == -1) {
                stationId = StationNames.getDefaultStationId(this);
            }

            boolean restoringTrackInfo;

            // After recreation, the track info text, dialog state, title and menu flags come back
            // from the saved bundle.
            if(savedInstanceState != null)
            {
                restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                this.showingTrackInfo = restoringTrackInfo;

                this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
                this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

                // A saved pending item means a fetch was interrupted; it counts as restoring track
                // info, so the load below uses a maximum age of 0.
                if(this.pendingItem != null) {
                    restoringTrackInfo = true;
                }

                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                this.statusText = savedInstanceState.getString("StatusText");

                // The title is rewritten right away, so the last status shows before the service
                // reconnects.
                if(this.statusText != null) {
                    setTrackTitle(this.statusText);
                }

                this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            else {
                restoringTrackInfo = false;
            }

            Intent intent = getIntent();
            boolean fromNotification = false;

            if(intent != null) {
                // AutoPlayTrack picks a track to start; fromNotification suppresses the default
                // autoplay.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

            // Example: a fresh launch gives true, while a rotation (saved state present) or a
            // notification tap gives false.
            this.autoPlayPending = (savedInstanceState == null && !fromNotification);

            // When the manager is idle, an expandable playlist is loaded from its JSON file
            // through the manager and arrives by broadcast; otherwise the playlist is built
            // directly from resource arrays and shown at once.
            if(!Radio247764_PlaylistManager.isLoading(this)) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio247764_track_types, R.array.Radio247764_track_files);

                if(this.playlistExpandable) {
                    this.needRefreshAction = true;

                    // A day old playlist is reused unless track info is being restored
                    long maxAgeMilliseconds = (!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                    Intent loadIntent = new Intent(
                        "com.norrera.Radio247764.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio247764_PlaylistManager.class
                    );

                    loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247764_playlist.json");
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; the age drops to 0 when the
                    // track info dialog is showing or being restored.
                    loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                    startService(loadIntent);
                }

                else {
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                    expander.name = "Radio247764/radio_playlist_9";

                    Playlist.PlaylistExpander result = expander.addTracks(
                        this,
                        R.array.Radio247764_track_files,
                        R.array.Radio247764_track_titles,
                        R.array.Radio247764_track_descriptions,
                        R.array.Radio247764_track_types
                    );

                    result.autoMode = Playlist.AutoMode.AUTOMATIC;
                    result.shuffleMode = this.getPlaylistMode();
                    result.repeatMode = Playlist.RepeatMode.OFF;
                    result.id = this.getClass().getName();
                    this.playlist = result.build();

                    setupList();
                }
            }

            else {
                // While the manager is busy, the expandable flags are recomputed only on a fresh
                // start, since the saved bundle already restored them; an expansion in progress
                // shows the spinner.
                if(savedInstanceState == null) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio247764_track_types, R.array.Radio247764_track_files);
                    this.needRefreshAction = this.playlistExpandable;
                }

                if(Radio247764_PlaylistManager.isExpanding(this)){
                    showRefreshItem();
                }
            }

            // Hardware volume keys adjust the music stream on this screen.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if(display != null) {
                displayRotation = display.getRotation();
            }

            // -1 derives the control color from the toolbar theme; onToolbarSwatchReady may later
            // apply a palette color.
            applyThemeColors(-1);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onToolbarSwatchReady(int lightMutedColor, int themeColor) {
            // -1 means no swatch color, so the controls background keeps its layout color. The
            // theme colors are applied either way.
            if(lightMutedColor != -1) {
                this.toolbarColor = lightMutedColor;

                LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);

                if(controlsView != null) {
                    controlsView.setBackgroundColor(this.toolbarColor);
                }
            }

            applyThemeColors(themeColor);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);

            // With sharing enabled, the share item is always shown as an action with its own icon;
            // otherwise it is removed.
            if(this.shareActionEnabled) {
                MenuItem item = menu.findItem(R.id.share);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if(item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else {
                menu.removeItem(R.id.share);
            }

            // The refresh item is kept only when needRefreshAction is set, and a spinner requested
            // before the menu existed is shown now.
            if(this.needRefreshAction) {
                this.refreshMenuItem = menu.findItem(R.id.refresh);

                if(this.progressStartPending) {
                    showRefreshItem();
                }
            }

            else {
                this.refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            // Ends with the base activity's three-argument overload.
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Items that set handled skip the base handler; the others, including the shuffle
            // items, fall through to super.onOptionsItemSelected.
            boolean handled = false;
            int itemId = item.getItemId();

            if (itemId == R.id.goto_current_track) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } else if (itemId == R.id.refresh) {
                // Saving the list position before reloading lets setupList scroll back to it once
                // the new playlist arrives.
                saveListState();

                startPlaylistLoad();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (itemId == R.id.repeat_mode_all) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } else if (itemId == R.id.repeat_mode_off) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } else if (itemId == R.id.repeat_mode_single) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } else if (itemId == R.id.share) {
                // Build the share text
                String shareText = "";

                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the item's uri. Without a service track the local
                // current item is used, and the station name is the last fallback.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
            } else if (itemId == R.id.shuffle_mode_off) {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            } else if (itemId == R.id.shuffle_mode_on) {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }

                handled = true;
            }

            return handled || super.onOptionsItemSelected(item);
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dlg) {
            super.onPrepareDialog(id, dlg);

            // Runs on every showDialog call, so each showing of dialog 2 refills it from the saved
            // fields and each showing of dialog 3 starts a new fetch.
            switch(id) {
                case 2: {
                    // Each section's heading, divider and text show only when its text is
                    // non-empty; a missing title becomes the track_has_no_title string.
                    if(this.showingTrackInfo && this.trackInfoView != null) {
                        TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                        if(view != null) {
                            String title = this.trackInfoTitle;

                            if(title == null || title.length() == 0)
                            {
                                title = getString(R.string.track_has_no_title);
                            }

                            view.setText(title);
                        }

                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                        {
                            if(heading != null) heading.setVisibility(View.VISIBLE);
                            if(line != null) line.setVisibility(View.VISIBLE);

                            if(text != null) {
                                text.setText(this.trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        else
                        {
                            if(heading != null) heading.setVisibility(View.GONE);
                            if(line != null) line.setVisibility(View.GONE);
                            if(text != null) text.setVisibility(View.GONE);
                        }

                        heading = this.trackInfoView.findViewById(R.id.album_heading);
                        line = this.trackInfoView.findViewById(R.id.album_line);
                        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                        {
                            if(heading != null) heading.setVisibility(View.VISIBLE);
                            if(line != null) line.setVisibility(View.VISIBLE);

                            if(text != null) {
                                text.setText(this.trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        else
                        {
                            if(heading != null) heading.setVisibility(View.GONE);
                            if(line != null) line.setVisibility(View.GONE);
                            if(text != null) text.setVisibility(View.GONE);
                        }

                        heading = this.trackInfoView.findViewById(R.id.year_heading);
                        line = this.trackInfoView.findViewById(R.id.year_line);
                        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                        {
                            if(heading != null) heading.setVisibility(View.VISIBLE);
                            if(line != null) line.setVisibility(View.VISIBLE);

                            if(text != null) {
                                text.setText(this.trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        else
                        {
                            if(heading != null) heading.setVisibility(View.GONE);
                            if(line != null) line.setVisibility(View.GONE);
                            if(text != null) text.setVisibility(View.GONE);
                        }

                        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                        {
                            if(heading != null) heading.setVisibility(View.VISIBLE);
                            if(line != null) line.setVisibility(View.VISIBLE);

                            if(text != null) {
                                text.setText(this.trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        else
                        {
                            if(heading != null) heading.setVisibility(View.GONE);
                            if(line != null) line.setVisibility(View.GONE);
                            if(text != null) text.setVisibility(View.GONE);
                        }

                        heading = this.trackInfoView.findViewById(R.id.description_heading);
                        line = this.trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                        {
                            if(heading != null) heading.setVisibility(View.VISIBLE);
                            if(line != null) line.setVisibility(View.VISIBLE);

                            if(text != null) {
                                text.setText(this.trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                                if(scrollView != null) {
                                    // Posted so the scroll applies after the dialog lays out its
                                    // content; this happens only in the description branch.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Radio247764.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            if(heading != null) heading.setVisibility(View.GONE);
                            if(line != null) line.setVisibility(View.GONE);
                            if(text != null) text.setVisibility(View.GONE);
                        }
                    }

                    break;
                }

                case 3: {
                    final AudioItem item = this.pendingItem;

                    // Live streams query stream info unless their address last returned bad HTML,
                    // in which case the dialog opens with empty info. Other items read their tags
                    // from a bundled asset or through their uri.
                    if(item != null) {
                        if(item.type.isLiveStream()) {
                            if(differsFromLastBadHtml(item.uri)) {
                                this.pendingItem = item;

                                StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.InfoListener() {
                                    public void onTaskCancelled(ShoutcastInfo info) {
                                        pendingItem = null;
                                        pendingTask = null;
                                        removeDialog(3);
                                    }

                                    @Override
                                    public void onInfo(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // Only error codes -1 and -3 record the HTML, so only they
                                        // stop later lookups of the same address.
                                        if(code == -1 || code == -3) lastBadHtml = html;
                                    }
                                });

                                this.pendingTask = streamTask;
                                streamTask.execute(new String[]{item.uri});
                                return;
                            }

                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        this.pendingItem = item;

                        // Shared by the asset and the network paths; cancelling clears the pending
                        // fields and removes dialog 3.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTaskCancelled(ShoutcastInfo info) {
                                pendingItem = null;
                                pendingTask = null;
                                removeDialog(3);
                            }

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Track tag results are handed to Radio247764TrackInfoCallback
                                // along with the item.
                                new Radio247764TrackInfoCallback(Radio247764.this, item).onTrackInfo(info);
                            }

                            public void onFailure(ShoutcastInfo info) {
                                // A failure still opens the dialog, using the info passed in.
                                showTrackInfo(item, info);
                            }
                        };

                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.pendingTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String folder = this.playlist != null ? this.playlist.name : null;

                                // Asset files live under the playlist's name as a folder. Example:
                                // playlist "Radio247764/radio_playlist_9" and uri "a.mp3" open
                                // "Radio247764/radio_playlist_9/a.mp3"; an empty or missing name
                                // opens the uri as is.
                                if(folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                                return;
                            }

                            catch (IOException e) {
                                // When the asset cannot be opened, the pending fields are cleared
                                // and the dialog shows with empty info, posted so that it runs
                                // after this prepare call.
                                e.printStackTrace();

                                this.pendingTask = null;
                                this.pendingItem = null;

                                if(this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }

                                return;
                            }
                        }

                        // Other items read their tags from the uri in the background.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }

                    else {
                        // Without an item there is nothing to fetch, so the progress dialog is
                        // removed in a later pass of the handler.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }

                    break;
                }
            }
        }

        /**
         * Builds dialog 2, the track info alert, and dialog 3, an indeterminate progress popup;
         * other ids go to the base activity.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog;

            switch(id) {
                case 2: {
                    LayoutInflater inflater = LayoutInflater.from(this);

                    this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                // Both dismissal paths clear showingTrackInfo, so the saved state
                                // and the playlist age rule in onCreate no longer treat the dialog
                                // as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                    break;
                }

                case 3: {
                    ProgressDialog trackInfoProgress = new ProgressDialog(this);

                    dialog = trackInfoProgress;
                    trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                    trackInfoProgress.setIndeterminate(true);
                    trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            // Cancelling the progress popup cancels the fetch and removes the
                            // dialog; with no task running the popup is only dismissed.
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                    break;
                }

                default: {
                    dialog = super.onCreateDialog(id);
                    break;
                }
            }

            return dialog;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            Intent processIntent;
            int itemId = item.getItemId();

            // -1 marks items without an id, which go to the base activity.
            if(itemId == -1) {
                return super.onContextItemSelected(item);
            }

            // The item id holds the track position, the group id the action
            int groupId = item.getGroupId();

            // Group ids name the action: 6 track info, 1 to 3 the ringtone, notification and alarm
            // sounds, 4 share, and 11 to 19 cache and playback actions. Unknown groups go to the
            // base activity.
            switch (groupId) {
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            // showDialog(3) triggers onPrepareDialog, which reads pendingItem and
                            // starts the fetch.
                            this.showDialog(3);
                        }
                    }

                    break;
                }

                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings access is checked first, then storage permission inside
                        // handleWritePermission; each step resumes the same request.
                        if (canWriteSettings()) {
                            handleWritePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    break;

                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;

                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    break;

                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent resultIntent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);

                            if (audioItem != null) {
                                String explain = buildNowPlayingText(audioItem);

                                // An item that yields no text falls back to the station name.
                                if (explain.length() == 0) {
                                    explain = getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                                }

                                resultIntent = new Intent(Intent.ACTION_SEND);
                                resultIntent.setType("text/plain");
                                resultIntent.putExtra(Intent.EXTRA_TEXT, explain);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (resultIntent != null)
                            this.startActivity(resultIntent);
                    }

                    break;
                }

                // Download then play: a PendingIntent to AudioService carries the track index, the
                // playlist id, the manager's action prefix, the title and a nested PendingIntent
                // that reloads the playlist. The cache service receives it with autoplay on.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate IdGenerator request codes keep the play and the load
                            // PendingIntents distinct, since PendingIntents with the same request
                            // code and a matching intent are shared.
                            int idGen = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.norrera.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                            playIntent.putExtra("com.norrera.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                    "com.norrera.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                                );
                            }

                            playIntent.putExtra(
                                "com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247764_PlaylistManager.getActionPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norrera.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio247764_PlaylistManager.createLoadIntent(
                                this,
                                "Radio247764_playlist.json"
                            );

                            playIntent.putExtra(
                                "com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0
                                )
                            );

                            PendingIntent resultPendingIntent = PendingIntent.getService(
                                this,
                                idGen,
                                playIntent,
                                0
                            );

                            if (resultPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent through startService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        resultPendingIntent
                                    );
                                } else {
                                    processIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    processIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                    processIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                    processIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    this.startService(processIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download without autoplay, again through the bound service when connected and by
                // intent otherwise.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                processIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                processIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                processIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                startService(processIntent);
                            } else {
                                this.audioCacheService.download(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    // Both groups play the track at that position, as a row tap does.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause and stop apply only when the service holds this playlist and that row
                    // is its current track.
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        processIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()
                        );

                        startService(processIntent);
                    }

                    break;
                }

                case 17: {
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        processIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()
                        );

                        startService(processIntent);
                    }

                    break;
                }

                case 18: {
                    // The current track is reset in the service and its cached progress set to 0;
                    // any other track only has its cached progress reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean active = false;

                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetTrack();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            active = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            active = true;
                        }

                        if (active) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                // Deletes the cached file, through the bound service or through a
                                // DELETE intent.
                                processIntent = new Intent("com.norrera.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                processIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                this.startService(processIntent);
                            } else {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group reports the item as consumed.
            return true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
            {
                super.onSaveInstanceState(outState);

                // A pending item is saved so onCreate can restore it as an interrupted fetch.
                if(this.pendingItem != null) {
                    outState.putParcelable("GettingTrackInfo", this.pendingItem);
                }

                outState.putString("LastBad7Html", this.lastBadHtml);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

                // The scroll position is captured only while the dialog shows; otherwise no scroll
                // value is written.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                    if(scrollView != null) {
                        this.trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                    }
                }

                outState.putString("TrackInfoTitle", this.trackInfoTitle);
                outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
                outState.putString("TrackInfoArtist", this.trackInfoArtist);
                outState.putString("TrackInfoYear", this.trackInfoYear);
                outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
                outState.putString("TrackInfoDescription", this.trackInfoDescription);
                outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
                outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
                outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
                outState.putString("StatusText", this.statusText);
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
        public Object onRetainCustomNonConfigurationInstance()
            {
                retainingInstance = true;

                return super.onRetainCustomNonConfigurationInstance();
            }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The request codes are the 1 to 3 sound codes from handleWritePermission; only the
            // first result is read because one permission is requested. The pending fields are
            // cleared for every code, granted or not.
            switch(requestCode)
               {

                    case 1: {
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                        }

                        break;
                    }

                    case 2: {
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                        }

                        break;
                    }

                    case 3: {
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                        }

                        break;
                    }

                    default: {
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
                    }
               }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch(requestCode) {
                case 50: {
                    // Code 50 comes back from the write-settings screen. If access was granted,
                    // the saved request continues with the storage step; otherwise it is dropped.
                    if(canWriteSettings()) {
                        if(this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                            handleWritePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                        }
                    }

                    else {
                        this.pendingPermissionRequest = -1;
                        this.pendingPermissionType = -1;
                    }

                    break;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onRestart() {
            super.onRestart();

            // Ads refresh on restart only when the playlist is expandable.
            if(this.playlistExpandable) {
                AdManager.refresh();
            }
        }

        @Override
        protected void onUserLeaveHint()
            {
            }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        //----------------------------------------
        // Lifecycle methods
        //----------------------------------------

        @Override
        public void onStart()
            {
                super.onStart();

                this.playerType = PodcastPreferences.getPlayerType(this);

                // Both flags are checked, so starting again before the connection callback arrives
                // does not bind twice.
                if(!serviceBound && !serviceBindRequested)
                {
                serviceBindRequested = true;
                Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                }
                // bindService's return value records a binding even before it connects, so onStop
                // can unbind it.
                if(!cacheServiceBound)
                    cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);

                // Each receiver is registered once per start and set back to null in onStop, so a
                // null field means it is not registered.
                if (audioServiceReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");

                    filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
                    filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
                    filter.addAction("com.norrera.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    audioServiceReceiver = new AudioServiceReceiver();

                    if (audioServiceReceiver != null) {
                        this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
                    }
                }

                if(this.setRingtoneReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");

                    filter.addAction("com.norrera.SetRingtoneService.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setRingtoneReceiver = new SetRingtoneReceiver();

                    if(this.setRingtoneReceiver != null) {
                        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
                    }
                }

                if(playlistManagerReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_LOADED");

                    filter.addAction("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    filter.addAction("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    filter.addAction("com.norrera.Radio247764.PlaylistManager.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.playlistManagerReceiver = new PlaylistManagerReceiver();

                    if(this.playlistManagerReceiver != null) {
                        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
                    }
                }

                // Brings the title, time and buttons up to date with changes made while the
                // activity was stopped.
                updateNowPlaying();
            }

        @Override
        public void onStop()
        {
           super.onStop();

            // An expandable playlist is saved on stop unless the manager is already saving.
            if(this.playlistExpandable && !Radio247764_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }

            // Cancelling the task stops its loop at the next isCancelled check and keeps
            // onPostExecute from redrawing.
            if(this.cacheUpdateTask != null) {
                this.cacheUpdateTask.cancel(true);
                this.cacheUpdateTask = null;
            }

            // A requested binding is registered at once, so it is unbound whether or not it has
            // connected yet.
            if (serviceBound || serviceBindRequested) {
                unbindService(this.audioServiceConnection);
                serviceBound = false;
                serviceBindRequested = false;
           }
            if(cacheServiceBound) {
                unbindService(this.cacheServiceConnection);
                cacheServiceBound = false;
            }

           if(this.audioServiceReceiver != null) {
               this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
               this.audioServiceReceiver = null;
           }

           if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
                this.setRingtoneReceiver = null;
           }

           if(this.playlistManagerReceiver != null) {
               this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
               this.playlistManagerReceiver = null;
           }

            // Cached views are dropped so the next start looks them up again and updateNowPlaying
            // rewrites the title.
            this.trackTitleView = null;
            this.seekBar = null;

            this.hideRefreshItem();
        }

        @Override
        public void onPause()
            {
                super.onPause();

                // The list position is saved on every pause, so it survives even if the activity
                // is later killed.
                saveListState();
                retainingInstance = false;
            }

        @Override
        public void onDestroy()
            {
                // Cancels any running info fetch and stops the blinker so neither runs after
                // destruction, then drops the service reference.
                if(this.pendingTask != null) {
                    this.pendingTask.cancel(true);
                    this.pendingTask = null;
                }

                this.pendingItem = null;
                if(this.progressBlinker != null) {
                    this.progressBlinker.stop();
                }
                this.audioService = null;
                super.onDestroy();
            }

        //----------------------------------------
        // Android components
        //----------------------------------------

        public class SetRingtoneReceiver extends BroadcastReceiver
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Both ringtone outcomes are recognised but leave the screen unchanged.
                    String action = intent.getAction();

                    if("com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
                        {
                        }

                    else if("com.norrera.SetRingtoneService.ERROR".equals(action))
                        {
                        }
                }
            }

        public class PlaylistManagerReceiver extends BroadcastReceiver
            {
                @Override
                public void onReceive(Context context, Intent intent)
                    {
                        // Handles the playlist manager's results: loaded, not loaded, expanded,
                        // saved and error.
                        String action = intent.getAction();

                        if("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                            {
                                // Measured before the playlist is replaced: true when the service
                                // is connected and has either no playlist or one equivalent to the
                                // old local playlist. Example: a service holding another station's
                                // playlist gives false, so that playlist is left alone.
                                boolean matches = true;

                                if(Radio247764.this.audioService == null
                                    || Radio247764.this.audioService.getPlaylist() != null && !Radio247764.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                                    matches = false;
                                }

                                RepeatMode repeatMode = RepeatMode.OFF;
                                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                                // The manager hands the loaded playlist over through its static
                                // current playlist.
                                Playlist loadedPlaylist = Radio247764_PlaylistManager.getCurrentPlaylist();

                                if(loadedPlaylist != null)
                                {
                                    playlist = loadedPlaylist;
                                    // Repeat resets to OFF and shuffle comes from getPlaylistMode,
                                    // overriding what was loaded.
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    // syncPlaylist carries the service's current track into the
                                    // new playlist before setupList draws it and may start
                                    // autoplay; the playlist is then saved back.
                                    syncPlaylist(playlist);
                                    setupList();

                                    savePlaylist();

                                    if(matches) {
                                        Radio247764.this.audioService.setPlaylist(playlist);
                                        Radio247764.this.audioService.playerType = 3;
                                    }

                                    updateNowPlaying();

                                    if(Radio247764.this.audioService != null) {
                                        if(isPlayingThisPlaylist()) {
                                            if(Radio247764.this.audioService.getState() == PlaybackState.Paused) {
                                                if(Radio247764.this.progressBlinker != null) {
                                                    Radio247764.this.progressBlinker.start();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        else if("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                            {
                                // No saved playlist was usable, so it is rebuilt from resources by
                                // expansion.
                                startPlaylistLoad();
                            }

                        else if("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                            {
                                boolean matches = true;

                                if(Radio247764.this.audioService == null
                                    || Radio247764.this.audioService.getPlaylist() != null && !Radio247764.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                                    matches = false;
                                }

                                RepeatMode repeatMode = RepeatMode.OFF;
                                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                                Playlist expandedPlaylist = Radio247764_PlaylistManager.getCurrentPlaylist();

                                if(expandedPlaylist != null)
                                {
                                    playlist = expandedPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    // Same steps as a load, without saving, since the expand
                                    // request already asks the manager to save after expanding;
                                    // the spinner is hidden either way.
                                    syncPlaylist(playlist);
                                    setupList();

                                    if(matches) {
                                        Radio247764.this.audioService.setPlaylist(playlist);
                                        Radio247764.this.audioService.playerType = 3;
                                    }
                                }

                                hideRefreshItem();
                            }

                        else if("com.norrera.Radio247764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                            {
                            }

                        else if("com.norrera.Radio247764.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                String sStatus = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");

                                if(sStatus != null)
                                {
                                    // The status extra must name a PlaylistStatus constant; only
                                    // ERROR_EXPANDING has an effect, hiding the spinner.
                                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                                    switch(status)
                                         {
                                             case ERROR_EXPANDING:
                                                 hideRefreshItem();
                                                 break;

                                             default:
                                                 break;
                                         }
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

        public class AudioServiceReceiver extends BroadcastReceiver
            {
                @Override
                public void onReceive(Context context, Intent intent)
                    {
                        String action = intent.getAction();

                        // Broadcasts are ignored unless the service holds this playlist, so
                        // another playlist's playback never changes this screen.
                        if(!isPlayingThisPlaylist())
                        {
                            return;
                        }

                        if("com.norrera.broadcast.STATE_CHANGED".equals(action))
                            {
                                String state = intent.getStringExtra("com.norrera.extra.STATE");
                                intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);

                                // The state extra must be a PlaybackState constant name;
                                // Enum.valueOf throws on an unknown or null name.
                                switch(PlaybackState.valueOf(state)) {
                                    // Preparing shows the pause button, steadies the time text and
                                    // resets the progress to 0:00 while the new title appears.
                                    case Preparing:
                                        if(Radio247764.this.audioService != null) {
                                            setTrackTitle(Radio247764.this.audioService.getNowPlayingText());
                                        }

                                        updateControls(true);

                                        if(Radio247764.this.progressBlinker != null && Radio247764.this.currentTimeView != null) {
                                            Radio247764.this.progressBlinker.stop();
                                            Radio247764.this.currentTimeView.setVisibility(View.VISIBLE);
                                        }

                                        if(Radio247764.this.seekBar != null) {
                                            Radio247764.this.seekBar.setProgress(0);
                                        }

                                        setTimeText("0:00");
                                        break;

                                    // Stopped resets the progress, shows play and blanks the title
                                    // unless it already reads no_track.
                                    case Stopped:
                                        // The seek bar is looked up here if missing, the only
                                        // place it is found.
                                        if(Radio247764.this.seekBar == null) {
                                            Radio247764.this.seekBar = (SeekBar)Radio247764.this.findViewById(R.id.seekbar);
                                        }

                                        if(Radio247764.this.seekBar != null) {
                                            Radio247764.this.seekBar.setProgress(0);
                                        }

                                        setTimeText("0:00");

                                        updateControls(false);

                                        if(Radio247764.this.progressBlinker != null && Radio247764.this.currentTimeView != null) {
                                            Radio247764.this.progressBlinker.stop();
                                            Radio247764.this.currentTimeView.setVisibility(View.VISIBLE);
                                        }

                                        if(Radio247764.this.statusText != null && !Radio247764.this.statusText.equals(getString(R.string.no_track))) {
                                            setTrackTitle("");
                                        }
                                        break;

                                    case Playing:
                                        updateNowPlaying();
                                        updateControls(true);

                                        if(Radio247764.this.progressBlinker != null && Radio247764.this.currentTimeView != null) {
                                            Radio247764.this.progressBlinker.stop();
                                            Radio247764.this.currentTimeView.setVisibility(View.VISIBLE);
                                        }

                                        break;

                                    // Paused shows play and starts the time text blinking.
                                    case Paused:
                                        updateControls(false);

                                        if(Radio247764.this.progressBlinker != null) {
                                            Radio247764.this.progressBlinker.start();
                                        }

                                        break;

                                    default:
                                        break;
                                }

                                // Rows are redrawn on every state change so their indicators
                                // follow playback.
                                RecyclerView.Adapter adapter = Radio247764.this.recyclerView.getAdapter();

                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        else if("com.norrera.broadcast.POSITION_CHANGED".equals(action))
                        {
                            if(Radio247764.this.seekBar != null) {
                                // The position extra defaults to 0 and drives both the bar, when
                                // present, and the time text.
                                int thisPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                                Radio247764.this.seekBar.setProgress(thisPosition);
                                setTimeText(TimeFormatter.format(thisPosition));
                            }
                            else {
                                int thisPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                                setTimeText(TimeFormatter.format(thisPosition));
                            }
                        }

                        else if("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                            {
                                String text = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");

                                // Example: empty text shows no_track. Real text arriving while the
                                // service is stopped, with a title that does not already read
                                // no_track, shows blank, matching the Stopped handling.
                                if(text == null || text.length() == 0)
                                {
                                    text = getString(R.string.no_track);
                                }

                                else if(Radio247764.this.audioService != null)
                                {
                                    if(Radio247764.this.audioService.getState() == PlaybackState.Stopped)
                                    {
                                        if(Radio247764.this.statusText != null && !Radio247764.this.statusText.equals(getString(R.string.no_track)))
                                        {
                                            text = "";
                                        }
                                    }
                                }

                                setTrackTitle(text);
                            }

                        else if("com.norrera.broadcast.ERROR".equals(action))
                            {
                                String message = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");

                                if (message != null)
                                {
                                    // An error message replaces the title; a missing message
                                    // leaves it unchanged.
                                    setTrackTitle(message);
                                }
                            }
                    }
            }

        /**
         * Runs on a background thread, reconciling each playlist row's cache record with the files
         * on disk and with what the service is playing; onPostExecute redraws the list on the UI
         * thread when anything changed.
         */
        final class CacheUpdateTask extends AsyncTask
            {
                /**
                 * Set by the cache connection before execute; all reads of playlist and services
                 * go through it.
                 */
                Radio247764 activity;

                @Override
                protected final Object doInBackground(Object[] params)
                {
                    Playlist playlist = this.activity.playlist;
                    boolean changed = false;

                    if(playlist != null && this.activity.audioCacheService != null) {
                        // The two cache preferences are read once per pass.
                        boolean keepDownloads = CachePreferences.isCacheEnabled();
                        boolean autoDownload = CachePreferences.isAutoDownload();

                        if(this.activity.audioService != null) {
                            boolean playIsActive = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                            // playItem is AudioItem.empty() when this playlist is not the active
                            // one; playing only matters together with playIsActive below.
                            AudioItem playItem = (playIsActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty());

                            // The loop stops early once the task is cancelled, as onStop does.
                            for(int i = 0, size = playlist.size(); i < size && !this.isCancelled(); i++) {
                                AudioItem item = playlist.getItem(i);

                                if(item != null) {
                                    String uri = item.uri;
                                    boolean playing = item.isSameAs(playItem);

                                    // Rows without a cache record skip the file checks but can
                                    // still be marked as playing below.
                                    if(this.activity.audioCacheService.containsItem(uri)) {
                                        CacheItem cItem = this.activity.audioCacheService.getCacheItem(uri);

                                        if(cItem.downloaded) {
                                            // A downloaded flag is cleared when caching is off,
                                            // the file name is blank, or the file is gone.
                                            // Example: with keepDownloads false, every downloaded
                                            // row is marked not downloaded.
                                            if(!keepDownloads || this.activity.audioCacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 || !new File(this.activity.audioCacheService.getFilePath(cItem.fileName)).exists()) {
                                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                                                changed = true;
                                            }
                                        }
                                        else if(cItem.state == CacheState.DOWNLOADED) {
                                            // A DOWNLOADED state without the flag gets the flag
                                            // back if caching is on and its file exists; otherwise
                                            // the state resets to NONE. Either way the row counts
                                            // as changed.
                                            if(keepDownloads && this.activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cItem.fileName)).exists()) {
                                                this.activity.audioCacheService.setItemDownloaded(uri, true);
                                            }
                                            else {
                                                this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                            }

                                            changed = true;
                                        }

                                        CacheState state = cItem.state;

                                        // Queued rows start downloading when auto-download is on
                                        // and the item is downloadable and not a live stream.
                                        if(autoDownload && state == CacheState.QUEUED) {
                                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                                                this.activity.audioCacheService.download(item.uri);
                                            }
                                        }
                                        else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playIsActive || !playing)) {
                                            // A row still marked PLAYING or STREAMING that is not
                                            // the service's current track is set to STOPPED.
                                            this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }

                                    // The current track's row takes STREAMING or PLAYING while the
                                    // service plays, and PAUSED while it is paused; this runs even
                                    // for rows with no cache record.
                                    if(playIsActive && playing) {
                                        if(this.activity.audioService.isPlaying()) {
                                            this.activity.audioCacheService.setItemStatus(
                                                uri,
                                                (this.activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING)
                                            );

                                            changed = true;
                                        }

                                        else if(this.activity.audioService.isPaused()) {
                                            this.activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);

                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }

                        else {
                            // Without a service only the file checks run; continue skips rows that
                            // need no change, so changed is set only for rows that were updated.
                            for(int i = 0, size = playlist.size(); i < size && !this.isCancelled(); i++) {
                                AudioItem item = playlist.getItem(i);

                                if(item != null) {
                                    String uri = item.uri;

                                    if(this.activity.audioCacheService.containsItem(uri)) {
                                        CacheItem cItem = this.activity.audioCacheService.getCacheItem(uri);

                                        if(cItem.downloaded) {
                                            if(!keepDownloads || this.activity.audioCacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 || !new File(this.activity.audioCacheService.getFilePath(cItem.fileName)).exists()) {
                                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                                            }
                                            else {
                                                continue;
                                            }
                                        }

                                        else if(cItem.state == CacheState.DOWNLOADED) {
                                            if(keepDownloads && this.activity.audioCacheService != null && cItem.fileName != null && cItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cItem.fileName)).exists()) {
                                                this.activity.audioCacheService.setItemDownloaded(uri, true);
                                            }
                                            else {
                                                this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                            }
                                        }
                                        else {
                                            continue;
                                        }

                                        // Reached only by rows whose record was just changed.
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    else if(playlist != null) {
                        AudioCacheService cacheService = this.activity.audioCacheService;
                    }

                    return changed;
                }

                @Override
                protected final void onCancelled()
                {
                }

                @Override
                protected final void onPostExecute(Object result)
                {
                    // doInBackground returns a Boolean, which is unboxed here; a cancelled task
                    // skips the redraw.
                    Boolean changed = (Boolean)result;

                    if(!this.isCancelled() && changed.booleanValue()) {
                        if(this.activity.recyclerView != null) {
                            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
