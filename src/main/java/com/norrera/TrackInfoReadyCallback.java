/*
 * Fills the owner's track fields from a TrackInfo lookup for one item, then closes dialog 3 and
 * shows dialog 2 scrolled to the top; a null result leaves artist, album and year empty, while
 * title and description always come from the item.
 */
package com.norrera;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio247768 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Radio247768 theOne, AudioItem theItem) {
		owner = theOne;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
