package com.norrera;

class Radio266456$17 implements Runnable {
    final Radio266456 this$0;
    final AudioItem val$item;

    Radio266456$17(Radio266456 radio266456, AudioItem audioitem) {
        this.this$0 = radio266456;
        val$item = audioitem;
    }

    /**
     * Same display as the track-info callback but with no lookup result, so only title and
     * description are set.
     */
    @Override
    public void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        // Here the pending item is cleared before the fields change.
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
