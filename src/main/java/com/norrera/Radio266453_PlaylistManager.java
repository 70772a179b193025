/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a cached playlist and, when a
 * maximum age is given, accepts it only if it is young enough. An EXPAND builds a larger playlist
 * from the current one plus four string-array resources and may then save it, and a SAVE writes
 * the current playlist. The static currentPlaylist carries a loaded playlist into later EXPAND and
 * SAVE requests, so a LOAD or setCurrentPlaylist must come first. Progress is kept in a status
 * field mirrored to shared preferences, which the static queries read, while CANCEL is acted on in
 * onStartCommand outside the queue.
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

public class Radio266453_PlaylistManager
    extends IntentService
{
  private static final String ACTION_PREFIX = "com.norrera.Radio266453.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.norrera.PlaylistManager.";
  
	/**
	 * Results go out as local broadcasts with these actions, so only receivers in this process see
	 * them.
	 */
	private static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys are built from EXTRA_PREFIX, which differs from the prefix of the action names.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_FILENAME 
		= EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Status is kept in this preferences file so other components can query it without holding a
	 * service instance.
	 */
	private static final String PREFS_FILENAME = "com.norrera.Radio266453.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	// IntentService actions ----------------------------------------------------------------------
	private static final String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Set by the request being handled on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile; each load or save replaces the previous
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a CANCEL intent and never cleared in this instance, so any later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives the service instance: a LOAD sets it, an EXPAND reads it as its base
	 * and replaces it with the result, and a SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Created in onCreate; every broadcast method needs it to be set.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Radio266453_PlaylistManager()
	{		
		// The name labels the worker thread that runs onHandleIntent.
		super("Radio266453_PlaylistManager");		
	}
	
	// Start a playlist load
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio266453_PlaylistManager.class);		
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		
		// When specified, a cached playlist is treated as invalid if it's older than this
		long maxAgeMillisecs = 0;
		
		// Passing 0 turns the age check in loadPlaylist off; without this extra, onHandleIntent
		// would fall back to a limit of 86400000 ms (24 hours).
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		
		return loadIntent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Stored in the field before loading so that a cancel or onDestroy can flip its state
		// while load blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}

		try
		{
			long loadStartMillisecs = System.currentTimeMillis();

			loader.load(this, filename);
			// If the loader was cancelled or failed without throwing, the result stays null and
			// the status stays LOADING, which the caller then reports.
			if (!(loader.isCancelled()) && !(loader.hasFailed()))
			{
				// Age of the cached copy at load start; a timestamp one hour earlier gives
				// 3600000, which passes an 86400000 limit, while a timestamp in the future gives a
				// negative age and counts as stale.
				long ageMillisecs = loadStartMillisecs - loader.timestamp;
        
        // Check playlist age
        if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))
        {
          // Only a fresh playlist is built and passed on; a stale one leaves the result null, so
          // the caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          
  	      // Hand this playlist to the audio service
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          // Playlist is stale
          setStatus(PlaylistStatus.STALE);
          
        }        
			}
		}
		catch (FileNotFoundException fe)
		{
		  // A missing file is reported as NOT_FOUND rather than as a load error; this catch must
		  // stay first because FileNotFoundException is an IOException.
		  setStatus(PlaylistStatus.NOT_FOUND);  
		  
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);  

		}
		return playlist;
	}
	  
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
 
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// Never assigned here, so a save error carries the filename but no playlist id.
		String questionablePlaylistId = null;
		
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, so onStartCommand can mark a save as cancelled too, while
			// onDestroy leaves it alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		// A null playlist, a null or empty filename and a failed write all end here, giving
		// ERROR_SAVING.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, questionablePlaylistId);
		}
	}
	
	// Saves the status value to Shared Preferences
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}		
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		// The enum name is stored so readStatus can turn it back with valueOf; commit writes
		// synchronously, so a read from another context right afterwards sees the new value.
		editor.putString(statusKey, status.name());
		editor.commit();		
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		return isExpanding;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts here just as in isSaving, so during an expand both queries return true.
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING))
		{
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving = false;
		
		PlaylistStatus playlistStatus = readStatus(context);
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING))
		{
			isSaving = true;
		}
		return isSaving;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return status;
		}		
		// Without a stored value the status stays UNKNOWN; a stored string that is not a
		// PlaylistStatus name would make valueOf throw IllegalArgumentException.
		if (prefs.contains(PREF_STATUS))
		{
			String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
		
			status = PlaylistStatus.valueOf(statusValue);									
		}
		return status;
	}
	
  @Override
  public void onCreate()
  {
  	super.onCreate();

    // Must be set before any intent is handled, since every result goes out through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
  	// A save under way is left to finish; any other loader and any expander that is running or
  	// pending are stopped.
  	if (status != PlaylistStatus.SAVING)
  	{
  		if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
  		{
  			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  	}
  	if ((expander != null) && (expander.isRunning() || expander.isPending()))
  	{
  		expander.cancel();
  	}
  	super.onDestroy();
  }
  
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();

		// Load?
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

			// When specified, a cached playlist is treated as invalid if it's older than this
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// An empty or missing filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if ((playlistFilename == null) || ("".equals(playlistFilename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);				
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

			// Cancellation takes priority over any result: even a playlist that loaded before the
			// flag was set is not made current and is reported as CANCELLED_LOADING.
			if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);				 
				broadcastError(playlistFilename, null);				
			}
			else
			{
				if (playlist != null)
				{
					// Broadcast Playlist Loaded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared current playlist.
						currentPlaylist = playlist;		
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast playlist not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING or, after a
					// loader failure without an exception, LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());					
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);							
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		
		// Expand?
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING); 
			 
			Playlist basePlaylist = currentPlaylist;
			Playlist playlist = basePlaylist;
			String filename = null;
			String questionablePlaylistId = null;
			
			if (playlist != null)
			{
				questionablePlaylistId = playlist.id;
				
				// All four ids must name string arrays; the default 0 is not a valid resource id,
				// so getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check, so a save can still be requested and then
				// fails in savePlaylist with ERROR_SAVING.
				if (!("".equals(filename)))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel that arrived before this request stops it before the expander is
				// created.
				if (cancelled)
				{
					playlist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					 					
					broadcastError(null, questionablePlaylistId);
					return;
				}
				else
				{
					playlist = null;
					if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Expand playlist with resources
							expander = new Playlist.PlaylistExpander(questionablePlaylistId, basePlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] typeNames = resources.getStringArray(trackTypesResId);
								
								expander.creator = basePlaylist.creator;
								expander.info = basePlaylist.info;
								expander.annotation = basePlaylist.annotation;
								expander.image = basePlaylist.image;
								// The expanded playlist takes creator, info, annotation and image
								// from the base, and its id and name come through the expander's
								// constructor.
								playlist = expander.expand(files, titles, descriptions, typeNames).build();
							}
						}
					}
				}
				if ((expander != null) && (expander.isCancelled()))
				{					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					 
					// Broadcast error
					broadcastError(null, questionablePlaylistId);										 										
				}
				else
				{
					if (playlist != null)
					{
						// The audio service receives the base playlist, while the expanded one
						// becomes current below and is the one that gets saved.
						setStatus(PlaylistStatus.EXPANDED); 
					 
						// Hand the base playlist to the audio service
				  		AudioService.onPlaylistExpanded(basePlaylist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;					
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs inline on the same worker thread, so SAVING and then SAVED
						// or ERROR_SAVING follow EXPANDED.
						if (saveAfterExpanding)
						{	
							// Save the newly-expanded playlist
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					 					
						broadcastError(null, questionablePlaylistId);
					}
				}
			}
			else
			{
				// Reached when no playlist has been loaded or set yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING); 
			  
				broadcastError(filename, questionablePlaylistId);
			}
		}
		
		// Save?
		else if (ACTION_SAVE.equals(action))
		{	
			// The intent carries no playlist; the current static one is written, and if it is null
			// the save fails.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
						
			savePlaylist(playlist, filename);
		}
		
		// Cancel?
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}	

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers learn which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);					
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
		  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
		// Runs on the main thread as each intent arrives, before any queued work, so a cancel
		// takes effect while another request is still running.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
  	// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
  	return super.onStartCommand(intent,  flags, startId);
  }

	/**
	 * Lets other code build the action names, which all share this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist	Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the shared playlist directly, so the next EXPAND or SAVE uses it without a
		// load.
		currentPlaylist = playlist;
	}
}
