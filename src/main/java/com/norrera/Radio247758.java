/*
 * Runs a playlist player screen: it builds or loads a track list, shows it in a RecyclerView and
 * sends play, pause, stop, next and previous requests to a bound AudioService as start intents. A
 * static list is built at once from resource arrays; an expandable one is loaded, expanded and
 * saved by the playlist manager service, and each result arrives as a local broadcast that
 * replaces the playlist field and is pushed to the player and the adapter. Player state comes back
 * through the service binding and through broadcasts, which update the title, time text, seek bar
 * and play/pause buttons. A second bound cache service is checked against the files on disk by a
 * background task. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so callbacks must cope with a null service.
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

public class Radio247758 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(MODE_PRIVATE), which this class uses for the saved list position.
     */
    private static final String PLAYER_PREFERENCES = "com.norrera.AudioActivity";

    /**
     * The list view and its layout manager are created in onCreate. saveListPosition and
     * restoreListPosition read and set the scroll position through layoutManager.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track list the adapter shows. It is replaced as a whole when the playlist manager
     * broadcasts a load or an expansion. onServiceConnected can also swap it for the player's own
     * instance when the two describe the same playlist.
     */
    private Playlist playlist;

    private PendingCallback trackInfoLoader;

    /**
     * True while the track info dialog should be on screen. It is stored in the instance state, so
     * a recreated activity refills the dialog in onPrepareDialog and skips the daily playlist
     * reload in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. The metadata callback or showTrackInfoDialog fills
     * them, and they survive recreation through the instance state. A null or empty value hides
     * that row in onPrepareDialog, except the title, which falls back to the track_has_no_title
     * string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it to true only for
     * an expandable playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item whose action view is swapped for a progress layout while the list
     * expands. It is null before the menu is created and whenever the refresh item has been
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. It
     * decides between the asynchronous load path and the static path in onCreate, whether onStop
     * saves the file, and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * One-shot auto-play requests. autoPlayTrack comes from the launching intent and wins over
     * autoPlayPending, which asks for track 0. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a player uses them up.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Toggled on each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, stored in
     * the instance state, and compared with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;
    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrackAt reads it to
     * decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. Each info callback compares its captured item with
     * this field and drops the result once the field has moved on or been cleared.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. onStart
     * therefore does not bind twice, and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    private int swatchColor;
    /**
     * Created with the activity, so it posts to the main thread. The info callbacks use it to
     * remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast is reused, so a new message replaces the text of the one already shown
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    /**
     * Remembers the text handed to the stream info error callback for codes -1 and -3.
     * hasNewTrackInfo skips a new stream lookup when its argument equals this value. It is saved
     * in the instance state.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Shared helper that isParentReachable asks with the theme name "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Background pass that checks the cache service's records against the files on disk and
     * against the player's current state. It returns whether any record changed, so the list can
     * be redrawn. The activity field must be set before execute. With no player only the file
     * checks run; with a player the pass also starts queued downloads and corrects playing,
     * streaming and paused states.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247758 activity;

        /**
         * Walks every playlist row and stops early when the task is cancelled. It only touches
         * urls the cache service already holds.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // returns false and no redraw happens.
            if (playlist != null && activity.audioCacheService != null) {
                AudioItem playingItem;
                // Both preferences are read once per pass. With caching off, every existence check
                // below stays false, so any record marked downloaded is cleared.
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                // No player is bound, so no row can be playing; only the downloaded flags are
                // checked against the files.
                if (activity.audioService == null) {
                    int c = playlist.size();
                    AudioItem item;
                    int i;
                    for (i = 0; i < c; i++) {
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as downloaded whose file is missing is
                                // downgraded. For example, fileName "" leaves exists false, which
                                // leads to setItemDownloaded(url, false) and a redraw.
                                if (cacheItem.downloaded) {
                                    // double check that cached file actually exists
                                    boolean exists = false;
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                        activity.audioCacheService.setItemStatus(url, state);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean sameTrack;
                    // If the screen's playlist differs from the player's, no row can be the
                    // playing one. An empty item then stands in for the player's item, so isSameAs
                    // stays false for every row.
                    boolean sameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (sameList)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    int c = playlist.size();
                    AudioItem item;
                    int i;
                    for (i = 0; i < c; i++) {
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            // Computed for every row. It only means "this row is playing" when
                            // sameList is also true.
                            sameTrack = item.isSameAs(playingItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // double check that cached file actually exists
                                    boolean exists = false;
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                        activity.audioCacheService.setItemStatus(url, state);
                                    }
                                    needUpdate = true;
                                }

                                // A queued record is downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    final boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
                                    if (downloadable)
                                        activity.audioCacheService.download(item.uri);
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A record that claims playback for a row the player is not on
                                    // is set back to STOPPED.
                                    boolean playing = sameList && sameTrack;
                                    if (!playing) {
                                        CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                                        activity.audioCacheService.setItemStatus(url, state);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // For the row the player is on, the live state is recorded: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Any other player
                            // state, such as stopped, leaves the record as it is.
                            if (sameList && sameTrack) {
                                CacheItem.CacheState state = null;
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
                                    activity.audioCacheService.setItemStatus(url, state);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result, and onPostExecute casts it back.
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled pass, or one with no changes, does not redraw the
         * list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the player. On connect it stores the service, syncs the UI, shares the
     * playlist and then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. get() may return null, so every later
            // step checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first. The blink rule below then covers a
            // player that was already paused before this screen bound to it.
            updatePlaybackState();
            if (audioService != null) {
                // Same rule as the Paused branch of AudioServiceReceiver: a paused player starts
                // the blinker, so the time blinks while paused.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Hand our track list to the service, or adopt the service's copy of the same playlist.
            if (playlist != null && audioService != null) {
                // Three cases follow. If the player has no playlist or an empty one, it gets this
                // screen's list. If it has the same playlist, this screen adopts the player's
                // instance, so the current index and state agree, and the adapter is pointed at
                // it. A different non-empty playlist is left alone.
                final Playlist priorPlaylist = audioService.getPlaylist();
                if (priorPlaylist == null || priorPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(priorPlaylist)) {
                    playlist = priorPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(priorPlaylist);
                    }
                }
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. Playing gives false, and so does paused on the same list. After the
                // adoption above, a paused player on the same playlist therefore never restarts.
                final boolean canAutoPlay =
                        audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track wins over the generic request. Both flags are cleared even
                // when canAutoPlay is false, so auto-play is tried at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here. onStop reads it, together with
            // serviceBindRequested, to decide whether to unbind.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. Once connected, it selects the shared cache file and starts
     * a CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and mergeAndDelete is then called with this
            // screen's own cache file name. The sync task starts after both calls, so it works on
            // the merged records.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio247758_cache.dat");
            // A new task is made on each connection. The field lets onStop cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247758.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, so the elapsed time blinks while playback is
     * paused. The Playing, Stopped and Preparing handlers stop it and force the view back to
     * VISIBLE, so the text is never left hidden.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself once a second while the player reports playing and stops as soon as it
     * does not. It posts through the seek bar when one exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                final int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the player has none. The time then shows "0:00", and
                    // the seek bar is given -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item, for example title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A current item also gets its url appended after a space. With no
     * title the url alone is used. A non-empty result goes through R.string.listening_to; an empty
     * one, also when item is null, is returned as "" instead.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = itemTitle;
                // The parts in brackets are joined with ", " and missing ones are skipped. For
                // example, album "B" and year "2000" with no artist give "Song (B, 2000)", and
                // year alone gives "Song (2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The uri is added only when hasUrl() is true and is separated by one space, so
                // title "Song" with uri "u" gives "Song u".
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
                else
                    nowPlaying = "";
            }
        }
        // An empty result stays empty instead of being wrapped. This lets both share paths fall
        // back to the station name.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Station id used for the fallback share text. onCreate fills it with the default station id
     * while it is still -1.
     */
    int shareSourceId = -1;
    /**
     * The media action and the track position waiting on a permission; -1 means none. Every
     * refusal, cancel or completed action resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private View trackInfoView;
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Before API 23, write-settings access comes with the install, so the check passes. From API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then given
     * each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If the theme attribute cannot be
     * resolved, themeColor keeps its previous value. The play, pause and stop icons and the title
     * and time texts are then tinted with themeColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
                themeColor = color;
            }
        } else
            themeColor = color;

        // The accent color starts as themeColor and is replaced by the theme's accent when the
        // toolbar theme resolves. themeColor is passed in as the fallback.
        accentColor = themeColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. If
     * access is now granted, the saved action goes on to the storage step; otherwise it is
     * dropped. Other codes go straight to super.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    handleStoragePermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First stage of setting a sound. The action is stored before the dialog because its outcome
     * returns later through onActivityResult. A negative answer or a cancel drops it.
     */
    private void handleWriteSettingsPermission(final int requestCode,
                                               final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "package:" uri opens the system write-settings page for this
                                // application id, and the result comes back with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norrera"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Second stage. If storage write access is granted, the action runs at once and pending state
     * is cleared. Otherwise the rationale dialog is shown, or the permission is requested
     * directly, and onRequestPermissionsResult finishes the job using pendingItemId. The RC_ code
     * doubles as the permission request code.
     */
    private void handleStoragePermission(final int requestCode,
                                         final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the pendingRequestCode field as it stands when
                                        // the button is pressed, which is the code stored at the
                                        // top of this method.
                                        ActivityCompat.requestPermissions(Radio247758.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted, perform setting action
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type. Any other code performs
                // nothing but still clears the pending state below.
                case RC_SET_RINGTONE:
                    setAsMedia(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION:
                    setAsMedia(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM:
                    setAsMedia(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Builds a two-button alert. The same click listener serves both buttons and tells them apart
     * by the which argument. The cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The mode is written to this screen's list and to the player's list, which may be a different
     * object. It is then stored by enum name, so getCurrentShuffleMode can read it back with
     * valueOf. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null)
            pl.shuffleMode = mode;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The player gets the mode through setRepeatMode rather than by a field write. The mode is
     * then stored by enum name under REPEAT_MODE, like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes for the three media actions. They serve as permission request codes and as the
     * cases in handleStoragePermission and onRequestPermissionsResult, so they must stay distinct
     * from each other and from 50.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION = 2;
    private static final int RC_SET_ALARM = 3;

    /**
     * The view is looked up lazily, so calls made before the layout has this view are ignored.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Moves the playlist's index first, then continues only if the adapter yields an item at that
     * position and a player exists. The player receives this playlist and a play intent carrying
     * the index as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The adapter is read from playlistView without a null check on the view itself, so this
        // must run after onCreate has set it.
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio247758.this, audioService.getClass());
            intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackState fetch the
            // now-playing text again, because it sets the title only when this reference is null.
            trackTitleView = null;
            // If the player is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the UI. Otherwise the refresh happens right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    // Hands the newly loaded playlist to the player, keeping the player's current track
    // when the player is running another version of the same playlist.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When the player's list already matches this screen's list, the index carry-over
                // is skipped and only the playback state is copied. Otherwise the work continues
                // only if the new list is another version of the player's; an unrelated list
                // returns without touching the player.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The player's index is trusted only while it still points at the item the
                    // player is on. Otherwise the item is looked up in the new list, first by
                    // identity and then by uri. For example, the player on uri u at old index 4,
                    // with u at index 2 in the new list, gives current index 2. An index of -1
                    // leaves the new list's index alone.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the player's state, so row indicators and
                // saveListPosition report it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the playlist; not
     * loaded starts an expansion; an expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // check to see if the player is running the current playlist
                final boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // isPlaying above is computed before the playlist field is replaced. It is true
                // when the player has no playlist or its playlist matches the old list, meaning
                // the player should follow the new one. Repeat is reset to OFF on every load, and
                // shuffle comes from the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio247758_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter refresh, so the current index the rows show
                    // already reflects the player's track.
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    // Next, save this playlist in our private storage.
                    savePlaylistFile();

                    // Only when the player was following the old list does it get the new list
                    // here.
                    if (isPlaying) {
                        // Switch the audio service to play the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load, the UI is resynced and, if the player is paused on this list,
                    // the blinker starts, following the same rule as onServiceConnected.
                    updatePlaybackState();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't find the playlist on device, need to make one.
                expandPlaylist();
            } else if ("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check to see if the player is running the current playlist
                final boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio247758_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        // Switch the audio service to play the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Our private playlist file is good
            } else if ("com.norrera.Radio247758.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // we got an error while expanding
                            hideRefreshAction();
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

    /**
     * Turns player broadcasts into UI updates. All of them are ignored while the player is on
     * another playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingPlaylist is false as long as no player is bound, so broadcasts that arrive
            // before binding completes are dropped.
            boolean isPlaying = isPlayingPlaylist();
            if (!isPlaying) {
                // Listen only to broadcasts from the player instance we are using.
                return;
            }
            if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.norrera.extra.STATE");
                final int playerType = intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, since valueOf converts
                // it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused means we are NOT playing.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is cleared, unless it already shows the no_track
                        // message, which is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing a track indicates playback.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row play indicators follow the
                // player.
                RecyclerView recyclerView = playlistView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = "";
                final String nowPlayingText = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    newText = nowPlayingText;
                    // A non-empty text is blanked while the player is stopped and the current
                    // title is something other than no_track. If the title already reads no_track,
                    // the new text is shown. An empty or missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.norrera.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norrera.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * statusText is updated even when no view is found, so the text still reaches the instance
     * state and the later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws, so callers may
     * only pass the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Installs a playlist built here without tracks (name, modes, and the class name as id) as the
     * manager's current playlist. It then asks the manager service to fill it from the four
     * resource arrays and save it to the JSON file. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norrera.Radio247758.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio247758_PlaylistManager.class);

        // The expander takes the same name and modes as the static path in onCreate, so both paths
        // produce playlists with matching identity fields.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio247758/radio_playlist_2";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247758_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247758_track_files);
        intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247758_track_titles);
        intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247758_track_descriptions);
        intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247758_track_types);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247758_playlist.json");
        intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * scroll position. It also consumes a pending auto-play once both a playlist and a player are
     * present, following the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio247758);
            playlistView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs even when the list is null, so the saved scroll index is applied to whatever the
        // adapter holds.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean same = false;
            final boolean autoPlay;
            if (autoPlayTrack >= 0) {
                final Playlist priorPlaylist = audioService.getPlaylist();
                same = playlist.isSamePlaylist(priorPlaylist);
                // This is stopped, or paused on a different playlist. For example, a player paused
                // on this same list gives false and is not restarted.
                autoPlay =
                        audioService.isStopped() || audioService.isPaused() && !same;
                if (autoPlay)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist priorPlaylist = audioService.getPlaylist();
                same = playlist.isSamePlaylist(priorPlaylist);
                autoPlay =
                        audioService.isStopped() || audioService.isPaused() && !same;
                if (autoPlay) {
                    playTrackAt(0);
                }
            } else
                return;
            // Reached only after one of the two requests was handled, so autoPlayPending is
            // cleared in both cases. With no request the method returned above, before this line.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, then this screen's playlist, then the player, and
     * SEQUENTIAL last. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the index of the first fully visible row, or 0 when none is fully visible. With a
     * playlist present, it also saves the playback state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private boolean retainingInstance;

    /**
     * The player counts as this screen's only when both exist and isSamePlaylist agrees. The
     * receivers, buttons and UI refresh all use this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    private boolean alarmMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device with
     * no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony for ringtones. The first failure shows a long toast and stops.
     */
    private void setAsMedia(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist list = playlist;
        AudioItem item = null;
        if (list != null) {
            if (list.isValidIndex(position)) {
                item = list.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist name as folder and
                        // the sound type. Its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", list.name);
                        intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts playback at that
     * row.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0)
            return;
        playTrackAt(position);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Set when the player binds and set to null in onDestroy. Every use checks it for null first.
     */
    private AudioService audioService;

    private final static int ITEM_NONE = -1;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group and reads the track
     * position from the item id.
     */
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;

    private final static int GROUP_DOWNLOAD = 11;
    private final static int GROUP_DOWNLOAD_QUEUE = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_GOTO_TRACK = 14;
    private final static int GROUP_RADIO_PLAY = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET_PROGRESS = 18;
    private final static int GROUP_REMOVE_DOWNLOAD = 19;

    private boolean shareActionEnabled = true;

    /**
     * Inflates the control panel, wires the buttons, sets up the list and restores saved UI state.
     * It then picks the playlist source: an expandable list is loaded by the manager and arrives
     * by broadcast, while a static list is built here. Services and receivers are connected later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247758_activity_title);

        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated panel keeps the id from its own layout.
            panelStub.setInflatedId(-1);
            View panelView = panelStub.inflate();
            if (panelView == null) {
                // remove the stub if we couldn't inflate
                panelStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls below assume the view exists.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 marks an id that has not been chosen yet; a restored or earlier value is kept.
        if (shareSourceId == -1)
            shareSourceId = StationNames.getDefaultStationId(this);

        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState. A pending track or a
        // shown dialog marks an info fetch in progress.
        if (savedInstanceState != null) {
            // restore variables from savedInstanceState
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra, which means no explicit
            // track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // get flag that tells us this activity was started via notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 plays automatically only on a fresh start that did not come from a notification.
        // Recreations and notification taps leave the current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, this screen starts the work itself. When it is busy, this may
        // be a reconnect, and the playlist arrives by broadcast.
        if (!Radio247758_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247758_track_types,
                    R.array.Radio247758_track_files);

            if (playlistExpandable) {
                // We are using an expandable playlist.
                // Try to load the stored playlist file.
                needRefreshAction = true;

                // Reload the playlist if it's older than 1 day, unless track info is being restored.
                long maxPlaylistAge = !showingTrackInfo && !gettingTrackInfo ? 86400000 : 0;
                // The manager loads the saved JSON file and reports PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
                Intent i = new Intent("com.norrera.Radio247758.PlaylistManager.action.LOAD", null, this, Radio247758_PlaylistManager.class);
                i.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247758_playlist.json");
                i.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

                startService(i);
            } else {
                // We are using a static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static list is built synchronously from the four resource arrays and shown at
                // once.
                expander.name = "Radio247758/radio_playlist_2";
                expander = expander.addTracks(this,
                        R.array.Radio247758_track_files,
                        R.array.Radio247758_track_titles,
                        R.array.Radio247758_track_descriptions,
                        R.array.Radio247758_track_types);
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already doing something,
            // we may be reconnecting.
            if (savedInstanceState == null) {
                // Reset this flag, since we are starting from scratch.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247758_track_types,
                        R.array.Radio247758_track_files);
                // On a fresh start, the refresh item is kept only for an expandable playlist.
                // Otherwise the restored flags stay as they are.
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running shows the spinner again, or queues it until the
            // menu exists.
            if (Radio247758_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads once the content view has been set
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        int rotation;
        // Reads the current display rotation into displayRotation when a display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 applies the toolbar theme's text color until the swatch callback supplies a real one.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the panel background as it is, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }
        applyColorTheme(textColor);
    }

    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // we will handle the color change ourselves
    }

    /**
     * Acts only when the player runs this screen's playlist. The title is set only while
     * trackTitleView is null, which is the case after playTrackAt or onStop cleared it. The
     * once-a-second progressUpdater starts while playing.
     */
    private void updatePlaybackState() {
        // Refresh the time display and the play/pause buttons
        final int position;
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylistFile() {

        Intent intent = new Intent("com.norrera.Radio247758.PlaylistManager.action.SAVE", null, this, Radio247758_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247758_playlist.json");

        // The manager reads the playlist through its static current-playlist slot, so the slot is
        // set before the save intent is sent.
        Radio247758_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Pause shows only when playing and the player runs this screen's playlist; otherwise play
     * shows. Exactly one of the two is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playing2 = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing2 ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pause and stop go to the player whichever playlist it is on. Next and previous move the
     * player only when it is on this screen's list; otherwise they move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio247758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio247758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                // With the player on another list, the local index moves and the rows redraw, so a
                // later play starts from the new row.
                if (isPlayingPlaylist()) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getNextAction(),
                                null, Radio247758.this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Radio247758.this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Radio247758.this, audioService.getClass());
                    // Play starts this screen's current index, or 0 when there is no playlist. The
                    // player also receives the list itself.
                    intent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247758_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlaying = "";

                String shareText = "";
                AudioItem currentItem = null;
                // The player's now-playing text is preferred, skipping no_track, with the current
                // item's uri appended. For example, name "Song" and uri "u" give
                // listening_to("Song") followed by " u". Otherwise the text is built from this
                // list's current item, and finally from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, name);
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                    shareText = nowPlaying;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                // An empty text, from no track or no usable fields, falls back to the station name
                // for shareSourceId.
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            StationNames.getStationName(Radio247758.this, shareSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio247758.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // Finding the refresh item lets a queued spinner request made before the menu existed take
        // effect now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu exists, the request is only remembered; onCreateOptionsMenu calls this again
     * once the item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null)
            startProgressWhenReady = true;
        else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears any queued request, so a later menu creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels an info fetch, stops the blinker and drops the player reference. Unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinker != null)
            blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved here, so restoreListPosition finds it after returning or after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Sets retainingInstance to true; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id carries the playlist position and the group id carries the action. An invalid
     * position adds no items.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int playlistPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(playlistPosition)) {
                AudioItem item = playlist.getItem(playlistPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO,
                            playlistPosition, 0,
                            R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also needs telephony; the other entries depend only on their
                // flags.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONE,
                            playlistPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION_SOUND,
                            playlistPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                    menu.add(GROUP_ALARM_SOUND,
                            playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE,
                            playlistPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A position equal to ITEM_NONE marks a menu item not built from a playlist row, and it
        // goes to super.
        final int position = item.getItemId();
        if (position == ITEM_NONE) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;

        Intent startIntent;

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item first matters: showing the progress dialog runs
                        // onPrepareDialog, which starts the fetch for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    String text = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, StationNames.getStationName(Radio247758.this, shareSourceId));
                            text = nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(RC_SET_RINGTONE, position);
                    } else {
                        handleStoragePermission(RC_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(RC_SET_NOTIFICATION, position);
                    } else {
                        handleStoragePermission(RC_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(RC_SET_ALARM, position);
                    } else {
                        handleStoragePermission(RC_SET_ALARM, position);
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Two separate request ids keep the two PendingIntents from matching each
                        // other. The play intent carries the track index, playlist id and manager
                        // prefix, plus a pending load intent for the playlist file.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent alarmIntent = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
                        alarmIntent.putExtra("com.norrera.extra.TRACK_INDEX", position);
                        alarmIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            alarmIntent.putExtra("com.norrera.extra.PLAYLIST_ID", pl.id);
                        }
                        alarmIntent.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio247758_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            alarmIntent.putExtra("com.norrera.extra.TITLE", title);

                        Intent loaderIntent = Radio247758_PlaylistManager.createLoadIntent(this, "Radio247758_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0);
                        alarmIntent.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent alarmPendingIntent = PendingIntent.getService(this, requestId, alarmIntent, 0);

                        if (alarmPendingIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent carrying the same pending intent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, alarmPendingIntent);
                            } else {
                                startIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.norrera.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.norrera.extra.AUTOPLAY_INTENT", alarmPendingIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_QUEUE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            startIntent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.norrera.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_GOTO_TRACK:
            case GROUP_RADIO_PLAY:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop apply only when the player runs this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Resetting the player's current track also zeroes its stored progress. For any other
            // row only the cache progress is zeroed, and only when the cache service is bound.
            case GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletion goes through the bound cache service when available, otherwise through a
            // DELETE start intent.
            case GROUP_REMOVE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            startIntent = new Intent("com.norrera.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * DIALOG_TRACK_INFO inflates a fresh info view, and both closing paths clear showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel also cancels the
     * fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio247758.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio247758.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // removeDialog is used instead of dismiss, so the next show recreates the dialog and
            // onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel the ongoing trackInfoTask
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every show. For the info dialog it fills the title and shows or hides each labelled
     * row. For the progress dialog it starts the info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the row.
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View lineHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineHeading != null)
                            lineHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineHeading != null)
                            lineHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; before that there is nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // A live stream gets a stream status lookup, unless its uri equals the remembered
            // error text, in which case an empty info dialog opens. An asset has its tags read
            // from the asset file, and any other item has its metadata fetched from its uri.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        // A uri equal to lastTrackInfoHtml skips the network lookup and goes
                        // straight to the title-only dialog.
                        if (hasNewTrackInfo(pendingTrack.uri)) {
                            final AudioItem item = pendingTrack;
                            StreamInfoTask.InfoListener taskAdapter;
                            StreamInfoTask task;
                            taskAdapter = new StreamInfoTask.InfoListener() {
                                @Override
                                public final void onInfo(ShoutcastInfo info) {
                                    // Ignores results for an item that is no longer pending, such
                                    // as after a cancel or a newer request.
                                    if (!(item != pendingTrack || item == null || pendingTrack == null)) {
                                        ShoutcastInfo streamInfo = null;
                                        if (info instanceof ShoutcastInfo)
                                            streamInfo = (ShoutcastInfo) info;
                                        if (streamInfo == null)
                                            streamInfo = ShoutcastInfo.empty();
                                        showTrackInfoDialog(item, streamInfo);
                                    }
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // An unreadable or foreign status page is not fetched again.
                                    if (code == -1 || code == -3)
                                        lastTrackInfoHtml = html;
                                }
                            };
                            task = new StreamInfoTask(taskAdapter);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingTrack.uri});
                        } else {
                            showTrackInfoDialog(pendingTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrack;
                        TrackInfoCallback taskAdapter = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (item != pendingTrack || item == null || pendingTrack == null) {
                                } else {
                                    String title = null;
                                    String album = null;
                                    String year = null;
                                    String artist = null;

                                    // A null result only closes the progress dialog; no info
                                    // dialog opens.
                                    boolean dismiss = true;
                                    if (info == null) {
                                        dismiss = true;
                                    } else if (info instanceof TrackInfo) {
                                        TrackInfo metadata = info;

                                        title = metadata.title;
                                        artist = metadata.artist;
                                        album = metadata.album;
                                        year = metadata.year;

                                        dismiss = false;
                                    } else {
                                        dismiss = true;
                                    }

                                    // Pending state is cleared before the dialog is removed, so a
                                    // late second callback fails the stale check.
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    // Removing the dialog is posted to the main thread through
                                    // handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio247758.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });

                                    // Returns only after the progress dialog has been scheduled
                                    // for removal, so no path leaves it on screen.
                                    if (dismiss) {
                                        return;
                                    }

                                    Radio247758.this.trackInfoTitle = title;
                                    Radio247758.this.trackInfoArtist = artist;
                                    Radio247758.this.trackInfoAlbum = album;
                                    Radio247758.this.trackInfoYear = year;
                                    Radio247758.this.trackInfoDescription = item.description;
                                    Radio247758.this.trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor opened under the
                        // playlist's folder.
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskAdapter);
                            trackInfoTask = task;
                            try {
                                String track = pendingTrack.uri;
                                String folder = playlist != null ? playlist.name : null;
                                String assetPath;
                                // With no folder name the uri is used as is. For example, folder
                                // "f" and track "a.mp3" give "f/a.mp3".
                                if (folder == null || "".equals(folder))
                                    assetPath = track;
                                else
                                    assetPath = folder + "/" + track;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(taskAdapter);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingTrack.uri});
                        }
                    }
                } else {
                    // Showing the progress dialog with nothing pending removes it again right
                    // away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending state, then on the main thread replaces the progress dialog with the info
     * dialog. Artist, album and year are emptied because a stream lookup has no tags.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio247758.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An info object that is null or the same reference as ShoutcastInfo.empty()
                    // shows only the item title.
                    if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
                        Radio247758.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title goes after two line breaks. For example, item "Station"
                        // and song "Tune" give "Station", a blank line, then "Tune".
                        String br = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + streamInfo.getSongTitle();
                        } else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online. The five status lines are the status,
                        // current with unique listeners, peak, max and bitrate.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + br
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for the remembered text; any other value returns true, and the
     * caller then fetches.
     */
    private boolean hasNewTrackInfo(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    /**
     * Ads are refreshed on restart only when the list is expandable.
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
     * Each key written here is read back in onCreate. The pending track is stored only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the last stored value is kept in the field.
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services, unregisters all three receivers and drops cached views. onStart sets
     * all of this up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // We're using an expandable playlist, so we need to save changes.
            if (!Radio247758_PlaylistManager.isSaving(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is only requested is still unbound, so a connection still in progress does
        // not outlive the activity's visible period.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheBound holds the value bindService returned in onStart, so unbinding happens only
        // for a bind that was accepted.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes the next lookups find them again, and makes
        // updatePlaybackState set the title once more.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds the player with its START action, creating the service if needed. It binds the cache
     * service, registers each receiver once, and then refreshes the playback UI from whatever
     * player is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind already in progress is not issued twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.norrera.audio.action.START", null, Radio247758.this, AudioService.class);
            intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the bind was accepted. cacheBound is set before the
        // connection callback and is later read by onStop.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop sets it
        // back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norrera.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norrera.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norrera.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.norrera.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norrera.Radio247758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norrera.Radio247758.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs with the current service state; on a first start nothing may be bound yet, and
        // onServiceConnected performs the same refresh later.
        updatePlaybackState();
    }

    /**
     * Uses pendingItemId saved by handleStoragePermission as the track position. A denied or empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including codes passed on to super.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

}
