/*
 * Reads track tags in the background: the URI goes to a MediaMetadataRetriever, its tags become a
 * TrackInfo, and onPostExecute passes that TrackInfo to the callback.
 */
package com.norrera;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file (an http(s) URL) or of a local file (a path). */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	MetadataFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only an http or https prefix selects the network overload, with an empty header map;
			// any other string is opened as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			// Any runtime failure gives the callback null instead.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
