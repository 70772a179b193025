/*
 * Passes stream info to radio.showTrackInfo together with the stored item; on error it stores the
 * returned page in radio.lastTrackInfoHtml only when the interval code is -3 or -1.
 */
package com.norrera;

final class StreamInfoCallback implements StreamInfoTask.InfoListener {
	final Radio266452 radio;
	final AudioItem item;
	
	StreamInfoCallback(Radio266452 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
    public final void onError(String html, int icyMetadataInterval) {
		// The page is only kept for these two result codes
		if (
			(icyMetadataInterval == -3) 
			||
			(icyMetadataInterval == -1)
			) {
			radio.lastTrackInfoHtml = html;
		}
	}
}
