package com.norrera;

/**
 * One entry of the audio cache, keyed by its URL: its state, whether its file is kept, the
 * stored file path and the saved playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file at fileName is kept in the cache. */
	public boolean downloaded;
	/** The absolute path the download was stored under; never null. */
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
