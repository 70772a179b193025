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

public class Radio247763_PlaylistManager extends IntentService {
    /** {@code Intent} action: load the playlist from its file into the static storage */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** {@code Intent} action: expand on the current playlist */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    /** {@code Intent} action: write the static storage to a file */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    /** {@code Intent} action: cancel all actions. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // *********************************************************************************************
    // Broadcast Intent actions and extras
    // *********************************************************************************************

    /**
     * {@code Intent} action: broadcast when the playlist was expanded.
     */ 
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * {@code Intent} action: broadcast when the playlist was saved to a file
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * {@code Intent} action: broadcast when the playlist was loaded from a file
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * {@code Intent} action: broadcast when the playlist was not loaded. 
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * {@code Intent} action: broadcast when an error occurred.
     */
    public static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";

    /** 
     * {@code Intent} extra: name of a file used as a parameter of an {@link Intent}.
     */ 
    public static final String EXTRA_FILENAME =
        "com.norrera.PlaylistManager.extra.FILENAME";

    /** 
     * {@code Intent} extra: maximum age of a cached playlist file used as a parameter of the 
     * LOAD {@link Intent}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** 
     * {@code Intent} extra: resource ID of a resource containing a list of files.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.norrera.PlaylistManager.extra.FILES_RES_ID";
    
    /** 
     * {@code Intent} extra: resource ID of a resource containing a list of strings to use as 
     * titles of corresponding files.
     */
    private static final String EXTRA_TITLES_RES_ID = 
        "com.norrera.PlaylistManager.extra.TITLES_RES_ID";

    /** 
     * {@code Intent} extra: resource ID of a resouce containing a list of strings to use as 
     * descriptions of corresponding files.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * {@code Intent} extra: resource ID of a resource containing track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** 
     * {@code Intent} extra: holds a string containing a status of the playlist loading and 
     * expansion process. See {@link PlaylistStatus} for details.
     */
    public static final String EXTRA_STATUS = 
        "com.norrera.PlaylistManager.extra.STATUS";
    
    /**
     * {@code Intent} extra: holds the ID of the playlist. 
     */
    public static final String EXTRA_PLAYLIST_ID = 
        "com.norrera.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * {@code Intent} extra: whether to save the expanded playlist to the given file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    // *********************************************************************************************
    // Member fields
    // *********************************************************************************************
    
    /** 
     * Created in the service's onCreate(). 
     */ 
    private LocalBroadcastManager broadcastManager;
    
