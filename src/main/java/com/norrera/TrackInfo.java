package com.norrera;

import android.media.MediaMetadataRetriever;

/** The tags of a file or asset; a field is null when its tag is missing. */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
