/*
 * Relays a stream-info lookup for one item to its Radio247759 screen: a result is shown through
 * showTrackInfo, and some errors keep the returned html.
 */
package com.norrera;

final class Radio247759StreamInfoListener implements StreamInfoTask.InfoListener {
    final Radio247759 radio;
    final AudioItem item;

    Radio247759StreamInfoListener(Radio247759 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Radio247759.showTrackInfo(this.radio, this.item, info);
        return;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
        return;
    }
}
