package com.norrera;

import android.Manifest;
import android.app.AlertDialog;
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

/** A class for playing audio files.*/
public class Radio266450 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {
  /**
   * Has an empty onReceive, so any broadcast it is given changes nothing on screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
  }

  /** BroadcastReceiver for AudioService status updates. */
  public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Runs on the main thread for each local broadcast matching the filter built in onStart.
       * Every action is dropped unless isPlaylistActive reports that the bound service holds this
       * screen's playlist, so broadcasts about playback of another playlist never touch these
       * views.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
          // The action string picks one branch; TRACK_CHANGED is in the filter but its branch is
          // empty, so it has no effect.
          String action = intent.getAction();

          // Ignore broadcasts if playlist is not active
          if (!isPlaylistActive()) return;

          // If there is a new playback state, handle it
          if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
              // Get the serialized enum name from the intent extra and convert it back into an enum type instance
              String stateName = intent.getStringExtra("com.norrera.extra.STATE");
              intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
              // The state travels as the enum constant's name; valueOf needs an exact match, and a
              // missing extra (null) or an unknown name throws instead of reaching the default
              // branch.
              switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the pause button and stops the pause blinking, then forces the
                // time text visible because the blink may have left it hidden mid-cycle; the seek
                // bar and time restart at zero.
                case Preparing:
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

                // onStop sets seekBar to null, so the view is looked up again here before
                // resetting it; passing false to updatePlayPauseButtons brings the play button
                // back.
                case Stopped:
                  if (seekBar == null) {
                      seekBar = findViewById(R.id.seekbar);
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
                  // Clear the status text unless it already says there is no track
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                      setTrackTitle("");
                  }
                  break;

                // Playing calls updateNowPlaying, which refreshes the time text and, while the
                // service reports playing, schedules progressRunnable to move the seek bar once a
                // second.
                case Playing:
                  updateNowPlaying();
                  updatePlayPauseButtons(true);
                  if (blinkHandler != null && currentTimeView != null) {
                      blinkHandler.stop();
                      currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
                // Paused keeps the time text blinking through blinkHandler until a later
                // Preparing, Stopped or Playing state stops it and makes the text visible again.
                case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHandler != null) {
                      blinkHandler.start();
                  }
                  break;

