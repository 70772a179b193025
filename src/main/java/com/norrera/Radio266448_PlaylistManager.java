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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its own worker
 * thread. Status is kept in shared preferences so the static isLoading, isSaving and isExpanding
 * checks work from any context. The playlist is held in a static field shared by all instances.
 */
public class Radio266448_PlaylistManager extends IntentService {
	
	/* action prefix */
	private static final String PREFIX = "com.norrera.Radio266448.PlaylistManager.";
	
	/* shared preferences */
	private static final String PREFERENCES_FILE = PREFIX.substring(0, PREFIX.length() - 1);
	/**
	 * The key holds PlaylistStatus.name() and is read back with valueOf, so renaming an enum
	 * constant makes a stored value throw when it is read. PREFERENCES_FILE is PREFIX without its
	 * trailing dot.
	 */
	private static final String PREF_STATUS = "STATUS";

	/* status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* cancelled */
	private volatile boolean cancelled;

	/* intent actions */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/**
	 * Saves the static current playlist; the intent supplies only the file name.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand, on the main thread, while onHandleIntent may still be
	 * busy; that is why cancelled, loader and expander are volatile.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/* broadcast actions */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/* extras */
	private static final String EXTRA_FILENAME = "com.norrera.PlaylistManager.extra.FILENAME";
	/**
	 * Extras use their own prefix, not PREFIX, so keys cannot be built from getActionPrefix().
	 */
	private static final String EXTRA_FILES_RES_ID = "com.norrera.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norrera.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = "com.norrera.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.norrera.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * If this extra is missing, LOAD falls back to one day; createLoadIntent sets 0 to accept any
	 * age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the file name is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* broadcaster */
	private LocalBroadcastManager broadcaster;
	
	/* loader */
	private volatile Playlist.PlaylistLoader loader;
	
	/* expander */
	private volatile Playlist.PlaylistExpander expander;
	
	/* currently loaded playlist */
	private static Playlist currentPlaylist;

	/**
	 * Creates the playlist manager service.
	 */
	public Radio266448_PlaylistManager() {
		// Name given to the worker thread.
		super("Radio266448_PlaylistManager");
	}
	
	/**
	 * Create intent to load a playlist
	 * 
	 * @param context Context for intent
	 * @param filename Name of file to load
	 * @return Intent for this request
	 */
	static Intent createLoadIntent(Context context, String filename) {
		/* set intent */
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio266448_PlaylistManager.class);
		
		/* set parameters */
		intent.putExtra(EXTRA_FILENAME, filename);
		
