/*
 * Fills the radio's track-info fields for an item with no extra metadata, keeping only its title
 * and description, then replaces dialog 3 with dialog 2.
 */
package com.norrera;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Radio247760 radio;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(final Radio247760 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished.
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
