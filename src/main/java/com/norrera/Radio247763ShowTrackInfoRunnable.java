package com.norrera;

/**
 * Show track info dialog with title and description only.
 */
final class Radio247763ShowTrackInfoRunnable implements Runnable {
	final Radio247763 owner;
	final AudioItem audioItem;

	Radio247763ShowTrackInfoRunnable(Radio247763 radio, AudioItem item) {
		this.owner = radio;
		this.audioItem = item;
	}

	public final void run() {
		// Same steps as the track info callback when no file data is available: only title and
		// description are kept.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfo = null;
		this.owner.trackTitle = this.audioItem.title;
		// Blanked so fields from the previous track do not carry over into the dialog.
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.audioItem.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
