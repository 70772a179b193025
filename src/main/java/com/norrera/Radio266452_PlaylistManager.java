/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static isLoading, isSaving and isExpanding queries can
 * read progress from any context. The loaded or expanded playlist is kept in a static field that
 * the expand and save actions start from, so a successful load (or setCurrentPlaylist) must come
 * first. Cancel requests act in onStartCommand on the main thread: they set a flag and cancel the
 * current loader and expander, which the worker checks after its work returns.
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

public class Radio266452_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the four action names and the five broadcast names; getActionPrefix exposes
	 * it.
	 */
	private static final String ACTION_PREFIX = "com.norrera.Radio266452.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.norrera.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.norrera.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norrera.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.norrera.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.norrera.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The preferences file holds one key, PREFS_STATUS, with the enum name of the latest status.
	 */
	private static final String PREFS_NAME = "com.norrera.Radio266452.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * 60 * 60 * 1000 * 24 = 86,400,000 ms, one day. It applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24;

	/**
	 * Mirrors the stored preference; broadcastError and the NOT_LOADED broadcast send its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * store and expander are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so load and expand intents handled later by the same instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; successful load and expand and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	public Radio266452_PlaylistManager() {
		super("Radio266452_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = null;

		result = new Intent(ACTION_LOAD, null, context, Radio266452_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load. After a cancel or
	 * failure no status is set and it stays LOADING. Example: with maxAgeMillisecs 86,400,000 and
	 * a playlist saved 90,000,000 ms ago, the age exceeds the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		long now;
		long ageMillisecs;
		PlaylistStatus errorStatus;

		// Kept in the field so a cancel arriving during load() can mark this loader cancelled.
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			try {
				now = System.currentTimeMillis();
				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {
					// now is taken before load(), so the load time isn't counted in the age. A
					// timestamp in the future gives a negative age and counts as stale.
					ageMillisecs = now - store.timestamp;

					// A positive maximum age rejects saved playlists that are older (or dated in the future)
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						result = store.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}

		}

		return(result);
	}

	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	static boolean isLoading(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status;

		status = readStatus(context);

		// EXPANDING also counts as loading, and isSaving counts it as saving too.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return(result);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean error = false;

		if (playlist == null) {
			error = true;
		} else if (filename == null || "".equals(filename)) {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader that wraps the playlist for writing, so onDestroy
			// checks it rather than any earlier loader.
			store = new Playlist.PlaylistLoader(playlist);

			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	private void saveStatus(final String preference, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit() writes synchronously, so a readStatus call from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = null;

		intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = null;

		intent = new Intent();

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

	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;

		result = (readStatus(context) == PlaylistStatus.EXPANDING);

		return(result);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored name that no longer matches a constant.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(status);
	}

	static boolean isSaving(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status;

		status = readStatus(context);

		result = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;

		return(result);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader isn't cancelled. The expander is cancelled whenever it is
		// pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		Playlist playlist = null;
		Playlist source;
		String filename;
		String action;
		Intent broadcastIntent;
		long maxAgeMillisecs;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Resources resources;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean save = false;
		String playlistId;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns. A cancel from
					// onStartCommand, a cancelled loader or a cancelled expander all turn the
					// result into CANCELLED_LOADING.
					if (!cancelled && (store == null || !store.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers calling getCurrentPlaylist see
								// the playlist named by EXTRA_PLAYLIST_ID.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; with none loaded, the action
				// ends with ERROR_EXPANDING.
				source = currentPlaylist;
				if (source != null) {
					playlistId = source.id;

					// Callers must supply all four array resource IDs. A missing extra gives 0,
					// which getStringArray cannot resolve.
					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can be true and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else if (source != null) {
						resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand can cancel the expansion while
							// expand() runs.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source's creator, shuffle and
								// repeat modes and image.
								expander.creator = source.creator;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								expander.image = source.image;
	
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A null expander (resources unavailable) falls through to the null-playlist
					// branch and reports ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the source playlist, not the newly built one.
							AudioService.onPlaylistExpanded(source);

							if (playlist != null) {
								broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast and before any save, so a later ACTION_SAVE writes the
								// expanded version.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving follows the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Null if nothing has been loaded or set; savePlaylist then reports ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}
}
