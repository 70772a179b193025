/*
 * Reads an asset's tags in doInBackground and hands the resulting TrackInfo to the callback in
 * onPostExecute; a read that throws yields null.
 */
package com.norrera;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset; the task closes the descriptor it is given. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor covers only a slice of a larger file, so its offset and length
			// must be passed along.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and failure alike, so the caller must not reuse the descriptor.
			try {
				afd.close();
			} catch (IOException ignored) {
			}
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the tags could not be read.
		callback.onTrackInfo(info);
	}
}
