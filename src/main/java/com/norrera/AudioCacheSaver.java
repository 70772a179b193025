package com.norrera;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * internal files dir, through a temp file. Answers SAVED or ERROR with the request's extras.
 * The file: MAGIC, VERSION, a count, then per item (least recently used first) its key,
 * fileName, downloaded, state name and progress.
 */
public class AudioCacheSaver extends IntentService {

	static final int MAGIC = 0x4e414331;
	static final int VERSION = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.norrera.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, name, map.snapshot());
				result = "SAVED";
			}
			catch (IOException e) {
				// answered ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.norrera.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/** The quiet notification the saver and the updater show while they run. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.build();
	}

	static void write(Context context, String name, Map<String, CacheItem> items) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE)))) {
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
		if (!context.getFileStreamPath(name + ".tmp").renameTo(context.getFileStreamPath(name))) {
			throw new IOException("Unable to write " + name);
		}
	}
}
