/*
 * Forwards a stream-info lookup for one item to its Radio247763 screen, which shows the result
 * together with that item.
 */
package com.norrera;

/**
 * Handle Shoutcast data read from web page.
 */
final class Radio247763StreamInfoListener implements StreamInfoTask.InfoListener {
	final Radio247763 owner;
	final AudioItem audioItem;

	Radio247763StreamInfoListener(final Radio247763 radio, final AudioItem item) {
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onInfo(final ShoutcastInfo info) {
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(final String html, final int result) {
		// Only these two codes keep the html; others are ignored.
		if (result == -3 || result == -1) {
			owner.lastBadHtml = html;
		}
	}

}
