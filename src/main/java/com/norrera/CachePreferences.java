package com.norrera;

/**
 * The two cache settings the screens and the cache service read; build-time defaults.
 */
public final class CachePreferences {

	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD = true;

	private CachePreferences() {
	}

	/** Downloads are kept; when false no download starts and kept files count as missing. */
	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/** Items left QUEUED (e.g. by a killed service) are downloaded again. */
	public static boolean isAutoDownload() {
		return AUTO_DOWNLOAD;
	}
}
