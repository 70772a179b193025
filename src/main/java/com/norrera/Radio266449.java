/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track cache records. The playlist is either built in
 * place from resource arrays in onCreate or loaded, expanded and saved by
 * Radio266449_PlaylistManager. The manager's replies arrive as local broadcasts in
 * PlaylistManagerReceiver, and player broadcasts reach AudioServiceReceiver, which keeps the
 * title, elapsed time, seek bar and play/pause buttons in step. onStart binds both services and
 * registers the receivers, and onStop undoes them. Track context menus lead to info dialogs,
 * sharing, cache actions and a permission flow for setting a track as a phone sound.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.norrera.AndromoActivity.ParentChecker;
import com.norrera.AudioService.PlaybackState;
import com.norrera.CacheItem.CacheState;
import com.norrera.Playlist.AdvanceMode;
import com.norrera.Playlist.AutoMode;
import com.norrera.Playlist.PlaylistExpander;
import com.norrera.Playlist.RepeatMode;
import com.norrera.Playlist.ShuffleMode;
import com.norrera.TrackListAdapter.AudioContextMenuListener;
import com.norrera.TrackListAdapter.TrackSelectListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and its own track-select and
 * context-menu listener, so TrackListAdapter reports row taps and long presses straight back to
 * playTrack and the context-menu handlers below.
 */
