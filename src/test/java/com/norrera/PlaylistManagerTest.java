/*
 * Runs every numbered playlist manager class through the same three cases using a parameterized
 * runner, then checks Playlist's expansion, loading and expandability rules directly. The static
 * server is started lazily from each setUp. It serves pls and m3u station lists that both yield
 * live1 and live2, plus a slow.pls that signals when it is requested and then waits on a latch, so
 * an expansion can be cancelled while its fetch is in progress. withArrays wraps a context so
 * getStringArray answers four test ids from a map. Managers receive that context by having their
 * mBase replaced.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers as Android runs them (each of the 17 copies), then the expansion rules.
 * Station playlists are served by this test on a localhost port of its own; the resource arrays
 * that name them are given to the manager through its context's resources.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /**
     * Ids that only withArrays's override answers; any other id falls through to the real
     * resources.
     */
    static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;
    static HttpServer server;
    static String base;
    /**
     * Replaced in each Managers setUp and read by the slow handler on a server thread, hence
     * volatile.
     */
    static volatile CountDownLatch slowRequested, slowRelease;

    /**
     * Started once, on first use: Robolectric loads the test classes again inside its sandbox, so
     * class-level setup outside it would not be seen. The JVM's exit stops it.
     */
    static synchronized void startServer() throws Exception {
        if (server != null) return;
        // Bound to loopback on a free port; base then addresses it as 127.0.0.1.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Entry 2 is the relative "/live2", with Length2=-1; the expected URIs show it resolved
        // against the playlist's URL to base + "/live2".
        serve("/station.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/live1\nTitle1=One\n"
                + "File2=/live2\nLength2=-1\nVersion=2\n");
        // A blank line and then a bare relative "live2"; the Rules test expects it to resolve to
        // base + "/live2" as well.
        serve("/station.m3u", "#EXTM3U\n#EXTINF:-1,One\n" + base + "/live1\n\nlive2\n");
        server.createContext("/slow.pls", exchange -> {
            slowRequested.countDown();
            try {
                // Waits up to 10 s for the release; tearDown also counts the latch down, so a test
                // that never releases it does not keep the handler waiting.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // An empty 200 answer, which is what cancelStopsARunningExpansion relies on.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    static void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // A context matches any path it prefixes, so anything other than the exact path gets a
            // 404 here; a path with no context at all, such as /missing.pls, gets the server's own
            // 404.
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The length sent is the UTF-8 byte count, not the string's character count.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
    }

    /** A station list: a playlist entry (pls or m3u at this test's server), a file, an asset, a stream. */
    static Map<Integer, String[]> arrays(String playlistPath) {
        Map<Integer, String[]> arrays = new HashMap<>();
        // Four entries. Only the first is fetched when expanding, so a served station list of two
        // turns it into five URIs.
        arrays.put(FILES, new String[] {base + playlistPath, base + "/song.mp3", "song.mp3", base + "/live3"});
        arrays.put(TITLES, new String[] {"Station", "Song", "Chime", "Other"});
        arrays.put(DESCRIPTIONS, new String[] {"a station", "a song", "a chime", "another"});
        // " Stream", with its leading space and capital, must still come out as STREAM, as
        // onlyAListWithAPlaylistEntryIsExpandable checks on item 3.
        arrays.put(TYPES, new String[] {"playlist", "file", "asset", " Stream"});
        return arrays;
    }

    /** base, with the given string arrays among its resources. */
    static Context withArrays(Context base, Map<Integer, String[]> arrays) {
        Resources r = base.getResources();
        // Built on the base's assets, display metrics and configuration, and differs from them
        // only in getStringArray.
        Resources resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // The map's own array is returned, so changing an element of it is seen through
                // this context.
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getUri(i));
        return uris;
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Managers {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> managers() {
            List<Object[]> list = new ArrayList<>();
            // Seventeen numbers, one parameter each; {0} puts the number in each test's name.
            for (String n : "247758 247759 247760 247763 247764 247768 247770 247771 266448 266449 266450 266451 266452 266453 266454 266455 266456".split(" ")) {
                list.add(new Object[] {n});
            }
            return list;
        }

        private final String number;
        private final Class<? extends Service> managerClass;
        private final String prefix;
        private final String filename;
        private final List<Intent> received = new ArrayList<>();
        private Application app;
        private Service manager;
        private int startId;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };

        @SuppressWarnings("unchecked")
        public Managers(String number) throws ClassNotFoundException {
            this.number = number;
            // The class is loaded by name, so a number without a matching class fails in the
            // constructor with ClassNotFoundException.
            managerClass = (Class<? extends Service>) Class.forName("com.norrera.Radio" + number + "_PlaylistManager");
            // For 247758, the prefix is "com.norrera.Radio247758.PlaylistManager." and the file
            // name is "Radio247758_playlist.json".
            prefix = "com.norrera.Radio" + number + ".PlaylistManager.";
            filename = "Radio" + number + "_playlist.json";
        }

        @Before
        public void setUp() throws Exception {
            startServer();
            // New latches for each test, so a count-down from an earlier test does not carry over.
            slowRequested = new CountDownLatch(1);
            slowRelease = new CountDownLatch(1);
            app = RuntimeEnvironment.getApplication();
            manager = Robolectric.buildService(managerClass).create().get();
            // mBase is ContextWrapper's base context; replacing it makes the manager's resources
            // answer the test ids, with the pls list at the front.
            ReflectionHelpers.setField(manager, "mBase", withArrays(manager.getBaseContext(), arrays("/station.pls")));
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }

        @After
        public void tearDown() {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            // Releases a slow handler that may still be waiting.
            slowRelease.countDown();
            // onDestroy is called directly, since the service was never built through a kept
            // controller.
            manager.onDestroy();
        }

        /** Delivers a started intent as the host does; the IntentService works on its own thread. */
        private void start(String action, Intent extras) {
            Intent intent = new Intent(prefix + "action." + action, null, app, managerClass);
            if (extras != null) intent.putExtras(extras);
            // startId goes up with each intent, as it would for successive starts of a running
            // service.
            manager.onStartCommand(intent, 0, ++startId);
        }

        private Intent await(String broadcast) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!received.isEmpty()) {
                    // Takes the oldest broadcast received, so broadcasts must arrive in the order
                    // they are awaited: the first one must be the one asked for.
                    Intent intent = received.remove(0);
                    assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
                    return intent;
                }
                Thread.sleep(5);
            }
            // fail throws, so the null return below is never reached.
            fail("no broadcast " + broadcast);
            return null;
        }

        private String status(Intent broadcast) {
            return broadcast.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
        }

        private Object callStatic(Class<?> returnType, Object... args) throws Exception {
            for (Method m : managerClass.getDeclaredMethods()) {
                // Matches on shape alone: with no arguments, a static method returning returnType
                // that takes nothing; with arguments, one taking a single Playlist. The first
                // match in getDeclaredMethods order is used.
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returnType
                        && Arrays.equals(m.getParameterTypes(), args.length == 0 ? new Class<?>[0] : new Class<?>[] {Playlist.class})) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException("static playlist accessor");
        }

        private Playlist current() throws Exception {
            // The manager's static Playlist getter, the list it holds after an expansion or a
            // load.
            return (Playlist) callStatic(Playlist.class);
        }

        private void expand(String playlistPath) throws Exception {
            // A skeleton that carries only the manager's id and name; it is handed to the static
            // setter that takes a Playlist before EXPAND starts.
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.id = "com.norrera.Radio" + number;
            skeleton.name = "Radio" + number + "/radio_playlist";
            callStatic(void.class, skeleton.build());
            // setUp already installed the pls arrays; any other path swaps in new arrays, this
            // time wrapped around the application's base context.
            if (!playlistPath.equals("/station.pls")) {
                ReflectionHelpers.setField(manager, "mBase", withArrays(app.getBaseContext(), arrays(playlistPath)));
            }
            Intent extras = new Intent();
            extras.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", FILES);
            extras.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", TITLES);
            extras.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS);
            extras.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES);
            extras.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
            // Asks the manager to save after expanding, which is where the PLAYLIST_SAVED awaited
            // later comes from.
            extras.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            start("EXPAND", extras);
        }

        private void load() {
            Intent extras = new Intent();
            extras.putExtra("com.norrera.PlaylistManager.extra.FILENAME", filename);
            // 86400000 ms is one day.
            extras.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            start("LOAD", extras);
        }

        @Test
        public void expandsTheStationPlaylistSavesItAndLoadsItBack() throws Exception {
            expand("/station.pls");
            await("PLAYLIST_EXPANDED");
            Playlist expanded = current();
            // The pls's two streams take the playlist entry's place at the front, followed by the
            // file song.mp3, the asset song.mp3 and live3.
            assertEquals(Arrays.asList(base + "/live1", base + "/live2", base + "/song.mp3", "song.mp3", base + "/live3"),
                    uris(expanded));
            assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(1).type);
            // Item 1, live2, has no Title in the pls, and the expected title is the station
            // entry's, "Station".
            assertEquals("Station", expanded.getItem(1).title);
            assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(3).type);
            await("PLAYLIST_SAVED");
            assertTrue(app.getFileStreamPath(filename).exists());

            load();
            await("PLAYLIST_LOADED");
            Playlist loaded = current();
            // LOAD must build a new object from the file rather than hand back the expanded one.
            assertNotSame(expanded, loaded);
            assertEquals(uris(expanded), uris(loaded));
            assertEquals("com.norrera.Radio" + number, loaded.id);
            assertEquals("Radio" + number + "/radio_playlist", loaded.name);
            assertTrue(loaded.isSamePlaylist(expanded));
            assertTrue(AudioItem.areSame(expanded.getItem(4), loaded.getItem(4)));
            assertEquals(AudioItem.TrackType.FILE, loaded.getItem(2).type);
        }

        @Test
        public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
            // A timestamp two days old against a MAX_AGE of one day, so LOAD reports STALE instead
            // of loading.
            JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis() - 2 * 86400000L)
                    .put("id", "x").put("items", new org.json.JSONArray());
            Files.write(app.getFileStreamPath(filename).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            load();
            assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
        }

        @Test
        public void cancelStopsARunningExpansion() throws Exception {
            expand("/slow.pls");
            // Waits until the manager's fetch has reached the server and is blocked in the slow
            // handler.
            assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
            start("CANCEL", null);
            slowRelease.countDown(); // an empty answer: without the cancel the list would expand
            // The cancel shows up as an ERROR broadcast with status CANCELLED_EXPANDING.
            assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        @Before
        public void setUp() throws Exception {
            startServer();
        }

        @Test
        public void m3uEntriesBecomeStreamsResolvedAgainstThePlaylistUrl() {
            Map<Integer, String[]> a = arrays("/station.m3u");
            Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                    .expand(a.get(FILES), a.get(TITLES), a.get(DESCRIPTIONS), a.get(TYPES)).build();
            // The m3u gives the same five URIs as the pls, and its entries are typed STREAM.
            assertEquals(Arrays.asList(base + "/live1", base + "/live2", base + "/song.mp3", "song.mp3", base + "/live3"),
                    uris(playlist));
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).type);
        }

        @Test
        public void anEntryThatCannotBeFetchedIsLeftOutAndAListOfOnlyThoseFails() {
            String[] one = {"x"};
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
            // A list whose only entry is a playlist answering 404 builds to null.
            assertNull(missing.expand(new String[] {base + "/missing.pls"}, one, one, new String[] {"playlist"}).build());
            Map<Integer, String[]> a = arrays("/missing.pls");
            Playlist rest = new Playlist.PlaylistExpander("id", "name")
                    .expand(a.get(FILES), a.get(TITLES), a.get(DESCRIPTIONS), a.get(TYPES)).build();
            // With the playlist entry answering 404, it is dropped and the other three entries
            // remain.
            assertEquals(3, rest.size());
        }

        @Test
        public void onlyAListWithAPlaylistEntryIsExpandable() {
            Map<Integer, String[]> a = arrays("/station.pls");
            Context context = withArrays(RuntimeEnvironment.getApplication(), a);
            // True because the first type is "playlist".
            assertTrue(Playlist.isExpandable(context, TYPES, FILES));
            // Changes the array inside the map, so the context sees "stream" without being
            // rebuilt.
            a.get(TYPES)[0] = "stream";
            assertFalse(Playlist.isExpandable(context, TYPES, FILES));
            // Built on the screen's thread: one item per entry, nothing fetched.
            Playlist built = new Playlist.PlaylistExpander(context).addTracks(context, FILES, TITLES, DESCRIPTIONS, TYPES).build();
            // The four URIs come back exactly as given, including the playlist URL, which is not
            // expanded.
            assertEquals(Arrays.asList(a.get(FILES)), uris(built));
            assertEquals(AudioItem.TrackType.STREAM, built.getItem(3).type);
        }

        @Test
        public void aFileThatIsNotJsonIsAnIoError() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Content that is not JSON, written to the app's files folder.
            Files.write(context.getFileStreamPath("bad.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            try {
                loader.load(context, "bad.json");
                fail("no IOException");
            } catch (java.io.IOException expected) {
                // After the exception, the loader also reports that it failed.
                assertTrue(loader.hasFailed());
            }
        }
    }
}
