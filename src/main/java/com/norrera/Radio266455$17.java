package com.norrera;

final class Radio266455$17 implements Runnable
{
	final Radio266455 radio;
	final AudioItem item;

	Radio266455$17(final Radio266455 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same display as a successful lookup, but with no track details.
		radio.removeDialog(3);
		radio.saveListPosition();
		// The list position is restored here, before the refresh rather than after it.
		radio.restoreListPosition();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshPlaybackUi();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
