/*
 * Shows a Radio247764 screen's track info from the item's title and description alone, after
 * removing dialog 3 and clearing the pending task and item.
 */
package com.norrera;

final class Radio247764ShowTrackInfoRunnable implements Runnable {
    final Radio247764 radio;

	final AudioItem item;

	Radio247764ShowTrackInfoRunnable(Radio247764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;

		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Blanked so a previous track's values don't show.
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
