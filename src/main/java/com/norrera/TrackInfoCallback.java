package com.norrera;

/** Receives the tags of a file or asset, on the main thread. */
interface TrackInfoCallback {
	/** @param info the tags read, or null when the source could not be read */
	void onTrackInfo(TrackInfo info);
}
