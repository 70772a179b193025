package com.norrera;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norrera.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache which is not the current one
 * (action SET_DOWNLOADED): item KEY of cache AUDIO_CACHE_FILENAME gets PATH, downloaded and
 * DOWNLOADED, and the cache file is saved. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.norrera.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.norrera.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null) {
				File file = getFileStreamPath(name);
				map = file.exists() ? AudioCacheLoader.read(file)
					: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setPath(key, intent.getStringExtra("com.norrera.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, name, map.snapshot());
			result = "SAVED";
		}
		catch (IOException e) {
			// answered ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.norrera.AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
