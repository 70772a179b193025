/*
 * Closes the loading dialog 3 on radio and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.norrera;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Radio266452 radio;
	
	NoItemRunnable(Radio266452 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the loading dialog
		radio.removeDialog(3);
 
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
			).show();
	}
}
