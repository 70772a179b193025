/*
 * Exercises the playback service under Robolectric's ShadowMediaPlayer. Each track URI gets media
 * info up front, and a create listener keeps the newest player's shadow and counts how many
 * players were made, so a test can tell a resume from a fresh player. Commands go through
 * onStartCommand, followed by idling the main looper so local broadcasts arrive; last then reads
 * the latest broadcast of a kind. The service is bound the way the screens bind it, so the
 * PLAYER_TYPE 3 given there is expected back in STATE_CHANGED.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The playlist id; it is also the class name the notification's content intent must open.
	 */
	private static final String ID = "com.norrera.Radio247758";
	/**
	 * Two file tracks and a live stream, typed file, file and stream by playlist().
	 */
	private static final String[] URIS = {"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/live"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioService service;
	private ShadowMediaPlayer player;
	/**
	 * Counts players created, across every test step that builds one.
	 */
	private int players;

	@Before
	public void setUp() {
		// Each URI gets a 60000 ms duration and a preparation delay of 0.
		for (String uri : URIS)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> {
			player = shadow;
			players++;
		});
		IntentFilter filter = new IntentFilter();
		// Only these broadcast kinds are collected, and only under the com.norrera.broadcast
		// prefix.
		for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("com.norrera.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screens bind with START and PLAYER_TYPE 3.
		service.onBind(new Intent("com.norrera.audio.action.START").putExtra("com.norrera.extra.PLAYER_TYPE", 3));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Each call builds a new Playlist with the same three tracks, so setPlaylist can be handed an
	 * equal but distinct list.
	 */
	private static Playlist playlist(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Radio247758/radio_playlist");
		return expander.expand(URIS, new String[] {"A", "B", "Live"}, new String[] {"", "", ""},
				new String[] {"file", "file", "stream"}).build();
	}

	private void command(String action, int index) {
		Intent intent = new Intent("com.norrera.audio.action." + action, null, app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, for commands that take no track.
		if (index >= 0)
			intent.putExtra("com.norrera.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// Idling delivers the broadcasts the command produced before the test reads them.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast of that kind, or null. */
	private Intent last(String broadcast) {
		Intent last = null;
		for (Intent i : broadcasts) {
			if (i.getAction().equals("com.norrera.broadcast." + broadcast))
				last = i;
		}
		return last;
	}

	private String lastState() {
		// Throws a NullPointerException if no STATE_CHANGED has been received yet.
		return last("STATE_CHANGED").getStringExtra("com.norrera.extra.STATE");
	}

	@Test
	public void playsPausesResumesAndStopsWithBroadcastsAndNotification() throws Exception {
		Playlist p = playlist(ID);
		// These three fields should appear in the now-playing text as "B (Album, Artist, 1999)".
		p.getItem(1).album = "Album";
		p.getItem(1).artist = "Artist";
		p.getItem(1).year = "1999";
		service.setPlaylist(p);

		command("PLAY", 1);
		assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
		assertEquals(DataSource.toDataSource(URIS[1]), player.getDataSource());
		// An http URI that is not in the audio cache is streamed; compare the cache test at the
		// end, where a cached track is not.
		assertTrue(service.isStreaming());
		assertEquals("Playing", lastState());
		assertEquals(3, last("STATE_CHANGED").getIntExtra("com.norrera.extra.PLAYER_TYPE", 0));
		assertEquals("B (Album, Artist, 1999)", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT"));
		assertEquals(0, last("POSITION_CHANGED").getIntExtra("com.norrera.extra.SEEK_POSITION", -1));
		assertNotNull(last("TRACK_CHANGED"));

		// The notification opens the playlist's screen, marked as coming from the notification.
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The foreground notification must carry 4 actions.
		assertEquals(4, n.actions.length);
		// getSavedIntent reads the intent inside the content PendingIntent.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ID, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Sets the shadow's position, so the 5000 checked after the pause is the player's position
		// at the moment it paused.
		player.setCurrentPosition(5000);
		command("PAUSE", -1);
		assertEquals("Paused", lastState());
		assertEquals(5000, service.getPosition());

		// Play on the paused track resumes the same player.
		int created = players;
		// Playing the paused index must reuse the player, so the creation count stays at created.
		command("PLAY", 1);
		assertTrue(service.isPlaying());
		assertEquals(created, players);

		// A list the player is handed over from no longer shows it playing.
		service.setPlaylist(playlist(ID));
		// The old list p is set back to Stopped when the player moves to an equal new list.
		assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);

		command("STOP", -1);
		assertFalse(service.hasTrack());
		// After a stop, getPosition reports -1 when there is no track.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", lastState());
		// R.string.no_track is the now-playing text when there is no track.
		assertEquals(app.getString(R.string.no_track), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousWrapAroundTheEnds() {
		Playlist p = playlist(ID);
		service.setPlaylist(p);
		command("PLAY", 0);
		// PREVIOUS from index 0 wraps to the last index, 2; NEXT from 2 wraps back to 0 and loads
		// a.mp3 again.
		command("PREVIOUS", -1);
		assertEquals(2, p.getCurrentIndex());
		assertTrue(service.isPlaying());
		command("NEXT", -1);
		assertEquals(0, p.getCurrentIndex());
		assertEquals(DataSource.toDataSource(URIS[0]), player.getDataSource());
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		Playlist p = playlist(ID);
		service.setPlaylist(p);

		command("PLAY", 0);
		// The completion listener ends track 0 and, with the default modes, playback goes on to
		// index 1.
		player.invokeCompletionListener();
		idle();
		assertEquals(1, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 1 on a fresh player, so the count rises by exactly one.
		int created = players;
		player.invokeCompletionListener();
		idle();
		assertEquals(1, p.getCurrentIndex());
		assertEquals(created + 1, players);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, finishing the last index, 2, wraps around to 0.
		command("PLAY", 2);
		player.invokeCompletionListener();
		idle();
		assertEquals(0, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Shuffle goes on past the last track, to another one.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The mode is set directly on the list rather than through the service.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		command("PLAY", 2);
		player.invokeCompletionListener();
		idle();
		assertTrue(service.isPlaying());
		assertTrue(p.getCurrentIndex() != 2);

		// With SEQUENTIAL and repeat OFF, finishing the last track stops playback and broadcasts
		// Stopped.
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		command("PLAY", 2);
		player.invokeCompletionListener();
		idle();
		assertTrue(service.isStopped());
		assertEquals("Stopped", lastState());
	}

	@Test
	public void playerErrorStopsAndReportsIt() {
		service.setPlaylist(playlist(ID));
		command("PLAY", 2);
		// MEDIA_ERROR_UNKNOWN is 1, which gives the expected message "Playback error 1 (-1004)".
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		idle();
		assertTrue(service.isStopped());
		assertEquals("Playback error 1 (-1004)", last("ERROR").getStringExtra("com.norrera.extra.ERROR_MESSAGE"));
	}

	@Test
	public void downloadAndPlayLoadsThePlaylistThenPlaysTheTrack() throws Exception {
		// The manager's LOAD intent, which the service receives wrapped in a PendingIntent.
		Intent load = new Intent("com.norrera.Radio247758.PlaylistManager.action.LOAD")
				.setClassName(app, "com.norrera.Radio247758_PlaylistManager");
		// Besides the track index, the play intent names the playlist and the manager's prefix,
		// and carries the load PendingIntent.
		Intent play = new Intent("com.norrera.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.norrera.extra.TRACK_INDEX", 1)
				.putExtra("com.norrera.extra.PLAYER_TYPE", 3)
				.putExtra("com.norrera.extra.PLAYLIST_ID", ID)
				.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", "com.norrera.Radio247758.PlaylistManager.")
				.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		service.onStartCommand(play, 0, 1);
		idle();
		// With no playlist set yet, PLAY sends the load intent and the service stays stopped.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The managers call the hook from their worker thread; another screen's list is ignored.
		final Playlist other = playlist("com.norrera.Radio247759");
		final Playlist loaded = playlist(ID);
		// The hook is static and is called off the main thread: first with a list of another id,
		// then with the one requested.
		Thread worker = new Thread(() -> {
			AudioService.onPlaylistLoaded(other);
			AudioService.onPlaylistLoaded(loaded);
		});
		worker.start();
		worker.join(5000);
		// Idling after the join lets anything the hook posted to the main looper run before the
		// checks.
		idle();
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isPlaying());
		// Plays track 1, the TRACK_INDEX given in the play intent.
		assertEquals(1, loaded.getCurrentIndex());
	}

	@Test
	public void aTrackInTheAudioCachePlaysFromItsFile() throws Exception {
		java.io.File file = new java.io.File(app.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		// The local file needs media info of its own, because the player is expected to open the
		// file's path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioCacheMap cache = new AudioCacheMap(16, null);
		cache.setPath(URIS[0], file.getPath());
		cache.setDownloaded(URIS[0], true);
		// Registers the map under "audio_cache.dat", the same name the cache test uses as its
		// shared cache, with a.mp3's URI marked downloaded.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			service.setPlaylist(playlist(ID));
			command("PLAY", 0);
			assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
			assertFalse(service.isStreaming());
			// Index 1 is not in the map, so it is streamed from its URI.
			command("NEXT", -1);
			assertEquals(DataSource.toDataSource(URIS[1]), player.getDataSource());
			assertTrue(service.isStreaming());
		} finally {
			// Unregistered in finally, so a failing assertion cannot leave the map registered for
			// later tests.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}
}
