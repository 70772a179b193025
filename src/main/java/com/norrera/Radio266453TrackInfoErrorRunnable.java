/*
 * Dismisses dialog 3 on the Radio266453 activity and shows a long toast that track info could not
 * be got; no other state is touched.
 */
package com.norrera;

import android.widget.Toast;

final class Radio266453TrackInfoErrorRunnable implements Runnable {
    final Radio266453 radio;

    Radio266453TrackInfoErrorRunnable(final Radio266453 radio266453) {
        super();
        radio = radio266453;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
