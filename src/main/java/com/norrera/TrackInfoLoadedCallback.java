/*
 * Shows fetched track info for an item in dialog 2 on Radio266453: closes dialog 3, clears the
 * pending task, copies title and description from the item, and takes artist, album and year from
 * the result, or empty strings when the result is null, then clears the pending item.
 */
package com.norrera;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio266453 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio266453 radio266453, final AudioItem audioItem) {
        super();
        radio = radio266453;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set and the scroll position reset before the dialog is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
