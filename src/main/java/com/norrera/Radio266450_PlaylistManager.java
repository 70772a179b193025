/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving a playlist to a file, each requested by an
 * intent carrying one of the action strings. Each job records its progress through setStatus,
 * which keeps the latest status in a field and also in private shared preferences, so the static
 * helpers can query it from any context without a service instance. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist
 * sits in a static field shared by every instance, and expand and save both work on it, so one
 * must have been loaded or set first.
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

public class Radio266450_PlaylistManager extends IntentService
{
	/**
	 * Action strings are matched in onStartCommand and onHandleIntent; broadcasts reuse the same
	 * prefix, while extras below use a different one, so receivers must use these exact keys.
	 */
	private static final String ACTION_PREFIX =
			"com.norrera.Radio266450.PlaylistManager.";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX =
			"com.norrera.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Status is persisted in this preferences file under PREF_CURRENT_STATUS_KEY, stored as the
	 * enum constant's name.
	 */
	private static final String PREFERENCES_NAME =
			"com.norrera.Radio266450.PlaylistManager";
	private static final String PREF_CURRENT_STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance; replaced when a load or expand succeeds,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy, hence volatile. The loader field holds
	 * whichever loader ran last, either a load or a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; load and expand handling check it to report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio266450_PlaylistManager() {
		super("Radio266450_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		* Cancel the loader or expander if either
		* is currently active.
		* Don't cancel the loader if we are saving; just let
		* it finish its task.
		*/
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the save loader, so it is left to finish
			// writing the file.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The worker runs queued intents one at a time, so a queued cancel would reach
			// onHandleIntent only after the job it targets; catching it here on the main thread
			// flags the running loader or expander at once. It is still passed to super and
			// queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				/*
				* Cancel is handled here, before the queued
				* intents reach onHandleIntent.
				*/
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result: even a playlist loaded before the cancel
					// arrived is dropped and reported as an error with CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastSimpleError(filename);
					} else if (newPlaylist != null) {
						broadcastPlaylistLoaded(filename, newPlaylist);
					} else {
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the loader reported failure without throwing) goes into
						// the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// Null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastSimpleError(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each id must name a string-array resource; a missing extra defaults to 0.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename the empty-string test passes, so the flag alone
					// decides; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							newPlaylist = expandPlaylist(playlistId, filesResId, titlesResId,
									descriptionsResId, trackTypesResId, res);
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						// Saving follows the expanded broadcast, so receivers get EXPANDED first,
						// then SAVED or an error.
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastSimpleError(null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				* We handle cancel in the Intent sent
				* to onStartCommand.
				*/
			}
		}
	}

	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// Stored in the field before loading so onStartCommand and onDestroy can cancel this
		// loader mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the load so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the one-day default: a timestamp 100,000,000 ms before now
					// gives an age above 86,400,000, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age and is also stale.
					final long ageMilliSecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 &&
							(ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told of the new playlist here, before
						// broadcastPlaylistLoaded stores it in currentPlaylist.
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private Playlist expandPlaylist(final String playlistId,
	                                final int filesResId, final int titlesResId,
	                                final int descriptionsResId,
	                                final int trackTypesResId, Resources res) {
		Playlist expandedPlaylist = null;
		// The expander takes id, name and the metadata below from the current playlist, so the
		// expanded playlist keeps that header while the four resource arrays are handed to expand.
		expander = new Playlist.PlaylistExpander(currentPlaylist.id,
				currentPlaylist.name);
		if (expander != null) {
			String[] fileNames = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			expander.creator = currentPlaylist.creator;
			expander.info = currentPlaylist.info;
			expander.annotation = currentPlaylist.annotation;
			expander.image = currentPlaylist.image;
			expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
		}
		return expandedPlaylist;
	}

	private void savePlaylist(final Playlist plist, final String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader wrapping the playlist and kept in the loader field,
			// which is why onDestroy leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(plist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set before broadcasting so the status stored in preferences already reads
					// SAVED when receivers run.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastSimpleError(filename);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastSimpleError(filename);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the static queries see the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_CURRENT_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistLoaded(final String filename,
	                                     final Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published to the static field before sending, so receivers calling
			// getCurrentPlaylist get the new one.
			currentPlaylist = newPlaylist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so it carries whatever the last setStatus left.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastSimpleError(final String filename) {
		broadcastError(filename, null);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error receivers tell the failure kind apart by this status name; filename and playlist
		// id are added only when non-null.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs
				= this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they only need a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status
				== PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status
				== PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {
		// When the key is absent, the result is UNKNOWN.
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs
				= ctxWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_CURRENT_STATUS_KEY)) {
			statusName =
					prefs.getString(PREF_CURRENT_STATUS_KEY,
							PlaylistStatus.UNKNOWN.name());
		}

		return PlaylistStatus.valueOf(statusName);
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Max age 0 skips the staleness check, so the file is loaded whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,
	                               final String filename) {
		Intent newPlaylistIntent = new Intent(ACTION_LOAD, null, context,
				Radio266450_PlaylistManager.class);
		newPlaylistIntent.putExtra(
				EXTRA_FILENAME, filename);
		newPlaylistIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return newPlaylistIntent;
	}
}
