/*
 * Receives stream info for one AudioItem and passes it to Radio266450 for display. For error codes
 * -3 and -1 it stores the error message on the radio.
 */
package com.norrera;

final class Radio266450PlaylistListener
			implements StreamInfoTask.InfoListener {

	final Radio266450 radio;
	final AudioItem item;
	
	Radio266450PlaylistListener(Radio266450 radio,
									AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if ((errorCode == -3) ||
				(errorCode == -1)) {
			radio.lastBadHtml = message;
		}
	}

}