public class Radio266449 extends AndromoActivity
   implements View.OnClickListener, TrackSelectListener, AudioContextMenuListener
{
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isCacheStatusEnabled();
      }
   }

   /**
    * Handles the player broadcasts registered in onStart: state changes, position ticks,
    * now-playing text and errors. TRACK_CHANGED is also in that filter but matches none of the
    * branches here, so it changes nothing on screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         // Broadcasts sent while the service is playing another screen's playlist are dropped, so
         // these controls only ever reflect this activity's own playlist.
         if(!isPlayingThisPlaylist())
            return;
         if("com.norrera.broadcast.STATE_CHANGED".equals(action))
         {
            // PlaybackState.valueOf needs the extra to be the exact name of a constant; a missing
            // or unknown name throws instead of reaching the switch.
            final String playerStateStr = intent.getStringExtra("com.norrera.extra.STATE");
            final int playerType = intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
            switch(PlaybackState.valueOf(playerStateStr))
            {
               case Playing:
               {
                  isAutoScrollEnabled();
                  isProgressDisplayEnabled();
                  syncPlayerState();
                  // The buttons are set from the broadcast rather than from a service query, so
                  // the pause button shows as soon as the state change arrives.
                  updatePlayPauseButtons(true);
                  // The blinker may have left the time view INVISIBLE halfway through a cycle, so
                  // stopping it is followed by forcing the view visible again.
                  if(blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  // While paused the blinker repeatedly toggles the elapsed-time view, giving a
                  // flashing time display until playback resumes or stops.
                  if(blinker != null)
                     blinker.start();
                  break;
               }
               case Stopped:
               {
                  // The seek bar field is cleared in onStop, so it is looked up again here before
                  // being reset to the start.
                  if(seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if(blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A stop blanks the status line unless it already shows the no_track
                  // placeholder, which is kept so an empty playlist still explains itself.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setStatusText("");
                  break;
               }
               case Preparing:
               {
                  // Preparing already counts as playing for the buttons, so the user can pause a
                  // slow stream before the first audio arrives.
                  if(audioService != null)
                     setStatusText(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  if(blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               }
               default:
                  break;
            }
            // Any state change can alter which row shows as playing or paused, so the whole list
            // is redrawn rather than a single row.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if("com.norrera.broadcast.POSITION_CHANGED".equals(action))
         {
            // With a seek bar both it and the time text follow the reported position; without one
            // only the time text is updated.
            if(seekBar != null)
            {
               final int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
               isProgressDisplayEnabled();
               final int seekPosition = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            isNowPlayingTextEnabled();
            String nowPlayingText = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no_track placeholder. A real text that arrives
            // while the service is stopped is blanked, unless the status line currently shows the
            // placeholder, so a stopped player does not show a stale title.
            if(nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if(audioService != null && audioService.getState() == PlaybackState.Stopped &&
               statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }
            setStatusText(nowPlayingText);
         }
         else if("com.norrera.broadcast.ERROR".equals(action))
         {
            // A null message leaves the current status text unchanged; otherwise the error
            // replaces it until the next text broadcast.
            final String errorMessage = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
            if(errorMessage != null)
               setStatusText(errorMessage);
         }
      }
   }

   /**
    * Handles replies from the playlist manager service: a loaded saved copy, a request to expand
    * because nothing could be loaded, an expanded list, and errors.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before the playlist field is replaced, so it compares the service against
            // the old list: true when the service has no playlist or is playing this same
            // playlist, in which case the freshly loaded object takes over in the service.
            boolean replacedNowPlaying = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Every load resets repeat to OFF but takes the shuffle mode from the saved
            // preference, falling back as getPlaylistMode describes.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio266449_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               // Writes the loaded list back through the manager; savePlaylist places it in the
               // manager's current slot before starting the save.
               savePlaylist();
               if(replacedNowPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isAutoScrollEnabled();
               isProgressDisplayEnabled();
               syncPlayerState();
               // If the service was already paused on this playlist when the list arrived, the
               // flashing time display is restarted to match.
               if(audioService != null && isPlayingThisPlaylist() &&
                  audioService.getState() == PlaybackState.Paused)
               {
                  if(blinker != null)
                     blinker.start();
               }
               isCacheStatusEnabled();
            }
         }
         else if("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy exists, so the list is rebuilt from the resource arrays; the
            // result comes back later as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same takeover as for a loaded list, but without savePlaylist here, because
            // expandPlaylist already asks the manager to save after expanding.
            boolean replacedNowPlaying = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio266449_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               if(replacedNowPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheStatusEnabled();
            }
            // The refresh spinner is hidden whether or not an expanded playlist was available, so
            // a failed expansion does not leave it spinning.
            hideRefreshAction();
         }
         else if(!"com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            "com.norrera.Radio266449.PlaylistManager.broadcast.ERROR".equals(action))
         {
            final String statusStr = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
            if(statusStr != null)
            {
               final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
               switch(playlistStatus)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if(!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.norrera.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Reconciles the cache service's records for this playlist with the files on disk and with what
    * the player is doing, off the main thread. The activity field must be set before execute, as
    * cacheConnection does, because doInBackground reads it first.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Radio266449 activity;

      @Override
      protected final Object doInBackground(final Object[] noParams)
      {
         boolean listChanged = false;
         final Playlist playlist = activity.playlist;

         if(playlist != null && activity.audioCacheService != null)
         {
            // Both preferences are read once per run, so a change made while the task runs takes
            // effect on the next sync.
            boolean cachePlayback = CachePreferences.isCacheEnabled();
            boolean downloadInBackground = CachePreferences.isAutoDownload();
            // With the player connected, the loop also updates PLAYING, STREAMING and PAUSED
            // marks; the branch below without a player only checks downloaded files.
            if(activity.audioService != null)
            {
               AudioItem nowPlayingItem = null;
               final boolean activePlaylistIsPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, a placeholder item stands in for the current
               // track, so isSameAs() always receives an object. The activePlaylistIsPlaying test
               // further down keeps any match from taking effect.
               if(activePlaylistIsPlaying)
                  nowPlayingItem = activity.audioService.getCurrentItem();
               else
                  nowPlayingItem = AudioItem.empty();
               final int trackCount = playlist.size();
               // isCancelled is checked before each track, so onStop's cancel(true) ends the loop
               // between tracks instead of finishing the whole list.
               for(int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  final AudioItem item = playlist.getItem(i);
                  if(item == null)
                     continue;
                  final String trackUri = item.uri;
                  // For another playlist the placeholder item is compared, and any result is
                  // ignored below because activePlaylistIsPlaying is false.
                  final boolean itemIsNowPlaying = item.isSameAs(nowPlayingItem);
                  if(activity.audioCacheService.containsItem(trackUri))   // If we have it cached
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                     boolean fileExists = false;
                     // With cache playback off, fileExists stays false, so every item flagged as
                     // downloaded is unflagged; with it on, only items whose named file is missing
                     // are.
                     if(cacheItem.downloaded)    // If it's a downloaded item
                     {
                        if(cachePlayback)
                        {
                           if(activity.audioCacheService != null)
                           {
                              // The cached file name must be set and the file must exist
                              fileExists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           }
                        }
                        if(!fileExists)
                        {
                           // The item is marked as downloaded, but the file can't be used, so mark it as not downloaded
                           activity.audioCacheService.setItemDownloaded(trackUri, false);
                           listChanged = true;
                        }
                     }
                     else if(cacheItem.state == CacheState.DOWNLOADED)
                     {
                        if(cachePlayback)
                        {
                           if(activity.audioCacheService != null)
                           {
                              fileExists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           }
                        }
                        if(fileExists)
                           activity.audioCacheService.setItemDownloaded(trackUri, true);
                        else
                           activity.audioCacheService.setItemStatus(trackUri, CacheState.NONE);
                        listChanged = true;
                     }
                     CacheState status = cacheItem.state;
                     // Queued items are started only when background download is enabled, and live
                     // streams or items that are not downloadable are left queued.
                     if(downloadInBackground && status == CacheState.QUEUED)
                     {
                        if(item.isDownloadable() && !item.type.isLiveStream())
                           activity.audioCacheService.download(item.uri);
                     }
                     else if(status == CacheState.PLAYING || status == CacheState.STREAMING)
                     {
                        // A PLAYING or STREAMING mark on any track other than the current track of
                        // the active playlist is left over from earlier playback, so it is set to
                        // STOPPED.
                        if(!activePlaylistIsPlaying || !itemIsNowPlaying)
                        {
                           activity.audioCacheService.setItemStatus(trackUri, CacheState.STOPPED);
                           listChanged = true;
                        }
                     }
                  }
                  // This sits outside the containsItem test, so the current track gets a
                  // STREAMING, PLAYING or PAUSED mark from the live player even when it had no
                  // cache record before. A stopped player changes nothing here.
                  if(activePlaylistIsPlaying && itemIsNowPlaying)
                  {
                     if(activity.audioService.isPlaying())
                     {
                        if(activity.audioService.isStreaming())
                           activity.audioCacheService.setItemStatus(trackUri, CacheState.STREAMING);
                        else
                           activity.audioCacheService.setItemStatus(trackUri, CacheState.PLAYING);
                        listChanged = true;
                     }
                     else if(activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemStatus(trackUri, CacheState.PAUSED);
                        listChanged = true;
                     }
                  }
               }
            }
            else
            {
               // Without a player connection the task only performs the file checks; playing marks
               // are left as they are until a later sync with the player bound.
               final int trackCount = playlist.size();
               for(int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  final AudioItem item = playlist.getItem(i);
                  if(item == null)
                     continue;
                  final String trackUri = item.uri;
                  if(activity.audioCacheService.containsItem(trackUri))   // If we have it cached
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                     boolean fileExists = false;
                     if(cacheItem.downloaded)    // If it's a downloaded item
                     {
                        if(cachePlayback)
                        {
                           if(activity.audioCacheService != null)
                           {
                              // The cached file name must be set and the file must exist
                              fileExists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           }
                        }
                        if(!fileExists)
                        {
                           // The item is marked as downloaded, but the file can't be used, so mark it as not downloaded
                           activity.audioCacheService.setItemDownloaded(trackUri, false);
                           listChanged = true;
                        }
                     }
                     else if(cacheItem.state == CacheState.DOWNLOADED)
                     {
                        if(cachePlayback)
                        {
                           if(activity.audioCacheService != null)
                           {
                              fileExists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           }
                        }
                        if(fileExists)
                           activity.audioCacheService.setItemDownloaded(trackUri, true);
                        else
                           activity.audioCacheService.setItemStatus(trackUri, CacheState.NONE);
                        listChanged = true;
                     }
                  }
               }
            }
         }
         else if(playlist != null)
         {
            final AudioCacheService cacheService = activity.audioCacheService;
         }
         return Boolean.valueOf(listChanged);
      }

      @Override
      protected final void onPostExecute(Object resultObj)
      {
         Boolean result = (Boolean) resultObj;
         if(!isCancelled() && result.booleanValue())
         {
            if(activity.recyclerView != null)
            {
               final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   /**
    * Ids for the managed dialogs created in onCreateDialog; GETTING_TRACK_INFO_DIALOG shows
    * progress while a lookup runs and TRACK_INFO_DIALOG shows the result.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int GETTING_TRACK_INFO_DIALOG = 3;

   private static boolean defaultsFlag = true;
   /**
    * -1 means not yet looked up; onCreate fills it from StationNames.getDefaultStationId, and
    * sharing passes it to getStationName when no track text is available.
    */
   int defaultColor = -1;
   /**
    * Static, so one checker serves every instance of this screen for isParentReachable.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   private Playlist playlist;
   private TextView trackTitleView;
   private TextView currentTimeView;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private LocalBroadcastManager localBroadcastManager;

   private Toast toast = null;
   /**
    * The last text passed to setStatusText, kept even when no title view exists; it is saved in
    * instance state and compared against the no_track placeholder by the receivers.
    */
   private String statusText;

   private int toolbarSwatchColor;
   /**
    * Starting colours; applyToolbarColor replaces the accent on every call and the text colour
    * when one is passed in or the toolbar theme attribute resolves.
    */
   private int toolbarTextColor = -536870913;
   private int toolbarAccentColor = -536870913;

   /**
    * Holds bindService's return value from onStart and is updated by cacheConnection's callbacks;
    * onStop unbinds only when it is set.
    */
   private boolean cacheBound;
   private boolean playerBound = false;
   /**
    * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
    * twice and onStop still unbinds a connection that has not completed yet.
    */
   private boolean bindRequested = false;
   /**
    * These flags gate both the context menu entries and their handlers: ringtone, notification and
    * alarm entries are off, sharing is on.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   /**
    * True when the playlist comes from the playlist manager (load, expand, save) rather than being
    * built directly in onCreate; it also decides whether onStop saves the list.
    */
   private boolean playlistExpandable;
   /**
    * Whether the options menu keeps its refresh item; restored from instance state across
    * recreation.
    */
   private boolean needRefreshAction;
   /**
    * Remembers that the refresh spinner was requested before the menu existed, so
    * onCreateOptionsMenu can show it once refreshMenuItem is known.
    */
   private boolean startProgressWhenReady;
   /**
    * True for a fresh launch that did not come from a notification; the first of
    * refreshPlaylistAdapter or playerConnection to find both a playlist and a service starts track
    * 0 and clears it.
    */
   private boolean autoPlayPending;
   boolean showingTrackInfo;

   private SeekBar seekBar;
   /**
    * Flipped on every blinker tick to alternate the time view between visible and invisible.
    */
   private boolean blinkState = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the main thread, where dialogs can be removed and shown.
    */
   private final Handler handler = new Handler();
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * One task per cache connection; onStop cancels it so it does not outlive the binding.
    */
   private CacheSyncTask cacheSyncTask;
   private PendingCallback pendingLoader;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Screen rotation recorded at creation.
    */
   private int lastRotation = -1;

   /**
    * Set when the activity is about to be recreated for a configuration change and cleared again
    * in onPause.
    */
   private boolean configChanging;

   /**
    * The item whose info is being fetched; it is saved in instance state so a recreated activity
    * knows a lookup was under way.
    */
   AudioItem trackInfoItem;
   /**
    * Content view of the current track info dialog, used when filling the dialog and when saving
    * its scroll position.
    */
   private View trackInfoView;
   /**
    * Text shown in the track info dialog; these fields survive recreation through
    * onSaveInstanceState and onCreate.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoDescription;
   String trackInfoShoutcast;
   /**
    * Vertical scroll of the description in the info dialog, saved while it is shown and restored
    * after layout.
    */
   int trackInfoScrollY;
   /**
    * The running lookup task; cancelled from the progress dialog's cancel handler and in
    * onDestroy.
    */
   TrackInfoTask trackInfoTask;

   /**
    * URI of the last stream whose info lookup came back empty; isNewHtml compares against it so
    * reopening info for that stream skips the network lookup and shows empty stream info.
    */
   volatile String lastBadHtml;
   private MenuItem refreshMenuItem;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it takes precedence
    * over autoPlayPending and is consumed on the first attempt.
    */
   private int autoPlayTrack = -1;

   /**
    * Each tick shows the time view if blinkState is set and hides it otherwise, then flips
    * blinkState; BlinkHandler's start and stop decide when ticks happen.
    */
   private BlinkHandler blinker = new BlinkHandler(new Runnable()
   {
      @Override
      public final void run()
      {
         if(currentTimeView != null)
         {
            if(blinkState)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   private static boolean isAutoScrollEnabled()
   {
      return false;
   }

   private static boolean isProgressDisplayEnabled()
   {
      return true;
   }

   private static boolean isNowPlayingTextEnabled()
   {
      return true;
   }

   /**
    * Returns false, so the setAutoPlay calls in playerConnection turn automatic playback off.
    */
   private static boolean isCacheStatusEnabled()
   {
      return false;
   }

   /**
    * True for a non-null URI that differs from lastBadHtml. For example, after a stream at URI S
    * returned no info, isNewHtml(S) is false and the dialog shows empty stream info at once; null
    * is also false.
    */
   private boolean isNewHtml(final String html)
   {
      return(html != null && !html.equals(lastBadHtml));
   }

   /**
    * True only while the service is connected and playing a playlist that isSamePlaylist considers
    * the same as this screen's list.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23 (Marshmallow) there is no runtime grant for writing system settings, so the
    * check passes there.
    */
   private boolean canWriteSettings()
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      else
         return true;
   }

   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while the user passes
    * through the settings screen or the permission prompt; -1 means no request is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingSoundType = -1;

   /**
    * Explains why the app needs to write system settings and, on OK, opens the system screen for
    * this package with request code 50, which onActivityResult picks up to continue. Cancel, Back
    * or dismissing the dialog clears the pending request.
    */
   private void requestWriteSettings(final int requestCode, final int soundType)
   {
      pendingRequestCode = requestCode;
      pendingSoundType = soundType;
      final String message = getString(R.string.write_settings_permission_request);
      showChoiceDialog(message, new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch(which)
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.norrera"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case Dialog.BUTTON_NEGATIVE:
               default:
               {
                  pendingRequestCode = -1;
                  pendingSoundType = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingSoundType = -1;
         }
      });
   }

   private void showChoiceDialog(final String message, final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons; it tells them apart by the which argument.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
    * counts, so tablets without a radio report false.
    */
   private boolean isPhone()
   {
      final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Second step of setting a sound after write-settings access. Without storage write permission
    * it asks for it, first showing an explanation when Android suggests one; the answer comes to
    * onRequestPermissionsResult. With permission already granted it sets the sound at once and
    * clears the pending values.
    */
   private void requestSoundPermission(final int requestCode, final int soundType)
   {
      pendingRequestCode = requestCode;
      pendingSoundType = soundType;
      if(ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         boolean shouldShowRequestPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if(shouldShowRequestPermissionRationale)
         {
            final String message = getString(R.string.file_save_permission_request);
            showChoiceDialog(message, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch(which)
                  {
                     case Dialog.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Radio266449.this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                     }
                     case Dialog.BUTTON_NEGATIVE:
                     {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                     }
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingSoundType = -1;
               }
            });
         }
         else
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      else
      {
         // Request codes 1, 2 and 3 map to ringtone, notification and alarm; soundType carries the
         // track index taken from the context menu item id.
         switch(requestCode)
         {
            case 1:
               setSoundFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setSoundFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setSoundFromItem(soundType, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingSoundType = -1;
      }
   }

   /**
    * Each check that fails shows a toast and returns before any service is started: storage
    * mounted, a playlist, a valid item, not a live stream, and a phone for ringtones. Only then
    * does SetRingtoneService receive the item, the playlist name as its folder and the type.
    */
   private void setSoundFromItem(final int itemIndex, final int ringtoneType)
   {
      if(!isExternalStorageMounted())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if(playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item = null;
      if(playlist.isValidIndex(itemIndex))
         item = playlist.getItem(itemIndex);
      if(item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if(item.type.isLiveStream())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }
      // Ringtones need telephony; notification and alarm sounds are still allowed on devices that
      // are not phones.
      if(!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      final Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
      intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   /**
    * Maps RingtoneManager types to display names: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
    * TYPE_ALARM 4, so for example an alarm request shows alarm_sound. Any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(final int ringtoneType)
   {
      final int resId;
      switch(ringtoneType)
      {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 4:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
      return getString(resId);
   }

   /**
    * Replaces the refresh item with a progress view. If the menu has not been created yet, the
    * request is recorded in startProgressWhenReady and replayed by onCreateOptionsMenu.
    */
   private void showRefreshAction()
   {
      if(refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   /**
    * Also clears any pending spinner request, so a later menu creation does not show a spinner for
    * work that is over.
    */
   private void hideRefreshAction()
   {
      if(refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      startProgressWhenReady = false;
   }

   /**
    * Places a playlist built from an expander with the name, modes and id but no tracks of its own
    * into the manager's current slot, then starts the manager's EXPAND action with the resource
    * array ids for files, titles, descriptions and types. The manager saves the result and replies
    * with PLAYLIST_EXPANDED or ERROR, both handled in PlaylistManagerReceiver.
    */
   private void expandPlaylist()
   {
      final Intent intent = new Intent("com.norrera.Radio266449.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio266449_PlaylistManager.class);
      final PlaylistExpander expander = new PlaylistExpander(this);
      expander.name = "Radio266449/radio_playlist_1";
      expander.autoMode = AutoMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = RepeatMode.OFF;
      // The same id is given to the list built in onCreate, so both ways of creating this playlist
      // use the same id.
      expander.id = getClass().getName();
      Radio266449_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266449_track_files);
      intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266449_track_titles);
      intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266449_track_descriptions);
      intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266449_track_types);
      intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266449_playlist.json");
      intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * The saved PLAYLIST_MODE preference wins; without one the mode comes from this playlist, then
    * from the service, then defaults to SEQUENTIAL. For example, a first launch with no
    * preference, no list and no service gives SEQUENTIAL. A saved name that is not a ShuffleMode
    * constant makes valueOf throw.
    */
   private ShuffleMode getPlaylistMode()
   {
      final String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
      ShuffleMode playlistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
      if(playlistMode == null)
      {
         if(playlist != null)
            playlistMode = playlist.shuffleMode;
         else if(audioService != null)
            playlistMode = audioService.getShuffleMode();
         else
            playlistMode = ShuffleMode.SEQUENTIAL;
      }
      return playlistMode;
   }

   /**
    * The manager takes the playlist from its static current slot, so it must be set before the
    * SAVE intent is started.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent("com.norrera.Radio266449.PlaylistManager.action.SAVE", null, this,
         Radio266449_PlaylistManager.class);
      intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266449_playlist.json");
      Radio266449_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Reads the row index from this activity's own preferences; with nothing saved it scrolls to
    * row 0.
    */
   private void restoreListPosition()
   {
      final SharedPreferences preferences = getPreferences(0);
      if(preferences != null)
      {
         final int listIndex = preferences.getInt("listIndex", 0);
         if(layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
    * with the playlist's playback state and current index. commit writes synchronously, so the
    * values are on disk before onPause returns.
    */
   private void saveListPosition()
   {
      if(layoutManager != null)
      {
         int firstRowTopEdge = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstRowTopEdge == RecyclerView.NO_POSITION)
            firstRowTopEdge = 0;
         final SharedPreferences prefs = getPreferences(0);
         if(prefs != null)
         {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
               editor.putInt("listIndex", firstRowTopEdge);
               if(playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    * scroll position and handles pending auto-play. A track is started only when the service is
    * stopped, or paused on a different playlist. For example, with the service paused on this same
    * list, autoPlayTrack 3 is discarded without restarting playback.
    */
   private void refreshPlaylistAdapter()
   {
      if(recyclerView == null)
         return;
      if(recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio266449));
      }
      else
      {
         final TrackListAdapter adapter = (TrackListAdapter)(recyclerView.getAdapter());
         if(adapter != null)
            adapter.setPlaylist(playlist);
      }
      restoreListPosition();
      // Without a connected service the pending values stay untouched, so playerConnection can act
      // on them when the connection arrives.
      if(playlist != null && audioService != null)
      {
         if(autoPlayTrack >= 0)
         {
            boolean replacedNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() ||
               audioService.isPaused() && !replacedNowPlaying)
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if(autoPlayPending)
         {
            boolean replacedNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() ||
               audioService.isPaused() && !replacedNowPlaying)
            {
               playTrack(0);
            }
         }
         else
            return;
         // Reached after either auto-play attempt, so the default start happens at most once
         // whether or not playback began.
         autoPlayPending = false;
      }
   }

   /**
    * Hands the given playlist to the audio service, keeping the service's current track and
    * playback state when the service is already playing the same playlist.
    */
   private void syncServicePlaylist(final Playlist newPlaylist)
   {
      if(audioService != null && newPlaylist != null)
      {
         final Playlist nowPlayingPlaylist = audioService.getPlaylist();
         if(nowPlayingPlaylist != null)
         {
            Playlist.prepare();
            // At both call sites the playlist field already holds newPlaylist, so this asks
            // whether the service's list differs from the new one; only then is the current track
            // carried over.
            if(!nowPlayingPlaylist.matches((Object)playlist))
            {
               // A service playing some other playlist is left alone: this return skips
               // setPlaylist below.
               if(!nowPlayingPlaylist.isSamePlaylist(newPlaylist))
                  return;
               // Find the currently playing track in the new playlist and make it current
               int nowPlayingIndex = nowPlayingPlaylist.getCurrentIndex();
               // When the old index is -1 or no longer points at the service's current item, the
               // item is searched for in the new list, first as an item and then by URI. For
               // example, a track at index 4 of the old list that sits at index 2 in the new one
               // makes index 2 current.
               if(nowPlayingIndex == -1 ||
                  !AudioItem.areSame(nowPlayingPlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem()))
               {
                  AudioItem nowPlayingItem = audioService.getCurrentItem();
                  if(nowPlayingItem != null)
                  {
                     nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                     if(nowPlayingIndex == -1)
                        nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                  }
                  else
                     nowPlayingIndex = -1;
               }
               // An index that was not found (-1) leaves the new list's own current index
               // unchanged.
               if(newPlaylist.isValidIndex(nowPlayingIndex))
                  newPlaylist.setCurrentIndex(nowPlayingIndex);
            }
            // Copies the service's playback state into the new list so its rows show the right
            // state for the current track.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * When the player service connects, the UI is synced from it, then either the service receives
    * this playlist (when it has none or an empty one) or this screen adopts the service's own list
    * object when both are the same playlist. Pending auto-play runs last, once both the list and
    * the service are known.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName impl, IBinder binder)
      {
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         playerBound = true;
         isProgressDisplayEnabled();
         syncPlayerState();
         if(audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == PlaybackState.Paused)
         {
            if(blinker != null)
               blinker.start();
         }
         if(playlist != null && audioService != null)
         {
            final Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if(nowPlayingPlaylist == null || nowPlayingPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(isCacheStatusEnabled());
            }
            else
            {
               // If playlist is same as what's currently running, use the one already playing
               if(playlist.isSamePlaylist(nowPlayingPlaylist))
               {
                  // Sharing the service's object means index and state changes made by the service
                  // are seen directly by this list and its adapter.
                  playlist = nowPlayingPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(isCacheStatusEnabled());
                  isCacheStatusEnabled();
                  final TrackListAdapter adapter = (TrackListAdapter)(recyclerView.getAdapter());
                  if(adapter != null)
                     adapter.setPlaylist(nowPlayingPlaylist);
               }
            }
            isCacheStatusEnabled();

            // Like refreshPlaylistAdapter, this starts the pending track only when the service is
            // stopped, or paused on a different playlist.
            final boolean canAutoPlay = audioService.isStopped() ||
               (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit track from the launch intent takes precedence over the default track 0;
            // both flags are cleared after one attempt, as in refreshPlaylistAdapter.
            if(autoPlayTrack >= 0)
            {
               if(canAutoPlay)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
               if(canAutoPlay)
                  playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         playerBound = false;
      }
   };

   /**
    * Once the cache service connects, it selects the shared cache data file, passes this screen's
    * own cache file name to mergeAndDelete, and starts a fresh CacheSyncTask. The task's activity
    * field is set before execute because doInBackground reads it first.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName impl, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;

         // Set the data files for the cache manager
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio266449_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio266449.this;
         cacheSyncTask.execute();
         isCacheStatusEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // A disconnect also drops any pending loader callback along with the bound flag.
         pendingLoader = null;
         isCacheStatusEnabled();
      }
   };

   /**
    * Evaluates to "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Reuses one Toast created on first use and shows the new text on it; null or empty text shows
    * nothing.
    */
   private void showToast(String toastText)
   {
      if(toastText != null && toastText.length() > 0)
      {
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null)
         {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /**
    * The mode is written to this list and to the service's list, which can be different objects,
    * then saved under PLAYLIST_MODE, where getPlaylistMode finds it first. A toast appears only
    * for non-empty text.
    */
   private void setShuffleMode(final ShuffleMode playlistMode, final String toastText)
   {
      if(playlist != null)
         playlist.shuffleMode = playlistMode;

      Playlist audioServicePlaylist = null;
      if(audioService != null)
         audioServicePlaylist = audioService.getPlaylist();
      if(audioServicePlaylist != null)
         audioServicePlaylist.shuffleMode = playlistMode;

      // Save the selected shuffle mode in app preferences
      final SharedPreferences prefs = getAppPreferences();
      if(prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * The service applies the mode through its own setter, the local list gets the field, and the
    * choice is stored under REPEAT_MODE in the app preferences.
    */
   private void setRepeatMode(final RepeatMode repeatMode, final String toastText)
   {
      if(audioService != null)
         audioService.setRepeatMode(repeatMode);
      if(playlist != null)
         playlist.repeatMode = repeatMode;

      // Save the selected repeat mode in app preferences
      final SharedPreferences prefs = getAppPreferences();
      if(prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   @Override
   public final void onTrackSelected(final int trackIndex)
   {
      // Negative indexes, such as RecyclerView.NO_POSITION, are ignored so no track change is
      // attempted.
      if(trackIndex < 0)
         return;
      playTrack(trackIndex);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Menu group ids encode the action and item ids carry the row position, which
    * onContextItemSelected decodes: 6 is track info, 1 to 3 are ringtone, notification and alarm,
    * 4 is share. Nothing is added for an invalid position, and the info entry needs an item at
    * that row.
    */
   @Override
   public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
   {
      if(playlist != null && playlist.isValidIndex(position))
      {
         final AudioItem item = playlist.getItem(position);
         if(item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         if(ringtoneAllowed && isPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if(notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if(alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if(shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected boolean isDetailActivity() { return false; }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio266449_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   /**
    * Updates the track title, elapsed time and play/pause buttons from the audio service
    * when it is playing this activity's playlist.
    */
   private void syncPlayerState()
   {
      if(audioService != null && isPlayingThisPlaylist())
      {
         if(audioService.hasTrack())
         {
            // The title is refreshed from the service only while trackTitleView is unset;
            // setStatusText looks the view up, so this runs again only after playTrack or onStop
            // clear the field.
            if(trackTitleView == null)
               setStatusText(audioService.getNowPlayingText());
            final int currentPosition = audioService.getPosition();
            // -1 means the service has no position yet, shown as 0:00.
            if(currentPosition != -1)
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            else
               setCurrentTimeText("0:00");
            // Schedule the next progress update
            if(audioService.isPlaying() && currentTimeView != null)
               currentTimeView.postDelayed(progressRunnable, 1000);
         }
         else
            setCurrentTimeText("0:00");
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The pause button shows only when playing and the service is on this playlist; in every other
    * case the play button shows. Buttons are looked up lazily in case they were not found earlier.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = isPlaying && isPlayingThisPlaylist();

      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private static boolean isExternalStorageMounted()
   {
      boolean mounted = false;
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or absent storage reports
      // other states and gives false.
      if("mounted".equals(state))
         mounted = true;
      return mounted;
   }

   private void setStatusText(final String statusText)
   {
      // The text is stored even when no title view exists yet, so it can be saved with the
      // instance state and shown after recreation.
      Radio266449.this.statusText = statusText;
      if(trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setText(statusText);
   }

   private void setCurrentTimeText(final String timeText)
   {
      if(currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setText(timeText);
   }

   /**
    * Updates the seek bar and the elapsed time once a second while playing.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         if(audioService == null)
            return;
         if(seekBar != null)
         {
            int currentPosition = audioService.getPosition();
            if(currentPosition != -1)
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText("0:00");
            }

            // The runnable reschedules itself only while the service is playing, so a pause or
            // stop ends the once-a-second loop without any explicit cancel.
            if(audioService.isPlaying())
               seekBar.postDelayed(progressRunnable, 1000);
         }
         else
         {
            isProgressDisplayEnabled();
            int currentPosition = audioService.getPosition();
            if(currentPosition != -1)
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            else
               setCurrentTimeText("0:00");

            // Without a seek bar the loop is driven through the time view instead.
            if(audioService.isPlaying())
               currentTimeView.postDelayed(progressRunnable, 1000);
         }
      }
   };

   /**
    * Makes the index current in the local list first, then returns without playing if the adapter
    * has no item there or the service is not connected. Otherwise it hands the list to the service
    * with auto-play off and sends the play action with the index. If the service is not bound yet,
    * the same intent is used to bind, and the UI sync waits for playerConnection.
    */
   private void playTrack(final int trackIndex)
   {
      if(playlist != null)
         playlist.setCurrentIndex(trackIndex);
      AudioItem item = null;
      final TrackListAdapter adapter = (TrackListAdapter)(recyclerView.getAdapter());
      if(adapter != null)
         item = (AudioItem)adapter.getItem(trackIndex);
      if(item == null || audioService == null)
         return;
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.norrera.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      trackTitleView = null;  // Force the title view to be looked up again
      if(!playerBound)
      {
         bindRequested = true;
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
         syncPlayerState();
   }

   @Override
   protected void onToolbarSwatchReady(final int toolbarSwatchToUse, final int toolbarTextToUse)
   {
      // -1 means no swatch colour was found, so the control bar keeps its background; the text
      // colours are applied either way.
      if(toolbarSwatchToUse != -1)
      {
         // Apply the swatch color to the media controls background
         toolbarSwatchColor = toolbarSwatchToUse;
         final LinearLayout mediaLayout = (LinearLayout)findViewById(R.id.music_controls);
         if(mediaLayout != null)
            mediaLayout.setBackgroundColor(toolbarSwatchColor);
      }
      applyToolbarColor(toolbarTextToUse);
   }

   /**
    * -1 asks for the text colour from the toolbar theme; if the theme attribute does not resolve,
    * the previous toolbarTextColor stays. The accent comes from the theme with the text colour as
    * fallback. Play, pause and stop are tinted with SRC_IN, and the title and time texts get the
    * text colour.
    */
   private void applyToolbarColor(int toolbarTextToUse)
   {
      if(toolbarTextToUse == -1)
      {
         int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(themeResId != 0)
         {
            toolbarTextToUse = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
            toolbarTextColor = toolbarTextToUse;
         }
      }
      else
         toolbarTextColor = toolbarTextToUse;

      toolbarAccentColor = toolbarTextColor;
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(themeResId != 0)
         toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeResId), toolbarTextColor);

      // Looked up again as local views rather than through the fields, so the tint applies even
      // before the fields have been filled.
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if(playButton != null)
         playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

      TextView trackTitleView = (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setTextColor(toolbarTextColor);
      TextView currentTimeView = (TextView)findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setTextColor(toolbarTextColor);

      ImageView stopButton = (ImageView)findViewById(R.id.stop);
      if(stopButton != null)
         stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Share becomes a toolbar action when shareMenuVisible is set. The refresh item survives only
    * for playlists that need it, and refreshMenuItem is kept so show and hide of the spinner can
    * reach it; a spinner requested earlier is replayed now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if(shareMenuVisible)
      {
         MenuItem menuItem = menu.findItem(R.id.share);
         if(menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      if(needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Repeat items count as handled only when a playlist exists; shuffle items change the mode but
    * report unhandled, so the base class also sees them through super.onOptionsItemSelected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch(item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.repeat_mode_off:
         {
            if(playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if(playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if(playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.share:
         {
            // Builds the share text from the service's track: listening_to around the now-playing
            // text unless it is empty or the placeholder, then the item's URI when it has one. For
            // example, text "Morning Show" with a URL item gives listening_to("Morning Show")
            // followed by a space and the URI. Without a service track the list's current item is
            // used.
            String nowPlayingText = "";
            if(audioService != null && audioService.hasTrack())
            {
               nowPlayingText = audioService.getNowPlayingText();
               if(nowPlayingText == null || nowPlayingText.length() <= 0 ||
                  nowPlayingText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
               else
                  nowPlayingText = getString(R.string.listening_to, nowPlayingText);
               AudioItem nowPlayingItem = audioService.getCurrentItem();
               if(nowPlayingItem != null && nowPlayingItem.hasUrl())
               {
                  if(nowPlayingText.length() > 0)
                     nowPlayingText += " ";
                  nowPlayingText += nowPlayingItem.uri;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
               nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

            // Nothing usable from either source, so the share names the default station chosen in
            // onCreate.
            if(nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshPlaylistAdapter can restore it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.stop:
         {
            if(audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
         }
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Builds "title (artist, album, date)" and leaves out empty parts, then appends the URI when it
    * is shareable. For example, title "Song", artist "Band" and album "Live" give "Song (Band,
    * Live)". A non-empty result is wrapped in the listening_to string; an empty one stays "".
    */
   private String getNowPlayingText(final AudioItem audioItem)
   {
      String nowPlayingText = "";
      if(audioItem != null)
      {
         // Without a title only the URI is used, and the URI is not appended a second time below.
         if(audioItem.title == null || audioItem.title.length() <= 0)
         {
            if(audioItem.uri != null && audioItem.uri.length() > 0)
               nowPlayingText = audioItem.uri;
         }
         else
         {
            nowPlayingText = audioItem.title;
            String artistName = audioItem.artist;
            String albumName = audioItem.album;
            String dateText = audioItem.year;
            boolean haveArtist = artistName != null && artistName.length() > 0;
            boolean haveAlbum = albumName != null && albumName.length() > 0;
            boolean haveDate = dateText != null && dateText.length() > 0;
            if(haveArtist || haveAlbum || haveDate)
            {
               nowPlayingText += " (";

               if(haveArtist)
               {
                  nowPlayingText += artistName;
                  if(haveAlbum)
                     nowPlayingText += ", " + albumName;
                  if(haveDate)
                     nowPlayingText += ", " + dateText;
               }
               else if(haveAlbum)
               {
                  nowPlayingText += albumName;
                  if(haveDate)
                     nowPlayingText += ", " + dateText;
               }
               else if(haveDate)
                  nowPlayingText += dateText;

               nowPlayingText += ")";
            }
            if(audioItem.hasUrl())
            {
               if(nowPlayingText.length() > 0)
                  nowPlayingText += " ";
               nowPlayingText += audioItem.uri;
            }
         }
      }
      return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
   }

   @Override
   public void onClick(final View v)
   {
      if(v == null)
         return;
      switch(v.getId())
      {
         case R.id.play:
         {
            if(audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Without a playlist the play request asks for index 0.
               intent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
            break;
         }
         case R.id.pause:
         {
            if(audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            break;
         }
         case R.id.stop:
         {
            if(audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
         }
         case R.id.prev:
         {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if(isPlayingThisPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if(playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.next:
         {
            if(isPlayingThisPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if(playlist != null)
            {
               playlist.advance(AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.indicator_shuffle:
         {
            // Toggling reads getPlaylistMode, so the saved preference decides the current state
            // rather than the playlist field.
            if(getPlaylistMode() == ShuffleMode.SEQUENTIAL)
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
         }
         case R.id.indicator_repeat:
         {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
            // the current mode counts as OFF, so the first press selects ONE_TRACK.
            switch(playlist != null ? playlist.repeatMode : RepeatMode.OFF)
            {
               case ALL_TRACKS:
               {
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               case OFF:
               {
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      final int itemId = item.getItemId();
      // -1 is the id of entries not added by onCreateTrackContextMenu, which belong to the base
      // class.
      if(itemId == -1)
         return super.onContextItemSelected(item);
      final int groupId = item.getGroupId();
      if(groupId == 6)
      {
         if(playlist != null)
         {
            final AudioItem audioItem = playlist.getItem(itemId);
            if(audioItem != null)
            {
               trackInfoItem = audioItem;
               // showDialog leads to onPrepareDialog for the progress dialog, which starts the
               // lookup for trackInfoItem.
               showDialog(GETTING_TRACK_INFO_DIALOG);
            }
         }
         return true;
      }
      switch(groupId)
      {
         case 1:
         {
            if(ringtoneAllowed)
            {
               // Without write-settings access the settings screen comes first; on return,
               // onActivityResult continues with the storage permission using the saved values.
               if(canWriteSettings())
                  requestSoundPermission(1, itemId);
               else
                  requestWriteSettings(1, itemId);
            }
            break;
         }
         case 2:
         {
            if(notificationAllowed)
            {
               if(canWriteSettings())
                  requestSoundPermission(2, itemId);
               else
                  requestWriteSettings(2, itemId);
            }
            break;
         }
         case 3:
         {
            if(alarmAllowed)
            {
               if(canWriteSettings())
                  requestSoundPermission(3, itemId);
               else
                  requestWriteSettings(3, itemId);
            }
            break;
         }
         case 4:
         {
            if(shareAllowed)
            {
               Intent intent = null;
               if(playlist != null)
               {
                  final AudioItem audioItem = playlist.getItem(itemId);
                  if(audioItem != null)
                  {
                     String shareText = getNowPlayingText(audioItem);
                     if(shareText.length() == 0)
                        shareText = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if(intent != null)
                  startActivity(intent);
            }
            break;
         }
         case 11:
         {
            if(playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Two separate ids from IdGenerator give the play and load PendingIntents
                  // distinct request codes, so neither replaces the other or an earlier one with
                  // an equal intent.
                  final int requestCode = IdGenerator.next();
                  final Playlist currentPlaylist = playlist;
                  final String title = audioItem.title;
                  // The play request is not sent now: it is wrapped in a PendingIntent and handed
                  // to the cache service with the download, together with a PendingIntent that
                  // loads the saved playlist file.
                  final Intent playIntent = new Intent("com.norrera.audio.action.PLAY", null, this,
                     AudioService.class);
                  playIntent.putExtra("com.norrera.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                  if(currentPlaylist != null)
                     playIntent.putExtra("com.norrera.extra.PLAYLIST_ID", currentPlaylist.id);
                  playIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio266449_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty())
                     playIntent.putExtra("com.norrera.extra.TITLE", title);
                  final Intent loadIntent = Radio266449_PlaylistManager.createLoadIntent(this, "Radio266449_playlist.json");
                  playIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(service != null)
                  {
                     // A connected cache service is called directly; otherwise the service is
                     // started with a DOWNLOAD intent carrying the same URI and play request.
                     if(audioCacheService != null)
                        audioCacheService.startDownload(audioItem.uri, false, true, service);
                     else
                     {
                        final Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }
         case 12:
         {
            if(playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Without a connection the cache service is started with a DOWNLOAD intent with
                  // autoplay off; with one, its download method is called directly.
                  if(audioCacheService == null)
                  {
                     final Intent downloadIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
                  else
                     audioCacheService.download(audioItem.uri);
               }
            }
            break;
         }
         case 13:
         {
            if(playlist != null && audioCacheService != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         }
         case 14:
         case 15:
         {
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case 16:
         {
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for other rows the menu item does nothing.
            if(audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case 17:
         {
            if(audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case 18:
         {
            // For the current track of the active list the service also resets the track itself;
            // for any other row only the stored progress is reset, which needs the cache service.
            // The list is redrawn only when something was reset.
            if(audioService != null && playlist != null)
            {
               boolean listChanged = false;
               if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.resetTrack();
                  if(audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                  listChanged = true;
               }
               else if(audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                  listChanged = true;
               }
               if(listChanged)
               {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         case 19:
         {
            if(playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null)
               {
                  // Without a connection the delete goes through a service intent; otherwise the
                  // cache service deletes the file directly.
                  if(audioCacheService == null)
                  {
                     final Intent deleteIntent = new Intent("com.norrera.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
                  else
                     audioCacheService.deleteCachedFile(audioItem.uri);
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      // Every recognised group reports handled, even when its conditions left nothing to do.
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code used by requestWriteSettings. If access was granted in the settings
      // screen, the storage permission step continues with the saved code and track; otherwise the
      // pending request is dropped.
      if(requestCode == 50)
      {
         if(canWriteSettings())
         {
            if(pendingRequestCode != -1 && pendingSoundType != -1)
               requestSoundPermission(pendingRequestCode, pendingSoundType);
         }
         else
         {
            pendingRequestCode = -1;
            pendingSoundType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
         case 1:
            // An empty results array, as in an interrupted request, counts as a denial like an
            // explicit refusal.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending values are cleared for every request code, including those passed to the base
      // class, so a later result cannot reuse them.
      pendingRequestCode = -1;
      pendingSoundType = -1;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Reads the player type preference, binds the player service once with a START intent, binds
    * the cache service, and registers the three local receivers only if not already registered.
    * audioService keeps the reference from an earlier connection, so on a restart syncPlayerState
    * can act before the new connection arrives.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the player service
      if(!playerBound && !bindRequested)
      {
         // Marked before binding so a second onStart before the connection arrives does not bind
         // again, and onStop unbinds even an incomplete bind.
         bindRequested = true;
         Intent intent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if(!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Register to receive player state changes and ringtone and playlist messages
      if(audioReceiver == null)
      {
         IntentFilter receiverFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
         receiverFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
         receiverFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
         receiverFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
         receiverFilter.addAction("com.norrera.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
      }

      if(ringtoneReceiver == null)
      {
         IntentFilter receiverFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
         receiverFilter.addAction("com.norrera.SetRingtoneService.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
      }

      if(playlistReceiver == null)
      {
         IntentFilter receiverFilter = new IntentFilter("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_LOADED");
         receiverFilter.addAction("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         receiverFilter.addAction("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_SAVED");
         receiverFilter.addAction("com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         receiverFilter.addAction("com.norrera.Radio266449.PlaylistManager.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
      }

      syncPlayerState();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // Expandable lists are saved on leaving the screen, unless the manager is already saving.
      if(playlistExpandable && !Radio266449_PlaylistManager.isSaving(this))
         savePlaylist();

      // Cancelled before unbinding so the task stops at its next isCancelled check instead of
      // working through the whole list after the binding is gone.
      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if(playerBound || bindRequested)
      {
         unbindService(playerConnection);
         playerBound = false;
         bindRequested = false;
      }
      if(cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if(audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // These views are looked up again on next use, so syncPlayerState and the receivers work
      // with the current layout.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      if(playlistExpandable)
         AdManager.refresh();
   }

   /**
    * Cancels an in-flight info lookup, stops the blinking time display and drops the service
    * reference before the base teardown.
    */
   @Override
   public void onDestroy()
   {
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      if(blinker != null)
         blinker.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // An item still being looked up is saved so onCreate can mark the lookup as pending after
      // recreation.
      if(trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      // lastBadHtml is restored in onCreate under the same key.
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live dialog only while it is shown; otherwise the
      // last stored value stays in the field.
      if(showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if(view != null)
         {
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
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo so it is not
    * restored later. Cancelling the progress dialog aborts the lookup.
    */
   @Override
   protected Dialog onCreateDialog(final int id)
   {
      Dialog dialog;
      switch(id)
      {
         case TRACK_INFO_DIALOG:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         }
         case GETTING_TRACK_INFO_DIALOG:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if(trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     // removeDialog discards the managed instance rather than only dismissing it,
                     // so the next showDialog builds a new progress dialog.
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Runs on every showDialog. For the info dialog it fills the fields saved by the lookup. For
    * the progress dialog it starts the lookup: live streams through StreamInfoTask, skipped when
    * isNewHtml says the URI already failed; assets through AssetInfoTask; other items through
    * MetadataFetchTask.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         case TRACK_INFO_DIALOG:
         {
            if(showingTrackInfo && trackInfoView != null)
            {
               final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if(titleView != null)
               {
                  // An empty or missing title shows the track_has_no_title text instead of a blank
                  // line.
                  titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
               }
               showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
               showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
               showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
               showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
               // The scroll position only matters when the description is shown, and it is applied
               // in a posted runnable so the scroll view has been laid out first.
               if(showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                  trackInfoDescription))
               {
                  // Restore the scroll position of a long description
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            break;
         }
         case GETTING_TRACK_INFO_DIALOG:
         {
            if(trackInfoItem != null)
            {
               final AudioItem item = trackInfoItem;
               if(item.type.isLiveStream())
               {
                  if(isNewHtml(item.uri))
                  {
                     trackInfoItem = item;
                     final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.InfoListener()
                     {
                        @Override
                        public void onInfo(final ShoutcastInfo shoutcast)
                        {
                           // A null result or the shared empty info, compared by identity, records
                           // the URI as failed so the next info request for this stream skips the
                           // network.
                           if(shoutcast == null || shoutcast == ShoutcastInfo.empty())
                              lastBadHtml = item.uri;
                           showTrackInfo(item, shoutcast);
                        }

                        @Override
                        public void onError(String html, int code)
                        {
                        }
                     });
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] { item.uri });
                  }
                  else
                     showTrackInfo(item, ShoutcastInfo.empty());
                  break;
               }
               trackInfoItem = item;
               final TrackInfoCallback listener = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo(final TrackInfo info)
                  {
                     // A null info leaves every field null, so the title falls back to the item's
                     // own title and the other sections hide.
                     final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                     trackInfoTask = null;
                     trackInfoItem = null;
                     // The progress dialog is removed before the info dialog is shown, so both are
                     // never open at the same time.
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                     trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                     trackInfoAlbum = album;
                     trackInfoArtist = artist;
                     trackInfoYear = year;
                     // Ordinary tracks have no stream statistics, so an empty string hides the
                     // shoutcast section.
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(TRACK_INFO_DIALOG);
                  }
               };
               if(item.isAsset())
               {
                  final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  trackInfoTask = assetInfoTask;
                  try
                  {
                     String assetName = item.uri;
                     // Asset paths are relative to the playlist's asset folder. For example,
                     // folder "a" and track "b.mp3" open "a/b.mp3". With no playlist yet there
                     // is no folder.
                     String folderName = playlist != null ? playlist.name : null;
                     // Prefix the asset name with the playlist's asset folder, if any
                     if(folderName != null && !"".equals(folderName))
                        assetName = folderName + "/" + assetName;
                     // If openFd throws, the catch below abandons the lookup and removes the
                     // progress dialog through a posted runnable.
                     assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                  }
                  catch(IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if(handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              removeDialog(GETTING_TRACK_INFO_DIALOG);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Not an asset, so read the metadata from the item's URI
                  final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                  trackInfoTask = metadataFetchTask;
                  metadataFetchTask.execute(new String[] { item.uri });
               }
            }
            else
            {
               // Nothing to look up, so just close the progress dialog
               if(handler != null)
               {
                  // Posted rather than called directly, so the dialog is removed after the current
                  // showDialog call has finished.
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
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

   /**
    * Shows or hides one heading/line/text group of the track info dialog.
    * Returns true if the text was set on an existing text view.
    */
   private boolean showTrackInfoSection(final int headingId, final int lineId, final int textId, final String text)
   {
      // trackInfoView must be set, which both callers ensure by checking it before building any
      // section.
      final View heading = trackInfoView.findViewById(headingId);
      final View line = trackInfoView.findViewById(lineId);
      final TextView textView = (TextView)trackInfoView.findViewById(textId);
      // Text present shows heading, divider line and text; empty or null text hides all three. The
      // true result is what tells the caller a description is visible.
      if(text != null && text.length() > 0)
      {
         if(heading != null)
            heading.setVisibility(View.VISIBLE);
         if(line != null)
            line.setVisibility(View.VISIBLE);
         if(textView != null)
         {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            return true;
         }
      }
      else
      {
         if(heading != null)
            heading.setVisibility(View.GONE);
         if(line != null)
            line.setVisibility(View.GONE);
         if(textView != null)
            textView.setVisibility(View.GONE);
      }
      return false;
   }

   /**
    * With stream info the title becomes the item title, a blank line and the current song, for
    * example "Radio A", empty line, "Tune" when the stream reports "Tune". A nonzero status reads
    * as online, followed by the listener counts and bitrate, one per line. Artist, album and year
    * are blanked so their sections hide.
    */
   private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
   {
      String shoutcastText;
      if(shoutcast != null && shoutcast != ShoutcastInfo.empty())
      {
         final String property = System.getProperty("line.separator");
         trackInfoTitle = shoutcast.getSongTitle().length() > 0 ?
            item.title + property + property + shoutcast.getSongTitle() : item.title;
         shoutcastText = getString(shoutcast.status != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline) + property +
            getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners),
               Integer.valueOf(shoutcast.uniqueListeners)) + property +
            getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)) + property +
            getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)) + property +
            getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * May be called from a lookup callback, so the dialog work is posted to the main-thread
    * handler; the task and item are cleared at once so a cancel from the progress dialog finds
    * nothing left to stop.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
   {
      trackInfoTask = null;
      trackInfoItem = null;
      if(handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG);
               setTrackInfo(item, shoutcast);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * App-wide preferences shared under one file name for shuffle and repeat modes, separate from
    * getPreferences, whose file belongs to this activity and holds the list position.
    */
   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences("com.norrera.AudioActivity", MODE_PRIVATE);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The list position is saved on every pause, so a return to this screen reopens at the same
      // row.
      saveListPosition();

      configChanging = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers all receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio266449_activity_title);

      // Inflates the radio controls into the stub; NO_ID keeps the inflated root's own id, and a
      // failed inflation hides the stub.
      ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if(playerControlsStub != null)
      {
         playerControlsStub.setLayoutResource(R.layout.radio_controls);
         playerControlsStub.setInflatedId(View.NO_ID);
         if(playerControlsStub.inflate() == null)
            playerControlsStub.setVisibility(View.GONE);
      }

      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);
      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);
      if(stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if(stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The default station id is looked up once per instance, while the field still holds -1.
      if(defaultColor == -1)
         defaultColor = StationNames.getDefaultStationId(this);

      boolean trackInfoPending = false;
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // A lookup is pending either when the info dialog was showing or when an item was still
         // being looked up; this affects the reload age below.
         trackInfoPending = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(trackInfoItem != null)
            trackInfoPending = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Set after the controls are inflated, so the restored text reaches the title view at
         // once.
         if(statusText != null)
            setStatusText(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean isNotificationLaunch = false;
      Intent launchIntent = getIntent();
      if(launchIntent != null)
      {
         autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         isNotificationLaunch = launchIntent.getBooleanExtra("fromNotification", false);
      }
      // Auto-play applies only to fresh launches that are not from a notification, so recreation
      // after rotation or a return from the notification does not restart playback.
      autoPlayPending = savedInstanceState == null && !isNotificationLaunch;

      // When the manager is not already loading, this decides how the list is created: expandable
      // lists are requested from the manager and arrive through PlaylistManagerReceiver, others
      // are built here from the resource arrays and shown at once.
      if(!Radio266449_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio266449_track_types,
            R.array.Radio266449_track_files);
         if(playlistExpandable)
         {
            needRefreshAction = true;
            // Reload at most once a day, unless track info is being shown
            long maxPlaylistAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
            final Intent intent = new Intent("com.norrera.Radio266449.PlaylistManager.action.LOAD", null,
               this, Radio266449_PlaylistManager.class);
            intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio266449_playlist.json");
            intent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
            startService(intent);
         }
         else
         {
            final PlaylistExpander expander = new PlaylistExpander(this);
            expander.name = "Radio266449/radio_playlist_1";
            final PlaylistExpander tracks = expander.addTracks(this, R.array.Radio266449_track_files,
               R.array.Radio266449_track_titles, R.array.Radio266449_track_descriptions,
               R.array.Radio266449_track_types);
            tracks.autoMode = AutoMode.AUTOMATIC;
            tracks.shuffleMode = getPlaylistMode();
            tracks.repeatMode = RepeatMode.OFF;
            tracks.id = getClass().getName();
            playlist = tracks.build();
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // A load is already running, so its reply will reach the receiver registered in onStart;
         // on a fresh start the flags are worked out again, while on recreation they came from
         // instance state.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio266449_track_types,
               R.array.Radio266449_track_files);
            needRefreshAction = playlistExpandable;
         }
         // If the manager is expanding, the spinner shows now, or once the menu exists.
         if(Radio266449_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Volume keys adjust the music stream while this screen is in front, even when nothing is
      // playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
         lastRotation = display.getRotation();
      // -1 makes applyToolbarColor take the text colour from the toolbar theme until a swatch
      // arrives.
      applyToolbarColor(-1);
   }
}
