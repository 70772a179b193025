/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, with the owner
 * activity as its context.
 */
package com.norrera;

import android.widget.Toast;

// unable to get track info 
final class Radio266451TrackInfoErrorRunnable implements Runnable
{
	final Radio266451 radio;
	
Radio266451TrackInfoErrorRunnable(Radio266451 paramRadio266451)
{
	radio = paramRadio266451;
}

@Override
public final void run()
{
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
