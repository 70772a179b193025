/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the owner
 * as the toast's context.
 */
package com.norrera;

import android.widget.Toast;

final class Radio247770TrackInfoErrorRunnable implements Runnable {

	final Radio247770 outer;

	Radio247770TrackInfoErrorRunnable(Radio247770 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
