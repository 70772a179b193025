package com.norrera;

import android.content.Context;

import com.norrera.CacheItem.CacheState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The cache's items by URL, least recently used first. Past maxSize entries, the least recently
 * used idle item is dropped and its kept file deleted. Every method that touches the items holds
 * the map's lock: screens' sync tasks, the service's receivers and the saver use a map from
 * different threads.
 */
public class AudioCacheMap {

	public interface OnDeleteListener {
		void onDelete(String fileName, String filePath, boolean result);
	}

	/** A shared map that stands for no cache; the service never writes into it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** States of items in use, which eviction skips. */
	private static final Set<CacheState> ACTIVE = EnumSet.of(CacheState.QUEUED,
		CacheState.DOWNLOADING, CacheState.PLAYING, CacheState.STREAMING, CacheState.PAUSED);

	private static volatile String defaultFolder = "";

	OnDeleteListener deleteCallback;
	PendingCallback.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, OnDeleteListener deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	/** Downloads go to the app's external "audio" folder, else to "audio" in its files dir. */
	public static void setDefaultFolder(Context context) {
		File dir = context.getExternalFilesDir("audio");
		defaultFolder = (dir != null ? dir : new File(context.getFilesDir(), "audio")).getAbsolutePath();
	}

	public String getFolder() {
		return defaultFolder;
	}

	/** A stable path in the folder for a URL, keeping the URL's audio extension. */
	public String createPath(String key) {
		String path = key.replaceFirst("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		String ext = dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase(Locale.US) : "";
		if (!ext.matches("\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|mp4|3gp|amr|mid)")) {
			ext = ".audio";
		}
		return getFolder() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ext;
	}

	/**
	 * The stored path of a key, or s itself when s is a stored path rather than a key (screens
	 * pass CacheItem.fileName); a relative path is taken in the folder. "" when there is none.
	 */
	public synchronized String getPath(String s) {
		if (s == null || s.isEmpty()) {
			return "";
		}
		CacheItem item = items.get(s);
		String path = item != null ? item.fileName : s.contains("://") ? "" : s;
		return path.isEmpty() || new File(path).isAbsolute() ? path : getFolder() + "/" + path;
	}

	public String getTempPath(String key) {
		String path = getPath(key);
		return path.isEmpty() ? "" : path + ".tmp";
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/** The stored item, or an empty one that is not stored. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded && !item.fileName.isEmpty();
	}

	public CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setStatus(String key, CacheState state) {
		update(key, state, null, null, null);
	}

	public synchronized void setProgress(String key, int progress) {
		update(key, null, progress, null, null);
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheState state) {
		update(key, state, progress, null, null);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		update(key, null, null, downloaded, null);
	}

	public synchronized void setPath(String key, String path) {
		update(key, null, null, null, path);
	}

	/** Sets the given values (null ones are left), creating the item; a change is reported. */
	private void update(String key, CacheState state, Integer progress, Boolean downloaded, String path) {
		if (key == null || key.isEmpty()) {
			return;
		}
		CacheItem item = items.get(key);
		boolean changed = item == null;
		if (changed) {
			item = CacheItem.empty();
			items.put(key, item);
			evict(key);
		}
		if (state != null && state != item.state) {
			item.state = state;
			changed = true;
		}
		if (progress != null && progress != item.progress) {
			item.progress = progress;
			changed = true;
		}
		if (downloaded != null && downloaded != item.downloaded) {
			item.downloaded = downloaded;
			changed = true;
		}
		if (path != null && !path.equals(item.fileName)) {
			item.fileName = path;
			changed = true;
		}
		if (changed && statusListener != null) {
			statusListener.onStatusChanged(key, item.state);
		}
	}

	/**
	 * Takes other's items; on a clash other's item wins, except that a file this map keeps and
	 * other does not stays kept.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				CacheItem mine = items.get(e.getKey()), item = e.getValue();
				if (mine != null && mine.downloaded && !item.downloaded) {
					item.downloaded = true;
					item.fileName = mine.fileName;
				}
				items.put(e.getKey(), item);
			}
			evict(null);
		}
	}

	/** Copies of the items, least recently used first. */
	synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			copy.put(e.getKey(), e.getValue().copy());
		}
		return copy;
	}

	/** Stores an item as it is, without reporting it (used when loading). */
	synchronized void putItem(String key, CacheItem item) {
		items.put(key, item);
	}

	private void evict(String keep) {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > maxSize && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			CacheItem item = e.getValue();
			if (ACTIVE.contains(item.state) || e.getKey().equals(keep)) {
				continue;
			}
			it.remove();
			if (item.downloaded && !item.fileName.isEmpty()) {
				final String key = e.getKey(), path = item.fileName;
				final OnDeleteListener callback = deleteCallback;
				new FileDeleteTask(result -> {
					if (callback != null) {
						callback.onDelete(key, path, result);
					}
				}).execute(path);
			}
		}
	}
}
