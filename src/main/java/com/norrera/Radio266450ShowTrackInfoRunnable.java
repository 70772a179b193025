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
		// The pending lookup is cleared first; then every field is set, so nothing old is shown.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
