/*
 * Passes fetched stream info for one item to the owner's showTrackInfo; on error codes -3 or -1 it
 * keeps the reason text in lastBadHtml and ignores other errors.
 */
package com.norrera;

import com.norrera.StreamInfoTask.InfoListener;

final class TrackInfoFetchListener implements InfoListener {
	final Radio247768 owner;
	final AudioItem item;

	TrackInfoFetchListener(Radio247768 theOne, AudioItem theItem) {
		owner = theOne;
		item = theItem;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String reason, int resultCode) {
		if (resultCode == -3 ||
				resultCode == -1) {
			owner.lastBadHtml = reason;
		}
	}
}
