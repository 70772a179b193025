package com.norrera;

/**
 * The statistics of a stream server's status page (/7.html). {@link #empty()} is the one
 * shared instance meaning "no stats"; callers compare with it by identity.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/** The current song title; never null. */
	String getSongTitle() {
		return songTitle;
	}

	static ShoutcastInfo empty() {
		return EMPTY;
	}
}
