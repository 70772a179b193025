package com.norrera;

final class TrackInfoResetRunnable implements Runnable {
	final Radio266448 radio;
	final AudioItem item;
	
	TrackInfoResetRunnable(Radio266448 rd, AudioItem itm) {
		radio = rd;
		item = itm;
	}
	
	@Override
	public final void run() {
		// Same as the callback's null-result path, except the pending item is dropped before the
		// fields are filled.
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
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
