/*
 * Closes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.norrera;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio247768 owner;

	TrackInfoErrorToast(Radio247768 theOne) {
		owner = theOne;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
