package com.norrera;

class Radio266456$16 implements TrackInfoCallback {
    final Radio266456 this$0;
    final AudioItem val$item;

    Radio266456$16(Radio266456 radio266456, AudioItem audioitem) {
        this.this$0 = radio266456;
        val$item = audioitem;
    }

    /**
     * A null trackinfo blanks artist, album and year rather than keeping the previous item's
     * values. The shoutcast field is always cleared.
     */
    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled.
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
