package com.norrera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind to it, hand it their playlist (the very instance, whose index and
 * modes it reads live) and send it action intents; it plays the playlist's current item with
 * MediaPlayer, moves on at the end of a track as the repeat and shuffle modes say, reports
 * through local broadcasts and shows a notification with its controls while it holds a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.norrera.audio.action.";
	private static final String EXTRA = "com.norrera.extra.";
	private static final String BROADCAST = "com.norrera.broadcast.";
	private static final String CHANNEL = "audio_player";
	/** The cache file the screens share (their selectCache). */
	static final String SHARED_CACHE = "audio_cache.dat";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The created service, for the static hooks that managers call from their worker thread. */
	private static volatile AudioService instance;

	/** Sent with STATE_CHANGED; screens set 3 (the playlist player). */
	public int playerType;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	/** The track the player holds; null when stopped. */
	private AudioItem item;
	/** The cached file the current item plays from, or null. */
	private String cachedPath;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	/** A download-and-play PLAY waits for the playlist with this id to be loaded. */
	private String pendingPlaylistId;
	private int pendingIndex;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	/** A manager has read a saved playlist: a PLAY waiting for it plays it now. Any thread. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null)
			return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * A manager has expanded a playlist; it passes the list as it was before. The expanded list
	 * reaches the service through the screen's setPlaylist, so there is nothing to do here.
	 */
	public static void onPlaylistExpanded(Playlist base) {
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		switch (action) {
		case ACTION + "PLAY":
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (id == null || playlist != null && id.equals(playlist.id)) {
				play(index);
			} else if (loadIntent != null) {
				// Download-and-play, maybe without the screen: load the playlist, then play.
				pendingPlaylistId = id;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			break;
		case ACTION + "PAUSE":
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
			break;
		case ACTION + "STOP":
			stop();
			break;
		case ACTION + "NEXT":
			next(false);
			break;
		case ACTION + "PREVIOUS":
			if (playlist != null) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
			break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Adopts this very instance; with auto-play on, a stopped player starts its current item. */
	public void setPlaylist(Playlist p) {
		if (playlist != null && playlist != p)
			playlist.playbackState = PlaybackState.Stopped;
		playlist = p;
		if (autoPlay && state == PlaybackState.Stopped)
			play(-1);
	}

	/** The mode lives in the playlist, which the screen shares. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack() {
		return item != null;
	}

	/** The current track comes from the network (not from the APK's assets or the audio cache). */
	public boolean isStreaming() {
		return item != null && !item.isAsset() && cachedPath == null;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/** Position in ms, -1 when unknown. */
	public int getPosition() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	/** "Title (album, artist, year)" with the parts the item has, or no_track without a track. */
	public String getNowPlayingText() {
		if (item == null)
			return getString(R.string.no_track);
		String title = TextUtils.isEmpty(item.title) ? getString(R.string.track_has_no_title) : item.title;
		StringBuilder details = new StringBuilder();
		for (String part : new String[] {item.album, item.artist, item.year}) {
			if (!TextUtils.isEmpty(part))
				details.append(details.length() > 0 ? ", " : "").append(part);
		}
		return details.length() > 0 ? title + " (" + details + ")" : title;
	}

	/** Whether setPlaylist starts a stopped player by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Lets go of the current track (its cached file may be gone), so the next play starts at 0. */
	public void resetTrack() {
		stop();
	}

	/** Plays item index (the current item for an invalid index); the paused current item resumes. */
	private void play(int index) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			index = Math.max(playlist.getCurrentIndex(), 0);
		boolean same = index == playlist.getCurrentIndex() && AudioItem.areSame(item, playlist.getItem(index));
		if (same && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (!same) {
			startTrack(index);
		}
	}

	/**
	 * Moves on. At the end of a track ONE_TRACK replays it and OFF stops after the last one
	 * (unless shuffling); the user's next always moves on, wrapping after the last.
	 */
	private void next(boolean atEnd) {
		if (playlist == null)
			return;
		int index = playlist.getCurrentIndex();
		boolean last = index + 1 >= playlist.size() && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
		if (atEnd && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			startTrack(index);
		} else if (atEnd && playlist.repeatMode == Playlist.RepeatMode.OFF && last) {
			stop();
		} else {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			startTrack(playlist.getCurrentIndex());
		}
	}

	private void startTrack(int index) {
		releasePlayer();
		if (!playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		item = playlist.getItem(index);
		cachedPath = getCachedPath(item);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.name + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(cachedPath != null ? cachedPath : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
			return;
		}
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	/** The audio cache's copy of a downloadable item, or null. */
	private static String getCachedPath(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
		String path = cache != null && item.isDownloadable() && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
		return path != null && new File(path).exists() ? path : null;
	}

	private void stop() {
		releasePlayer();
		item = null;
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void fail(String message) {
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		next(true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing)
			positionTicker.run();
		showNotification();
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** While a track is held: the controls, and a tap opens the playlist's screen. */
	private void showNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		boolean paused = state == PlaybackState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_player_previous), control(getPreviousAction()))
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_player_play : R.string.audio_player_pause),
						control(paused ? getPlayAction() : getPauseAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop), control(getStopAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next), control(getNextAction()));
		if (playlist != null && playlist.id != null) {
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		if (paused) {
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		} else {
			startForeground(NOTIFICATION_ID, builder.build());
		}
	}

	private PendingIntent control(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
	}
}
