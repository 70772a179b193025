/*
 * Shows dialog 2 for an item from the item alone. The task and pending item are dropped, the title
 * and description are copied, the tag and stream fields are set to empty strings, and the scroll
 * is reset to 0.
 */
package com.norrera;

final class Radio247771ShowTrackInfoRunnable implements Runnable {
	final Radio247771 radio;
	final AudioItem item;
    
	Radio247771ShowTrackInfoRunnable(Radio247771 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
