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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand instead. Each step's status is kept in memory and in shared
 * preferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding.
 */
public class Radio247768_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_PREFIX = "com.norrera.Radio247768.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// broadcasts
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	//extras
	private static final String EXTRA_PREFIX = "com.norrera.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// shared preferences
	private static final String PREFS_NAME = "com.norrera.Radio247768.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/** Most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * onStartCommand sets this on the main thread and the worker thread reads it, hence volatile.
	 * Nothing here resets it, so once set it holds for the life of this instance.
	 */
	private volatile boolean stopRequested;

	/**
	 * Playlist loader (when handling LOAD requests).
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Playlist expander (when handling EXPAND requests).
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Status of the most recent operation carried out by this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Radio247768_PlaylistManager() {
		super("Radio247768_PlaylistManager");
	}

	/**
	 * Creates the Intent which asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio247768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. Without this extra, the LOAD handler would
		// default to 86,400,000 ms (24 × 60 × 60 × 1000, one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Load the playlist from the given file.
	 * @param internalFileName name of playlist file
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String internalFileName, long maxAgeMillisecs) {

		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the file, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, internalFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Only a positive limit is enforced. A timestamp later than now gives a
					// negative age and also counts as stale. With a one-day limit, a file written
					// 90,000,000 ms ago is stale: this returns null and the caller broadcasts
					// NOT_LOADED with status STALE.
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return loaded;
						}
					}
					// A cancelled or failed read skips this, leaving loaded null and the status at
					// LOADING.
					loaded = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// tell the service it has a new playlist
					AudioService.onPlaylistLoaded(loaded);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so its catch must stay ahead of the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Sets the current playlist.
	 * @param p Playlist object
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/** Save the given playlist to the given filename.
	 * @param p Playlist object
	 * @param fileName name of playlist file
	 */
	private void savePlaylist(Playlist p, String fileName) {

		// A null or empty name is reported through the ERROR broadcast, and the file name in it
		// may be null.
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the playlistLoader field on purpose. onDestroy leaves it uncancelled
			// while the status is SAVING, so a write in progress is not cut short.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/** Set the status of this PlaylistManager.
	 *  @param s status value
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so the stored status is in place before any broadcast
		// that follows. Broadcasts read the status, so callers must set it first.
		persistStatus(STATUS_KEY, s);
	}

	/** Sends a broadcast to any ActivityReceivers listening.
	 */
	private void broadcastPlaylistSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** Persist the given status in shared preferences.
	 */
	private void persistStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}

	/** Sends a broadcast to any ActivityReceivers listening.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so every caller sets the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Whether the persisted status says that a playlist is being expanded.
	 * @return true if yes, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** "Static getter".
	 * @return Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Whether the persisted status says that a playlist is being loaded.
	 * @return true if yes, otherwise false.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, since an expansion may be followed by a
		// save of its result.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/** Whether the persisted status says that a playlist is being saved.
	 * @return true if yes, otherwise false.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/** Read the status persisted in shared preferences.
	 * @return playlist status
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// persistStatus stores PlaylistStatus.name(). A stored string that names no
				// constant makes valueOf throw IllegalArgumentException.
				String stringValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stringValue);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this field, so it must be set before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. A load or expansion that is still busy or
		// pending is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit (86,400,000 ms). createLoadIntent passes 0
				// for no limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist loaded = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a result. Even a playlist that did load is reported
					// as CANCELLED_LOADING and is not made current.
					if (stopRequested
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded != null) {
						broadcastPlaylistLoaded(fileName, loaded);
					}
					else {
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion working on one playlist, even if the
				// static field is replaced meanwhile.
				final Playlist currentPlaylist = Radio247768_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// Absent resource IDs default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns off the save. A missing name still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save2 = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// Checked once before expansion starts. A later cancel is seen through the
					// expander's own state below.
					if (stopRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							// Not yet cancelled
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null) {
									String[] currentFiles = resources.getStringArray(files);
									String[] currentTitles = resources.getStringArray(titles);
									String[] currentDescriptions = resources.getStringArray(descriptions);
									String[] currentTrackTypes = resources.getStringArray(trackTypes);
									// Set the pool sources
									playlistExpander.creator = currentPlaylist.creator;
									// Set the preset if any
									playlistExpander.info = currentPlaylist.info;
									// Set the bit rate
									playlistExpander.annotation = currentPlaylist.annotation;
									// Set the scaling factor
									playlistExpander.image = currentPlaylist.image;
									expanded = playlistExpander.expand(currentFiles, currentTitles, currentDescriptions, currentTrackTypes).build();
								} else {
									expanded = null;
								}
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(expanded);
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save2) {
							savePlaylist(expanded, saveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// use currentPlaylist to save into named file
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here (see onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// onStartCommand runs on the main thread at once, while onHandleIntent would only see
			// CANCEL after the running job ends. The flags are therefore set here, and the queued
			// CANCEL does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel any running operation before the intent is queued.
				stopRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Makes the loaded {@link Playlist} the current one and broadcasts that it was loaded.
	 * @param fileName the fileName from which it was loaded
	 * @param playlist the loaded playlist
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Send a broadcast to do with a {@link Playlist} not being loaded.
	 * @param fileName the fileName from which it was not loaded
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING. It is LOADING when the
		// read failed or was cancelled without an exception.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** Makes the expanded {@link Playlist} the current one and broadcasts that it was expanded.
	 * @param playlist the playlist after expanding
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers that call getCurrentPlaylist see the
			// expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
