/*
 * Fills the owner's track-info fields once one item's tags are read, then shows dialog 2; the item
 * supplies the title and description, and the tags supply artist, album and year.
 */
package com.norrera;

/* callback receiving track info */
final class Radio266449TrackInfoCallback implements TrackInfoCallback {
	final Radio266449 radio;
	final AudioItem item;

	Radio266449TrackInfoCallback(Radio266449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null TrackInfo means the source could not be read, so these three fields become
			// empty strings.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		/* clear the pending item */
		radio.trackInfoItem = null;

		radio.showDialog(2);
	}
}
