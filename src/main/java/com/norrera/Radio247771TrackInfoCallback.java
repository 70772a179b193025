/*
 * Turns a tag lookup's result into the owner's track-info fields and opens dialog 2. Title and
 * description come from the item; artist, album and year come from the tags, or are empty when the
 * lookup returned null.
 */
package com.norrera;

final class Radio247771TrackInfoCallback implements TrackInfoCallback {
	final Radio247771 radio;
	final AudioItem item;
    
	Radio247771TrackInfoCallback(Radio247771 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (i != null) {
			// A present TrackInfo may still give null for a missing tag.
			this.radio.trackInfoArtist = i.artist;
			this.radio.trackInfoAlbum = i.album;
			this.radio.trackInfoYear = i.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
