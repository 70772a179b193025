/*
 * Relays StreamInfoTask's result for the item to the owner's showTrackInfo, which receives
 * ShoutcastInfo.empty() rather than null when the fetch fails.
 */
package com.norrera;

// shoutcast info
final class Radio266451StreamInfoListener implements StreamInfoTask.InfoListener
{
	final Radio266451 radio;
	final AudioItem item;
	
Radio266451StreamInfoListener(Radio266451 paramRadio266451, AudioItem paramaudioitem)
{
	radio = paramRadio266451;
	item = paramaudioitem;
}

@Override
public final void onInfo(ShoutcastInfo paramShoutcastInfo)
{
	radio.showTrackInfo(item, paramShoutcastInfo);
}

@Override
public final void onError(String paramString, int paramInt)
{
	// paramString is the stream URL; it is stored in lastBadUrl only for -1 and -3.
	if ((paramInt == -3) || (paramInt == -1))
		radio.lastBadUrl = paramString;
}
}
