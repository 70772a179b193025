/*
 * Forwards the item and whatever statistics StreamInfoTask read, or its empty instance, to the
 * owner's showTrackInfo.
 */
package com.norrera;

class Radio266456StreamInfoListener implements StreamInfoTask.InfoListener {
    final Radio266456 radio;
    final AudioItem item;

    Radio266456StreamInfoListener(Radio266456 radio266456, AudioItem audioitem) {
        this.radio = radio266456;
        item = audioitem;
    }

    @Override
    public void onInfo(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String s, int i) {
        // s is the stream URL; a -2 timeout leaves lastBadUrl as it was.
        if(i == -3 || i == -1)
            radio.lastBadUrl = s;
    }
}
