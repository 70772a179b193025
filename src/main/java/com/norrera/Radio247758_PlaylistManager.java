/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in SharedPreferences and reports to the app through local
 * broadcasts. A load reads a file through PlaylistLoader, keeps it only if it is young enough, and
 * publishes it as the static current playlist. An expand builds a new playlist from four
 * string-array resources through PlaylistExpander, replaces the current playlist with it, and can
 * then save it to a file. A cancel request is handled on the main thread in onStartCommand, which
 * flips volatile fields that the worker checks between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio247758_PlaylistManager extends IntentService {

	/**
	 * Request actions this service accepts; each one is ACTION_PREFIX followed by a suffix, so
	 * ACTION_LOAD ends in ".action.LOAD".
	 */
	private final static String ACTION_PREFIX = "com.norrera.Radio247758.PlaylistManager.action";
	private final static String ACTION_LOAD = ACTION_PREFIX.concat(".LOAD");
	private final static String ACTION_EXPAND = ACTION_PREFIX.concat(".EXPAND");
	private final static String ACTION_SAVE = ACTION_PREFIX.concat(".SAVE");
	private final static String ACTION_CANCEL = ACTION_PREFIX.concat(".CANCEL");

	/**
	 * Extra keys used both in incoming requests and in outgoing broadcasts; EXTRA_STATUS and
	 * EXTRA_PLAYLIST_ID only appear on broadcasts.
	 */
	private final static String EXTRA_PREFIX = "com.norrera.PlaylistManager.extra";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX.concat(".FILENAME");
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat(".PLAYLIST_ID");
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat(".FILES_RES_ID");
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat(".TITLES_RES_ID");
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat(".DESCRIPTIONS_RES_ID");
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat(".TRACK_TYPES_RES_ID");
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat(".SAVE_AFTER_EXPANDING");
	private final static String EXTRA_STATUS = EXTRA_PREFIX.concat(".STATUS");
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat(".MAX_AGE_MILLISECS");

	private final static String BROADCAST_PREFIX = "com.norrera.Radio247758.PlaylistManager.broadcast";

	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat(".PLAYLIST_NOT_LOADED");
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat(".PLAYLIST_LOADED");
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat(".PLAYLIST_EXPANDED");
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat(".PLAYLIST_SAVED");
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX.concat(".ERROR");

	public static String getActionPrefix() {
		return "com.norrera.Radio247758.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved file is accepted;
	 * without this extra, onHandleIntent would default to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio247758_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save. These
	 * helpers read the persisted status, so they work from any component, even when the service is
	 * not running.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(savedValues != null) {
        	if (savedValues.contains("STATUS")) {
	        	String statusString = savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	ret = PlaylistStatus.valueOf(statusString);
        	}
        }
        return ret;
	}
	
	/**
	 * The static playlist is replaced by the loaded and expanded broadcasts and by callers of the
	 * setter; expand and save both read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast method needs it, so it must be ready before onHandleIntent
	 * runs.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private final static String PREFS_NAME = "com.norrera.Radio247758.PlaylistManager";
	private static Playlist currentPlaylist;


	public Radio247758_PlaylistManager() {
		super("Radio247758_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader is stopped by writing CANCELLED into its state field, while the expander,
			// below, is stopped through cancel() even during a save.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. Cancel is handled here because
	 * onHandleIntent runs requests one after another, so a queued cancel would only be seen after
	 * the running request had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if other requests are still
				// queued.
				Radio247758_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String filename = null;
			String playlistId = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading returns: a playlist that did load is thrown away and
				// CANCELLED_LOADING is reported instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers stale, not found and IO errors, each with its own status.
				// If the loader only reports failure without throwing, the status stays LOADING.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);

				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = currentPlaylist.id;
				// Resource ids come from the intent and are 0 when missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so save can be true; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

				// The cancel flag is only checked here, before expansion starts; a cancel that
				// arrives later is caught through expander.isCancelled() further down.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (currentPlaylist != null) {

					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] audioItemResources = resources.getStringArray(filesResId);
							final String[] audioItemTitles = resources.getStringArray(titlesResId);
							final String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
							final String[] audioItemTrackTypes = resources.getStringArray(trackTypesResId);

							// initialize the PlaylistExpander with metadata
							// about the original Playlist before expanding
							// the resource arrays
							expander.creator = currentPlaylist.creator;
							expander.info = currentPlaylist.info;
							expander.annotation = currentPlaylist.annotation;
							expander.image = currentPlaylist.image;
							playlist = expander.expand(audioItemResources, audioItemTitles, audioItemDescriptions,
									audioItemTrackTypes).build();
						} else {
							playlist = null;
						}
					}

				} else {
					playlist = null;
				}

				// Cancellation wins over a result, so a finished but cancelled expansion is
				// reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// broadcastPlaylistExpanded then replaces the static playlist with the
					// expanded one.
					AudioService.onPlaylistExpanded(currentPlaylist);
					broadcastPlaylistExpanded(playlist);
					// Saving after the broadcast moves the status from EXPANDED to SAVING, then to
					// SAVED or ERROR_SAVING.
					if (save) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or a null or empty name leads
				// to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or not accepted by the loader. With
	 * maxAgeMillis 86400000 and a file stamped 3600000 ms before the start, the age is 3600000, so
	 * the playlist is FRESH. A timestamp later than the start gives a negative age and counts as
	 * STALE, and a maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null) return null;
	    try {
	        long loadStartTime = System.currentTimeMillis();
	        loader.load(this, filename);
	        if (!loader.isCancelled() && !loader.hasFailed()) {
	            final long ageMillis = loadStartTime - loader.timestamp;
	            if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
	                playlist = loader.createPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
		    	    AudioService.onPlaylistLoaded(playlist);
	            } else {
	            	setStatus(PlaylistStatus.STALE);
	            	return null; 
	            }
	        }
	    } catch (final FileNotFoundException e) {
	        setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (final IOException e) {
	    	e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one that wraps the playlist; with the status at SAVING,
		// onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

	}

	/**
	 * The field and the stored value change together. commit() writes synchronously, so the static
	 * status helpers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences savedValues = this
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell the kinds of failure apart; the filename
		// and playlist id are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so a receiver that calls getCurrentPlaylist
		// gets the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist becomes current before receivers are told about
		// it.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the filename is sent; receivers learn nothing about which playlist was saved.
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

}
