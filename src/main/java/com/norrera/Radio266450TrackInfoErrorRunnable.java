/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.norrera;

import android.widget.Toast;

final class Radio266450TrackInfoErrorRunnable
					implements Runnable {

	final Radio266450 radio;
	
	Radio266450TrackInfoErrorRunnable(Radio266450 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

}
