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
		// Duration 1 is Toast.LENGTH_LONG. No track-info dialog is shown here.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
