/*
 * Removes dialog 3 from the Radio247759 activity, then shows a long toast saying track info could
 * not be got; no track fields change.
 */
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
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
