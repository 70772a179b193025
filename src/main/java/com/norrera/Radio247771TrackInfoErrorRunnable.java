/*
 * Drops dialog 3 on the Radio247771 activity and shows a long toast that track info is
 * unavailable; no track fields or flags change.
 */
package com.norrera;

import android.widget.Toast;

final class Radio247771TrackInfoErrorRunnable implements Runnable {
	final Radio247771 radio;
    
	Radio247771TrackInfoErrorRunnable(Radio247771 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the long toast appears.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
