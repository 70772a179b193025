/*
 * Closes dialog 3 on the Radio266449 activity and reports, in a long toast, that the track info
 * could not be got.
 */
package com.norrera;

import android.widget.Toast;

final class Radio266449TrackInfoErrorRunnable implements Runnable {
	final Radio266449 radio;

	Radio266449TrackInfoErrorRunnable(Radio266449 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// No track-info dialog is shown here.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
