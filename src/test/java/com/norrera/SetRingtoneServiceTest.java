/*
 * Checks that SetRingtoneService turns an audio item into a system sound. It should write a
 * MediaStore audio row, make it the default for the requested type, and report the outcome by a
 * local broadcast. setSound builds the start intent, creates the service through Robolectric and
 * calls onHandleIntent on the test thread, then idles the main looper so broadcasts reach the
 * receiver registered in setup. An asset item is read from a screen's playlist folder and a file
 * item from a registered audio cache. A stream item must end in an error broadcast with nothing
 * stored.
 */
package com.norrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder the service is told to read from; the asset test also opens station.wav here to
     * compare bytes.
     */
    private static final String FOLDER = "Radio247758/radio_playlist_2";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts received, in arrival order; each test expects exactly one.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void mountStorageAndListenLikeTheScreens() {
        // The device's part: mounted storage, and the MIME type a device knows for .wav.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Both result actions share one filter, so a test sees success and error alike and can
        // assert that only the expected one arrived.
        IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.norrera.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Does the host's part: creates the service and hands it the intent a screen starts it with. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs only onCreate, so the intent is handed to onHandleIntent by hand and the
        // work runs synchronously on this thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Delivers broadcasts posted to the main looper before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetItemBecomesTheDefaultRingtone() throws Exception {
        setSound(new AudioItem("station.wav", "Station", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Collections.singletonList("com.norrera.SetRingtoneService.RINGTONE_SET"), broadcasts);
        // The default ringtone must now point at the row the service inserted.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("station.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(Environment.DIRECTORY_RINGTONES,
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replaceAll("/$", ""));
            // Only the flag for the requested type is set: ringtone 1, alarm 0.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        // The bytes stored behind the ringtone URI must equal the asset's bytes exactly.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "/station.wav")),
                read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void fileItemIsCopiedFromTheAudioCache() throws Exception {
        // A small temporary file of seven bytes stands as the downloaded song.
        File cached = File.createTempFile("song", ".wav");
        cached.deleteOnExit();
        Files.write(cached.toPath(), new byte[] {'R', 'I', 'F', 'F', 1, 2, 3});
        String url = "http://127.0.0.1:1/song.wav"; // nothing answers there: only the cache can serve it
        // The cache maps the URL to the temp file and marks it downloaded, then is registered
        // under "audio_cache.dat".
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setPath(url, cached.getAbsolutePath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            setSound(new AudioItem(url, "Song", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Unregistering in finally keeps this cache out of other tests even if the call above
            // throws.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertEquals(Collections.singletonList("com.norrera.SetRingtoneService.RINGTONE_SET"), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The stored notification sound must match the cached file byte for byte.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), read(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void liveStreamEndsInErrorAndChangesNothing() {
        setSound(new AudioItem("http://localhost:8000/stream", "Live", "", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);

        assertEquals(Collections.singletonList("com.norrera.SetRingtoneService.ERROR"), broadcasts);
        // Nothing changes: no default alarm is set and the external audio table holds no rows.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            // Copies one byte at a time until read returns -1 at the end of the stream.
            for (int b; (b = stream.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }
}
