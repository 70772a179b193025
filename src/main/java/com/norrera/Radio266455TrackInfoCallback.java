package com.norrera;

final class Radio266455TrackInfoCallback implements TrackInfoCallback
{
	final Radio266455 radio;
	final AudioItem item;

	Radio266455TrackInfoCallback(final Radio266455 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// The task is cleared first and the pending item last, after the scroll position is reset
		// for the new dialog.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
