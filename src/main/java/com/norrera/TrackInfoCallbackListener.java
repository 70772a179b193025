/*
 * Receives the lookup result for one AudioItem, copies it into the Radio266448 track-info fields,
 * clears the pending request and swaps dialog 3 for dialog 2.
 */
package com.norrera;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Radio266448 radio;
	final AudioItem item;
	
	TrackInfoCallbackListener(Radio266448 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that earlier values are not shown.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
