package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private volatile String page;
    private volatile CountDownLatch entered, release;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (release != null) {
                    entered.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live";
    }

    /** Records what a StreamInfoTask delivers, in order. */
    static class Recorder implements StreamInfoTask.ExpandListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html + " " + code);
        }
    }

    @Test
    public void statusPageIsParsedIntoTheFieldsTitleCommasKept() {
        page = "<html><body>3,1,7,100,5,128,Night, Day &amp; Dawn</body></html>";
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), streamUrl());

        assertEquals(1, recorder.calls.size());
        ShoutcastInfo info = (ShoutcastInfo) recorder.calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Night, Day & Dawn", info.getSongTitle());
    }

    @Test
    public void failuresReportTheUrlAndCodeThenEmptyInfo() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), unreachable);
        assertEquals(2, recorder.calls.size());
        assertEquals(unreachable + " -1", recorder.calls.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.calls.get(1));

        page = "<html><body>ICY 200 OK, not a status line</body></html>";
        recorder = new Recorder();
        run(new StreamInfoTask(recorder), streamUrl());
        assertEquals(2, recorder.calls.size());
        assertEquals(streamUrl() + " -3", recorder.calls.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.calls.get(1));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        page = "1,1,1,10,1,64,Title";
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(streamUrl());
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        release.countDown();
        waitFor(task);
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void metadataTasksHandOverTheTagsOrNull() throws Exception {
        String url = streamUrl().replace("/stream/live", "/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        List<TrackInfo> results = new ArrayList<>();
        run(new MetadataFetchTask(results::add), url);
        assertEquals("Song", results.get(0).title);
        assertEquals("Band", results.get(0).artist);
        assertNull(results.get(0).year);

        String path = "/sdcard/Music/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        run(new MetadataFetchTask(results::add), path);
        assertNull(results.get(1));

        File file = File.createTempFile("asset", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(results::add), afd);
        assertEquals("Album", results.get(2).album);
        assertEquals("1999", results.get(2).year);
        assertFalse("the task closes the descriptor", afd.getFileDescriptor().valid());
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) {
        task.execute(params);
        waitFor(task);
    }

    /** Idles the main looper until the task has finished (delivered or dropped its result). */
    private static void waitFor(AsyncTask<?, ?, ?> task) {
        long end = System.currentTimeMillis() + 15000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task did not finish", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
