package com.norrera;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norrera.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the internal files dir, registers the map under that name
 * (AudioCacheService.registerCache) and then answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras. Requests are handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.norrera.extra.FILENAME");
		File file = name != null && !name.isEmpty() ? getFileStreamPath(name) : null;
		String result = "ERROR";
		if (file != null && !file.exists()) {
			result = "FILE_NOT_FOUND";
		}
		else if (file != null) {
			try {
				AudioCacheService.registerCache(name, read(file));
				result = "LOADED";
			}
			catch (IOException e) {
				// unreadable or another format: answered ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.norrera.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/** Reads a file written by AudioCacheSaver.write; a download that was running is queued again. */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (in.readInt() != AudioCacheSaver.MAGIC || in.readInt() != AudioCacheSaver.VERSION) {
				throw new IOException("Unknown cache file format: " + file);
			}
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = CacheItem.empty();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.state = state(in.readUTF());
				item.progress = in.readInt();
				map.putItem(key, item);
			}
		}
		return map;
	}

	private static CacheState state(String name) {
		try {
			CacheState state = CacheState.valueOf(name);
			return state == CacheState.DOWNLOADING ? CacheState.QUEUED : state;
		}
		catch (IllegalArgumentException e) {
			return CacheState.NONE;
		}
	}
}
