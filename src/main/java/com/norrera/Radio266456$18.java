package com.norrera;

import android.widget.Toast;

class Radio266456$18 implements Runnable {
    final Radio266456 this$0;

    Radio266456$18(Radio266456 radio266456) {
        this.this$0 = radio266456;
    }

    /**
     * Failure path: drops dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
