package com.norrera;

/**
 * Passes track-info fetch results on to the Radio266452 screen for one item.
 */
final class TrackInfoExpandListener implements TrackInfoFetchTask.ExpandListener {
	final Radio266452 radio;
	final AudioItem item;
	
	TrackInfoExpandListener(Radio266452 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showShoutcastInfo(item, shoutcastInfo);
	}

	@Override
    public final void onHtmlLoaded(String html, int icyMetadataInterval) {
		// The page is only kept for these two result codes
		if (
			(icyMetadataInterval == -3) 
			||
			(icyMetadataInterval == -1)
			) {
			// Any other result code leaves the previously stored page unchanged.
			radio.lastTrackInfoHtml = html;
		}
	}
}
