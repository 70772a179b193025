/*
 * Forwards the stream's status-page statistics, or ShoutcastInfo.empty() after a failed fetch, to
 * the owner's showTrackInfo for this item.
 */
package com.norrera;

final class Radio247770StreamInfoListener implements StreamInfoTask.InfoListener {

	final Radio247770 outer;
	final AudioItem item;

	Radio247770StreamInfoListener(Radio247770 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String detail, int errorCode) {
		// detail is the stream URL; it is kept only for -1 and -3, not for a -2 timeout.
		switch(errorCode) {
		case -1:
		case -3:
			outer.lastBadHtml = detail;
			break;
		}
	}

}
