/*
 * Passes whatever StreamInfoTask delivers for the item, either real statistics or the shared empty
 * instance, on to the owner's showTrackInfo.
 */
package com.norrera;

final class Radio247771StreamInfoListener implements StreamInfoTask.InfoListener {
	final Radio247771 radio;
	final AudioItem item;
    
	Radio247771StreamInfoListener(Radio247771 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo) {
		this.radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String pageContent, int errorCode) {
		// pageContent holds the stream URL; a -2 timeout is passing, so only -1 and -3 keep it.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = pageContent;
		}
	}
}
