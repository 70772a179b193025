/*
 * Takes the tags read for one item and copies them, with the item's title and description, into
 * the owner's track-info fields. It then shows dialog 2 after removing dialog 3 and clearing
 * infoTask.
 */
package com.norrera;

class Radio266456TrackInfoCallback implements TrackInfoCallback {
    final Radio266456 radio;
    final AudioItem item;

    Radio266456TrackInfoCallback(Radio266456 radio266456, AudioItem audioitem) {
        this.radio = radio266456;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            // This branch is reached when trackinfo is null, which means the source could not be
            // read; empty strings replace the three tags.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
