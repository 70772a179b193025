/*
 * A background service that loads a playlist from a file, expands the current playlist from
 * resource string arrays, and saves playlists to a file, reporting each outcome through local
 * broadcasts. onHandleIntent handles one intent at a time on the IntentService worker thread,
 * while onStartCommand handles ACTION_CANCEL on the main thread by flagging cancellation and
 * cancelling any active loader or expander. Status is kept in a volatile field and also written to
 * SharedPreferences under the key "STATUS", so the static isLoading, isExpanding and isSaving
 * helpers can read it from other components. The resulting playlist is held in a static field
 * shared across service instances, and an expand only works after a load or setCurrentPlaylist has
 * filled it.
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

public class Radio266451_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX 	     = "com.norrera.Radio266451.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String EXTRA_PREFIX      = "com.norrera.PlaylistManager.extra.";
	public static final String SHARED_PREFS_NAME = "com.norrera.Radio266451.PlaylistManager";

	public static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the default maximum age when a load intent
	 * carries no max-age extra.
	 */
	public static final long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;
	
	public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED     = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Static, so the playlist outlives each service instance; the IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    /**
     * Set only by ACTION_CANCEL on the main thread; the worker checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
	

    public Radio266451_PlaylistManager() {
        super("Radio266451_PlaylistManager");
    }

    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio266451_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,          filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	
	/**
	 * Reads the persisted status, so the result comes from the last value written even when no
	 * service is running; EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * EXPANDING also counts as saving, because an expand can end with a save of the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Returns null when the file is missing (NOT_FOUND), unreadable (ERROR_LOADING) or stale
	 * (STALE); when the loader reports cancelled or failed, it also returns null but leaves the
	 * status as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		Playlist playlistToReturn = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
            	// The time is taken before the load, so the age is measured from when loading
            	// started.
            	long now = System.currentTimeMillis();

            	playlistLoader.load(this, filename);        		
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			if (maxAgeMillis > 0) {
       					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
       					// before now, elapsedTime exceeds the limit and the result is STALE; a
       					// negative elapsedTime, from a timestamp later than now, is treated as
       					// stale too.
       					long elapsedTime = now - playlistLoader.timestamp;
       					if (elapsedTime < 0
        					||
        					elapsedTime > maxAgeMillis
        					) {
        					// The saved playlist is too old to be used
        					setStatus(PlaylistStatus.STALE);
           					return playlistToReturn;
        				}
        			}
        			
        			playlistToReturn = playlistLoader.createPlaylist(this);
        			
        			setStatus(PlaylistStatus.FRESH);
        			
        			// AudioService hears about the playlist before onHandleIntent stores it and
        			// broadcasts PLAYLIST_LOADED.
        			AudioService.onPlaylistLoaded(playlistToReturn);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlistToReturn;
	}
	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; playlistId stays null, so that broadcast carries no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		String playlistId = null;
		boolean failed = true;
		
		if (playlist != null) {
			if ((filename != null)
				&&
				!"".equals(filename)
				) {
				setStatus(PlaylistStatus.SAVING);

				// A loader wrapping the given playlist does the writing.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (null != playlistLoader) {
					try {
						playlistLoader.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(filename);

			    		failed = false;						
					} catch (IOException e) {
		        		e.printStackTrace();
					}
				}
			}
		}
		
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, playlistId);			
		}
	}
	
	
	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
			}
		}
		
		return status;
	}
	
	
	/**
	 * The field is updated first and then persisted, so the broadcast helpers and the static
	 * readers agree once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	
	private void saveStatus(String key, PlaylistStatus value) {	
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
	    		// commit writes synchronously, so a readStatus call made after setStatus returns
	    		// sees the new value.
	    		editor.commit();
			}	
		}
	}
	

	/**
	 * EXTRA_STATUS carries the current status, which lets receivers tell a cancel from a failure;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}			
		
		broadcaster.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);	
		
		broadcaster.sendBroadcast(intent);
	}

	
	/**
	 * The broadcaster has to exist before any intent is handled, because every broadcast path uses
	 * it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * A pending or running loader is marked cancelled unless the status is SAVING, in which case
	 * it is left alone; the expander is cancelled in either case.
	 */
	@Override
    public void onDestroy() {
        if (((status != PlaylistStatus.SAVING)) && (null != playlistLoader) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 

        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
        }

        super.onDestroy();
    }    
    

	/**
	 * Runs on the main thread for every start request, so a cancel takes effect while the worker
	 * is busy; the cancel intent is still passed to super, and in onHandleIntent it matches no
	 * action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();
	        }
		}

		return super.onStartCommand(intent, flags, startId);
    }
    

	/**
	 * Each branch sets a starting status, then ends with exactly one broadcast describing the
	 * result, except saves, which broadcast from savePlaylist.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoading returns true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
        		String filename    = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent; createLoadIntent
        		// always supplies 0.
        		long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

        		Playlist loadedPlaylist = null;
 				if ((null != filename)
	        		&&
	        		!"".equals(filename)
    				) {
	        		loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}
				
				// Cancellation is checked after the load returns and takes priority, so even a
				// loaded playlist is reported as CANCELLED_LOADING.
				if (cancelled
					||
					(null != playlistLoader) && (playlistLoader.isCancelled())
					||
					(null != playlistExpander) && (playlistExpander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					
					return;
				} else 
				if (null != loadedPlaylist) {
					if (null != loadedPlaylist) {					
						Intent intent0 = new Intent();
						intent0.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						intent0.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist gets the new one.
						currentPlaylist = loadedPlaylist;
						intent0.putExtra(EXTRA_FILENAME,    filename);
						intent0.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
										
						broadcaster.sendBroadcast(intent0);
					}
				} else {
					// The status extra explains the outcome, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent intent0 = new Intent();
					intent0.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intent0.addCategory(Intent.CATEGORY_DEFAULT);

					intent0.putExtra(EXTRA_STATUS, status.name());
					
					intent0.putExtra(EXTRA_FILENAME, filename);
				
					broadcaster.sendBroadcast(intent0);
					
					return;
				}	

			} else if (ACTION_EXPAND.equals(action)) {
            	Playlist loadedPlaylist = null;
            	
            	setStatus(PlaylistStatus.EXPANDING);

            	// A local copy of the static playlist; the static field is replaced only after a
            	// successful expand.
            	Playlist currentPlaylist = Radio266451_PlaylistManager.currentPlaylist;
            	String playlistId = null;
            	if (null == currentPlaylist) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);

    				broadcastError(null, null);

    				return;
            	}
            	playlistId = currentPlaylist.id;		            	
				
				// Every one of these ids must be supplied, because getStringArray is called with
				// each of them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Example: an empty filename disables saving; a null filename with the flag set
				// still gives true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, currentPlaylist.id);

					loadedPlaylist = null;
					return;
				} else {
					if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The expander starts from the current id and name and copies creator,
							// info, annotation and image, so the built playlist keeps those
							// values.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (null != playlistExpander) {
				        		String[] files        = resources.getStringArray(filesResId);
				        		String[] titles       = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes   = resources.getStringArray(trackTypesResId);
				        			
				        		playlistExpander.creator = currentPlaylist.creator;
				        		playlistExpander.info = currentPlaylist.info;
								playlistExpander.annotation = currentPlaylist.annotation;
								playlistExpander.image = currentPlaylist.image;
				        		// expand takes the four resource arrays, and build returns the new
				        		// playlist.
				        		loadedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A cancel during expansion is reported instead of the result, and the static
				// playlist is left unchanged.
				if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
					
					return;
				} else if (null != loadedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					
				  	// AudioService receives the playlist the expansion started from, not the one
				  	// just built.
				  	AudioService.onPlaylistExpanded(currentPlaylist);
		        			
					if (null != loadedPlaylist) {					
						Intent intent0 = new Intent();
						intent0.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						intent0.addCategory(Intent.CATEGORY_DEFAULT);
						Radio266451_PlaylistManager.currentPlaylist = loadedPlaylist;
						intent0.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);			
        						
						broadcaster.sendBroadcast(intent0);
					}
					
					// The save runs after the EXPANDED broadcast and moves the status through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
		                savePlaylist(loadedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
					
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and saves whatever static playlist is current at
            	// this point.
            	setStatus(PlaylistStatus.SAVING);

            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
        }
    }
}
