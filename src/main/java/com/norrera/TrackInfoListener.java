/*
 * Forwards stream-info lookups for one audio item to the radio: a successful lookup shows the
 * track info, and some errors keep the returned HTML.
 */
package com.norrera;

final class TrackInfoListener implements StreamInfoTask.InfoListener {
    final Radio266453 radio;
    final AudioItem item;

    TrackInfoListener(final Radio266453 radio266453, final AudioItem audioItem) {
        super();
        radio = radio266453;
        item = audioItem;
    }

    @Override
    public final void onInfo(final ShoutcastInfo info) { radio.showTrackInfo(item, info); }

    @Override
    public final void onError(final String lastTrackHtml, final int code) {
        // Only codes -3 and -1 store the HTML on the radio; any other error code is ignored.
        if (code == -3 || code == -1) {
            radio.lastTrackHtml = lastTrackHtml;
        }
    }
}
