/*
 * Opens dialog 2 for an item without tags. It drops dialog 3 and the task, then sets the title and
 * description from the item and empties artist, album, year and the stream text.
 */
package com.norrera;

final class Radio266449ShowTrackInfoRunnable implements Runnable {
	final Radio266449 radio;
	final AudioItem item;

	Radio266449ShowTrackInfoRunnable(Radio266449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		/* clear the pending item */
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
