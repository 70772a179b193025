/*
 * Drives the audio cache service end to end under Robolectric by sending it action intents. The
 * test also plays the host: it runs each service the cache service starts (the downloader, loader,
 * saver and updater) on the test thread. A local HTTP server on a free port serves a 40000-byte
 * track, a slow trickle and 404s, so downloads really cross the network on a pooled executor.
 * Broadcasts are recorded as ACTION:STATUS strings, and until polls a condition, rerunning host
 * between checks. tearDown destroys each created service and unregisters both cache names passed
 * to the static registerCache, so no test sees another's caches.
 */
package com.norrera;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.norrera.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache through AudioCacheService's intents; the test does the host's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * X is joined to a suffix for each extra name, and ACTION for each command, as in ACTION +
     * "DOWNLOAD" or X + "FROM_URI".
     */
    private static final String X = "com.norrera.extra.", ACTION = "com.norrera.AudioCache.action.";
    /**
     * SHARED is the cache file the service saves to and loads from; SCREEN is a second cache file
     * that gets merged into it; tearDown unregisters both.
     */
    private static final String SHARED = "audio_cache.dat", SCREEN = "Radio247758_cache.dat";
    /**
     * Its bytes are all zero; only its length matters, since a finished download must be exactly
     * 40000 bytes long.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each service built through created, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /** AudioCache broadcasts as "ACTION:STATUS". */
    private final List<String> events = new ArrayList<>();
    /**
     * Strips the broadcast prefix and appends the STATUS extra, or nothing, so a STATUS_CHANGE
     * broadcast with status QUEUED is recorded as "STATUS_CHANGE:QUEUED" and a DOWNLOADED
     * broadcast without a status as "DOWNLOADED:".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String status = i.getStringExtra(X + "STATUS");
            events.add(i.getAction().replace("com.norrera.AudioCache.broadcast.", "") + ":" + (status != null ? status : ""));
        }
    };
    /**
     * A cached pool lets the slow handler hold one thread for seconds while other requests still
     * get served.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Created lazily by host and then reused, so a test can ask whether it stopped itself after a
     * cancel.
     */
    private FileDownloader downloader;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/track.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            } else if (path.equals("/slow.mp3")) { // trickles until the client goes
                // Announces 1 MiB (1048576 bytes) but sends at most 1000 KiB, one per 20 ms, which
                // takes about 20 seconds. The download therefore stays in progress long enough to
                // be cancelled, and it never completes on its own.
                exchange.sendResponseHeaders(200, 1 << 20);
                try {
                    for (int i = 0; i < 1000; i++, Thread.sleep(20)) {
                        exchange.getResponseBody().write(new byte[1024]);
                        exchange.getResponseBody().flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // the download was cancelled
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // Handlers run on the pool instead of the server's single dispatcher thread, so the slow
        // response does not block other requests.
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only these broadcast kinds are recorded; a broadcast whose action is not listed never
        // reaches events.
        for (String a : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED")) {
            filter.addAction("com.norrera.AudioCache.broadcast." + a);
        }
        // Each category an intent carries must also be in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created but not started; each test delivers its intents through start, one at a time.
        service = created(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> c : controllers) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        pool.shutdownNow();
        // Passing null drops a cache name's registration; without this, a map registered in one
        // test would still be there in the next.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    @Test
    public void downloadEndsDownloadedInTheCacheFolderAndAutoplays() throws Exception {
        String url = base + "/track.mp3";
        // When the service sends this immutable PendingIntent, it appears among the app's
        // broadcast intents, which plays() counts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(service, download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        until("downloaded", () -> service.getCacheItem(url).state == CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(url));
        assertTrue(service.isCached(url));
        assertEquals(service.getCacheFolder(), file.getParent());
        assertEquals(AUDIO.length, file.length());
        // The temporary download file must be gone once the item is DOWNLOADED.
        assertFalse(new File(service.getTempPath(url)).exists());
        // containsAll rather than equality, so the order of events and any extra events do not
        // fail the check.
        assertTrue(events.toString(), events.containsAll(asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING",
                "DOWNLOADING:", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED:")));
        // Exactly one play: autoplay fires once when the first download finishes.
        assertEquals(1, plays());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a URL that is already cached must bring ALREADY_IN_CACHE. This is
        // checked right after start, without until, so the answer must come within onStartCommand
        // and the host run that follows it.
        start(service, download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        assertTrue(events.contains("ALREADY_IN_CACHE:"));
        assertTrue("no download notification left", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadEndsCancelledAndAMissingUrlInError_neitherLeavesAFile() throws Exception {
        String slow = base + "/slow.mp3", missing = base + "/missing.mp3";
        start(service, download(slow));
        until("downloading", () -> service.getCacheItem(slow).state == CacheState.DOWNLOADING);
        // The cancel is only sent once the item is DOWNLOADING, so it reaches the slow response in
        // mid-transfer.
        service.cancelDownload(slow);
        // Waits for both the state change and the downloader stopping itself, so the file checks
        // below do not race a transfer that is still running.
        until("cancelled and the download ended", () -> service.getCacheItem(slow).state == CacheState.CANCELLED
                && shadowOf(downloader).isStoppedBySelf());
        assertFalse(new File(service.getTempPath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The server answers 404 for this path, which must end in ERROR with no file kept.
        start(service, download(missing));
        until("error", () -> service.getCacheItem(missing).state == CacheState.ERROR);
        assertTrue(events.contains("ERROR:"));
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertFalse(service.isCached(missing));
    }

    @Test
    public void aCancelThatComesAfterTheDownloadEndedLeavesItDownloaded() throws Exception {
        String url = base + "/track.mp3";
        start(service, download(url));
        File file = new File(service.getFilePath(url));
        // This loop never calls host, so the main looper is not idled and the downloader's result
        // broadcast stays undelivered; the loop gives up after about ten seconds.
        for (int i = 0; i < 1000 && !file.exists(); i++) {
            Thread.sleep(10); // the downloader ends, its DOWNLOADED not yet delivered
        }
        // Lets the downloader finish after the file appears, so the cancel below comes after the
        // download ended.
        Thread.sleep(100);
        // The cancel reaches the service before host delivers the pending DOWNLOADED, and the item
        // must still end up DOWNLOADED and cached.
        service.cancelDownload(url);
        host();
        until("downloaded", () -> service.getCacheItem(url).state == CacheState.DOWNLOADED);
        assertTrue(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = downloaded();
        File file = new File(service.getFilePath(url));
        // DELETE names the item by its URL through FROM_URI, the same extra a download uses.
        start(service, new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", url));
        // Polled, because the DELETED broadcast and the file's removal only need to have happened
        // by the time the condition holds.
        until("deleted", () -> !file.exists() && events.contains("DELETED:"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedItemsLoadIntoANewService() throws Exception {
        String url = downloaded();
        // A progress of 42, set after the download, must survive the save and the reload.
        service.setItemProgress(url, 42);
        // SAVED is checked right after start, so the saver that host runs on this thread must have
        // reported by then.
        start(service, new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", SHARED));
        assertTrue(events.contains("SAVED:"));
        CacheItem saved = service.getCacheItem(url);

        AudioCacheService.registerCache(SHARED, null); // a new process knows no map
        // A freshly created service has only the file to go on.
        AudioCacheService next = created(AudioCacheService.class);
        start(next, new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", SHARED));
        // selectCache comes after LOAD_CACHE, so lookups on next go to the map loaded under
        // SHARED.
        next.selectCache(SHARED);
        CacheItem loaded = next.getCacheItem(url);
        // Wrapping both sides in lists compares all four fields in one assertion; for example,
        // progress must come back as 42.
        assertEquals(asList(CacheState.DOWNLOADED, true, saved.fileName, 42),
                asList(loaded.state, loaded.downloaded, loaded.fileName, loaded.progress));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        // onStartCommand without host, so the saver's intent stays in the started-services queue
        // and can be run by hand.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", SHARED), 0, 1);
        // getNextStartedService also takes the intent off the queue, so host will not run this
        // saver a second time.
        created(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService()); // its copy is written
        Thread.sleep(5);
        // This item is added after the saver has already run, so the file written by the first
        // save does not contain it.
        service.setItemStatus("http://h/late.mp3", CacheState.QUEUED);
        // Host delivers the first save's pending broadcast, and with it any service it starts.
        host(); // its SAVED arrives
        // With ONLY_IF_CHANGED the second save must still write, because the map changed after the
        // first save; the reload below proves late.mp3 was saved.
        start(service, new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", SHARED).putExtra(X + "ONLY_IF_CHANGED", true));

        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService next = created(AudioCacheService.class);
        start(next, new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", SHARED));
        next.selectCache(SHARED);
        assertTrue(next.containsItem("http://h/late.mp3"));
    }

    @Test
    public void selectCacheThenMergeAndDeleteTakeAScreensItemsIntoTheSharedCache() throws Exception {
        // Two cache files: in SHARED, shared.mp3 is not downloaded; in SCREEN, screen.mp3 is
        // downloaded.
        writeCache(SHARED, "http://h/shared.mp3", false);
        writeCache(SCREEN, "http://h/screen.mp3", true);
        service.setItemStatus("http://h/early.mp3", CacheState.QUEUED); // before any cache is selected
        service.selectCache(SHARED);
        service.mergeAndDelete(SCREEN);
        // Runs the loader, updater or saver intents that the select and merge started.
        host();
        // All three items must be present: the one from the shared file, the one merged from the
        // screen file, and the one set before any cache was selected.
        for (String key : asList("shared", "screen", "early")) {
            assertTrue(key, service.containsItem("http://h/" + key + ".mp3"));
        }
        // The merge keeps the screen item's downloaded flag.
        assertTrue(service.getCacheItem("http://h/screen.mp3").downloaded);
        assertTrue(service.getCacheItem("http://h/early.mp3").state == CacheState.QUEUED);
        until("the screen's file is deleted", () -> !app.getFileStreamPath(SCREEN).exists());
        // After the merge, SCREEN no longer has a registered map.
        assertNull(AudioCacheService.getCache(SCREEN));
    }

    @Test
    public void pastItsSizeTheMapEvictsTheLeastRecentlyUsedIdleItemWithItsFile() throws Exception {
        // This capacity-1 map with no listener is only used to read getFolder, the folder where
        // old.mp3 is created below.
        String folder = new AudioCacheMap(1, null).getFolder();
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deletion as the key and the result, separated by a
        // space.
        AudioCacheMap small = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File old = new File(folder, "old.mp3");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        small.setStatus("http://h/queued.mp3", CacheState.QUEUED);
        small.setPath("http://h/old.mp3", old.getPath());
        small.setDownloaded("http://h/old.mp3", true);
        // The third key goes past capacity 2. queued.mp3 is the least recently used, but it is
        // QUEUED, so old.mp3 is evicted instead, being downloaded and idle; new.mp3 stays.
        small.setStatus("http://h/new.mp3", CacheState.QUEUED);
        assertEquals(asList(true, false, true), asList(small.contains("http://h/queued.mp3"),
                small.contains("http://h/old.mp3"), small.contains("http://h/new.mp3")));
        until("the evicted file is deleted", () -> !old.exists() && deleted.equals(asList("http://h/old.mp3 true")));
    }

    // --- the host's part ---

    private <S extends Service> S created(Class<S> type) {
        // Only created, never started; keeping the controller lets tearDown destroy it.
        ServiceController<S> c = Robolectric.buildService(type).create();
        controllers.add(c);
        return c.get();
    }

    /** Runs every service the app started (IntentServices on this thread), idling the main looper. */
    private void host() {
        // Delivers pending local broadcasts first, since their handlers may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // After each service is run, the main looper is idled again, so services started by its
        // broadcasts are picked up in the same call; the loop ends once nothing is pending.
        // Intents for any other class are taken off the queue and ignored.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One FileDownloader across host calls, so later intents reach the same instance,
                // the one whose self-stop the cancel test checks.
                if (downloader == null) {
                    downloader = created(FileDownloader.class);
                }
                // onStartCommand rather than onHandleIntent: the transfer keeps going after this
                // returns, which the polling in the cancel tests relies on. The other three
                // services handle their intents synchronously here.
                downloader.onStartCommand(i, 0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                created(AudioCacheLoader.class).onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                created(AudioCacheSaver.class).onHandleIntent(i);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                created(AudioCacheUpdater.class).onHandleIntent(i);
            }
        }
    }

    private void start(AudioCacheService s, Intent intent) {
        // Each start passes startId 1; host then runs whatever the command started.
        s.onStartCommand(intent, 0, 1);
        host();
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus a host run, so about ten seconds or more before
        // the assertion fails with the given description.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    private String downloaded() throws InterruptedException {
        String url = base + "/track.mp3";
        // Downloads the 40000-byte track and waits until the service reports it cached.
        start(service, download(url));
        until("downloaded", () -> service.isCached(url));
        return url;
    }

    private int plays() {
        int n = 0;
        // Counts the test.PLAY broadcasts sent so far, which is how the autoplay PendingIntent
        // shows up.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += "test.PLAY".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private void writeCache(String name, String key, boolean downloaded) throws IOException {
        // A capacity-10 map with no listener, holding one item whose path is "/cache/" plus the
        // file name. The saver's static write stores it directly, with no service involved.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "/cache/" + name);
        map.setDownloaded(key, downloaded);
        AudioCacheSaver.write(app, name, map.snapshot());
    }
}
