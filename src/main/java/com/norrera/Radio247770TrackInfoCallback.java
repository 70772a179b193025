/*
 * Receives the tags read for one item, fills the owner's track-info fields from them and from the
 * item, and shows dialog 2; when the tags are null, artist, album and year become empty strings.
 */
package com.norrera;

final class Radio247770TrackInfoCallback implements TrackInfoCallback {

	final Radio247770 outer;
	final AudioItem item;

	Radio247770TrackInfoCallback(Radio247770 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		// This comes last, so every field above is set before the dialog is shown.
		outer.showDialog(2);
	}

}
