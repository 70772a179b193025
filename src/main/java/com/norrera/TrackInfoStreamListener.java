/*
 * Passes stream info for one item to showTrackInfo; on error, it records the page only when the
 * code is -3 or -1 and ignores other codes.
 */
package com.norrera;

final class TrackInfoStreamListener implements StreamInfoTask.InfoListener {
	final Radio266448 radio;
	final AudioItem item;
	
	TrackInfoStreamListener(Radio266448 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String page, int code) {
		if ((code == -3) || (code == -1))
			radio.lastErrorPage = page;
	}
}
