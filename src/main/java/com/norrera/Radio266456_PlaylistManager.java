/*
 * Runs as an IntentService that loads, expands and saves a playlist one request at a time on a
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers such as isLoading
 * can query progress from other components without binding to the service. The loaded or expanded
 * playlist is kept in a static field shared across service instances, and EXPAND and SAVE read
 * that field, so a LOAD or setCurrentPlaylist must supply a playlist before either has anything to
 * work on. CANCEL is caught in onStartCommand on the main thread, which flags the running loader
 * or expander and stops the service.
 */
package com.norrera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio266456_PlaylistManager extends IntentService {

    /**
     * The first four actions are requests that onHandleIntent accepts; the rest are local
     * broadcasts this service sends, all under the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.norrera.Radio266456.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norrera.Radio266456.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norrera.Radio266456.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norrera.Radio266456.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED = "com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.norrera.Radio266456.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.norrera.Radio266456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The extra keys use a different prefix from the actions, so getActionPrefix does not cover
     * them.
     */
    private static final String EXTRA_FILENAME = "com.norrera.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norrera.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norrera.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norrera.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norrera.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrored to SharedPreferences by setStatus; broadcastError and the not-loaded broadcast send
     * whatever value this holds at the moment they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel the loader and expander on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared here, so any later request handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static and shared by every instance; replaced after a successful load or expand, and read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a Radio266456_PlaylistManager.
     */
    public Radio266456_PlaylistManager() {
        super("Radio266456_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio266456_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero fails loadPlaylist's maxAgeMillisecs > 0 test, so no staleness check is done; an
        // intent without this extra would get DateUtils.DAY_IN_MILLIS from onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found a stale file
     * or hit an I/O error. Only the stale, fresh, not-found and I/O cases set a status; a
     * cancelled or failed load leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the load starts, so the file's age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Loading was cancelled or stopped
                playlist = null;
            } else {
                // Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp two days old,
                // the age is 172,800,000, which is above the limit, so the file is STALE. A
                // timestamp in the future gives a negative age and is also stale.
                long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Playlist file is stale
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    /**
     * Returns the prefix used for this service's actions and broadcasts.
     *
     * @return string prefix
     */
    public static String getActionPrefix() {
        return "com.norrera.Radio266456.PlaylistManager.";
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it moves from SAVING to SAVED and broadcasts the filename, or falls
     * back to ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any earlier one in the shared field, so a later CANCEL or
        // onDestroy acts on it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio266456_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the status field's current name, so callers must call setStatus before this to report
     * the right outcome. A null filename or ID is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio266456_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio266456_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(Radio266456_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String statusKey,
                               PlaylistStatus status) {
        // Uses the same preferences file and the key "STATUS" that readStatus reads.
        SharedPreferences sp = this.getSharedPreferences(
                "com.norrera.Radio266456.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously on the calling thread, so a readStatus that runs
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Checks whether the playlist file is currently being loaded in the service.
     *
     * @return boolean
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too, so callers wait for both phases.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet. A stored name must match a
        // PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.norrera.Radio266456.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Checks whether the playlist file is currently being saved by the service.
     *
     * @return boolean
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, so during an expand both isLoading and isSaving
        // return true.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish its write. Otherwise a running
        // or pending loader is marked CANCELLED by setting its state directly, and a running or
        // pending expander is cancelled through its own method.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }
        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. Each branch sets a
        // starting status, does its work, then sets the final status and sends exactly one outcome
        // broadcast; a save after an expand adds the saving broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A LOAD intent without a max-age extra is checked against one day; createLoadIntent
            // passes zero to turn the check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load returns because a CANCEL arriving mid-load only flags the
            // loader; any cancel signal wins over the load result.
            if (this.cancelled
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Sent for stale, missing, unreadable or failed loads; the status extra tells
                // receivers which of these occurred.
                Intent bcintMsg = new Intent();
                bcintMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                bcintMsg.addCategory(Intent.CATEGORY_DEFAULT);
                bcintMsg.putExtra(Radio266456_PlaylistManager.EXTRA_STATUS, this.status.name());
                bcintMsg.putExtra(Radio266456_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcintMsg);
                return;
            } else {
                if (playlist != null) {
                    Intent bcintMsg = new Intent();
                    bcintMsg.setAction(ACTION_PLAYLIST_LOADED);
                    bcintMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    bcintMsg.putExtra(Radio266456_PlaylistManager.EXTRA_FILENAME, filename);
                    bcintMsg.putExtra(Radio266456_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcintMsg);
                }
                return;
            }
        }
        if (ACTION_EXPAND.equals(action)) {
            // The shared playlist is read, not one from the intent, so a playlist must already be
            // loaded or set.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistID = playlist.id;
            // Each resource ID defaults to 0 when absent. Resources.getStringArray throws
            // NotFoundException for an unknown ID, so callers must supply all four arrays.
            final int filesresID = intent.getIntExtra(
                    Radio266456_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(
                    Radio266456_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(
                    Radio266456_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(
                    Radio266456_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(
                    Radio266456_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes the empty-string test, so a null filename together with the
            // save flag still reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(
                    Radio266456_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            // A CANCEL received before this point stops the expand before any resources are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The expander starts from the current playlist's id and name, and the lines
                    // below copy over its annotation, creator, info and image before the track
                    // arrays are applied.
                    this.expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                    if (expander != null) {
                        String[] filenames = res.getStringArray(filesresID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.annotation = playlist.annotation;
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.info = playlist.info;
                        playlistExpander.image = playlist.image;
                        expandedPlaylist = playlistExpander
                                .expand(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                .build();
                    }
                }
            }
            // A cancel arriving while expanding is checked before the result is used, so a
            // cancelled expand never replaces the shared playlist.
            if (this.expander != null
                    && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent bcintMsg = new Intent();
                        bcintMsg.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcintMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast and
                        // before any save, so a later SAVE intent writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        bcintMsg.putExtra(
                                Radio266456_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcintMsg);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread right after expanding, so its
                        // status and broadcast follow EXPANDED.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success; this earlier call makes the status SAVING
            // before the filename is checked.
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    Radio266456_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(getCurrentPlaylist(), filename);
        }
        if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand() below.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // If it's a cancel intent, signal that the service should be cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so it can reach a request
                // already running on the worker thread; the volatile flag makes the change visible
                // there.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation for any
                // loader or expander still running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startID);
    }

}
