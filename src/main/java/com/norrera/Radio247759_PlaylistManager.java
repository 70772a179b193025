/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * file, EXPAND builds a longer playlist from four string-array resources and the loaded playlist's
 * metadata, and SAVE writes the loaded playlist to a file. Each job records its progress through
 * setStatus, which keeps a volatile copy and also persists the enum name to shared preferences, so
 * static helpers such as isLoadingOrExpanding can check it from other components. Results and
 * errors go out as local broadcasts whose actions start with getActionPrefix. The last loaded or
 * expanded playlist sits in a static field, so EXPAND and SAVE need a LOAD or setLoadedPlaylist
 * first. CANCEL is acted on in onStartCommand, before queueing, so it can reach a job already
 * running.
 */
package com.norrera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247759_PlaylistManager extends IntentService {
    /**
     * Assigned on the worker thread but read on the main thread by onStartCommand and onDestroy to
     * cancel a running job, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD after reading and by EXPAND
     * before expanding; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts and by onDestroy;
     * other components read the persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance: LOAD and EXPAND replace it, SAVE and EXPAND read
     * it, and getLoadedPlaylist exposes it.
     */
    private static Playlist loadedPlaylist;

    public Radio247759_PlaylistManager() {
        super("Radio247759_PlaylistManager");
    }

    /**
     * MAX_AGE_MILLISECS is put as a long 0 so getLongExtra in onHandleIntent actually reads it and
     * loadPlaylist skips the age check; an int 0 would be ignored by getLongExtra, which would
     * then use its 24-hour default.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio247759_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Builds a playlist only if the loader neither failed nor was cancelled and the file's
     * timestamp is recent enough. Age is measured from a time taken before the read: with
     * maxAgeMillis 86,400,000 and a timestamp two hours old, age is 7,200,000, so FRESH; a future
     * timestamp gives a negative age, so STALE. A failed or cancelled load sets no status here,
     * and every path but FRESH returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, e.g. action.LOAD becomes
     * com.norrera.Radio247759.PlaylistManager.action.LOAD, and intents are matched on the full
     * string.
     */
    public static String getActionPrefix() {
        return "com.norrera.Radio247759.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on without running LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. During the
     * write the status is SAVING, which keeps onDestroy from marking this loader cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set the status before broadcasting because broadcastError copies it into the STATUS
     * extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value by the
     * time the following broadcast is sent.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.norrera.Radio247759.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failure kinds apart by the STATUS extra; filename and playlist id are added
     * only when non-null, and each caller here passes at most one of them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; persistStatus stores enum names, which valueOf
     * maps back.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.norrera.Radio247759.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultValue.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so a started
        // save can finish; an active expander is cancelled regardless.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before validation so isLoadingOrExpanding reports true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
                // The 86,400,000 ms default is 24 hours and applies only without a long extra of
                // this name; newLoadIntent passes 0.
                final long maxAge = intent.getLongExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: even a successfully loaded playlist is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader reported failure without throwing.
                if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending because LocalBroadcastManager delivers later on the
                        // main thread, where receivers read it through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist fullPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (fullPlaylist != null) {
                    playlistId = fullPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is honoured and
                    // savePlaylist then reports ERROR_SAVING; only an empty filename disables
                    // saving.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fullPlaylist.id);
                        return;
                    } else {
                        if (fullPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(fullPlaylist.id, fullPlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] filesArray = resources.getStringArray(filesResId);
                                    final String[] titlesArray = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    playlistExpander.annotation = fullPlaylist.annotation;
                                    playlistExpander.image = fullPlaylist.image;
                                    playlistExpander.creator = fullPlaylist.creator;
                                    playlistExpander.info = fullPlaylist.info;
                                    expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // expand can be cancelled from onStartCommand while it runs; any partial
                    // result is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(fullPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so later SAVE and EXPAND intents work
                            // on the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread after the broadcast, moving status from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist was loaded, so playlistId is still null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL stops the current job
        // instead of waiting behind it.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // super.onStartCommand still queues this CANCEL intent, and its branch in
            // onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
