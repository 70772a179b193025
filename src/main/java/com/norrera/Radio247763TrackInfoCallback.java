package com.norrera;

/**
 * Handle read audio file data. Display data in dialog.
 */
final class Radio247763TrackInfoCallback implements TrackInfoCallback {
	final Radio247763 owner;
	final AudioItem audioItem;

	Radio247763TrackInfoCallback(Radio247763 radio, AudioItem item) {
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Any earlier track info dialog is cleared before this track's dialog is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = audioItem.description;
		// All track fields are set first, then the dialog opens at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfo = null;
		owner.showDialog(2);
	}

}
