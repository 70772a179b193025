/*
 * Shows dialog 2 for an item without reading its tags. It clears the task and the pending item,
 * copies the item's title and description, and blanks artist, album, year and the stream text.
 */
package com.norrera;

final class Radio247770ShowTrackInfoRunnable implements Runnable {

	final Radio247770 outer;
	final AudioItem item;

	Radio247770ShowTrackInfoRunnable(Radio247770 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
