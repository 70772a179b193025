/*
 * When run, drops dialog 3 and shows the unable_to_get_track_info string in a long toast, with the
 * owner as its context.
 */
package com.norrera;

import android.widget.Toast;

class Radio266456TrackInfoErrorRunnable implements Runnable {
    final Radio266456 radio;

    Radio266456TrackInfoErrorRunnable(Radio266456 radio266456) {
        this.radio = radio266456;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
