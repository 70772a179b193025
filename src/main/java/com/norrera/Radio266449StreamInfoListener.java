/*
 * Hands the item and its stream statistics to the owner's showTrackInfo; on a failure
 * StreamInfoTask calls onError first, then onInfo with ShoutcastInfo.empty().
 */
package com.norrera;

/* callback receiving stream info or an error */
final class Radio266449StreamInfoListener implements StreamInfoTask.InfoListener {
	final Radio266449 radio;
	final AudioItem item;

	Radio266449StreamInfoListener(Radio266449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// html is in fact the stream URL; -2 timeouts are not kept.
		if ((code == -3) || (code == -1))
			radio.lastBadHtml = html;
	}
}
