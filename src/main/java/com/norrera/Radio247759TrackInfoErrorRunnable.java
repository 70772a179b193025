package com.norrera;

import android.widget.Toast;

final class Radio247759TrackInfoErrorRunnable implements Runnable {
    final Radio247759 radio;

    Radio247759TrackInfoErrorRunnable(Radio247759 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
