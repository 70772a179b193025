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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
