/*
 * Sends the stream statistics for the item, or ShoutcastInfo.empty() when they could not be read,
 * to the owner's showTrackInfo.
 */
package com.norrera;

final class Radio266455StreamInfoListener implements StreamInfoTask.InfoListener
{
	final Radio266455 radio;
	final AudioItem item;

	Radio266455StreamInfoListener(final Radio266455 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(final ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int code)
	{
		// Only -1 and -3 keep html, which holds the stream URL.
		if ((code == -3) || (code == -1))
			radio.lastBadHtml = html;
	}
}
