/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras, screens out streams, playlists and unmounted storage,
 * then calls setSound. setSound opens the first source that applies, copies it through copy into a
 * new public file and MediaStore row, and returns whether the default was set. Exceptions from
 * these steps are caught, so a failed copy still ends in an ERROR broadcast.
 */
package com.norrera;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: copies its audio
 * to the public Ringtones, Notifications or Alarms folder, adds the copy to MediaStore with the
 * matching flag and points RingtoneManager's default at it. Broadcasts RINGTONE_SET, or ERROR
 * when it can't (a live stream, no external storage, a failed copy), through
 * LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.norrera.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.norrera.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.norrera.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.norrera.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.norrera.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Defaults to TYPE_RINGTONE when the extra is missing; the type picks both the target
		// folder and which IS_ flag is set.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// A live stream is endless and a playlist lists streams: neither is a sound to copy.
		if (item != null && item.type != AudioItem.TrackType.STREAM && item.type != AudioItem.TrackType.PLAYLIST
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				set = setSound(item, folder, type);
			} catch (IOException | RuntimeException e) {
				// a failed copy or a store that refused the sound: ERROR below
			}
		}
		// set stays false on every rejected or failed path, so the action is ERROR unless setSound
		// returned true.
		Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String source;
		InputStream in;
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.SHARED_CACHE);
		if (item.isAsset()) {
			// An asset path is relative to the assets root, and a non-empty folder is prefixed:
			// folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
			source = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
			in = getAssets().open(source);
		} else if (cache != null && cache.isCached(item.uri)) {
			// The cache is tried before the URL, so a cached item is read from local storage.
			source = cache.getPath(item.uri);
			in = new FileInputStream(source);
		} else if (item.hasUrl()) {
			source = item.uri;
			in = new URL(source).openStream();
		} else {
			// With no asset, cache entry or URL there is nothing to copy, which is reported as
			// ERROR.
			return false;
		}

		// Alarm and notification types get their own folders; any other type value goes to
		// Ringtones.
		String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The file name is the source's last path segment, so "sounds/a.mp3" gives "a.mp3"; the
		// title is used when there is none.
		String name = Uri.parse(source).getLastPathSegment();
		if (name == null)
			name = item.title;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The extension is the text after the last dot, lower-cased: "A.MP3" gives "mp3", and a
		// name with no dot is looked up whole.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try {
			// From API 29 MediaStore places the file by RELATIVE_PATH; earlier releases write the
			// file directly and register its path in DATA.
			if (Build.VERSION.SDK_INT >= 29) {
				// MediaStore makes the file in the public folder and hands over a stream to it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return false;
				try {
					copy(in, resolver.openOutputStream(uri));
				} catch (IOException e) {
					// The row inserted above is deleted, so a failed copy leaves no empty entry.
					resolver.delete(uri, null, null);
					throw e;
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folderName);
				File file = new File(dir, name);
				try {
					dir.mkdirs();
					copy(in, new FileOutputStream(file));
				} catch (IOException e) {
					// A partly written file is removed before the error propagates.
					file.delete();
					throw e;
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return false;
			}
		} finally {
			// The input is closed on every exit from the try, including the early returns for a
			// null uri.
			in.close();
		}
		// Reached only after both copy and insert succeeded; uri is the new row in either branch.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// A null output becomes an IOException, so the API 29 branch deletes its row as for any
		// failed copy.
		if (out == null)
			throw new IOException("no stream to write to");
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Loops until read returns -1 at end of stream; only the output is closed here, the
			// input is closed by the caller.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
