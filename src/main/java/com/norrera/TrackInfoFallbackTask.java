/*
 * Shows the item's own title and description in the owner's dialog 2 after closing dialog 3,
 * clearing artist, album, year and stream fields and the pending info task and item.
 */
package com.norrera;

final class TrackInfoFallbackTask implements Runnable {
	final Radio247768 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Radio247768 theOne, AudioItem theItem) {
		owner = theOne;
		item = theItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
