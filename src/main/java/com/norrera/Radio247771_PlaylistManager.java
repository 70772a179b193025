/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, with the intent action choosing the branch in onHandleIntent. A load reads a file
 * through a Playlist.PlaylistLoader and keeps it only if its timestamp is recent enough. An expand
 * builds a new playlist from the static currentPlaylist plus four string-array resources, and a
 * save writes currentPlaylist out. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static isLoading/isSaving/isExpanding checks can read it from
 * other components. Results go out as local broadcasts, and a CANCEL intent is caught in
 * onStartCommand so it can reach work that is already running.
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

public class Radio247771_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; both loadPlaylist and savePlaylist install a new loader here.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance; it is the input for later EXPAND and SAVE
	 * requests and is replaced whenever a loaded or expanded broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrored into shared preferences by setStatus and sent as the STATUS extra in not-loaded and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only set to true in this class, so once a CANCEL arrives, every later load or expand handled
	 * by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelRequested;
	
	public Radio247771_PlaylistManager() {
		super("Radio247771_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so a file loaded through this
	 * intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent("com.norrera.Radio247771.PlaylistManager.action.LOAD", null, 
				packageContext, Radio247771_PlaylistManager.class);
		intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.norrera.Radio247771.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so even an invalid request replaces the
				// previous persisted status.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and wins over a built
					// playlist, overwriting a FRESH status with CANCELLED_LOADING.
					if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.norrera.Radio247771.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local so that a later setCurrentPlaylist cannot change the
				// playlist being expanded partway through.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					Playlist expandedPlaylist = null;
					
					String originalPlaylist_id = originalPlaylist.id;
					
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException, which is not caught here.
					int filesArrayResId = intent.getIntExtra(
							"com.norrera.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra(
							"com.norrera.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra(
							"com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int[] trackTypesArrayResId = {intent.getIntExtra(
							"com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0)};
					String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
					// A null filename passes this test: with the flag set, save is true and
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(
							"com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
									originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(
										descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesArrayResId[0]);
								
								expander.info = originalPlaylist.info;
								expander.creator = originalPlaylist.creator;
								expander.annotation = originalPlaylist.annotation;
								expander.image = originalPlaylist.image;
								
								// The expander gets the original metadata copied above, then
								// expands the parallel resource arrays and builds the result.
								expandedPlaylist = expander.expand(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, not the expanded one,
						// before the broadcast goes out.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						// This also makes the expanded playlist the new currentPlaylist, so a
						// later SAVE writes it.
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// The save runs after the broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist_id);
					}
				} else {
					// No current playlist, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.norrera.Radio247771.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment; a null playlist yields
				// ERROR_SAVING.
				savePlaylist(Radio247771_PlaylistManager.currentPlaylist, filename);
			} else if ("com.norrera.Radio247771.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.norrera.Radio247771.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, throws or is stale; the caller chooses the
	 * broadcast from that and from the status set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTime - playlistStore.timestamp;
					
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge, so the result is STALE and null; a timestamp in the future
					// gives a negative age and is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to keep its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces playlistStore; onDestroy leaves that loader
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * currentPlaylist is updated before the broadcast is sent, so receivers can read it with
	 * getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			Radio247771_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			Radio247771_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("com.norrera.Radio247771.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always attached; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.norrera.Radio247771.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a write in progress is not cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Prefix shared by every action and broadcast string in this class.
	 */
	public static String getActionPrefix() {
		return "com.norrera.Radio247771.PlaylistManager.";
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each status change is persisted, so static readers in other components see it without a
		// reference to this service.
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.norrera.Radio247771.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the worker thread waits until the status is
				// stored.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio247771_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.norrera.Radio247771.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
}
