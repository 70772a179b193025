/*
 * Closes dialog 3 on the Radio266448 and shows a long toast saying track info was unavailable.
 */
package com.norrera;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio266448 radio;
	
	TrackInfoErrorRunnable(Radio266448 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
