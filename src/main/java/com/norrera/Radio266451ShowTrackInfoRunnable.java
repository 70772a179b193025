/*
 * Shows dialog 2 for an item using its own title and description, with artist, album, year and the
 * stream text empty; infoTask and pendingItem are cleared before the fields are set.
 */
package com.norrera;

// trackinfo
final class Radio266451ShowTrackInfoRunnable implements Runnable
{
	final Radio266451 radio;
	final AudioItem item;
	
Radio266451ShowTrackInfoRunnable(Radio266451 paramRadio266451, AudioItem paramaudioitem)
{
	radio = paramRadio266451;
	item = paramaudioitem;
}

@Override
public final void run()
{
	radio.removeDialog(3);
	radio.infoTask = null;
	radio.pendingItem = null;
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
