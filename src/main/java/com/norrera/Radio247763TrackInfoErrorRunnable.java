/*
 * Ends a failed track-info request on the Radio247763 screen: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.norrera;

import android.widget.Toast;

final class Radio247763TrackInfoErrorRunnable implements Runnable {
	final Radio247763 owner;

	Radio247763TrackInfoErrorRunnable(Radio247763 radio) {
		this.owner = radio;
	}

	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
