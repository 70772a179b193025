package com.norrera;

/**
 * Fills the track info fields from a loaded result and opens the track info dialog.
 */
final class FetchInfoCallback implements TrackInfoCallback {
	final Radio266452 radio;
	final AudioItem item;
	
	FetchInfoCallback(Radio266452 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info
		radio.removeDialog(3);

		radio.trackInfoTask = null;			
		
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum  = trackInfo.album;
			radio.trackInfoYear   = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;

		// The scroll position is reset before the dialog opens, so it shows the new values from the top.
		radio.trackInfoScrollY = 0;
	
		radio.showingTrackInfo = true;

		radio.pendingTrackInfoItem = null;
		
		radio.showDialog(2);
	}
}
