package com.norrera;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with its identity, settings and current index. A screen and
 * the player service share one instance, so both see each other's changes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How the list is expanded; only AUTOMATIC is used. */
	public enum AutoMode { AUTOMATIC }

	/** Why the current index moves; only MANUAL exists, and advance moves the same way for it. */
	public enum AdvanceMode { MANUAL }

	/** The owning screen's class name. */
	public String id;
	/** The storage name, also the asset folder of asset items: assets/name/uri. */
	public String name;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private final Random random = new Random();

	private Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	/** True when a track-types entry is a "playlist" that has to be fetched and expanded. */
	public static boolean isExpandable(Context ctx, int trackTypesArrayRes, int filesArrayRes) {
		for (String type : ctx.getResources().getStringArray(trackTypesArrayRes)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	/** Called before a playlist hand-over; nothing needs doing. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** Moves to the next item (a random other one when shuffling), wrapping after the last. */
	public void advance(AdvanceMode mode) {
		int n = items.size();
		if (n == 0) return;
		if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
			int next = random.nextInt(currentIndex < 0 ? n : n - 1);
			currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
		} else {
			currentIndex = (currentIndex + 1) % n;
		}
	}

	/** Moves to the previous item, wrapping before the first. */
	public void previous() {
		int n = items.size();
		if (n == 0) return;
		currentIndex = currentIndex <= 0 ? n - 1 : currentIndex - 1;
	}

	/** The same logical playlist: same owner id, whatever the instance. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Reads and writes the playlist file (JSON in app storage). */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a bad one IOException. */
		public void load(Context ctx, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try (InputStream in = ctx.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
				if (isCancelled()) return;
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				json = null;
				state = LoaderState.FAILED;
				throw new IOException("bad playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (!isCancelled()) state = LoaderState.DONE;
		}

		/** Builds the playlist that load read; null when nothing was read. */
		public Playlist createPlaylist(Context ctx) throws IOException {
			if (json == null) return null;
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
				p.creator = json.optString("creator", null);
				p.info = json.optString("info", null);
				p.annotation = json.optString("annotation", null);
				p.image = json.optString("image", null);
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context ctx, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("creator", playlist.creator);
				o.put("info", playlist.info);
				o.put("annotation", playlist.annotation);
				o.put("image", playlist.image);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				o.put("items", array);
				try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Load ended without usable data. */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds playlists: from a screen's four resource arrays (addTracks), or, on a manager's
	 * worker thread, by expanding them (expand), which fetches each "playlist" entry (.pls or
	 * .m3u over HTTP) and turns its stream entries into stream items.
	 */
	public static class PlaylistExpander {

		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		public AutoMode autoMode = AutoMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		public PlaylistExpander(Context ctx) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Appends one item per entry of the four parallel string arrays. */
		public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes,
				int trackTypesRes) {
			android.content.res.Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(trackTypesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Appends the entries, fetching each "playlist" entry and adding its streams in its place;
		 * an entry that cannot be fetched is left out. Fails (build gives null) when entries were
		 * left out and nothing was added. Stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			boolean skipped = false;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					if (type != AudioItem.TrackType.PLAYLIST) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					try {
						for (String uri : fetchStreams(files[i])) {
							items.add(new AudioItem(uri, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
						}
					} catch (IOException e) {
						if (!cancelled) e.printStackTrace();
						skipped = true;
					}
				}
				failed = skipped && items.isEmpty();
			} finally {
				running = false;
			}
			return this;
		}

		/** The stream URLs a .pls or .m3u file lists, relative ones resolved against its URL. */
		private List<String> fetchStreams(String playlistUrl) throws IOException {
			URL base = new URL(playlistUrl);
			HttpURLConnection c = (HttpURLConnection) base.openConnection();
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			List<String> uris = new ArrayList<>();
			try {
				if (cancelled) throw new IOException("cancelled");
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(playlistUrl + ": HTTP " + c.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				boolean pls = false;
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					line = line.trim();
					if (line.isEmpty()) continue;
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls) {
						// .pls: FileN=url; TitleN, LengthN, NumberOfEntries and Version are not needed
						int eq = line.indexOf('=');
						if (eq > 0 && line.regionMatches(true, 0, "File", 0, 4)) {
							uris.add(new URL(base, line.substring(eq + 1).trim()).toString());
						}
					} else if (!line.startsWith("#")) {
						uris.add(new URL(base, line).toString());
					}
				}
				if (cancelled) throw new IOException("cancelled");
			} finally {
				c.disconnect();
			}
			return uris;
		}

		/** The built playlist, or null when expand failed. */
		public Playlist build() {
			if (failed) return null;
			Playlist p = new Playlist(id, name, new ArrayList<>(items));
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.creator = creator;
			p.info = info;
			p.annotation = annotation;
			p.image = image;
			return p;
		}

		/**
		 * Stops expand; safe from any thread. A fetch under way ends first (its connection is not
		 * closed from here: the JDK's HttpURLConnection does not allow that while it reads).
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
