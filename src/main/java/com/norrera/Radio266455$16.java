package com.norrera;

final class Radio266455$16 implements TrackInfoCallback
{
	final Radio266455 radio;
	final AudioItem item;

	Radio266455$16(final Radio266455 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// The list position is saved before the UI refresh and restored after it, so the refresh
		// does not move the list.
		radio.saveListPosition();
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
		radio.refreshPlaybackUi();
		radio.showingTrackInfo = true;
		radio.restoreListPosition();
		radio.showDialog(2);
	}
}
