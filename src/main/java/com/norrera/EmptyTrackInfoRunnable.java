/*
 * Builds the radio's track-info state from an audio item's own title and description, leaving
 * artist, album, year and shoutcast fields empty. It clears the pending track lookup, resets
 * scrolling, removes dialog 3 and shows dialog 2.
 */
package com.norrera;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio266453 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(final Radio266453 radio266453, final AudioItem audioItem) {
        super();
        radio = radio266453;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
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