                default:
                  break;
              }
              // Each state change redraws every row so rows rebuilt by the adapter reflect the new
              // state; recyclerView is set in onCreate, before onStart registers this receiver.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
              // Position updates carry the value in SEEK_POSITION, 0 when absent; the same number
              // feeds both the bar's progress and TimeFormatter, and the time text is still
              // updated when no seek bar view can be found.
              if (seekBar == null) {
                  seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                  int seekPos = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
              } else {
                  int seekPos = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
              }
          } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // An empty or missing text is replaced by the no_track string. A real title is
              // blanked when the service is stopped and the status line is not already showing
              // no_track, so a title arriving while stopped shows as an empty line.
              String trackTitle = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
              if (trackTitle == null || trackTitle.length() == 0) {
                  trackTitle = getString(R.string.no_track);
              } else {
                  if (audioService != null) {
                      AudioService.PlaybackState state = audioService.getState();
                      if (state == AudioService.PlaybackState.Stopped && statusText != null
                              && !statusText.equals(getString(R.string.no_track))) {
                          trackTitle = "";
                      }
                  }
              }
              setTrackTitle(trackTitle);
          } else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
          } else if ("com.norrera.broadcast.ERROR".equals(action)) {
              // Errors replace the status line with the message; an intent without ERROR_MESSAGE
              // leaves the line as it was.
              String errorMessage = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
              if (errorMessage != null) {
                  setTrackTitle(errorMessage);
              }
          }
      }
  }

  /** BroadcastReceiver for the playlist manager service. */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
       * static current playlist, NOT_LOADED asks for an expansion from the resource arrays, SAVED
       * does nothing, and ERROR only stops the refresh spinner after an expansion failure.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

              // If the audio service holds this playlist or none,
              // we need to re-sync its value from ours
              boolean syncPlayer = true;
              // syncPlayer is decided against the old currentPlaylist before it is replaced: it
              // stays true when the bound service holds no playlist or the same one, and turns
              // false when no service is bound or the service holds a different playlist, which is
              // then left alone.
              if (audioService == null) {
                  syncPlayer = false;
              } else if (audioService.getPlaylist() != null
                      && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                  syncPlayer = false;
              }

              // Playlist repeat mode will always be reset to off after load
              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

              // Shuffle comes from the stored PLAYLIST_MODE preference or the fallbacks in
              // getPlaylistMode, so the user's shuffle choice survives a reload while repeat is
              // forced to OFF.
              Playlist.ShuffleMode shuffleMode = getPlaylistMode();

              // Get the playlist from the manager.
              Playlist loadedPlaylist = Radio266450_PlaylistManager.getCurrentPlaylist();
              // A null playlist from the manager leaves the current list, the service and the
              // display untouched.
              if (loadedPlaylist != null) {
                  // Order matters: syncServicePlaylist copies the service's current index and
                  // playback state into the new playlist before refreshList redraws it and
                  // savePlaylist hands it to the manager, so the saved copy already carries the
                  // playing position.
                  currentPlaylist = loadedPlaylist;
                  currentPlaylist.repeatMode = repeatMode;
                  currentPlaylist.shuffleMode = shuffleMode;

                  // Sync the playlist with the audio service
                  syncServicePlaylist(currentPlaylist);

                  // Reset the list
                  refreshList();

                  // Automatically save the playlist in current state.
                  savePlaylist();

                  if (syncPlayer) {
                      // Sync the service's playlist reference to our new one
                      audioService.setPlaylist(currentPlaylist);
                      audioService.playerType = PLAYER_TYPE_STREAM;
                  }

                  // Update the now-playing track display
                  updateNowPlaying();

                  // If the new playlist is paused, blink the current time
                  if (audioService != null) {
                      // The paused check runs after the swap, so isPlaylistActive compares the
                      // service's playlist with the newly adopted currentPlaylist.
                      if (isPlaylistActive()) {
                          AudioService.PlaybackState state = audioService.getState();
                          if (state == AudioService.PlaybackState.Paused) {
                              if (blinkHandler != null) {
                                  blinkHandler.start();
                              }
                          }
                      }
                  }
              }
          } else if ("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // Asks the manager to expand the playlist from the resource arrays and starts the
              // refresh spinner, which the EXPANDED branch or an ERROR_EXPANDING status stops.
              expandPlaylist();
          } else if ("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

              // If the audio service holds this playlist or none,
              // we need to re-sync its value from ours
              boolean syncPlayer = true;
              // Same decision as for a loaded playlist: the service's playlist is replaced only
              // when the service holds nothing or the same playlist.
              if (audioService == null) {
                  syncPlayer = false;
              } else if (audioService.getPlaylist() != null
                      && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                  syncPlayer = false;
              }

              // Playlist repeat mode will always be reset to off after expansion
              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

              Playlist.ShuffleMode shuffleMode = getPlaylistMode();

              // Get the playlist from the manager.
              Playlist expandedPlaylist = Radio266450_PlaylistManager.getCurrentPlaylist();
              // Unlike the loaded case this branch does not call savePlaylist; the expand request
              // sent by expandPlaylist carries SAVE_AFTER_EXPANDING set to true.
              if (expandedPlaylist != null) {
                  currentPlaylist = expandedPlaylist;
                  currentPlaylist.repeatMode = repeatMode;
                  currentPlaylist.shuffleMode = shuffleMode;

                  // Sync the playlist with the audio service
                  syncServicePlaylist(currentPlaylist);

                  // Reset the list
                  refreshList();

                  // The spinner is stopped after this block even when the manager returned no
                  // playlist, so an expansion that yields nothing still ends the refresh
                  // animation.
                  if (syncPlayer) {
                      // Sync the service's playlist reference to our new one
                      audioService.setPlaylist(currentPlaylist);
                      audioService.playerType = PLAYER_TYPE_STREAM;
                  }
              }

              // Tell the refresh action to stop animating
              stopProgressAnimation();
          } else if ("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

          } else if ("com.norrera.Radio266450.PlaylistManager.broadcast.ERROR".equals(action)) {
              // The status travels as an enum name; an intent without it is ignored, while an
              // unknown name makes valueOf throw. Only ERROR_EXPANDING has an effect: it stops the
              // spinner started by expandPlaylist.
              String statusString = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
              if (statusString != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                  switch (status) {
                      case ERROR_EXPANDING:
                          stopProgressAnimation();
                          break;
                      default:
                          break;
                  }
              }
          }
      }

   }

   /** BroadcastReceiver for SetRingtoneService status updates. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received but neither branch does anything, so setting a sound
         * or failing to shows no feedback here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norrera.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norrera.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Tasks for cancelable blocking operations. */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the running track info task; cleared when its result arrives, when an asset cannot be
     * opened, or when it is cancelled from the progress dialog or onDestroy. cancelListener only
     * cancels when this is non-null.
     */
    TrackInfoTask trackInfoTask;

    /** Configuration settings. */
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /** Broadcast Receivers */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStop unregisters
     * and nulls each one, which lets the next onStart register a fresh one exactly once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /** Display rotation settings. */
    private int displayRotation = -1;

    /** Auto-play status. */
    private boolean autoPlayOnStart;
    /**
     * Track index to auto-play from the AutoPlayTrack intent extra, -1 for none. Together with
     * autoPlayOnStart it is consumed by whichever of refreshList and onServiceConnected first sees
     * both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    /** Service references for playback and caching. */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection; while it is null the context menu falls back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;

    /** Class-level references for the playback status display. */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText and toggled by the blink runnable; Preparing, Stopped
     * and Playing force it visible after stopping the blink.
     */
    private TextView currentTimeView;
    /**
     * onStop sets this to null; the receiver looks it up again, and progressRunnable falls back to
     * updating only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced in applyToolbarColor by a supplied color or by the toolbar theme's text color; this
     * starting value stays only when neither is available.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor in applyToolbarColor and replaced by the theme's accent color when a
     * toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Mirror of the last text given to setTrackTitle, kept even while the title view is missing;
     * saved as StatusText, restored in onCreate, and compared with the no_track string by the
     * receiver.
     */
    private String statusText;
    /**
     * Set from the primary color passed to onToolbarSwatchReady and used as the controls
     * background.
     */
    private int toolbarColor;

    /** Blinks the current time while playback is paused. */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        // Each tick flips visibility: blinkVisible starts false, so the first tick hides the time
        // and the next shows it, alternating while blinkHandler runs. The view can be hidden when
        // the handler stops, which is why callers set it VISIBLE right after stop.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Blink phase; it is not reset on stop, so a restarted blink may begin on either phase.
     */
    private boolean blinkVisible = false;

    private PendingCallback trackInfoLoader;

    /** A reference to the refresh menu item. */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run once the refresh menu item exists:
     * startProgressAnimation sets it when the menu is not inflated yet, onCreateOptionsMenu acts
     * on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /** Playlist reference for the activity UI handler and the playlist manager service. */
    private Playlist currentPlaylist;
    /** Recycler view reference for the track list. */
    protected RecyclerView recyclerView;
    /** Recycler view layout manager. */
    protected LinearLayoutManager layoutManager;

    /**
     * Receives the AudioService binding. On connect it takes the service reference, updates the
     * now-playing display, reconciles the service's playlist with this screen's, then performs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; a null from serviceRef.get() leaves audioService
            // null, so the checks below skip the playlist sync and auto-play.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Sync up the service playlist with our own
            if (currentPlaylist != null && audioService != null) {
                // Get the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // If service playlist has items, sync to it
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If our current playlist refers to the same playlist as the service's playlist,
                    // copy the new service playlist to our current
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Swap to this playlist
                        currentPlaylist = servicePlaylist;

                        // Set the service to our type
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        // Auto-play in the service is switched off whenever this screen adopts or
                        // supplies the playlist; starting playback is left to the playTrack calls
                        // below.
                        audioService.setAutoPlay(false);

                        // Refresh the recycler view
                        RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
                        // The service's playlist object replaces ours in the adapter as well, so
                        // the list, this activity and the service all share one Playlist instance.
                        TrackListAdapter adapter = (TrackListAdapter) adapterGeneric;
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service had no playlist, so give it one
                    audioService.setPlaylist(currentPlaylist);
                    // Set the service to our type
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is idle or paused on another
                // playlist. For example, paused on this same playlist gives false and the pause is
                // kept; stopped gives true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // A specific track from the intent wins over auto-play from the first track, and
                // both flags are cleared whether or not playback started, so a later connection
                // does not retry it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return; // no need to check autoPlayOnStart separately in this case
                }

                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * serviceBound tracks a live connection and bindRequested a bindService call not yet undone;
     * onStart binds only when both are false and onStop unbinds when either is true, so each
     * start/stop cycle binds and releases once.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Takes bindService's return value in onStart (true when binding was accepted) and is set
     * again on connect, so onStop unbinds even when the connection never completed.
     */
    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binding: selects the shared cache file, calls mergeAndDelete
     * with this activity's cache file name, then starts a CacheSyncTask tied to this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete(SHOWCASE_CACHE_FILENAME_BASE);
            // A fresh task is made on each connect because an AsyncTask can be executed only once;
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio266450.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the bound flag but leaves audioCacheService set.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /** Context Menu support fields. */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /** Station used in share texts. */
    int stationId = -1;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * playlistExpandable records whether the playlist comes from the manager. Both are saved and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /** Pending permission request. */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound action and track wait on a
     * permission, because the permission and settings results report only a request code. -1 marks
     * none; both are reset once a request is granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from the stored player type preference in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Handler reference for UI operations safe to perform in worker threads */
    private final Handler handler = new Handler();

    /** Toast for messages */
    private Toast toast = null;

    /** View for track info displays */
    private View trackInfoView;

    /** Message and scrollview position for track info displays */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Compared with a stream uri in isNewBadHtml; on a match the stream info fetch is skipped and
     * the dialog opens with empty info. Written by the stream task's error callback and saved
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up: set before showDialog, cleared by OK or cancel, and saved
     * so a recreated screen treats track info as still loading when it picks the playlist's
     * maximum age.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandableUnused;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /** Broadcast Manager */
    private LocalBroadcastManager localBroadcastManager;

    /** TrackInfoDialog Cancel Listener */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling the progress dialog interrupts the running task and forgets the requested
        // item, so onSaveInstanceState no longer stores it; removeDialog makes the next show build
        // a new progress dialog.
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
        }
    };

    /**
     * Builds the share text: title, then album, artist and composer that are not empty, in
     * brackets and separated by commas, then the uri for streams. For example, "Song" with album
     * "A" and artist "B" gives "Song (A, B)". Without a title only the uri is used. With neither,
     * an empty string is returned.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracketed value is read from item.year.
                String composer = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);

                trackTitle = title;
                // Commas go only between present values: album and year without artist give "Song
                // (A, 1999)", artist alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasComposer) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasComposer) {
                            trackTitle = trackTitle + ", " + composer;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle = trackTitle + artist;
                            if (hasComposer) {
                                trackTitle = trackTitle + ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                trackTitle = trackTitle + composer;
                            }
                        }
                    }
                    trackTitle = trackTitle + ")";
                }
                // Streams get their uri appended after a space, so "Song (A, B)" with uri "u"
                // becomes "Song (A, B) u" before formatting.
                boolean isStream = item.hasUrl();
                if (isStream) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title the raw uri is used whether or not the item is a stream; a null
                // or empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // A non-empty result passes through the listening_to format string. An empty trackTitle
        // gives "", so callers can fall back to the station name.
        String message = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return message;
    }

    /**
     * Stores the request first, since the permission callback reports only the code. Without
     * storage permission it either explains through a confirm dialog or asks directly; with
     * permission it starts the ringtone service at once and clears the pending values. requestCode
     * is one of the AUDIO_MENU_ID values and doubles as the permission request code.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Verify that all required permissions have been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // The negative button falls through into default, so cancel or any
                                // other button clears the pending request, as does dismissing the
                                // dialog through the cancel listener.
                                switch(i) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio266450.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        // User "cancelled"
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage permissions have been granted, proceed to that step
            switch(requestCode) {
                // Any other code starts nothing but still clears the pending values.
                case AUDIO_MENU_ID_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_MENU_ID_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_MENU_ID_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track position and its group selects the action, which is how
     * onContextItemSelected decodes the choice. Items are added only for a valid index; the info
     * entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentClassArray = resources
            .getStringArray(R.array.activity_000_classes);
        return parentClassArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request is pending, the storage-permission step runs next; otherwise the pending
     * request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case AUDIO_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // User gave the permission we are asking for
                        setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // User did not allow, so reset values
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop need a bound service; previous
     * and next go to the service when it holds this playlist and otherwise move the local
     * playlist's index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int vid = v.getId();
        // Play hands currentPlaylist to the service first, so the TRACK_INDEX sent with the play
        // action refers to this list; with no playlist the index sent is 0.
        if (vid == R.id.play) {
            if (audioService != null) {
                int serviceType = PLAYER_TYPE_STREAM;
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = serviceType;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                intent.putExtra("com.norrera.extra.PLAYER_TYPE", serviceType);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        // When the service is not on this playlist, previous only moves the local current index
        // and redraws; nothing plays until the user starts it.
        if (vid == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // Browsing non-active playlist, skip back manually
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (vid == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // Browsing non-active playlist, advance manually
                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL; setShuffleMode
        // stores the result and shows the toast.
        if (vid == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the cycle
        // starts from DEFAULT_REPEAT_MODE, so the first tap selects ONE_TRACK.
        if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentPlaylist != null
                    ? currentPlaylist.repeatMode : DEFAULT_REPEAT_MODE;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Decodes items built by onCreateTrackContextMenu: the item id is the track position and the
     * group is the action. An id of -1 and unknown groups go to the superclass; each handled group
     * returns true even when its feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the position from the menu item ID
        int position = item.getItemId();
        if (position == -1) {
            // Super class handling
            return super.onContextItemSelected(item);
        }

        // Track group matches
        switch(item.getGroupId()) {
            // Sound actions check the write-settings permission first; without it
            // requestWriteSettings sends the user to system settings and onActivityResult resumes,
            // and with it the storage-permission step follows.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(AUDIO_MENU_ID_RINGTONE, position);
                    } else {
                        requestWriteSettings(AUDIO_MENU_ID_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(AUDIO_MENU_ID_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(AUDIO_MENU_ID_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(AUDIO_MENU_ID_ALARM, position);
                    } else {
                        requestWriteSettings(AUDIO_MENU_ID_ALARM, position);
                    }
                }
                return true;
            // Shares the item's listening text through a plain-text send intent; when
            // buildListeningText returns empty, the station name for stationId is used instead.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    String trackTitle = "";
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            trackTitle = buildListeningText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // picks trackInfoItem up and starts the matching background task.
            case CONTEXT_MENU_GROUP_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            // Builds a pending play intent carrying the track index, player type, playlist id,
            // manager prefix, optional title and a pending intent that loads the saved playlist,
            // and hands it to the cache service with the download request. Live streams and
            // non-downloadable items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntent.getService returns an existing one for an equal intent
                        // with the same code, and differing extras alone do not make them
                        // distinct.
                        int extraRequestCode = IdGenerator.next();
                        // Player type is always stream in this activity.
                        int serviceType = PLAYER_TYPE_STREAM;
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.norrera.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.norrera.extra.PLAYER_TYPE", serviceType);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.norrera.extra.PLAYLIST_ID", playlist.id);
                        }
                        String prefix = Radio266450_PlaylistManager.getActionPrefix();
                        autoPlayIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.norrera.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio266450_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadIntentRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadIntentRequestCode, loadIntent, 0);
                        autoPlayIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                extraRequestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // data goes to AudioCacheService through a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent menuIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                menuIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                menuIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                menuIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(menuIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download follows the same bound-or-intent choice, with AUTOPLAY false and no
            // pending play intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norrera.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_CACHED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_DELETE_CACHED:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.norrera.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            // Pause and stop act only on the row the service is currently on within this same
            // playlist; choosing them for any other row does nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(position)) {
                            int serviceType = PLAYER_TYPE_STREAM;
                            audioService.playerType = serviceType;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(position)) {
                            int serviceType = PLAYER_TYPE_STREAM;
                            audioService.playerType = serviceType;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            // Reset rewinds the service's track when the row is the one it holds, and zeroes the
            // cached progress for the row's uri whenever the cache service is bound; the list
            // redraws only when one of these happened.
            case CONTEXT_MENU_GROUP_RESET:
                if (audioService != null && currentPlaylist != null) {
                    boolean sync = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        int serviceType = PLAYER_TYPE_STREAM;
                        audioService.playerType = serviceType;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        sync = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        sync = true;
                    }
                    if (sync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                // Super class handling
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in order: controls and list views, station id, restored dialog and status
     * state, intent extras, then the playlist from either the manager or the resource arrays.
     * Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers are registered through this local manager in onStart, so they receive only
        // broadcasts sent within the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266450_activity_title);

        // Hook up view objects
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id declared in radio_controls instead of
            // replacing it with the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a first creation, so each is looked up and given this
        // activity as click listener.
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

        // Hook up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get station ID
        if (stationId == -1) {
            // The default station from StationNames is used unless stationId was already set; it
            // names the station in share texts.
            stationId = StationNames.getDefaultStationId(this);
        }

        // Flag for whether track info is being shown or loaded
        boolean loadingTrackInfo = false;

        // Check if we are recreating from a previous state
        if (savedInstanceState != null) {
            // Restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog and an in-flight lookup both mark track info as loading, which
            // later sets the playlist's maximum age to 0.
            loadingTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear  = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the now-playing track display
            statusText = savedInstanceState.getString("StatusText");
            // Restoring goes through setTrackTitle so statusText and the view agree.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action state and playlist status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh and playlist flags come back from saved state because the manager may
            // still be working; onCreateOptionsMenu reads them when the menu is rebuilt.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the extras from the intent, if any
        Intent intent = getIntent();
        boolean startFromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a track to start, -1 when absent; a start from the
            // notification disables auto-play from the first track. For example, a fresh launch
            // without the notification extra plays track 0 once the service connects or the list
            // refreshes, if the service is idle.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start that didn't come from the media control notification
        autoPlayOnStart = (savedInstanceState == null && !startFromNotification);

        // See if the manager is loading a playlist
        if (Radio266450_PlaylistManager.isLoading(this)) {
            // While the manager is still loading, the expandability probe runs only on a fresh
            // start; a recreated screen keeps the restored flags, and the playlist arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                // Probe the playlist folder argument to determine if
                // this playlist can be expanded manually
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio266450_track_types, R.array.Radio266450_track_files);
            }
            // An expansion in progress restarts the spinner; before the menu exists this only sets
            // startProgressWhenReady.
            if (Radio266450_PlaylistManager.isExpanding(this)) {
                // Playlist is expanding, so start the spinner
                startProgressAnimation();
            }
        } else {
            // Probe the playlist folder to determine if this playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio266450_track_types, R.array.Radio266450_track_files);

            // The load reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which starts
            // expandPlaylist; until then currentPlaylist stays null and the list has no adapter.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Set maximum age to 0 if dialog is showing/would be shown,
                // or 24 hours if dialog is not showing
                long maxAge = (showingTrackInfo || loadingTrackInfo) ? 0L : 86400000L;

                // Start the task to load the playlist
                Intent loadIntent = new Intent("com.norrera.Radio266450.PlaylistManager.action.LOAD",
                        null, this, Radio266450_PlaylistManager.class);
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Build the list from the raw resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This name and the class-name id are the same values expandPlaylist sets, so a
                // playlist built here and one from the manager carry the same identity fields.
                expander.name = "Radio266450/radio_playlist_3";
                // addTracks reads the four track resource arrays and returns the expander used
                // from here on.
                Playlist.PlaylistExpander newExpander = expander.addTracks(this,
                        R.array.Radio266450_track_files, R.array.Radio266450_track_titles,
                        R.array.Radio266450_track_descriptions, R.array.Radio266450_track_types);

                // Update expander params
                newExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
                newExpander.shuffleMode = getPlaylistMode();
                newExpander.repeatMode = Playlist.RepeatMode.OFF;

                // Unique identifier for this list
                newExpander.id = getClass().getName();

                // New playlist
                currentPlaylist = newExpander.build();

                // Update the list UI
                refreshList();
            }
        }

        // Hook up volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    // Track info dialogs
    @Override
    protected Dialog onCreateDialog (int id) {
        // Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog fills the
        // dialog each time it is shown. The info view is inflated here and kept in trackInfoView
        // for onPrepareDialog and onSaveInstanceState.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is no
                            // longer saved as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate progress dialog; cancelling it goes to cancelListener, which stops
                // the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                // Super class handling
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then applies the share and refresh flags. Keeping refreshMenuItem
     * lets startProgressAnimation swap in the progress view, and a start requested before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Refresh action bar progress status
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        } else {
            // Remove refresh action
            refreshMenuItem = null;
            // Without a refresh action refreshMenuItem is null, so later animation calls only
            // update startProgressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        // Call through superclass
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the same layout when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup, stops blinking and drops the service reference; unbinding and receiver
     * removal already happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /** Handles the R.menu.radio_list_options_menu options menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // handled stays false for unmatched ids and for the two shuffle items, so those are also
        // passed to the superclass.
        boolean handled = false;
        // Handle action bar actions for this activity
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio266450.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them too.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save the list position and state
                saveListState();

                // Start the expansion
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Share text prefers the service's now-playing text plus the current item's uri, then
            // the local current item through buildListeningText, then the station name. The
            // service's track is used whether or not it comes from this playlist. For example,
            // title "Jazz" from a stream with uri "u" gives the listening_to text for "Jazz"
            // followed by " u".
            case R.id.share: {
                // Share the currently-playing track title, with the stream URL if any
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Title text
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    // Add stream URL, if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(currentPlaylist.getCurrentItem());
                }

                // If we still have no text, pass just the station text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stops the service when bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // For handled cases we matched an ID and should return true;
        // for non-handled cases we check the superclass to see if it handled the ID.
        return  handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position, playback state name and current index are saved on each pause once the
     * layout manager exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /** Fills in the track info dialog or starts loading the track info */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills the inflated view from the trackInfo fields; for the progress
        // dialog, starts the background lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Filling happens only when showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // Hook up the track title text
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleString);
                    }

                    // Hook up the artist text and show it if the artist value is set
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one pattern: heading, line view and text are shown with
                    // the value when it is non-empty and all set to GONE otherwise, so an empty
                    // field leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hook up the album text and show it if the album value is set
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    // Album uses the same show-or-hide pattern as artist.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hook up the year text and show it if the year value is set
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    // Year uses the same pattern.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hook up the shoutcast text and show it if the shoutcast value is set
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream info uses the same pattern; it holds the multi-line status text built
                    // by showTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hook up the description text and show it if the description value is set
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    // Description uses the same pattern; only this section also restores the
                    // scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Hook up the ScrollView and post the scrolling operation
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog's content has
                                // been laid out; trackInfoScrollY is the saved offset, or 0 for a
                                // fresh lookup.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The requested item is copied to a final local so the callbacks keep it even after
            // trackInfoItem changes; a null item means nothing to look up, and the progress dialog
            // is removed.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    // Live streams fetch stream info unless the uri equals lastBadHtml, in which
                    // case the dialog opens straight away with empty info.
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewBadHtml(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            // Success hands the stream info to showTrackInfo; onError only records
                            // the html for the listed codes.
                            StreamInfoTask.InfoListener streamListener = new StreamInfoTask.InfoListener() {
                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    showTrackInfo(requestedItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // An unreadable or foreign status page is not fetched again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);

                            // Hook up cancel listener
                            trackInfoTask = task;

                            // Execute the task
                            task.execute(new String[]{requestedItem.uri});
                        } else {
                            // Skipping the fetch still goes through showTrackInfo with the value
                            // from empty(), so the dialog shows the item's own title and
                            // description.
                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = requestedItem;
                        // Other items read tag data through TrackInfoCallback. A null info yields
                        // null fields, and the title then falls back to the item's own title.
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                                // The progress dialog and the field updates are posted to handler
                                // so they run on the main thread, whichever thread calls
                                // onTrackInfo.
                                trackInfoTask = null;
                                // Task and item references are cleared as soon as the result
                                // arrives, so onSaveInstanceState no longer stores the item.
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            // Example: an empty tag title with item title "Track
                                            // 1" shows "Track 1".
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : requestedItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Non-stream items show no stream section; the
                                            // description always comes from the playlist item.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Create task
                        if (requestedItem.isAsset()) {
                            // Assets are opened as file descriptors for AssetInfoTask.
                            AssetInfoTask task = new AssetInfoTask(metadataListener);

                            // Hook up cancel listener
                            trackInfoTask = task;

                            // Execute the task
                            try {
                                // Asset paths are relative to the playlist name: name
                                // "Radio266450/radio_playlist_3" and uri "a.mp3" open
                                // "Radio266450/radio_playlist_3/a.mp3". A null or empty name uses
                                // the uri as is.
                                String assetUrl = requestedItem.uri;
                                String playlistFolder = (currentPlaylist != null) ? currentPlaylist.name : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetUrl = playlistFolder + "/" + assetUrl;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example a missing or compressed file; the dialog
                                // then shows only the item's own data.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetUrl);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item goes to MetadataFetchTask by uri.
                            MetadataFetchTask task = new MetadataFetchTask(metadataListener);

                            // Hook up cancel listener
                            trackInfoTask = task;

                            // Execute the task
                            task.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Removal is posted because this runs inside showDialog; the handler runs it
                    // after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request started by setAudioWithPermission, using the stored
     * track index; the pending values are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        switch (requestCode) {
            case AUDIO_MENU_ID_RINGTONE:
                // An empty grantResults array, which the system gives when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so handle the original request
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_MENU_ID_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so handle the original request
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_MENU_ID_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so handle the original request
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Super class handling
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads refresh on restart only for expandable playlists.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Save track info status */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog, status and refresh state for onCreate to restore; the in-flight item is
        // stored only while a lookup is running.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view while the info dialog shows; otherwise no
        // TrackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewUncast = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewUncast != null) {
                trackInfoScrollY = scrollViewUncast.getScrollY();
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

    /**
     * Reads the player type preference, then binds AudioService and AudioCacheService and
     * registers the three receivers, each guarded so a repeated start without a stop does nothing
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get selected player type at startup
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we didn't bind at startup
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart before the connection
            // arrives does not bind again; the START intent sends stream as the player type.
            bindRequested = true;
            Intent intent = new Intent("com.norrera.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused binding is tried again on
            // the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, with
        // CATEGORY_DEFAULT in its filter.
        if (audioServiceReceiver == null) {
            // Create a filter for broadcast receivers
            IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            filter.addAction("com.norrera.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Hook up broadcast receivers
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
            IntentFilter filter = new IntentFilter("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norrera.Radio266450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norrera.Radio266450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the display in case the service is already connected; with no service this
        // does nothing.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio266450_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any processing operations
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // unbindService also runs while a connection is pending. bindRequested is reset
            // with serviceBound so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheBound also covers a binding that was accepted but never connected.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Remove receivers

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

        // Null out playback status display references

        trackTitleView = null;
        // Both views are looked up again later; the receiver and progressRunnable handle a null
        // seekBar.
        seekBar = null;

        // Stop the progress animation
        stopProgressAnimation();
    }

    /**
     * -1 is treated as no primary color, leaving the controls background alone; the accent goes to
     * applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Applies the given text color, or the toolbar theme's color for -1, to the controls. */
    private void applyToolbarColor(int textColorIn) {
        // -1 selects the theme path; a resolved theme id of 0 means none, and textColor keeps its
        // previous value.
        if (textColorIn == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, theme));
            }
        } else {
            // Use the supplied color
            textColor = textColorIn;
        }

        // secondaryColor starts as the text color and is replaced by the theme's accent when a
        // toolbar theme exists.
        secondaryColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, theme), textColor);
        }

        // Set the play and pause button icon colors
        ImageView v = findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the current track status
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Apply the current time color
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Set the stop button icon color
        ImageView imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sound actions; these values are also used as permission request codes and stored in
     * pendingRequestCode.
     */
    private static final int AUDIO_MENU_ID_RINGTONE = 1;
    private static final int AUDIO_MENU_ID_NOTIFICATION = 2;
    private static final int AUDIO_MENU_ID_ALARM = 3;

    /**
     * Context menu groups; the group selects the action and the item id carries the track
     * position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    final static int AUDIO_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Player type sent with play intents and assigned to audioService.playerType throughout this
     * class.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Fallback shuffle mode for getPlaylistMode; the playlist file name below is shared by load,
     * expand and save requests.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static final String PLAYLIST_FILENAME = "Radio266450_playlist.json";

    /** Cache Service Constants. */
    final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Cache file names: the first is selected as the service's cache on connect, the second is
     * passed to mergeAndDelete.
     */
    final static String SHOWCASE_CACHE_FILENAME_BASE = "Radio266450_cache.dat";

    /**
     * Looks the view up lazily and keeps it; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);

        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /** Brings the cache states of the playlist items in line with the cache files and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Radio266450 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Local copy of the playlist reference, so a swap on the main thread during the loop
            // does not change which list is scanned.
            Playlist currentPlaylist = activity.currentPlaylist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownload();

                // With the audio service bound the scan also reconciles playing states; the else
                // branch only checks files.
                if (activity.audioService != null) {
                    boolean isServiceActive = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playingItem is AudioItem.empty()
                    // and isServiceActive is false, so the per-track state update below is
                    // skipped.
                    AudioItem playingItem = (isServiceActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once; items added during the scan are not visited.
                    int trackCount = currentPlaylist.size();
                    updated = false;
                    // Cancellation is checked per item, so onStop's cancel stops the scan between
                    // items.
                    for (int i = 0; i < trackCount; ++i) {
                        // If task is cancelled, don't query next item
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String urlString = audioItem.uri;
                            // isSameAs against the service's current item marks the row being
                            // played.
                            boolean matchesPlayingItem = audioItem.isSameAs(playingItem);
                            // See if cache entry exists
                            if (activity.audioCacheService.containsItem(urlString)) {
                                // Get cached item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlString);
                                // If item says it's cached, make sure local file exists
                                if (cacheItem.downloaded) {
                                    // The file counts as missing when caching is disabled, the
                                    // file name is empty, or no file exists at the service's path;
                                    // a downloaded flag without a file is cleared.
                                    boolean fileExists = true;
                                    if (!cachingEnabled || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        // Clear the cached flag
                                        activity.audioCacheService.setItemDownloaded(urlString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set status to cached if the file exists, otherwise clear it
                                    boolean fileExists = true;
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: flag set if the file exists, state NONE
                                    // otherwise; updated is set in both cases.
                                    if (!cachingEnabled || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(urlString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // If item is queued and autodownload is on,
                                // send it to be downloaded
                                CacheItem.CacheState queueCacheStatus = cacheItem.state;
                                // Queued items are sent to download only when auto-download is on
                                // and the item is downloadable and not live. A stored PLAYING or
                                // STREAMING state on a row the service is not playing becomes
                                // STOPPED.
                                if (autoDownloadEnabled && queueCacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((queueCacheStatus == CacheItem.CacheState.PLAYING
                                        || queueCacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isServiceActive || !matchesPlayingItem)) {
                                    // Fix cache states from playing to stopped if no longer playing
                                    activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Update cache state for current track only
                            if (isServiceActive && matchesPlayingItem) {
                                // For the row the service is on, state follows the service:
                                // playing gives STREAMING or PLAYING, paused gives PAUSED, and
                                // anything else, such as stopped, leaves the stored state
                                // unchanged.
                                CacheItem.CacheState newCacheState = CacheItem.CacheState.STOPPED;
                                boolean cacheStateChanged = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                    cacheStateChanged = true;
                                } else {
                                    cacheStateChanged = false;
                                }
                                if (cacheStateChanged) {
                                    activity.audioCacheService.setItemStatus(urlString, newCacheState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service no playing states are touched, only downloaded
                    // flags and DOWNLOADED states against the files.
                    int trackCount = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < trackCount; ++i) {
                        // If task is cancelled, don't query next item
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String urlString = audioItem.uri;
                            // See if cache entry exists
                            if (activity.audioCacheService.containsItem(urlString)) {
                                // Get cached item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlString);
                                // Same missing-file check as the bound branch.
                                if (cacheItem.downloaded) {
                                    // If item says it's cached but file is missing, clear cache record
                                    boolean fileExists = true;
                                    if (!cachingEnabled || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        // Clear the cached flag
                                        activity.audioCacheService.setItemDownloaded(urlString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set status to cached if the file exists, otherwise clear it
                                    boolean fileExists = true;
                                    if (!cachingEnabled || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(urlString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any cache record changed, which onPostExecute uses to decide on a redraw.
            return updated;
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // Runs on the main thread; a cancelled task or no change skips the redraw.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's (which may be the same
     * object), then stores it as PLAYLIST_MODE, which getPlaylistMode reads on later loads. commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newValue;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newValue;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter and the local playlist and is stored as
     * REPEAT_MODE; loads and expansions still reset the playlist to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newValue;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/cancel dialog with one click listener for both buttons; callers switch on the
     * button constant, and dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /** Shows the track info dialog for the given item and stream info. */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clears the task and item references at once, then posts the dialog work through handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // Compared by reference with the value from empty(); that value and null both
                    // give the title-only dialog with an empty stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line:
                        // "Station", a blank line, then "Song".
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0)
                                ? (audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle())
                                : audioItem.title;
                        // The stream section is five lines: online or offline by a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcast = "" +
                        getString((shoutcastInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        + newLine +
                        getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                        + newLine +
                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                        + newLine +
                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                        + newLine +
                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Tag fields are blanked so values from an earlier lookup do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear  = "";
                    trackInfoDescription  = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, and
     * while lastBadHtml is null every non-null uri gives true.
     */
    private boolean isNewBadHtml(String trackUrl) {
        if (trackUrl != null && !trackUrl.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns true if this is a telephony device */
    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE turns it
        // off.
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }
        return telephony;
    }

    /** Starts the set ringtone service for the specified item.
     * @param index The zero-based index of the track.
     * @param type One of the RingtoneManager types, e.g. RingtoneManager.TYPE_RINGTONE */
    private void startSetRingtone(int index, int type) {
        // Needs mounted external storage and a valid, non-live track, and a ringtone also needs
        // telephony; each refusal shows a toast. The service receives the item, the playlist name
        // as folder and the sound type.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.name);
                    intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the ringtone type display string for a given RingtoneManager type
     * @param type One of the RingtoneManager types, e.g. RingtoneManager.TYPE_RINGTONE */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other type throws
        // IllegalArgumentException.
        int nameResId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /** Call expansion task for track list loads */
    private void expandPlaylist() {
        // Start the task to expand the playlist
        Intent expandIntent = new Intent("com.norrera.Radio266450.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio266450_PlaylistManager.class);

        // A playlist with only name, modes and id, and no tracks added here, is placed in the
        // manager's static slot, and the EXPAND intent carries the resource array ids, file name
        // and save flag for the manager. PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner
        // started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266450/radio_playlist_3";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Store this in the playlist manager so it can access the data
        Radio266450_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266450_track_files);
        expandIntent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266450_track_titles);
        expandIntent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266450_track_descriptions);
        expandIntent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266450_track_types);
        expandIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Start the progress animation
        startProgressAnimation();
    }

    /** Puts the current playlist into the list and auto-plays if requested */
    private void refreshList() {
        // Return immediately if the recycler view is not ready
        if (recyclerView == null) {
            // Does nothing before onCreate sets recyclerView.
            return;
        }
        // The adapter is created once, with this activity as context and as select and
        // context-menu listener; later playlists only replace its data. The saved scroll position
        // is applied afterwards.
        if (recyclerView.getAdapter() == null) {
            // Set the adapter
            TrackListAdapter adapter = new TrackListAdapter(Radio266450.this,
                    Radio266450.this, Radio266450.this,
                    currentPlaylist, R.layout.audio_list_row_radio266450);
            recyclerView.setAdapter(adapter);
        } else {
            // Replace the existing playlist in the adapter
            RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
            TrackListAdapter adapter = (TrackListAdapter) adapterGeneric;
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore preferred scroll position
        restoreListPosition();

        // Attempt to auto-play here
        if (currentPlaylist != null && audioService != null) {
            // A specific track wins: it plays if the service is stopped, or paused on a different
            // playlist, and the request is cleared either way. With the service paused on this
            // same list, the pause is kept and the request dropped.
            if (autoPlayTrack >= 0) {
                // Play if the service is stopped, or paused on another playlist
                boolean playlistsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start nothing more happens, and autoPlayOnStart stays false.
                if (!autoPlayOnStart) {
                    return;
                }
                // Play if the service is stopped, or paused on another playlist
                boolean playlistsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /** Returns the shared preferences for this tool. */
    private SharedPreferences getPrefs() {
        // Preference file holding the shuffle and repeat modes.
        return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = DEFAULT_SHUFFLE_MODE;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when unset, and scrolls there.
     */
    private void restoreListPosition() {
        // Get the saved scroll position from the preferences
        SharedPreferences values = getPreferences(MODE_PRIVATE);
        if (values != null) {
            int listPosition = values.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListState() {
        // Save preferences for the current scroll position
        if (layoutManager != null) {
            // -1 means no row is fully visible, saved as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences values = getPreferences(MODE_PRIVATE);
            if (values != null) {
                SharedPreferences.Editor editor = values.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a bound service holds a playlist that isSamePlaylist accepts as this
     * screen's.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && currentPlaylist != null) {
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /** Matches the service's playlist position to the given playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist the service's current track and playback state, then hands it to the
        // service. If the service holds a different playlist it returns before touching either.
        if (audioService != null && newPlaylist != null) {
            // Get the current service playlist if any
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index work runs only when the service's list does not match currentPlaylist. The
                // service's index is kept if its item is the one playing; otherwise the playing
                // item is searched in newPlaylist by item, then by uri. Example: service index 4
                // whose item is not the playing one, playing item at 5 in the new list, gives 5.
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get the current index
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look for the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index not valid in newPlaylist, including -1, leaves its own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached with no service playlist or with the same one; the service then holds
            // newPlaylist in stream mode.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        boolean isGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Stores the pending request, explains, and on OK opens the system screen for changing system
     * settings for the package in the uri; the answer arrives in onActivityResult under
     * AUDIO_REQUEST_CODE_WRITE_SETTINGS. Cancel or dismissal clears the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show user dialog with explanation,
        // and tell user to toggle 'Allow modification' option in system UI
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Open system settings UI for user to toggle switch
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norrera"));
                                startActivityForResult(intent, AUDIO_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                // User "cancelled"
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * With the refresh item present its action view becomes the progress layout; otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon, and any deferred start is dropped.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the local index, reads the item from the adapter (so recyclerView must exist), and
     * only with both an item and a service sends the play action for that index with this
     * playlist. If the service is not bound yet it binds with the same intent.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
        TrackListAdapter adapter = (TrackListAdapter) adapterGeneric;
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            int serviceType = PLAYER_TYPE_STREAM;
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = serviceType;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the title view makes the next updateNowPlaying look it up and write the
            // service's now-playing text.
            trackTitleView = null;

            // bindRequested is set so onStart does not bind a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Sets the status text in the view, or if not found, in our instance var.
     * @param text The current status text.
     * */
    private void setTrackTitle(String text) {
        // statusText changes even when no view is found, so the text still reaches saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when the cached
     * title view is null; the time comes from getPosition, with -1 shown as "0:00";
     * progressRunnable is scheduled one second later while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = (position != -1)
                        ? TimeFormatter.format(position)
                        : "0:00";
                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Saves the playlist. */
    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must come
        // before startService.
        Intent saveIntent = new Intent("com.norrera.Radio266450.PlaylistManager.action.SAVE",
                null, this, Radio266450_PlaylistManager.class);
        saveIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio266450_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /** Shows the pause button while playing this playlist, otherwise the play button. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist; when the service
        // plays another playlist, this screen shows play.
        boolean active = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the seek bar and current time every second while playing. */
   private Runnable progressRunnable = new Runnable() {
       // Ticks once a second while the service plays: updates the seek bar and time, then reposts
       // itself on whichever view exists; it stops when the service is gone or not playing.
       @Override
       public final void run() {
           if (audioService == null) {
               return;
           }
           if (seekBar != null) {
               int currentPosition = audioService.getPosition();
               String timeString;
               if (currentPosition != -1) {
                   seekBar.setProgress(currentPosition);
                   timeString = TimeFormatter.format(currentPosition);
               } else {
                   timeString = "0:00";
                   seekBar.setProgress(currentPosition);
               }
               setCurrentTimeText(timeString);
               if (audioService.isPlaying()) {
                   seekBar.postDelayed(progressRunnable, 1000);
               }
           } else {
               int currentPosition = audioService.getPosition();
               String timeString;
               if (currentPosition != -1) {
                   timeString = TimeFormatter.format(currentPosition);
               } else {
                   timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               if (audioService.isPlaying()) {
                   currentTimeView.postDelayed(progressRunnable, 1000);
               }
           }
       }
   };
}
