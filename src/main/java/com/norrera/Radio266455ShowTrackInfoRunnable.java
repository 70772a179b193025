/*
 * Puts one item's title and description into the owner's track-info fields with empty artist,
 * album, year and stream text. It resets the scroll to 0 and shows dialog 2 after dropping dialog
 * 3 and the task.
 */
package com.norrera;

final class Radio266455ShowTrackInfoRunnable implements Runnable
{
	final Radio266455 radio;
	final AudioItem item;

	Radio266455ShowTrackInfoRunnable(final Radio266455 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The pending item is cleared here, before the fields are filled.
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
