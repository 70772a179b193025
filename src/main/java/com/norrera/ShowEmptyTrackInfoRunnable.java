package com.norrera;

/**
 * Shows track info with no looked-up details; artist, album, year and shoutcast text are cleared
 * so older values do not carry over.
 */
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
        Radio247760.access$5200(radio);
        Radio247760.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio247760.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
