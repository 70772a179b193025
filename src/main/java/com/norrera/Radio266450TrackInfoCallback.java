package com.norrera;

/**
 * Fills the track info fields for one item and shows dialog 2 once the info arrives.
 */
final class Radio266450TrackInfoCallback
			implements TrackInfoCallback {

	final Radio266450 radio;
	final AudioItem item;
	
	Radio266450TrackInfoCallback(Radio266450 radio,
									AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old fields are cleared before any new value is set.
		radio.removeDialog(3);
		Radio266450.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The views are updated before the dialog is prepared and shown, so it opens with the new
		// values.
		Radio266450.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio266450.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
