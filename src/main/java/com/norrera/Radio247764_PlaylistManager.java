/*
 * Runs playlist work on the IntentService worker thread: load reads a playlist file with
 * PlaylistLoader and rejects it past a maximum age, expand builds a new playlist from the current
 * one and four string-array resources with PlaylistExpander and may save it, and save writes the
 * current playlist to a file. The latest playlist lives in a static field. Each step records its
 * status in a field and in private shared preferences, which the static isLoading, isSaving and
 * isExpanding queries read, and reports its outcome by local broadcast. Cancel is handled in
 * onStartCommand so it reaches work already running.
 */
package com.norrera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norrera.Playlist.PlaylistExpander;
import com.norrera.Playlist.PlaylistLoader;
import com.norrera.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247764_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.norrera";
	private static final String ACTION_PREFIX =
			PACKAGE_NAME + ".Radio247764.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME =
			PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_FILE_NAME =
			PACKAGE_NAME + ".Radio247764.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Shared by all callers; replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it, so set the status before
	 * sending one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * here clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so a cancel or onDestroy can stop the object the worker is using; a save
	 * replaces the loader too.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * @return A new intent which starts the manager in a mode which retrieves
	 *         the playlist object from the specified file.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio247764_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/** @return The action name prefix for managed intents */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return <code>true</code> if the playlist manager is currently doing
	 *         anything with the current playlist other that loading it (i.e.
	 *         expanding it)
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so any component with a context can ask, not only the
		// service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** @return The last playlist loaded (or otherwise retrieved) */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts both as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored value must be a PlaylistStatus constant
	 * name, as saveStatus writes, or valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return sharedPreferences != null &&
				sharedPreferences.contains(PREFERENCE_STATUS) ?
				PlaylistStatus.valueOf(sharedPreferences
						.getString(PREFERENCE_STATUS, PlaylistStatus
								.UNKNOWN.name())) : status;
	}

	public Radio247764_PlaylistManager() {
		super("Radio247764_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is writing a file and is left alone; any
		// other pending or running loader is marked cancelled, and a live expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here rather than in onHandleIntent because intents are handled one at a time, so
		// a queued cancel would only be seen after the current work finished; the intent still
		// goes to super, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Implements playlist loading.
	 * @return The playlist, or null if an error occurred.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
					// STALE and a null result; a timestamp in the future gives a negative age and
					// is stale too.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is absent;
			// createLoadIntent always supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(long) 1000 * 60 * 60 * 24);
			Playlist playlist = null;

			// An empty or missing name fails at once with ERROR_LOADING, before any loader is
			// made.
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);

				return;
			} else {
				playlist = loadPlaylist(playlistFileName, maxAge);
			}

			// Cancellation wins over the load result; this also checks an expander left from an
			// earlier expand in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			} else if (playlist == null) {
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING after a failed load.
				Intent outgoing = new Intent();
				outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				outgoing.putExtra(EXTRA_STATUS, status.name());
				outgoing.putExtra(EXTRA_FILENAME, playlistFileName);

				broadcastManager.sendBroadcast(outgoing);
			} else if (playlist != null) {
				Intent outgoing = new Intent();
				outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				outgoing.putExtra(EXTRA_FILENAME, playlistFileName);
				outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(outgoing);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so the whole expand uses one playlist even if the static
			// field changes meanwhile.
			Playlist currentPlaylist2 = currentPlaylist;
			if (currentPlaylist2 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPlaylist2.id;
			// Each id must name a string-array resource; a missing extra yields 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int resId2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resId3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resId4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist newPlaylist = null;

			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the name is not empty; a null name with the flag
			// set still tries to save, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(playlistFileName) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist2.id);
				return;
			} else if (currentPlaylist2 != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(currentPlaylist2.id,
							currentPlaylist2.name);
					if (expander != null) {
						String[] files = resources.getStringArray(resId);
						String[] titles = resources.getStringArray(resId2);
						String[] descriptions =
								resources.getStringArray(resId3);
						String[] trackTypes =
								resources.getStringArray(resId4);

						// The expanded playlist keeps the creator, info, annotation and image of
						// the playlist it was built from.
						expander.creator = currentPlaylist2.creator;
						expander.info = currentPlaylist2.info;
						expander.annotation = currentPlaylist2.annotation;
						expander.image = currentPlaylist2.image;
						newPlaylist = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}

			// A cancel reported by the expander wins even when expand produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the playlist that was expanded, not the new one,
				// before the static field is replaced.
				AudioService.onPlaylistExpanded(currentPlaylist2);

				if (newPlaylist != null) {
					Intent outgoing = new Intent();
					outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					outgoing.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcastManager.sendBroadcast(outgoing);
				}

				// Saving follows the expanded broadcast, so the status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(newPlaylist, playlistFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whichever playlist is current now; with none, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, playlistFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// nop
		}
	}

	/**
	 * Every path that misses the successful return, including a null playlist or empty name, ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null &&
				!"".equals(playlistFileName)) {

			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to write it; with the status at SAVING,
			// onDestroy leaves this loader running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field serves this instance's broadcasts; the preference serves the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	/**
	 * File name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent outgoing = new Intent();
		outgoing.setAction(BROADCAST_PLAYLIST_SAVED);
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtra(EXTRA_FILENAME, playlistFileName);

		broadcastManager.sendBroadcast(outgoing);
	}

	private void saveStatus(String preference, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				// commit writes synchronously on the worker thread; its boolean result is not
				// checked.
				editor.commit();
			}
		}
	}
}
