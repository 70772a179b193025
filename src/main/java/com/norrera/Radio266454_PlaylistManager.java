/*
 * Loads a saved playlist, builds an expanded playlist from string-array resources, and saves
 * playlists, all on the service's worker thread one intent at a time. The latest loaded or
 * expanded playlist is kept in a static field that other code reads through getCurrentPlaylist and
 * that EXPAND and SAVE use as input. Each step records a PlaylistStatus both in memory and in a
 * private shared-preferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context. Results go out as local broadcasts whose action names share the action
 * prefix. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * loader and expander while onHandleIntent is still working on an earlier intent.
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

public class Radio266454_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of the service. It is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by the
	 * same instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Ends with a dot; the preferences file name is this prefix with that last character removed.
	 */
	public static String getActionPrefix()
	{
		return "com.norrera.Radio266454.PlaylistManager.";
	}

	public Radio266454_PlaylistManager()
	{
		super("Radio266454_PlaylistManager");
	}

	/**
	 * Builds an intent for loading a saved playlist regardless of its age.
	 * 
	 * @param context
	 *            Context used to address the service.
	 * @param filename
	 *            Path of file containing saved playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio266454_PlaylistManager.class);
		loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check. A LOAD intent without this extra falls
		// back to one day in onHandleIntent.
		loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Loads the saved playlist from a file. Playlist is NOT expanded.
	 * 
	 * @param filename
	 *            Path of file containing saved playlist.
	 * @param maxAgeMillisecs
	 *            Maximum age in milliseconds of a saved playlist below which the playlist is considered fresh.
	 *            Otherwise, it is considered stale and the playlist is not loaded. Specify 0 to load regardless of age.
	 * @return Playlist object representing the file contents or null if the saved playlist is stale or cannot be
	 *         loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field before loading starts so that a CANCEL arriving meanwhile can mark
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays LOADING and onHandleIntent decides what to report.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms and a saved timestamp 90,000,000 ms
					// old, age exceeds the limit and the result is STALE. A timestamp later than
					// now gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio266454_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty filename reaches this check when SAVE has no FILENAME extra, or when an
		// expand asks for a save without giving a filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so that onDestroy sees the saving loader, which it leaves alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// Keeps the preferences copy in step with the field, because the static status checks read
		// only the preferences.
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences persistence = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (persistence != null)
		{
			final SharedPreferences.Editor edit = persistence.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String newPlaylistId)
	{
		final Intent pckd = new Intent();
		pckd.setAction(getActionPrefix() + "broadcast.ERROR");
		pckd.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus before sending the
		// error.
		pckd.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			pckd.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
		if (newPlaylistId != null)
			pckd.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
		broadcaster.sendBroadcast(pckd);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING is treated as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences persistence = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (persistence != null && persistence.contains("STATUS"))
			status = PlaylistStatus.valueOf(persistence.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, so it has to be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running the loader is not cancelled, so the file write can finish. A
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// Runs on the main thread before the intent is queued, so cancellation takes effect
			// while the worker is busy. stopSelf stops the service even if other intents are still
			// queued.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked even when a playlist was returned, so a cancel that arrives during the
				// load overrides a successful result and leaves currentPlaylist unchanged.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent savedIntent = new Intent();
						savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success; the not-loaded branch
						// keeps the previous one.
						Radio266454_PlaylistManager.currentPlaylist = playlist;
						savedIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
						savedIntent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(savedIntent);
					}
				}
				else
				{
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
					// failed without throwing.
					savedIntent.putExtra("com.norrera.PlaylistManager.extra.STATUS", status.name());
					savedIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// Takes a local copy of the shared field so that a concurrent setCurrentPlaylist
				// cannot change the source halfway through the expansion.
				final Playlist overloadedPlaylist = currentPlaylist;
				if (overloadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = overloadedPlaylist.id;
				final int filesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsResId = intent.getIntExtra(
						"com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so the save can still be requested and then
				// ends in savePlaylist as ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// Only a cancel that arrived before this point is caught here; a cancel during
				// expansion is caught by the expander check further down.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, overloadedPlaylist.id);
					playlist = null;
					return;
				}
				else if (overloadedPlaylist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(overloadedPlaylist.id, overloadedPlaylist.name);
						if (expander != null)
						{
							// The four arrays come from the resource IDs in the intent extras,
							// which default to 0 when an extra is absent.
							final String[] commands = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so that the built playlist
							// keeps it.
							expander.image = overloadedPlaylist.image;
							expander.annotation = overloadedPlaylist.annotation;
							expander.creator = overloadedPlaylist.creator;
							expander.info = overloadedPlaylist.info;
							playlist = expander.expand(commands, titles, descriptions, trackTypes).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				else
					playlist = null;
				// A cancel during expansion discards the result even if a playlist was already
				// built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, before currentPlaylist is
					// replaced with the expanded one.
					AudioService.onPlaylistExpanded(overloadedPlaylist);
					if (playlist != null)
					{
						final Intent savedIntent = new Intent();
						savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio266454_PlaylistManager.currentPlaylist = playlist;
						savedIntent.putExtra("com.norrera.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(savedIntent);
					}
					// The save runs only after the EXPANDED broadcast, so the status then moves on
					// to SAVING, SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist may overwrite this with ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.norrera.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}
}
