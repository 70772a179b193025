package com.norrera;

// shows the track info returned by the lookup
final class Radio266451TrackInfoCallback implements TrackInfoCallback
{
	final Radio266451 radio;
	final AudioItem item;
	
Radio266451TrackInfoCallback(Radio266451 paramRadio266451, AudioItem paramaudioitem)
{
	radio = paramRadio266451;
	item = paramaudioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfoFromNetworkServices)
{
	// Dialog 3 is removed before dialog 2 is shown.
	radio.removeDialog(3);
	radio.infoTask = null;
	radio.trackInfoTitle = item.title;
	// A null result still shows the dialog, with artist, album and year blank.
	if (trackInfoFromNetworkServices != null)
	{
		radio.trackInfoArtist = trackInfoFromNetworkServices.artist;
		radio.trackInfoAlbum = trackInfoFromNetworkServices.album;
		radio.trackInfoYear = trackInfoFromNetworkServices.year;
} else
{
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
}
// The Shoutcast line is always blank on this path. Title and description come from the item, not
// the lookup.
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
// The fields are filled between clearing the task and clearing the pending item, and the scroll
// position is reset after them.
radio.trackInfoScrollY = 0;
radio.showingTrackInfo = true;
radio.pendingItem = null;
radio.showDialog(2);
}
}