    /**
     * This is set to true when CANCEL intent is received. It is used to cancel 
     * loads and expansions that need to be cancelled but are not currently being done (don't have 
     * any status variable set to indicate that they need to be cancelled). 
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile Playlist.PlaylistLoader loader;
    
    /** 
     * All loads and expansions should be reflected by this variable. Do not set it directly. 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    // *********************************************************************************************
    // Constructors and overrides
    // *********************************************************************************************

    /**
     * Creates and returns a new {@code Intent} object for the LOAD action. The {@code Intent} may
     * then be used to start the service.
     * @param context Context used to create the {@code Intent}.
     * @param filename Name of the file from which to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
        // onHandleIntent would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247763_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or reports an error. In the cancelled and error cases the status is left as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) { 
    		try {
    			// The time is taken before opening, so the age covers the file's timestamp only.
    			// Slow I/O is not counted.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long age = now - loader.timestamp;
	    			// With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago is
	    			// STALE. A timestamp in the future gives a negative age and is also STALE,
	    			// unless the limit is 0 or less.
	    			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	    			    playlist = loader.createPlaylist(this);
	    			    setStatus(PlaylistStatus.FRESH);
	    			    // AudioService is told before the LOADED broadcast goes out from
	    			    // onHandleIntent.
	    			    AudioService.onPlaylistLoaded(playlist);	   
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    public static String getActionPrefix() {
        return "com.norrera.Radio247763.PlaylistManager.";
    }
    
    /**
     * Shared by every instance and thread. It is written only through setPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null or empty filename is rejected, and the status becomes ERROR_SAVING. The loader field
     * is replaced, so a CANCEL arriving in onStartCommand reaches this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
    }
    
    /** 
     * Sets the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is persisted so the static isLoading, isSaving and isExpanding can read it
        // from other components. commit() is synchronous, so the value is stored by the time this
        // returns.
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.norrera.Radio247763.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /** 
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // The intent carries the current status field, so callers must call setStatus before
        // broadcasting.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { 
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) { 
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param contxt A context through which the shared preferences, which contain the status
     * of the playlist loading and expansion, can be read.
     */
    static boolean isExpanding(ContextWrapper contxt) {
        return (readStatus(contxt) == PlaylistStatus.EXPANDING);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        // EXPANDING also counts as saving, because an expansion may save once it finishes.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The file name must match the one used
     * in saveStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper caller) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		caller.getSharedPreferences("com.norrera.Radio247763.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	      if (prefs.contains("STATUS")) {
	        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
    		}
    	} 
    	return result;
    }
    
    public Radio247763_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super(Radio247763_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent when the service is restarted. There is nothing
        // to do then.
        if (intent == null) return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoading() is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            if (filename == null || "".equals(filename)) {
                // no file to load from: loading error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Runs on the worker thread. A CANCEL arriving meanwhile is handled in
                // onStartCommand on the main thread.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // check if it got cancelled while loading 
                if (!cancelled && (loader == null || !loader.isCancelled()) && 
                    (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null) {
                        // broadcast the playlist that was just loaded
                    	if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getPlaylist() see
                            // the new playlist.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	// it wasn't cancelled while loading but nothing was loaded
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// include the status of the failed load
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // it got cancelled while loading - broadcast the status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } 
        } else if (ACTION_EXPAND.equals(action)) {	
            setStatus(PlaylistStatus.EXPANDING);
            Playlist basePlaylist = getPlaylist();
            if (basePlaylist == null) {
                // nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
                
            // *************************************************************************************
            // Parameters to be used to create the playlist expander - start
            // *************************************************************************************
            
            String basePlaylistId = basePlaylist.id; 
            
            // All four resource IDs must be supplied. 0 names no resource, and getStringArray
            // throws for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // A null filename passes the empty check below. savePlaylist then reports ERROR_SAVING
            // for it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = !"".equals(filename) && 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // *************************************************************************************
            // Parameters to be used to create the playlist expander - end
            // *************************************************************************************
            
            if (cancelled) {
                // cancelled before the expansion started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // basePlaylistId is captured above so error broadcasts can name the base
                    // playlist even after the expander is replaced.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, 
                        basePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(trackTypesResId);
                        
                        // The expander starts from the base playlist's own lists. The resource
                        // arrays are passed to expand.
                        expander.creator = basePlaylist.creator;
                        expander.info = basePlaylist.info;
                        expander.annotation = basePlaylist.annotation;
                        expander.image = basePlaylist.image;
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    }
                } 
            }
            
            // check if the expansion got cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(basePlaylist);
                
            	// update the static storage
            	if (playlist != null) {
	            	Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The expanded playlist replaces the static one before receivers are notified.
	                setPlaylist(playlist);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
            	}
                
                // The save runs after the EXPANDED broadcast, so its own status overwrites
                // EXPANDED.
                if (saveAfterExpanding) {
                    // try to save the expanded playlist, report error if it doesn't work
                    savePlaylist(playlist, filename);
                }
            } else {
                // could not expand (proper expanding error)
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success. This line covers the rejected-input path.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing! stuff has already been cancelled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs intents one at a time on a worker thread, but onStartCommand runs at
        // once on the main thread. That lets CANCEL interrupt the job in progress instead of
        // waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag makes later LOAD and EXPAND intents see the cancellation even when no
            // loader or expander exists yet.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
