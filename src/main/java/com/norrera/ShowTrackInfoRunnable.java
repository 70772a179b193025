/*
 * Shows track-info dialog 2 for an item without fetched details: closes loading dialog 3, clears
 * the pending task and item, uses the item's title and description, blanks artist, album, year and
 * stream fields, and resets scrolling.
 */
package com.norrera;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio266452 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio266452 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info
		radio.removeDialog(3);

		radio.trackInfoTask = null;			

		radio.pendingTrackInfoItem = null;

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
