/*
 * Exercises two background info tasks against a loopback HTTP server: StreamInfoTask, handed a
 * stream URL on that server, and MetadataFetchTask, which reads tags through the retriever shadow.
 * The server answers /7.html with whatever page the test stored, on a port chosen at startup.
 * run() starts a task and waitFor() idles the main looper until the task finishes, so listener
 * calls posted to the main thread have arrived before the assertions.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back in streamUrl().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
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
        // Only /7.html is served on this host and port; this URL just names the stream there.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live";
    }

    /** Records what a StreamInfoTask delivers, in order. */
    static class Recorder implements StreamInfoTask.InfoListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // Joins page text and code with a space, e.g. the stream URL followed by " -3" in the
            // first test.
            calls.add(html + " " + code);
        }
    }

    @Test
    public void aPageThatIsNotAStatusLineReportsTheUrlAndCodeThenEmptyInfo() {
        page = "<html><body>ICY 200 OK, not a status line</body></html>";
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), streamUrl());
        // Exactly two calls in order: onError with the URL and -3, then onInfo with the shared
        // empty instance, checked by identity.
        assertEquals(2, recorder.calls.size());
        assertEquals(streamUrl() + " -3", recorder.calls.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.calls.get(1));
    }

    @Test
    public void theMetadataTaskHandsOverTheTagsOrNull() {
        String url = streamUrl().replace("/stream/live", "/song.mp3");
        // The key must match how the task sets its source, a URL plus an empty header map, or the
        // added tags are not found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        List<TrackInfo> results = new ArrayList<>();
        run(new MetadataFetchTask(results::add), url);
        assertEquals("Song", results.get(0).title);
        assertEquals("Band", results.get(0).artist);
        // No year was added, so the field stays null.
        assertNull(results.get(0).year);

        String path = "/sdcard/Music/broken.mp3";
        // The path is registered to throw, so the task must deliver null instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        run(new MetadataFetchTask(results::add), path);
        // Index 1 because both runs append to the same list.
        assertNull(results.get(1));
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) {
        task.execute(params);
        waitFor(task);
    }

    /** Idles the main looper until the task has finished (delivered or dropped its result). */
    private static void waitFor(AsyncTask<?, ?, ?> task) {
        // Fails the test after 15000 ms rather than looping forever.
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
