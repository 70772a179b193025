/*
 * Shows the track info read for one item on the Radio247759 screen: it removes dialog 3, clears
 * the pending task, fills the screen's track-info fields and resets their scroll, then opens
 * dialog 2.
 */
package com.norrera;

final class Radio247759TrackInfoCallback implements TrackInfoCallback {
    final Radio247759 radio;
    final AudioItem item;

    Radio247759TrackInfoCallback(Radio247759 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio247759.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so a previous
        // track's values don't show.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio247759.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio247759.clearTrackInfoItem(this.radio);
        // Opened only after every field is set.
        this.radio.showDialog(2);
        return;
    }
}
