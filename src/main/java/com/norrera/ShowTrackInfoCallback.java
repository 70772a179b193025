/*
 * Fills the radio's track-info fields once a lookup completes: title and description from the
 * item, artist, album and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.norrera;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio247760 radio;
    final AudioItem item;

    ShowTrackInfoCallback(final Radio247760 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = item.title;
        // A null result sets artist, album and year to empty strings, overwriting any earlier
        // track's values.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
