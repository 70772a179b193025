package com.norrera;

/**
 * Callback for getting track info.
 */
final class Radio247764StreamInfoListener implements StreamInfoTask.InfoListener {
	final Radio247764 radio;

	final AudioItem item;

	Radio247764StreamInfoListener(Radio247764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info) {
		// Parsing and display are delegated to the activity's static helper.
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// keep the html of these errors
		if (code == -3 ||
            code == -1) {
			radio.lastBadHtml = html;
		} 
	}
}
