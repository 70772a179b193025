/*
 * Relays a Shoutcast metadata lookup for one item to the radio: metadata goes to showTrackInfo,
 * and certain error codes record the failing URL.
 */
package com.norrera;

final class TrackInfoLoadListener implements StreamInfoTask.InfoListener {
    final Radio247760 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio247760 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(final ShoutcastInfo shoutcastMetadata) {
        radio.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onError(final String url, final int mp3Seconds) {
        // -3 and -1 mark a stream that could not be read
        if ((mp3Seconds == -3) || (mp3Seconds == -1)) {
            // Other codes leave lastFailedUrl unchanged.
            radio.lastFailedUrl = url;
        }
    }
}
