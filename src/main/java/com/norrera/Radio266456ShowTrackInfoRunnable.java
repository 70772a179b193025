/*
 * Shows dialog 2 for an item using only its title and description. Dialog 3 is removed, infoTask
 * is cleared, the tag and stream fields are set to empty strings, and the scroll position is reset
 * to 0.
 */
package com.norrera;

class Radio266456ShowTrackInfoRunnable implements Runnable {
    final Radio266456 radio;
    final AudioItem item;

    Radio266456ShowTrackInfoRunnable(Radio266456 radio266456, AudioItem audioitem) {
        this.radio = radio266456;
        item = audioitem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        // Here the pending item is cleared before the fields change.
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // This comes last, so every field is current by the time the dialog is shown.
        radio.showDialog(2);
    }
}