		/* set maximum playlist age (0: any age) */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		/* return intent */
		return intent;
	}
	
	/**
	 * Load playlist from file
	 * 
	 * @param filename Name of playlist file
	 * @param maxAgeMilliSecs Maximum age of the playlist file (0: any age)
	 * 
	 * @return Playlist loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		/* initialize playlist to null */
		Playlist playlist = null;

		/* create loader */
		loader = new Playlist.PlaylistLoader();
		
		/* if loader was successfully created */
		if (loader != null) {
			// The loader is stored in the field before the file is opened so that a cancel or
			// onDestroy can flag it while it is reading.
			try {
				/* get the current time */
				long currentTime = System.currentTimeMillis();

				/* open the playlist file */
				loader.load(this, filename);

				/* if loading was neither cancelled nor failed */
				if (!loader.isCancelled() && !loader.hasFailed()) {
					/* age of the playlist file */
					long ageMilliSecs = currentTime - loader.timestamp;

					/* if a maximum age is set and the age is either negative (i.e., the clock
					 * was changed since the file was saved) or bigger than the allowed age,
					 * do not load it
					 * */					
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// For example, with maxAge 86,400,000 (one day) and a file written 25
						// hours ago, the age is 90,000,000, so the result is STALE and null is
						// returned. A maxAge of 0 skips this check.
						setStatus(PlaylistStatus.STALE);
					}
					
					/* else load playlist */
					else {
						/* load contents */
						playlist = loader.createPlaylist(this);
						
						/* set status to FRESH */
						setStatus(PlaylistStatus.FRESH);
						
						/* cache playlist */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			
			catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); }
			
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		/* return playlist loaded */
		return playlist;
	}
	
	/**
	 * Get prefix used for all actions and broadcasts associated with
	 * this class
	 * 
	 * @return Prefix as a string
	 */
	public static String getActionPrefix() {
		// Only actions and broadcasts use this prefix; extras use a different one.
		return PREFIX;
	}
	
	/**
	 * Set current playlist
	 * 
	 * @param playlist Playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		/* set current playlist to input playlist */
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist
	 * 
	 * @param playlist Playlist to save
	 * @param filename Name of playlist file
	 */	
	private void savePlaylist(Playlist playlist, String filename) {
		/* if either playlist is null or its backing file is null or empty */
		if (playlist == null || filename == null || "".equals(filename)) {
			/* set status */
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			/* broadcast error */
			broadcastError(filename, null);
			
			/* return */
			return;
		}
		
		/* set status as saving */
		setStatus(PlaylistStatus.SAVING);
	
		/* create loader */
		loader = new Playlist.PlaylistLoader(playlist);

		/* save playlist */
		if (loader != null) {
			// SAVED is set and broadcast only if the write returns without an IOException.
			try { loader.save(this, filename); 
				
				/* set status as SAVED */
				setStatus(PlaylistStatus.SAVED);
				
				/* broadcast playlist saved action */
				broadcastPlaylistSaved(filename);
			}
			
			catch (IOException ioe) {
				/* flag as error */
				ioe.printStackTrace();
				
				/* set status */
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				/* broadcast error */
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set status and save it
	 * 
	 * @param status Status to save
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS in broadcasts; the stored copy serves the static status
		// checks.
		this.status = status;
		
		// commit() writes synchronously, so the new status is stored before setStatus returns.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast playlist saved
	 * 
	 * @param filename Name of file saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		/* create intent */
		Intent playlistSavedIntent = new Intent();
		// Receivers get only the file name; the playlist ID is not included.
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		
		/* send intent */
		broadcaster.sendBroadcast(playlistSavedIntent);		
	}

	/**
	 * Save status
	 * 
	 * @param key Key to use for storing status (in shared preferences)
	 * @param status Status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		/* get shared preferences */
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		/* if prefs is not null */
		if (prefs != null) {
			/* get editor */
			SharedPreferences.Editor editor = prefs.edit();
			
			/* if editor is not null */
			if (editor != null) {
				/* store status */
				editor.putString(key, status.name());
				
				/* commit changes */
				editor.commit();		
			}
		}
	}

	/**
	 * Broadcast error
	 * 
	 * @param filename Name of file that caused error
	 * @param playlistId ID of playlist that failed (associated with playlist expanding)
	 */
	private void broadcastError(String filename, String playlistId) {
		/* create intent */
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status comes from the field, so every caller sets the error status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		/* if filename is not null */
		if (filename != null) {
			// When the value is null the extra is left out, so receivers must handle it being
			// absent.
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		/* if playlist id is not null */
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);					
		}

		/* send intent */
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Check to see if expanding is in progress
	 * 
	 * @return true, if playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		/* return true, if EXPANDING status is set */
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Retrieve current playlist
	 * 
	 * @return Current playlist, if any
	 */
	static Playlist getCurrentPlaylist() {
		/* return current playlist */
		return currentPlaylist;
	}

	/**
	 * Check to see if loading (or expanding) is in progress
	 * 
	 * @param context Context to use
	 * @return true, if playlist is being loaded (or is being expanded), false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		// Expanding counts as loading.
		PlaylistStatus status = getStatus(context);
		
		/* return true, if EXPANDING or LOADING statuses are set */
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Check to see if saving (or expanding) is in progress
	 * 
	 * @param context Context to use
	 * @return true, if playlist is being saved (or is being expanded), false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		// Expanding also counts as saving.
		PlaylistStatus status = getStatus(context);
		
		/* return true, if EXPANDING or SAVING statuses are set */
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieve status
	 * @param context Context to use
	 * @return Current playlist status (as retrieved from preferences)
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		/* set status to unknown */
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		/* get shared preferences */
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		/* if prefs is not null */
		if (prefs != null) {
			/* if preferences contain status */
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws if the stored name is not a current enum constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		/* return status */
		return status;
	}
	
	/**
	 * The broadcast helpers all use this instance, so it must be set before any intent is handled.
	 */
	@Override
	public void onCreate() {
		/* call parent's */
		super.onCreate();

		/* get broadcaster instance */
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while saving, so a write in progress can finish. The expander is
	 * cancelled only when it is pending or running.
	 */
	@Override
	public void onDestroy() {
		/* notify loader that it's time to cancel */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			/* indicate that loading process be cancelled */
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		/* if expander exists and is expanding */
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			/* cancel expander */
			expander.cancel();
		}

		/* call parent's */
		super.onDestroy(); 
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		/* if input intent is null */
		if (intent == null) {
			/* do not process it, as it's meaningless */
			return;
		}
		
		/* get action from intent */
		String action = intent.getAction();
		
		/* if this is a request to load a playlist */
		if (ACTION_LOAD.equals(action)) {
			// Set before the file name is checked so that isLoading reports true right away.
			setStatus(PlaylistStatus.LOADING);
			
			/* get filename of playlist to load */
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			/* get maximum playlist age (in milli seconds) to accept */
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			/* if filename is null or empty, broadcast error */
			if (filename == null || "".equals(filename)) {
				/* set status to error loading */
				setStatus(PlaylistStatus.ERROR_LOADING);

				/* broadcast error */
				broadcastError(filename, null);
				
				/* we won't process any more */
				return;
			}			
						
			/* load playlist */
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			/* if loading was cancelled */
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				/* set status */
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				/* broadcast error */
				broadcastError(filename, null);
				
				/* we won't process it any more */
				return;
			}
			
			/* if playlist is valid */
			if (playlist != null) {
				if (playlist != null) {
					/* create intent */
					Intent playlistLoadedIntent = new Intent();
					// The static current playlist is replaced before the broadcast, so receivers
					// calling getCurrentPlaylist see the new one.
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					/* update current playlist */
					currentPlaylist = playlist;
					
					/* specify that playlist was loaded successfully */
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					// The ID lets receivers match later EXPANDED and error broadcasts to this
					// playlist.
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					/* send intent */
					broadcaster.sendBroadcast(playlistLoadedIntent);
				}
			}
			
			/* else playlist could not be loaded */
			else {				
				/* create intent */
				Intent playlistNotLoadedIntent = new Intent();
				// The status extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				/* send status */
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				
				/* send filename */
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				/* send intent */
				broadcaster.sendBroadcast(playlistNotLoadedIntent);
			}
		}
		
		/* if this is a request to expand a playlist */
		else if (ACTION_EXPAND.equals(action)) {
			// Expanding always works on the static current playlist, so a LOAD or
			// setCurrentPlaylist must come first; otherwise the result is ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			
			/* playlist to expand */
			Playlist playlist = null;
			
			/* id, if playlist is valid */
			String playlistId = null;
			
			/* if we have a current playlist */
			if (currentPlaylist != null) {
				/* retrieve playlist to expand */
				playlist = currentPlaylist;
				
				/* set the id */
				playlistId = playlist.id;
			}
			
			/* else, we cannot process this request */				
			else {
				/* set status */
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				/* broadcast error */
				broadcastError(null, null);
				
				/* we can't process this */
				return;
			}
			
			/* retrieve IDs for resources required to expand playlist */
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A missing extra gives 0, which is never a valid resource ID, so getStringArray
			// throws; all four IDs are required.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			/* get filename (to save to, if required) */
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			/* save expanded playlist? (default = false) */
			boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			/* if expanding was cancelled */
			if (cancelled) {
				/* set status  */
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				/* broadcast error */
				broadcastError(null, playlist.id);
				
				/* we won't process it any more */
				playlist = null;
				return;
			}
			
			/* if there's a current playlist */
			if (playlist != null) {
				// The resources are fetched only after the cancel check has passed.
				Resources resources = this.getResources();
				
				/* expanded playlist, if any */
				Playlist expandedPlaylist = null;
				
				/* if we could get a reference to resources */
				if (resources != null) {
					/* instantiate expander */
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					/* if expander was created */
					if (expander != null) {
						/* get list of files to expand from using resources associated with input
						 * resource IDs
						 *  */
						String[] filesStrings = resources.getStringArray(filesResId);
						
						/* get list of titles for each file */
						String[] titlesStrings = resources.getStringArray(titlesResId);
						// The four arrays are passed to expand in this order: files, titles,
						// descriptions, track types.
						String[] descriptionsStrings = resources.getStringArray(descriptionsResId);
						String[] trackTypesStrings = resources.getStringArray(trackTypesResId);								
											
						/* set the user-modified status */
						expander.creator = playlist.creator;

						/* set the current track within the playlist */
						expander.info = playlist.info;
							
						/* set the URL of the playlist */
						expander.annotation = playlist.annotation;
							
						/* set cachePath */
						expander.image = playlist.image;
						
						/* expand playlist */
						expandedPlaylist = expander.expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
					}
				}
				
				/* continue with expanded playlist, null if it could not be expanded */
				playlist = expandedPlaylist;
			}

			/* if expanding was cancelled */
			if (expander != null && expander.isCancelled()) {
				/* set status */
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				/* broadcast error */
				broadcastError(null, playlistId);

				/* we won't process this any more */
				return;
			}
			
			/* if playlist was expanded successfully */
			if (playlist != null) {
				/* update status */
				setStatus(PlaylistStatus.EXPANDED);

				/* update audio service's copy of the playlist */
				AudioService.onPlaylistExpanded(currentPlaylist);
				
				/* if playlist is valid */
				if (playlist != null) {
					/* create intent */
					Intent playlistExpandedIntent = new Intent();
					// The expanded playlist replaces the current one before the broadcast is sent.
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					/* update current playlist */
					currentPlaylist = playlist;
					
					/* specify associated playlist's ID */
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					/* send intent */
					broadcaster.sendBroadcast(playlistExpandedIntent);
				}
				
				/* if we need to save the expanded playlist */
				if (saveAfterExpanding) {
					/* save expanded playlist */
					savePlaylist(playlist, filename);
				}
			}
		
			/* else, expansion was NOT successful */
			else {
				/* set status */
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				/* broadcast error */
				broadcastError(null, playlistId);
			}
		}
		
		/* if this is a request to save a playlist */
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and then ends with SAVED or ERROR_SAVING. After an
			// expand that also saves, the last status is the save result, not EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			/* retrieve filename of playlist to save */
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			/* save current playlist */
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			/* cancelling is handled in onStartCommand */
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* if input intent is valid and it indicates that we should cancel this request */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/* flag as cancelled */
			cancelled = true;

			/* notify loader that it's time to cancel */
			if (loader != null) {
				/* indicate that loading process be cancelled */
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			
			/* if expander exists */
			if (expander != null) {
				/* cancel expander */
				expander.cancel();
			}

			/* stop service */
			stopSelf();
		}
		
		// The cancel intent is still handed to the base class, which queues it; onHandleIntent
		// does nothing with it. cancelled is never cleared on this instance.
		return super.onStartCommand(intent, flags, startId);
	}
}
