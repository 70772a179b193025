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
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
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
        // All fields are set before the dialog text is rebuilt and shown.
        radio.updateDialogText();
        radio.showingTrackInfo = true;
        radio.showTrackInfoButton();
        radio.showDialog(2);
    }
}
