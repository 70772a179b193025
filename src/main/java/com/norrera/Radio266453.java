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
import android.graphics.Color;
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
import android.text.TextUtils;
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
 * Passed as the first three TrackListAdapter constructor arguments in refreshPlaylistView;
 * onTrackSelected and onCreateTrackContextMenu are the callbacks the list drives, and onClick
 * serves the player controls wired in onCreate.
 */
public class Radio266453 extends AndromoActivity implements View.OnClickListener,
  TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {
  /**
   * Set from the binder's serviceRef when the connection arrives and nulled in onDestroy; it is
   * not cleared on disconnect or unbind, so callers null-check it or go through
   * isPlayingCurrentPlaylist rather than relying on serviceBound.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private PendingCallback trackInfoLoader;
  /**
   * Created on each cache-service connection and cancelled through this reference in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
   * replaces this initial value, first from onCreate with Color.WHITE and later from
   * onToolbarSwatchReady.
   */
  private int controlColor = -536870913;
  private int controlAccentColor = -536870913;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
   * reads it to decide whether the play intent must also bind.
   */
  private boolean serviceBound = false;
  /**
   * Set just before each bindService call for audio, so onStart does not bind a second time while
   * the first connection is still pending; onStop unbinds when either flag is set because a
   * requested but not yet connected bind must also be released.
   */
  private boolean serviceBindRequested = false;
  /**
   * Holds the result of bindService for the cache, so it is true as soon as the bind is accepted,
   * before audioCacheConnection fires; onStop unbinds only while it is true.
   */
  private boolean audioCacheBound;
  /**
   * These flags decide which context-menu groups onCreateTrackContextMenu adds and which of groups
   * 1 to 4 onContextItemSelected acts on; the ringtone entry additionally needs isPhoneAvailable.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
   * removed from the menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Once refreshPlaylistView has attached a TrackListAdapter, several handlers cast the adapter
   * back, and calling notifyDataSetChanged on it is how state changes reach the rows.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
   * onSaveInstanceState; it stays null until that dialog has been created once.
   */
  private View trackInfoView;
  /**
   * True from the moment dialog 2 is requested until its OK button or a cancel; onCreate restores
   * it, and while it is true onCreate asks the playlist manager for a zero max age.
   */
  boolean showingTrackInfo;
  /**
   * Track-info text fields: written by showTrackInfo, showTrackInfoAlbum or the asset fallback in
   * onPrepareDialog, rendered by onPrepareDialog, and round-tripped through the saved-state bundle
   * so a recreated activity can redraw the dialog.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description area, reset to 0 for each new dialog and captured in
   * onSaveInstanceState so the restored dialog scrolls back to the same spot.
   */
  int trackInfoScrollY;

  /**
   * Item whose info dialog 3 should fetch: set by the track-info menu entry before showDialog(3),
   * consumed by onPrepareDialog, cleared by each callback, and saved as GettingTrackInfo so
   * onCreate treats the restart as mid-fetch and skips auto-play.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info task, kept so the progress dialog's cancel listener and onDestroy can call
   * cancel(true) on it.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * Written by the stream error callback for codes -1 and -3, restored from the bundle, and
   * compared with an item uri by isNewTrackHtml; volatile so a write made on one thread is visible
   * to the UI thread that reads it.
   */
  volatile String lastTrackHtml;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * Toggles the time label on and off while a track of this playlist is paused; started on Paused
   * and stopped on Stopped, Preparing, Playing and in onDestroy.
   */
  private BlinkHandler titleBlinker;
  /**
   * Visibility the blinker applies on its next tick, inverted after each tick; starting from
   * false, the first tick hides the time, the second shows it, and so on.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * task callbacks touch dialogs and views there.
   */
  private final Handler handler = new Handler();
  /**
   * Refresh menu item that hosts the progress spinner; null until onCreateOptionsMenu finds it,
   * and null again when that method removes the item.
   */
  private MenuItem refreshMenuItem;

  /**
   * Whether the track arrays make a playlist the manager service must load or expand; it picks the
   * service path or the direct build in onCreate, and enables saving in onStop and ad refresh in
   * onRestart.
   */
  private boolean playlistExpandable;
  private Playlist playlist;

  /**
   * Auto-play of track 0 requested on a fresh launch; it waits until the playlist and the audio
   * service both exist, and whichever of refreshPlaylistView or onServiceConnected first sees them
   * together acts on it.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the AutoPlayTrack extra, or -1; it takes priority over autoPlayPending and is
   * reset to -1 once considered, whether or not it played.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Station named in the fallback share text; -1 is replaced in onCreate by the StationNames
   * default.
   */
  int stationId = -1;
  /**
   * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
   * string to decide when a stopped player blanks the title.
   */
  private String statusText;

  private int initialRotation = -1;
  /**
   * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
   * starts the spinner, and the flag is saved so a recreated activity resumes it.
   */
  private boolean startProgressPending;
  /**
   * Keeps the refresh item in the options menu; true for an expandable playlist and restored from
   * the bundle.
   */
  private boolean needRefreshAction;
  /**
   * Single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queuing another.
   */
  private Toast toast = null;


  /**
   * The blinker is built here because its runnable reads timeCurrentView and titleBlinkVisible of
   * this instance; a tick does nothing until the time label has been looked up.
   */
  public Radio266453() {
    titleBlinker = new BlinkHandler(new Runnable() {
      @Override
      public void run() {
        if (timeCurrentView != null) {
          timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          titleBlinkVisible = !titleBlinkVisible;
        }
      }
    });
  }

  /**
   * Audio service binding: on connect it refreshes the controls, resumes blinking for a paused
   * track of this playlist, reconciles the service's playlist with the activity's, and then runs
   * any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      syncPlaybackState();

      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      // An empty service playlist is replaced with the activity's playlist
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // When the service already holds an equivalent playlist, the activity adopts the
          // service's instance so both share the current index and state, and the adapter is
          // pointed at it; a different non-empty playlist is left alone.
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }

        // If a track was selected to auto-play, do it now
        boolean canAutoPlay = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // Auto-play may start a stopped service or one paused on another playlist, never interrupt
        // a paused track of this one. Example: service paused on another playlist with
        // autoPlayTrackIndex 2 gives playTrack(2); paused on this playlist gives no playback, yet
        // the index is still reset.
        if (autoPlayTrackIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrackIndex);
          }
          // Cleared even when nothing played, so a later reconnect after onStop and onStart cannot
          // trigger it again.
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) { // If no track was selected to auto-play, start with the first one
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    // Only serviceBound is cleared; audioService keeps its reference and serviceBindRequested
    // stays set until onStop.
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Cache service binding: selects audio_cache.dat, calls mergeAndDelete with this screen's own
   * cache file name, then starts CacheSyncTask, which reads audioCacheService and so cannot start
   * before this point.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio266453_cache.dat");
      // The task reads the activity's playlist and both services through its activity field, so
      // that field is assigned before execute.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio266453.this;
      cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName arg0) {
      audioCacheBound = false;
      trackInfoLoader = null;
    }
  };

  /**
   * Refreshes the seek bar and time label from getPosition and reschedules itself every 1000 ms
   * only while the service reports playing, so a pause or stop ends the loop after one more tick.
   * A position of -1 is shown as 0:00; syncPlaybackState posts the first run.
   */
  private Runnable progressUpdater = new Runnable() {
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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar the same loop drives the time label alone and reposts itself
          // through that view.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Listener for the StreamInfoTask started in onPrepareDialog; it captures the item so the dialog
   * describes that item, and both paths clear the pending task and item so a later cancel does not
   * touch a finished task.
   */
  private StreamInfoTask.InfoListener getStreamLoadCallback(final AudioItem trackItem) {
    return new StreamInfoTask.InfoListener() {
      @Override
      public void onInfo(final ShoutcastInfo shoutcastInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        showTrackInfo(trackItem, shoutcastInfo);
      }

      // A failed stream load records its uri for codes -1 and -3; onInfo(empty) then shows the dialog.
      @Override
      public void onError(String html, int code) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        // When the stored html argument equals the item's uri, isNewTrackHtml later returns false
        // and onPrepareDialog shows empty stream info for that item without fetching again.
        if (code == -1 || code == -3) lastTrackHtml = html;
      }
    };
  }

  /**
   * A null result, when nothing could be read, leaves album, artist and year ""; a tag the file
   * lacks stays null.
   */
  private TrackInfoCallback getTrackInfoCallback(final AudioItem trackItem) {
    // Listener for the asset and metadata tasks started in onPrepareDialog; both paths end in
    // showTrackInfoAlbum, which posts the dialog switch to the UI handler.
    return new TrackInfoCallback() {
      @Override
      public void onTrackInfo(TrackInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        String album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";

        showTrackInfoAlbum(trackItem, album, artist, year);
      }

      // On a failed fetch the dialog shows only the item's own title and description, since every
      // tag value passed is empty.
      public void onFetchStreamMetadataFailed(AudioItem trackItem) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        showTrackInfoAlbum(trackItem, "", "", "");
      }
    };
  }

  /**
   * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A shareable
   * uri is appended after a space. With no title, the uri alone is used. A non-empty result is
   * wrapped in the listening_to string; otherwise "" is returned.
   */
  private String getListeningText(AudioItem trackItem) {
    String listeningText = "";
    if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
      listeningText = trackItem.title;
      String album = trackItem.album;
      String artist = trackItem.artist;
      // The third part inside the parentheses comes from trackItem.year.
      String shoutcast = trackItem.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

      // There may not be album, artist, or year
      if (hasAlbum || hasArtist || hasShoutcast) {
        listeningText += " (";

        // Parts join with a comma and a space in album, artist, year order. Example: no album,
        // artist B and year 2001 give Song (B, 2001).
        if (hasAlbum) {
          listeningText += album;
          if (hasArtist) {
            listeningText += ", " + artist;
          }
          if (hasShoutcast) {
            listeningText += ", " + shoutcast;
          }
        } else if (hasArtist) {
          listeningText += artist;
          if (hasShoutcast) {
            listeningText += ", " + shoutcast;
          }
        } else if (hasShoutcast) {
          listeningText += shoutcast;
        }
        listeningText += ")";
      }

      // The uri is appended only when hasUrl() is true; otherwise the text ends at the closing
      // parenthesis or the title.
      if (trackItem.hasUrl()) {
        if (listeningText.length() > 0) {
          listeningText += ' ';
        }
        listeningText += trackItem.uri;
      }
    } else if (trackItem != null && trackItem.uri != null &&
      trackItem.uri.length() > 0) {
      listeningText = trackItem.uri;
    }
    return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
  }

  /**
   * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index of an in-flight
   * permission flow, kept across the confirm dialog, the system settings screen and the permission
   * callback; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Sets the chosen track as a system sound once external storage write is granted. Without the
   * grant it either explains first through showConfirmDialog, when the system says a rationale
   * should be shown, or requests directly; the answer arrives in onRequestPermissionsResult, which
   * reads pendingTrackIndex. Codes 1, 2 and 3 match the context-menu groups and the
   * permission-result cases.
   */
  private void checkPermissionAndSetTrack(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // showConfirmDialog passes this one listener to both buttons, so which tells them
              // apart; only OK goes on to the system request, any other button drops the pending
              // flow.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // The stored code is used so onRequestPermissionsResult dispatches to the
                  // matching sound type.
                  ActivityCompat.requestPermissions(Radio266453.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
                default: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            // Back or a touch outside drops the pending flow just as Cancel does.
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        // Codes map directly: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM; any
        // other code sets nothing but still clears the pending state below.
        case 1: {
          setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Swaps the progress dialog for the track-info dialog with stream details. The work is posted to
   * the UI handler so the dialog calls run on the main thread whichever thread calls in; removing
   * dialog 3 first makes the next request build a fresh progress dialog. Artist, album and year
   * are cleared, so onPrepareDialog shows only title, stream status and description.
   */
  void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
    pendingTrackTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast = "";
          // Null or the object empty() returns means no details: the title is the item's own and
          // the stream section stays empty.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song. Example: Station and Song X give Station, line break, line break, Song X.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
              trackItem.title + newline + newline + shoutcastInfo.getSongTitle() :
              trackItem.title;
            // A non-zero status selects the online string and zero the offline one; current and
            // unique listeners, peak, maximum and bitrate follow, one per line.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) +
              newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
              shoutcastInfo.uniqueListeners) +
              newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
              newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
              newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = trackItem.title;
          }
          trackInfoShoutcast = shoutcast;

          trackInfoYear = trackInfoAlbum = trackInfoArtist = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewTrackHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * File counterpart of showTrackInfo: fills artist, album and year from the fetched tags and
   * clears the stream section, again posting to the UI handler and removing dialog 3 before
   * showing dialog 2.
   */
  private void showTrackInfoAlbum(final AudioItem trackItem, final String album,
                                  final String artist, final String year) {
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          trackInfoTitle = trackItem.title;
          trackInfoShoutcast = "";
          trackInfoYear = year;
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to the activity's playlist and to the service's, which can be a
   * different object, then persists it as PLAYLIST_MODE, the value getPlaylistMode prefers for
   * playlists built or loaded later. commit writes synchronously. Menu choices pass a null
   * message, so only the shuffle button shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }

    SharedPreferences s = getSettingsPrefs();
    if (s != null) {
      SharedPreferences.Editor editor = s.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat counterpart of setShuffleMode: the service gets the mode through setRepeatMode, the
   * activity's playlist directly, and the mode is stored as REPEAT_MODE; a toast appears only for
   * the repeat button.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences s = getSettingsPrefs();
    if (s != null) {
      SharedPreferences.Editor editor = s.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves OK and Cancel, so callers switch on the button constant; the
   * cancel listener covers dismissal without a button.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, confirmListener)
      .setNegativeButton(android.R.string.cancel, confirmListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Shows pause instead of play only when the caller reports playing and the service holds this
   * playlist. Example: forcePlayingState true while the service plays another playlist leaves play
   * visible. Each button is looked up by id when not yet stored.
   */
  private void updatePlayButtons(boolean forcePlayingState) {
    boolean isPlayingCurrentPlaylist = forcePlayingState && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (isPlayingCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (isPlayingCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Called from CacheSyncTask's background thread; false when the cache service is unbound or the
   * name is null or empty, otherwise whether the path the service gives for that name exists on
   * disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
      new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True when the uri is non-null and differs from lastTrackHtml, so with nothing recorded every
   * non-null uri counts as new.
   */
  private boolean isNewTrackHtml(String newTrackHtml) {
    boolean isNewTrackHtml = newTrackHtml != null && !newTrackHtml.equals(lastTrackHtml);
    return isNewTrackHtml;
  }

  /**
   * Entry point when canWriteSettings is false: after OK it opens the system write-settings screen
   * with request code 50, and onActivityResult resumes the flow with the stored code and index;
   * Cancel or dismissal drops it.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The settings screen is chosen by the literal package name in this uri.
              intent.setData(Uri.parse("package:com.norrera"));
              startActivityForResult(intent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Hands a playlist to the service unless the service holds a playlist that matches neither the
   * current nor the new one. When it does not match the current one, the service's track stays
   * selected: its own index is kept if that item is the service's current item, else the current
   * item is looked up in the new playlist by identity, then by uri. Example: found only by uri at
   * 2 makes 2 the new index; an invalid result leaves the index unchanged. The service's playback
   * state is copied before handover.
   */
  private void setPlaylistAsCurrent(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track that the service is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
            audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              index = newPlaylist.indexOf(currentTrack);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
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
   * Derives the control tint. Color.WHITE stands for no usable swatch colour, so the theme's
   * toolbar text colour is used instead; if that theme cannot be resolved, controlColor keeps its
   * previous value. The accent is the theme's accent with controlColor as fallback. SRC_IN filters
   * recolour the play, pause and stop icons while keeping their shapes.
   */
  private void applyToolbarColor(int accentColor) {
    if (accentColor == Color.WHITE) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
        controlColor = accentColor;
      }
    } else {
      controlColor = accentColor;
    }

    controlAccentColor = controlColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeId), controlColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, item not a live
   * stream, and for ringtones a phone radio; each failure shows its own long toast. On success
   * SetRingtoneService gets the item, the playlist name as folder and the sound type, and its
   * outcome arrives as the broadcasts SetRingtoneReceiver listens for.
   */
  private void setTrackAsSound(int selectedPosition, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(selectedPosition)) {
          trackItem = playlist.getItem(selectedPosition);
        }
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
            intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String formattedPosition) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(formattedPosition);
    }
  }

  /**
   * Starts a track through the service. The playlist's current index is set first so service and
   * list agree; without an adapter item or a service it stops there. The service receives this
   * playlist and the index in a play intent, and trackTitleView is dropped so syncPlaybackState,
   * which sets the title only when that view is null, refreshes it. When not bound, the play
   * intent doubles as the bind intent.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (trackItem != null && audioService != null) {
      // Make sure the current playlist is set to the audio service
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
      startService(intent);

      // Make sure the status is updated for the new track
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackState();
      }
    }
  }

  /**
   * Also records the text in statusText, which the receiver compares with no_track and which is
   * saved across recreation.
   */
  private void setTrackTitle(String newStatusText) {
    statusText = newStatusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newStatusText);
    }
  }

  /**
   * Names the sound type for messages; callers pass only the three RingtoneManager types handled
   * here, and any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameResource = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        nameResource = R.string.ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        nameResource = R.string.notification_sound;
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        nameResource = R.string.alarm_sound;
        break;
      }

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(nameResource);
  }

  /**
   * Lower-cases the type name and appends _event, giving radio_event.
   */
  private static String getAnalyticsEventName() {
    return ("Radio".toLowerCase() + "_event");
  }

  /**
   * Negative positions, such as -1, are ignored; any other value goes straight to playTrack.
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

  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio266453_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. If write access is now granted and
   * a menu flow is pending, the storage-permission step runs next with the same code and track;
   * otherwise the pending flow is dropped. Every result also reaches the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // If the request came from a menu choice, there will be a pending request code
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            checkPermissionAndSetTrack(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Player controls. Play, pause and stop are intents to the service and need it known; play sends
   * this playlist and its current index, or 0 without a playlist. Previous and next go through the
   * service only when it holds this playlist, otherwise they move the local selection and redraw
   * the list.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
          startService(playIntent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
          // Shuffle flips between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, which
          // prefers the stored mode over the playlist's.
          Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        int message;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = R.string.audio_shuffle_is_on;
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = R.string.audio_shuffle_is_off;
        }
        setShuffleMode(shuffleMode, getString(message));
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
        // from OFF and so turns to ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        int message;
        if (repeatMode == Playlist.RepeatMode.OFF) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          message = R.string.repeating_current_song;
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          message = R.string.repeating_all_songs;
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
          message = R.string.repeat_is_off;
        }
        setRepeatMode(repeatMode, getString(message));
      }
    }
  }

  /**
   * Context-menu items carry the track index as item id and the action as group id, as
   * onCreateTrackContextMenu adds them; unknown groups and items without an id fall to the
   * superclass. Only play and play-with-autocache set changed and so trigger the analytics calls.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    Intent intent;
    int id = menuItem.getItemId();
    if (id != -1) {
      boolean changed = false;
      int group = menuItem.getGroupId();
      switch (group) {
        case 1: { // Ringtone
          // Sound groups need write-settings access first; without it the flow detours through the
          // system settings screen and resumes in onActivityResult.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkPermissionAndSetTrack(1, id);
            } else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        }
        case 2: { // Notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkPermissionAndSetTrack(2, id);
            } else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        }
        case 3: { // Alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkPermissionAndSetTrack(3, id);
            } else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        }
        case 4: { // Share
          if (shareEnabled) {
            AudioItem trackItem;
            intent = null;
            if (playlist != null) {
              trackItem = playlist.getItem(id);
              if (trackItem != null) {
                String shareText = getListeningText(trackItem);
                // A track with neither title nor uri gives empty text, so the station name is
                // shared instead.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
        }
        case 6: { // Track info
          AudioItem trackItem = null;
          if (playlist != null) {
            trackItem = playlist.getItem(id);
            if (trackItem != null) {
              // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
              pendingTrackItem = trackItem;
              showDialog(3);
            }
          }
          break;
        }
        case 14: // Play
        case 15: { // Play stream
          playTrack(id);
          changed = true;
          break;
        }
        case 16: { // Pause
          // Pause and stop act only when the service holds this playlist and the chosen row is its
          // current track, so a long-press on another row cannot interrupt the one that is
          // playing.
          if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            // Make sure the audio service current playlist hasn't changed
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        }
        case 17: { // Stop
          if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            // Make sure the audio service current playlist hasn't changed
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        }
        case 18: { // Rewind
          if (audioService != null && playlist != null) {
            boolean rewound = false;
            // For the track the service is on, the service rewinds it and its stored cache
            // progress goes to 0; for any other row only the stored progress resets, which needs
            // the cache service bound.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              // Make sure the audio service current playlist hasn't changed
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetTrack();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
              }
              rewound = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(id), 0);
              rewound = true;
            }
            if (rewound) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 12: { // Cache
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              // Without a bound cache service the download is requested by a service intent, which
              // also starts the service; once bound it is called directly. Live streams and items
              // that are not downloadable are skipped.
              if (audioCacheService == null) {
                intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.norrera.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.download(trackItem.uri);
              }
            }
          }
          break;
        }
        case 13: { // Cancel caching
          if (playlist != null && audioCacheService != null) {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        }
        case 19: { // Delete cached file
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null) {
              if (audioCacheService == null) {
                intent = new Intent("com.norrera.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteCachedFile(trackItem.uri);
              }
            }
          }
          break;
        }
        case 11: { // Play with autocache
          // making the main activity auto-play the item after it's been cached
          if (playlist != null) {
            // Builds a PendingIntent that later plays this track: a PLAY intent for AudioService
            // carrying the track index, player type 3, the playlist id, the manager's action
            // prefix, the title when present, and a nested PendingIntent that loads the saved
            // playlist file. The cache service receives it with the download request and autoplay
            // set.
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              PendingIntent autoplayPendingIntent = null;
              // Each PendingIntent gets a new request code from IdGenerator, because
              // PendingIntents that differ only in extras count as the same one and would reuse
              // the earlier extras.
              int intentPendingId = IdGenerator.next();

              Playlist currentPlaylist = playlist;
              String trackTitle = trackItem.title;
              Intent playIntent = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.norrera.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra(
                "com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                Radio266453_PlaylistManager.getActionPrefix());

              if (!TextUtils.isEmpty(trackTitle)) {
                playIntent.putExtra("com.norrera.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Radio266453_PlaylistManager.createLoadIntent(this, "Radio266453_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(
                this, IdGenerator.next(), loadIntent, 0);
              playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
              autoplayPendingIntent = PendingIntent.getService(
                this, intentPendingId, playIntent, 0);

              if (autoplayPendingIntent != null) {
                if (audioCacheService == null) {
                  intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.norrera.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("com.norrera.extra.AUTOPLAY", true);
                  intent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                  startService(intent);
                } else {
                  audioCacheService.startDownload(trackItem.uri, false, true, autoplayPendingIntent);
                }
                changed = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        default: {
          // No menu match, let the parent handle this item
          return super.onContextItemSelected(menuItem);
        }
      }

      if (changed) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up the controls, list and saved state, then gets the playlist either from the manager
   * service or by building it from the resource arrays; service binding is left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio266453_activity_title);

    // The player controls come from a ViewStub; with setInflatedId(View.NO_ID) the inflated layout
    // keeps its own id, and a null result hides the stub.
    ViewStub playerViewStub = ((ViewStub) findViewById(R.id.music_controls));
    if (playerViewStub != null) {
      playerViewStub.setLayoutResource(R.layout.radio_controls);
      playerViewStub.setInflatedId(View.NO_ID);
      View inflatedPlayerView = playerViewStub.inflate();
      if (inflatedPlayerView == null) {
        playerViewStub.setVisibility(View.GONE);
      }
    }

    // Setup user interface elements and event handlers
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // A fixed size lets RecyclerView skip re-measuring itself when rows change; the adapter is
    // attached later in refreshPlaylistView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNames.getDefaultStationId(this);
    }

    boolean gettingTrack = false;
    // The bundle keys must match those written in onSaveInstanceState; a restored pendingTrackItem
    // marks a fetch that was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastTrackHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrack = pendingTrackItem != null;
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
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play of the first track is considered only on a fresh launch that did not come from the
    // notification and is not in the middle of an info fetch.
    autoPlayPending = savedInstanceState == null && !fromNotification && !gettingTrack;

    // Load or create the playlist
    if (!Radio266453_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Radio266453_track_types,
        R.array.Radio266453_track_files);
      if (playlistExpandable) {
        // Load the saved playlist if it is recent enough
        needRefreshAction = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the manager's MAX_AGE_MILLISECS extra.
        long maxAge = 24 * 60 * 60 * 1000; // 24 hours
        // Use a zero max age while track info is being fetched or shown
        if (showingTrackInfo || gettingTrack) {
          maxAge = 0;
        }
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
        // PlaylistManagerReceiver; the latter triggers an expand.
        Intent loadIntent = new Intent("com.norrera.Radio266453.PlaylistManager.action.LOAD",
          null, this, Radio266453_PlaylistManager.class);
        loadIntent.putExtra(
          "com.norrera.PlaylistManager.extra.FILENAME",
          "Radio266453_playlist.json");
        loadIntent.putExtra(
          "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAge);
        startService(loadIntent);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // stored shuffle mode and repeat off, then shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266453/radio_playlist_10";
        expander = expander.addTracks(
          this,
          R.array.Radio266453_track_files,
          R.array.Radio266453_track_titles,
          R.array.Radio266453_track_descriptions,
          R.array.Radio266453_track_types);
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id, the same id expandPlaylist gives its playlists.
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already loading, so its broadcast will deliver the playlist; expandability
      // is recomputed only on a fresh start, while a recreation keeps the bundle values.
      if (!gettingTrack && savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio266453_track_types,
          R.array.Radio266453_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio266453_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Make sure the volume controller for the activity is for music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the initial rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // Color.WHITE makes applyToolbarColor start from the theme's toolbar text colour until a
    // swatch arrives.
    applyToolbarColor(Color.WHITE);
  }

  /**
   * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info loads.
   * The framework creates each once and calls onPrepareDialog on every showDialog; removeDialog(3)
   * forgets the progress dialog so each fetch starts with a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2: { // Track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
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
      }

      case 3: { // Progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels and discards the running fetch; with no task
        // running the dialog just closes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTrackTask != null) {
              pendingTrackTask.cancel(true);
              pendingTrackTask = null;
              pendingTrackItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is pinned to the toolbar with its icon; with the share action disabled it is
    // removed.
    if (shareActionEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the playlist can be refreshed, and a spinner requested
    // before the menu existed is started now.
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

  /**
   * Cancels an outstanding info task, stops the blinker's ticks and drops the service reference;
   * binding and receivers were already undone in onStop.
   */
  @Override
  public void onDestroy() {
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }

    pendingTrackItem = null;

    if (titleBlinker != null) {
      titleBlinker.stop();
    }

    audioService = null;

    super.onDestroy();
  }

  /**
   * Shuffle choices never set changed, and repeat choices set it only with a playlist, so in those
   * cases the result comes from the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean changed = false;

    Intent intent;
    switch (menuItem.getItemId()) {
      // This item only reports that there is no current track.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changed = true;
        break;
      }
      case R.id.refresh: {
        // The list position is saved first so the refreshed list can scroll back to it in
        // refreshPlaylistView.
        saveListPosition();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        changed = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          changed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          changed = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          changed = true;
        }
        break;
      }
      case R.id.share: {
        // Share text prefers the service: its now-playing text, unless it is the no_track string,
        // plus the current track's URL. Without a service track it falls back to getListeningText
        // on the playlist's current item, then to the station name.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.hasUrl()) {
            if (shareText.length() > 0) {
              shareText += ' ';
            }
            shareText += currentTrack.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getListeningText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        startActivity(intent);

        changed = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        changed = true;
        break;
      }
      default: {
        break;
      }
    }

    return changed || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Stores the list position and current track for restoreListPosition.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills the track-info dialog while it is being shown. Each optional section, artist, album,
      // year, stream status and description, shows its heading, divider and text only when the
      // text is non-empty; an empty title falls back to track_has_no_title.
      case 2: { // Track info dialog
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Display whatever artist, album, and release year data is available
          View v;
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          v = trackInfoView.findViewById(R.id.artist_heading);
          View vLine = trackInfoView.findViewById(R.id.artist_line);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          v = trackInfoView.findViewById(R.id.album_heading);
          vLine = trackInfoView.findViewById(R.id.album_line);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          v = trackInfoView.findViewById(R.id.year_heading);
          vLine = trackInfoView.findViewById(R.id.year_line);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          v = trackInfoView.findViewById(R.id.shoutcast_heading);
          vLine = trackInfoView.findViewById(R.id.shoutcast_line);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          v = trackInfoView.findViewById(R.id.description_heading);
          vLine = trackInfoView.findViewById(R.id.description_line);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text has been laid out; ScrollView
              // clamps scrollTo to its content, so an earlier call could stop short.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vLine != null) {
              vLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Starts the fetch for pendingTrackItem. Live streams use StreamInfoTask unless
      // isNewTrackHtml reports the uri as already recorded, in which case empty stream info is
      // shown at once. Assets go through an AssetInfoTask on the asset file descriptor, other
      // items through MetadataFetchTask, each reporting to its callback.
      case 3: { // Progress dialog
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            if (isNewTrackHtml(trackItem.uri)) {
              pendingTrackItem = trackItem;
              StreamInfoTask.InfoListener callback = getStreamLoadCallback(trackItem);
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              pendingTrackTask = streamTask;
              streamTask.execute(trackItem.uri);
            } else {
              showTrackInfo(trackItem, ShoutcastInfo.empty());
            }
          } else {
            pendingTrackItem = trackItem;
            TrackInfoCallback callback = getTrackInfoCallback(trackItem);
            if (trackItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              pendingTrackTask = assetTask;
              try {
                String resourceUri = trackItem.uri;
                // Assets live under a folder named after the playlist. Example: playlist name
                // Radio266453/radio_playlist_10 and uri a.mp3 open
                // Radio266453/radio_playlist_10/a.mp3.
                String folder = playlist != null ? playlist.name : null;
                if (folder != null && !"".equals(folder)) {
                  resourceUri = folder + "/" + resourceUri;
                }
                assetTask.execute(getAssets().openFd(resourceUri));
              } catch (IOException ex) {
                // An unreadable asset still gets a dialog with the item's own title and
                // description, posted the same way the callbacks do.
                ex.printStackTrace();
                pendingTrackTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = trackItem.title;
                      trackInfoYear = trackInfoAlbum = trackInfoArtist = trackInfoShoutcast = "";
                      trackInfoDescription = trackItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                      isNewTrackHtml(trackItem.uri);
                    }
                  });
                }
              }
            } else {
              MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
              pendingTrackTask = metadataTask;
              metadataTask.execute(trackItem.uri);
            }
          }
        } else {
          // With no item the progress dialog is removed, posted so the removal happens after
          // showDialog has finished.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Storage-permission answers for the three sound types apply to the track saved in
   * pendingTrackIndex, and a denial does nothing. The pending flow is cleared afterwards for every
   * request code, including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        } else {
          // The user denied permission
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } else {
          // The user denied permission
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        } else {
          // The user denied permission
        }
        break;
      }

      default: {
        // Handle any other permission request results here
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private boolean retainingInstance = false;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores. The description scroll is read from the live dialog only while
   * it is showing; otherwise the key is omitted and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastTrackHtml);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent unless a bind is already active or requested, and
   * binds the cache service; each connection callback completes its own setup. The three local
   * receivers are registered only if not already present, and the controls are synced from
   * whatever service state is known.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to our local service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound) {
      audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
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
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.norrera.Radio266453.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update the user interface with the current status
    syncPlaybackState();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache sync,
   * unbinds both services and unregisters the receivers, nulling each so the next onStart
   * registers a fresh one. Clearing trackTitleView makes the next syncPlaybackState rewrite the
   * title from the service.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // Don't start another save while one is running
      if (!Radio266453_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear the references so they can be recreated if needed
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * A WHITE dominant colour means no swatch colour, so the controls keep their background; the
   * accent text colour is passed on to applyToolbarColor in both cases.
   */
  @Override
  protected void onToolbarSwatchReady(int dominantColor, int accentTextColor) {
    if (dominantColor != Color.WHITE) {
      toolbarColor = dominantColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(accentTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Adds the per-track context items, each with the action as group id and the track index as item
   * id, which onContextItemSelected reads back. An invalid index gets no items, and track info
   * needs an item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem trackItem = playlist.getItem(id);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, id, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isPhoneAvailable()) {
        menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, id, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies AudioService broadcasts to the controls only while the service holds this playlist, so
   * events about another playlist leave this screen untouched. Every state change also redraws the
   * list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.norrera.extra.STATE");
        /*int playerType = */intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
        // Stopped resets the seek bar and time, shows play, stops blinking with the time visible,
        // and blanks the title unless it already reads no_track.
        if (playbackState == AudioService.PlaybackState.Stopped) {
          if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          updatePlayButtons(false);

          if (titleBlinker != null && timeCurrentView != null) {
            // Stop blinking and keep the time visible
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }

          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
          // Preparing shows the new title and the pause button and zeroes the progress while the
          // track loads.
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);

          if (titleBlinker != null && timeCurrentView != null) {
            // Stop blinking and keep the time visible
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
        } else if (playbackState == AudioService.PlaybackState.Playing) {
          // Playing re-syncs, which posts the progress updater again.
          syncPlaybackState();
          updatePlayButtons(true);

          if (titleBlinker != null && timeCurrentView != null) {
            // Stop blinking and keep the time visible
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
        } else if (playbackState == AudioService.PlaybackState.Paused) {
          // Paused shows play and starts the blinker.
          updatePlayButtons(false);

          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }

        // Refresh the list to show the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int progress = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes no_track; a real title arriving while the service is stopped and the
        // status is anything but no_track is blanked instead, in line with the Stopped handling.
        String title = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped && statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.norrera.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing one changes nothing.
        String message = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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

  /**
   * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
   * with repeat off and the stored shuffle mode, hand it to the service through
   * setPlaylistAsCurrent and refresh the list; NOT_LOADED starts an expand; an expansion error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, since afterwards the comparison would be against
        // the new playlist; the service gets the loaded playlist if it had none or held the old
        // one.
        boolean replaceServicePlaylist = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio266453_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistAsCurrent(playlist);

          refreshPlaylistView();

          // A loaded playlist is saved again at once; the expanded path skips this because its
          // expand request already sets SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Refreshes the controls and resumes blinking for a paused track, as the service
          // connection does.
          syncPlaybackState();

          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean replaceServicePlaylist = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio266453_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistAsCurrent(playlist);

          refreshPlaylistView();

          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops whether or not a playlist came back.
        hideRefreshAction();
      } else if ("com.norrera.Radio266453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.norrera.Radio266453.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Statuses other than ERROR_EXPANDING are ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays. The manager's
   * current playlist is first set to one built with this screen's name, id and modes but no tracks
   * added; the request carries the array resource ids, the file name and SAVE_AFTER_EXPANDING, and
   * the answer arrives as EXPANDED or ERROR, which stop the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent;
    // Run the service here so it will run even if the activity is not active
    intent = new Intent(
      "com.norrera.Radio266453.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Radio266453_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio266453/radio_playlist_10";
    expander.autoMode = Playlist.AutoMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio266453_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266453_track_files);
    intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266453_track_titles);
    intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266453_track_descriptions);
    intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266453_track_types);
    intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266453_playlist.json");
    intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Attaches a TrackListAdapter on first use and afterwards only swaps its playlist, then restores
   * the saved scroll. Auto-play runs here only when the service is already known; otherwise the
   * flags stay set for onServiceConnected. The rule matches that one: a stopped service, or one
   * paused on another playlist, starts the chosen or first track.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter = new TrackListAdapter(this, this, this,
        playlist, R.layout.audio_list_row_radio266453);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      // If a track was selected to auto-play, do it now
      if (autoPlayTrackIndex >= 0) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      } else {
        // Nothing was pending, so there is no flag to clear.
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * Named file holding the shuffle and repeat settings; list position uses getPreferences instead,
   * the file private to this activity.
   */
  private SharedPreferences getSettingsPrefs() {
    return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A stored PLAYLIST_MODE wins; otherwise the mode comes from the activity's playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String storedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when nothing was
   * saved.
   */
  private void restoreListPosition() {
    SharedPreferences s = getPreferences(0);
    if (s != null) {
      final int listIndex = s.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as in an
      // empty list; 0 is stored then.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences s = getPreferences(0);
      if (s != null) {
        // Make sure to always end a preference editor with a commit statement, or
        // other users of the preferences will not see the updated data.
        SharedPreferences.Editor editor = s.edit();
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
   * Gate used by the controls, the receiver and syncPlaybackState: true only when the service is
   * known and holds a playlist that isSamePlaylist accepts.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean currentPlaylist = audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
    return currentPlaylist;
  }

  /**
   * Before Android M write access needs no user grant, so it counts as granted.
   */
  private boolean canWriteSettings() {
    boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
      Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean phoneAvailable = tm == null || !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    return phoneAvailable;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Puts the progress layout into the refresh item; while the item does not exist yet,
   * startProgressPending asks onCreateOptionsMenu to do it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * Removes the spinner and cancels any deferred start.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressPending = false;
  }

  /**
   * Copies service state into the controls when the service holds this playlist: 0:00 without a
   * track, else the position, the title only if trackTitleView is null, and the progress loop
   * while playing. Play and pause then follow isPlaying.
   */
  private void syncPlaybackState() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      // Set the title, time, and progress
      if (!audioService.hasTrack()) {
        setTimeText("0:00");
      } else {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();
        setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist travels to the manager through its static setCurrentPlaylist, not the intent; the
   * intent names only the file.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.norrera.Radio266453.PlaylistManager.action.SAVE",
      null, this, Radio266453_PlaylistManager.class);
    intent.putExtra(
      "com.norrera.PlaylistManager.extra.FILENAME",
      "Radio266453_playlist.json");
    Radio266453_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reconciles the cache service's records for every playlist track with the files on disk and,
   * when the audio service is known, with what is playing. Runs off the UI thread, checks
   * isCancelled before each track so onStop's cancel ends it early, and returns whether anything
   * changed so onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Assigned by audioCacheConnection before execute; the task reads the activity's fields
     * directly.
     */
    Radio266453 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        // With caching off, cachedFileExists stays false. Every downloaded entry is then marked not
        // downloaded, and every other DOWNLOADED entry is reset to NONE.
        boolean isCaching = CachePreferences.isCacheEnabled();
        boolean isAutoCaching = CachePreferences.isAutoDownload();

        if (activity.audioService != null) {
          boolean playingCurrentPlaylist =
            playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist the current track is AudioItem.empty(), and
          // the later status check also requires playingCurrentPlaylist.
          AudioItem currentTrack = playingCurrentPlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();

          // Synchronize the cache state with audio service, cache service, and file system
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem trackItem = playlist.getItem(i);
            if (trackItem == null) {
              continue;
            }

            String uri = trackItem.uri;
            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

            // See if the cached item needs to be checked
            if (activity.audioCacheService.containsItem(uri)) {
              boolean cachedFileExists = false;
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              // A downloaded entry whose file is gone is marked not downloaded.
              if (cacheItem.downloaded) { // Downloaded cache file
                if (isCaching) {
                  cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                }
                if (!cachedFileExists) {
                  activity.audioCacheService.setItemDownloaded(uri, false);
                  changed = true;
                }
              } else { // Permanent cache file
                // An entry not flagged downloaded but in DOWNLOADED state is settled either way:
                // flagged downloaded if its file exists, reset to NONE if not, and counted as a
                // change in both cases.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCaching) {
                    cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                  }
                  if (cachedFileExists) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }

              CacheItem.CacheState cacheState = cacheItem.state;

              // Restart queued downloads when auto caching is on
              if (isAutoCaching && cacheState == CacheItem.CacheState.QUEUED) {
                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  activity.audioCacheService.download(trackItem.uri);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING record for any row other than the service's current track
                // becomes STOPPED.
                boolean isPlayingItem = playingCurrentPlaylist && isCurrentTrack;
                if (!isPlayingItem) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The service's current track is written as STREAMING, PLAYING or PAUSED from the live
            // service state; any other state leaves its record as it is.
            if (playingCurrentPlaylist && isCurrentTrack) {
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                state = null;
              }

              if (state != null) {
                activity.audioCacheService.setItemStatus(uri, state);
                changed = true;
              }
            }
          }
        } else {
          // Sync only the cached files
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem trackItem = playlist.getItem(i);
            if (trackItem == null) {
              continue;
            }

            String uri = trackItem.uri;

            // See if the cached item needs to be checked
            if (activity.audioCacheService.containsItem(uri)) {
              boolean cachedFileExists = false;
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.downloaded) { // Downloaded cache file
                if (isCaching) {
                  cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                }
                if (!cachedFileExists) {
                  activity.audioCacheService.setItemDownloaded(uri, false);
                  changed = true;
                }
              } else { // Permanent cache file
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCaching) {
                    cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                  }
                  if (cachedFileExists) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      // Boxed to Boolean by the raw AsyncTask signature; onPostExecute unboxes it.
      return changed;
    }

    /**
     * Redraws the rows only when the sync changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean) result).booleanValue();
      if (!isCancelled() && changed) {
        if (activity != null && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
