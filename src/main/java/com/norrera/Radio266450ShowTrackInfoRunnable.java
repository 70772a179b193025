package com.norrera;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blank.
 */
final class Radio266450ShowTrackInfoRunnable
				implements Runnable {

	final Radio266450 radio;
	final AudioItem item;
	
	Radio266450ShowTrackInfoRunnable(Radio266450 radio,
										AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The fields are cleared first so nothing from an earlier track is shown.
		Radio266450.clearTrackInfo(radio);
		Radio266450.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio266450.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
