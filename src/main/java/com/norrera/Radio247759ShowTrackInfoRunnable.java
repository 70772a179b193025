/*
 * Fills the track info fields from one item alone and shows dialog 2 after removing dialog 3, with
 * no lookup result to wait for.
 */
package com.norrera;

final class Radio247759ShowTrackInfoRunnable implements Runnable {
    final Radio247759 radio;
    final AudioItem item;

    Radio247759ShowTrackInfoRunnable(Radio247759 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback, but with no lookup result, so every looked-up
        // field is blanked.
        this.radio.removeDialog(3);
        // The pending task and item are cleared before any field is set.
        Radio247759.clearTrackInfoTask(this.radio);
        Radio247759.clearTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio247759.resetTrackInfoScroll(this.radio);
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        return;
    }
}
