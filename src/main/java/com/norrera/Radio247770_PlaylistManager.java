/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every status change is written to
 * private SharedPreferences under "STATUS", so the static isLoading, isSaving and isExpanding
 * checks can read progress without a service instance. The static currentPlaylist holds the latest
 * loaded or expanded playlist: SAVE writes it, and EXPAND reads it as the parent. CANCEL is
 * handled in onStartCommand on the calling thread, so it can flag the running loader or expander
 * while the worker thread is busy.
 */
package com.norrera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247770_PlaylistManager extends IntentService {
    /**
     * The in-memory copy of the last status written by setStatus, which broadcastError and
     * PLAYLIST_NOT_LOADED report; volatile because onDestroy reads it on another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or a save, so CANCEL and onDestroy can
     * mark it cancelled from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; a later EXPAND or SAVE intent works on whatever
     * the last LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    public Radio247770_PlaylistManager() {
        super("Radio247770_PlaylistManager");
    }

    /**
     * Sets MAX_AGE_MILLISECS to 0, which turns off the age check in loadPlaylist. An intent
     * without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.norrera.Radio247770.PlaylistManager.action.LOAD", null, context, Radio247770_PlaylistManager.class);
        intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is missing, an IOException
     * occurs, or the playlist is rejected as stale. Each of these cases except cancel or fail
     * records a status, which the caller puts into PLAYLIST_NOT_LOADED. Only a FRESH result is
     * passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured from the time just before loading, so time spent in load
                // does not count toward it.
                long beforeLoad = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    long downloadedPlaylistAgeMillis = beforeLoad - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 (24 hours) and a timestamp 25 hours
                    // before beforeLoad, the age is 90000000 and is rejected. A timestamp after
                    // beforeLoad gives a negative age and is rejected too. A maxAgeMillis of 0 or
                    // less skips both checks.
                    if ((maxAgeMillis > 0) && ((downloadedPlaylistAgeMillis < 0) || (downloadedPlaylistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast.…". Extras use the shorter
     * "com.norrera.PlaylistManager.extra." prefix, and receivers must match both
     * exactly.
     */
    public static String getActionPrefix() {
        return "com.norrera.Radio247770.PlaylistManager.";
    }

    /**
     * Lets other components seed the playlist that a later SAVE or EXPAND intent uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts ERROR
     * without touching storage. Success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the field used by a previous load, so a later CANCEL or onDestroy checks this
        // save loader instead.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must call this before broadcastError, because the broadcast copies this.status into
     * its STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String itemName, PlaylistStatus value) {
        // commit writes synchronously, so a readStatus call made right after setStatus returns
        // sees the new value.
        SharedPreferences playlistManagerPrefs = getSharedPreferences("com.norrera.Radio247770.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(itemName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and playlist id extras are added only
     * when they are non-null, so receivers must allow for either one to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored string that does not name a
     * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences("com.norrera.Radio247770.PlaylistManager", Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null) && (playlistManagerPrefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so tearing the service down does not
        // mark an in-progress save as cancelled. Load loaders and expanders that are pending or
        // running are cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isPending()) || (this.loader.isRunning())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norrera.Radio247770.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
                // An absent extra defaults to one day. The value 0 from createLoadIntent disables
                // the age check.
                long maxAgeMillis = intent.getLongExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a playlist that loaded
                // completely is still discarded, with CANCELLED_LOADING, if CANCEL arrived in the
                // meantime.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers every null result that was not cancelled. STATUS tells receivers why,
                    // for example NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.norrera.Radio247770.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist parentPlaylist = this.currentPlaylist;
                if (parentPlaylist != null) {
                    String parentPlaylistId = parentPlaylist.id;
                    // Absent resource ids default to 0. Resources.getStringArray throws for an id
                    // that does not exist, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. If the flag is set, savePlaylist
                    // then receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    } else if (parentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the parent's metadata so the expanded playlist keeps the
                                // same creator, info, annotation and image.
                                this.expander.creator = parentPlaylist.creator;
                                this.expander.info = parentPlaylist.info;
                                this.expander.annotation = parentPlaylist.annotation;
                                this.expander.image = parentPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the parent playlist, not the expanded one built
                        // above.
                        AudioService.onPlaylistExpanded(parentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast. Its
                        // outcome is sent separately, as PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norrera.Radio247770.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist may overwrite this right away with ERROR_SAVING, for instance when
                // currentPlaylist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME"));
            } else if ("com.norrera.Radio247770.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the thread that starts the service, before the intent joins the worker queue. That
     * is why CANCEL can reach a loader or expander that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norrera.Radio247770.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service, so onDestroy cancels any remaining pending or running work.
                // The CANCEL intent is still passed on to the superclass below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
