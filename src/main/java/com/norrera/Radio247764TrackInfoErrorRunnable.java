/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info string in a long toast, with
 * the owner activity as its context.
 */
package com.norrera;

import android.widget.Toast;

final class Radio247764TrackInfoErrorRunnable implements Runnable {
    final Radio247764 radio;

    Radio247764TrackInfoErrorRunnable(Radio247764 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
