/*
 * Removes dialog 3 from the Radio266455 activity, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.norrera;

import android.widget.Toast;

final class Radio266455TrackInfoErrorRunnable implements Runnable
{
	final Radio266455 radio;

	Radio266455TrackInfoErrorRunnable(final Radio266455 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
