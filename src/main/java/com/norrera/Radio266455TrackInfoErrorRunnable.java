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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
