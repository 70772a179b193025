/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read progress from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist. Expand reads it as its source and save writes it out, so a load must succeed
 * before either has anything to work on. Cancel requests are caught in onStartCommand on the main
 * thread and stop the running loader or expander.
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

public class Radio266449_PlaylistManager
				extends IntentService {
	/**
	 * Every action string begins with this prefix, and getActionPrefix returns it.
	 */
	public static final String							ACTION_PREFIX = "com.norrera.Radio266449.PlaylistManager.";
	public static final String							ACTION_LOAD = "com.norrera.Radio266449.PlaylistManager.action.LOAD";
	public static final String							ACTION_EXPAND = "com.norrera.Radio266449.PlaylistManager.action.EXPAND";
	public static final String							ACTION_SAVE = "com.norrera.Radio266449.PlaylistManager.action.SAVE";
	public static final String							ACTION_CANCEL = "com.norrera.Radio266449.PlaylistManager.action.CANCEL";
	public static final String							ACTION_PLAYLIST_LOADED = "com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String							ACTION_PLAYLIST_NOT_LOADED = "com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String							ACTION_PLAYLIST_EXPANDED = "com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String							ACTION_PLAYLIST_SAVED = "com.norrera.Radio266449.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String							ACTION_ERROR = "com.norrera.Radio266449.PlaylistManager.broadcast.ERROR";
	public static final String							EXTRA_FILENAME = "com.norrera.PlaylistManager.extra.FILENAME";
	public static final String							EXTRA_MAX_AGE_MILLISECS = "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String							EXTRA_STATUS = "com.norrera.PlaylistManager.extra.STATUS";
	public static final String							EXTRA_PLAYLIST_ID = "com.norrera.PlaylistManager.extra.PLAYLIST_ID";
	public static final String							EXTRA_FILES_RES_ID = "com.norrera.PlaylistManager.extra.FILES_RES_ID";
	public static final String							EXTRA_TITLES_RES_ID = "com.norrera.PlaylistManager.extra.TITLES_RES_ID";
	public static final String							EXTRA_DESCRIPTIONS_RES_ID = "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String							EXTRA_TRACK_TYPES_RES_ID = "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String							EXTRA_SAVE_AFTER_EXPANDING = "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String							PREFERENCE_FILE_KEY = "com.norrera.Radio266449.PlaylistManager";
	// one day
	private static final long							DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Key under which setStatus stores the status name and readStatus looks it up.
	 */
	private static final String 						KEY_STATUS = "STATUS";
	/**
	 * The loader and expander are created on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander			expander;
	private LocalBroadcastManager						broadcastManager;
	private volatile PlaylistStatus						status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand. It is checked after loading and before
	 * expanding.
	 */
	private volatile boolean							cancelled;
	/**
	 * Static, so it is shared by load, expand and save and outlives a single service instance.
	 */
	private static Playlist								currentPlaylist;

	
	public Radio266449_PlaylistManager() {
		super("Radio266449_PlaylistManager");
	}


	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * the cache is young enough. Every other path returns null. It sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String playlistFileName,
									long maxAgeOfCacheMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		// FileNotFoundException must be caught before IOException because it is a subclass; the
		// reverse order would not compile.
		try {
			// The reference time is taken before loading, so the age is measured from when the
			// request started.
			long madeDirtyAt = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// A max age of zero or less skips this check. Example: with a max age of 86400000 and
			// a timestamp 90000000 ms before the start, the age exceeds the limit and the result
			// is STALE. A timestamp after the start gives a negative age, which is also STALE.
			if (maxAgeOfCacheMillisecs > 0) {
				long loadedAt = loader.timestamp;
				long age = madeDirtyAt - loadedAt;
				if ((age < 0) || (age > maxAgeOfCacheMillisecs)) {
					// cache is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// AudioService is told about the playlist before it is returned; the caller sets
			// currentPlaylist.
			Playlist playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// cache file was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Null or empty arguments fail at once with ERROR_SAVING and an error broadcast that carries
	 * no playlist id. Otherwise the status stays SAVING while writing, and that status keeps
	 * onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) ||
				(fileName == null) ||
				"".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a cancel arriving now targets the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Also persists the status, so the static readers in other components see it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
        Intent in = new Intent();
		in.setAction(ACTION_PLAYLIST_SAVED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(in);
	}
	
	/**
	 * Stores the enum name, which readStatus turns back into a constant with valueOf. commit
	 * writes synchronously before returning.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		String preferenceFileKey = PREFERENCE_FILE_KEY;
		SharedPreferences prefs = getSharedPreferences(preferenceFileKey,
														MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(key, status.name());
		edit.commit();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The broadcast carries the current status name, so receivers can tell which step failed. The
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName,
								String playlistId){
		Intent in = new Intent();
		in.setAction(ACTION_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			in.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are absent. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		String preferenceFileKey = PREFERENCE_FILE_KEY;
		SharedPreferences prefs = context.getSharedPreferences(preferenceFileKey,
																MODE_PRIVATE);
		if (prefs == null) {
			return defaultValue;
		}
		return !prefs.contains(KEY_STATUS) ? 
				defaultValue :
				PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
														defaultValue.name()));
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. The one-day default applies
	 * only to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, 
        							context, Radio266449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while the status is SAVING, so a save is not cut short. An expander
	 * is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn. Each branch sets its starting
	 * status first, so the static checks report progress while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String fileName;
			String playlistId;
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillis);
				// This cancel check runs even when a playlist came back, so a cancel during
				// loading wins over success and produces an error broadcast with
				// CANCELLED_LOADING.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent in = new Intent();
						in.setAction(ACTION_PLAYLIST_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that reacts
						// by expanding or saving finds it.
						currentPlaylist = playlist;
						in.putExtra(EXTRA_FILENAME, fileName);
						in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(in);
					}
					return;
				}
				// Reached when loadPlaylist returned null. EXTRA_STATUS then distinguishes STALE,
				// NOT_FOUND and ERROR_LOADING, and it stays LOADING when the loader reported
				// failure.
				Intent in = new Intent();
				in.setAction(ACTION_PLAYLIST_NOT_LOADED);
				in.addCategory(Intent.CATEGORY_DEFAULT);
				in.putExtra(EXTRA_STATUS, status.name());
				in.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(in);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand. Without one, the
				// request fails before any extras are read.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = sourcePlaylist.id;
				// Missing resource ids default to 0.
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
																0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
																0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
															0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
															0);
				
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off save-after-expanding, but a missing one does not.
				// Example: with the extra set to true and the file name null, savePlaylist reports
				// ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = "".equals(fileName) ? 
												false : 
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																		false);
				// A cancel that arrived before this point ends the request without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						// The expander takes the source id and name, and the lines below copy the
						// creator, info, annotation and image from the source.
						expander =
							new Playlist.PlaylistExpander(sourcePlaylist.id,
														sourcePlaylist.name);
						if (expander == null) {
							playlist = null;
						} else {
							String[] fileNames = resources.getStringArray(fileNamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the source playlist's arrays. expand
							// then receives the arrays read from resources.
							expander.creator = sourcePlaylist.creator;
							expander.info = sourcePlaylist.info;
							expander.annotation = sourcePlaylist.annotation;
							expander.image = sourcePlaylist.image;
							// expand receives the four resource arrays in the order file names,
							// titles, descriptions and track types, and build produces the new
							// playlist.
							playlist =
								expander.expand(fileNames,
													titles,
													descriptions,
													trackTypes).build();
						}
					}
				}
				// A cancel during expansion discards any result that was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						Intent in = new Intent();
						in.setAction(ACTION_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as currentPlaylist, so later
						// expand or save requests work on the expanded version.
						currentPlaylist = playlist;
						in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(in);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or switches to ERROR_SAVING when the playlist or
				// file name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it waits in the worker queue. A
	 * cancel therefore reaches work that is already running instead of queuing behind it. The
	 * intent is still passed to the superclass and later reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
