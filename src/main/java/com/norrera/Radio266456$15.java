package com.norrera;

class Radio266456$15 implements StreamInfoTask.ExpandListener {
    final Radio266456 this$0;
    final AudioItem val$item;

    Radio266456$15(Radio266456 radio266456, AudioItem audioitem) {
        this.this$0 = radio266456;
        val$item = audioitem;
    }

    @Override
    public void onInfo(ShoutcastInfo playlistresult) {
        this$0.showTrackInfo(val$item, playlistresult);
    }

    @Override
    public void onError(String s, int i) {
        // Only codes -3 and -1 record the URL in lastBadUrl. Any other code is ignored.
        if(i == -3 || i == -1)
            this$0.lastBadUrl = s;
    }
}
