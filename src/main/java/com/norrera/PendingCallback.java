package com.norrera;

/**
 * What the audio cache reports to others; its listener hears of every stored change of an item.
 */
public interface PendingCallback {

	interface StatusListener {
		/** fileName is the item's key (its URL); status is never null. */
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}
}
