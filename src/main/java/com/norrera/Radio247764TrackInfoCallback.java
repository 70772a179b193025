/*
 * Copies one item's title and description, plus the tags read for it, into the owner's track-info
 * fields, clears pendingTask and pendingItem, and then shows dialog 2.
 */
package com.norrera;

final class Radio247764TrackInfoCallback implements TrackInfoCallback {
    final Radio247764 radio;

	final AudioItem item;

	Radio247764TrackInfoCallback(Radio247764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
        
		if (info != null) { 
		    // The tags can be null even when info is not, because TrackInfo.from stores each
		    // extractMetadata result as it is.
		    radio.trackInfoArtist = info.artist;
		    radio.trackInfoAlbum = info.album;
		    radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
