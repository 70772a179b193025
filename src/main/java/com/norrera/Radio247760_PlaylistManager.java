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
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 * 
 * <p>
 * After each operation completes, a broadcast Intent is posted indicating the
 * action and status of that operation. The current status is also stored in
 * SharedPreferences.
 * </p>
 * 
 * <p>
 * A cancellation Intent (action "CANCEL") can be sent to the service at any
 * time to cancel loading or expanding a playlist. This stops the service.
 * </p>
 */
public class Radio247760_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.norrera.Radio247760.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.norrera.PlaylistManager.";
	private static final String EXTRA_FILE_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file name is ACTION_PREFIX without its trailing dot, so every status read and
	 * write goes to "com.norrera.Radio247760.PlaylistManager".
	 */
	private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String KEY_STATUS = "STATUS";

	/** Playlist being processed by the service. */
	private static Playlist currentPlaylist = null;
	/** Class used to expand a playlist. */
	private volatile Playlist.PlaylistExpander expander = null;
	/** Class used to load a playlist. */
	private volatile Playlist.PlaylistLoader loader = null;

	/** Current status, also stored in Preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Class used to broadcast results and errors. The status of the service
	 * is stored in SharedPreferences instead.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Indicates pending close of service. */
	private volatile boolean cancelled = false;

	/** Sole constructor. */
	public Radio247760_PlaylistManager() {
		super("Radio247760_PlaylistManager");
	}

	/**
	 * Create an Intent to load a playlist.
	 * 
	 * @param context
	 *            Application context.
	 * @param filename
	 *            Name of playlist file.
	 * @return Intent for loading the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 means no age limit. An intent built elsewhere without this extra gets a
		// one-day limit instead.
		return new Intent(ACTION_LOAD, null, context, Radio247760_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MS, 0l);
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 *            Name of playlist file.
	 * @param maxAgeMs
	 *            Maximum age of the playlist in milliseconds. Zero or less
	 *            means no limit.
	 * @return The playlist or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMs = now - loader.timestamp;
					// Check if playlist is too old.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						// A stale playlist is not created, so null is returned and the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						broadcastStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.createPlaylist(this);
						broadcastStatus(PlaylistStatus.FRESH);
						// The audio service is told here, before onHandleIntent stores
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch (final FileNotFoundException e) {
				broadcastStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				broadcastStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Get prefix used for common actions, broadcasts, and action categories.
	 * Ends with a dot.
	 * 
	 * @return Action prefix.
	 */
	public static String getActionPrefix() {
		// Same text as ACTION_PREFIX; the two have to change together.
		return "com.norrera.Radio247760.PlaylistManager.";
	}

	/**
	 * Get playlist that is being used by PlaylistManager. The playlist may be
	 * in the process of being loaded or expanded. For a final playlist, this
	 * must be called after the load broadcast is received.
	 * 
	 * @return playlist being processed, or null if playlist not found or
	 *         unavailable.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set static current playlist.
	 * 
	 * @param playlist
	 *            Playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a local file.
	 * 
	 * @param playlist
	 *            Playlist to save.
	 * @param filename
	 *            Filename to use.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			broadcastStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				broadcastStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when the save throws.
		broadcastStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Check if a playlist is being expanded.
	 * 
	 * @param context
	 *            Context.
	 * @return true if playlist is being expanded, else false.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Status comes from SharedPreferences, so these checks work from any component without a
		// running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being loaded or expanded.
	 * 
	 * @param context
	 *            Context.
	 * @return true if playlist is loading or expanding, else false.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being saved to a file or expanded.
	 * 
	 * @param context
	 *            Context.
	 * @return true if playlist is saving or expanding, else false.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get shared status. Get status from Preferences. Returns UNKNOWN if
	 * Preferences are unavailable or status not set.
	 * 
	 * @param context
	 *            Context.
	 * @return Shared status of PlaylistManager Service.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			// Only saveStatus writes this key, always with a PlaylistStatus name; valueOf throws
			// on any other string.
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcastManager, so nothing may broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel loader and expander when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader that is saving is left running, so stopping the service does not cut off a
			// save in progress.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time; a null intent does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				broadcastStatus(PlaylistStatus.LOADING);

				// Extract parameters from intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 for no
				// limit.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

				// Load playlist
				final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
				}
				else {
					playlist = null;
					broadcastStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					// Bail immediately.
					return;
				}

				// If loading or expanding were cancelled, then forget about
				// loading the playlist. Send error broadcast.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					// Cancellation arrives from the main thread while loading runs here. A
					// playlist loaded in the meantime is dropped, and currentPlaylist is not
					// changed.
					broadcastStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// Bail immediately.
					return;
				}

				// Broadcast success or failure
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS carries the status set while loading, such as STALE or
					// NOT_FOUND, so receivers can tell why.
					broadcast.putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Bail immediately.
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				broadcastStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a playlist must have been loaded or set
				// first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Notify activity that the service cannot continue. Pass
					// null playlist id.
					broadcastStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send error broadcast.
					broadcastError(null, null);
					// Bail immediately.
					return;
				}
				// Kept for error broadcasts sent after expansion.
				final String playlistId = playlist.id;

				// Extract resource ids
				final int fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Extract filename from intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Check if filename is available for subsequent saving
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				// A cancel received before expansion starts skips the work entirely.
				if (cancelled) {
					broadcastStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send error broadcast.
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				else if (playlist != null) {
					// Expand playlist
					final Resources resources = this.getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(fileResId);
							final String[] titles = resources.getStringArray(titleResId);
							final String[] descriptions = resources.getStringArray(descriptionResId);
							final String[] trackTypes = resources.getStringArray(trackTypeResId);
							// Create expanded playlist from compressed data.
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							// Expanding failed.
							expandedPlaylist = null;
						}
					}
					else {
						// Expanding failed
						expandedPlaylist = null;
					}
				}
				else {
					// Expanding failed
					expandedPlaylist = null;
				}
				// If expanding was interrupted, then stop.
				if (expander != null && expander.isCancelled()) {
					broadcastStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send error broadcast.
					broadcastError(null, playlistId);
					// Bail immediately.
					return;
				}
				// Broadcast success or failure
				if (expandedPlaylist != null) {
					broadcastStatus(PlaylistStatus.EXPANDED);
					// The audio service receives the playlist as it was before expansion, not
					// expandedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending so receivers that call getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						// savePlaylist sets and broadcasts its own final status, so nothing more
						// is sent here.
						return;
					}
				}
				else {
					broadcastStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send error broadcast.
					broadcastError(null, playlistId);
				}
				// Bail immediately
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				broadcastStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			/*
			 * Cancel loading any playlist or expanding a playlist. This stops
			 * the service.
			 */
			if (ACTION_CANCEL.equals(action)) {
				// Volatile flag, read by the worker thread in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then repeats the cancel checks before the service goes away.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued; CANCEL matches no action in
		// onHandleIntent and is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save status in Preferences. Avoids delays from sending broadcast
	 * messages.
	 * 
	 * @param prefsId
	 *            Preference key.
	 * @param status
	 *            Current status.
	 */
	private void saveStatus(final String prefsId, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefsId, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Set the current status and save it in Preferences.
	 * 
	 * @param status
	 *            Status to save.
	 */
	private void broadcastStatus(final PlaylistStatus status) {
		// Sends no broadcast; the status goes only to this field and to SharedPreferences.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Send broadcast informing activity that the playlist was saved.
	 * 
	 * @param filename
	 *            New name of playlist.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Send broadcast describing an error.
	 * 
	 * @param playlistFile
	 *            File being processed (may be null).
	 * @param playlistId
	 *            Id of playlist being processed (may be null).
	 */
	private void broadcastError(final String playlistFile, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set by the latest broadcastStatus call, so callers set the error status
		// before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
