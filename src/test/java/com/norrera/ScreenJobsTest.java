/*
 * Runs the same seven checks once for each screen class listed in screens(). Before every test,
 * the screen is loaded by reflection from its simple name and launched through AppHost. Setup
 * starts the local station, gives every media source a fixed duration, and waits until the screen
 * shows five rows, so each test can index rows 0 to 4 directly. Tests act as a user would (taps,
 * menu items, context items, dialog buttons, service intents) and then check both the visible rows
 * and the AudioService state. Each action is followed by settle() before anything is asserted.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every radio screen does, run on each screen in the build through the app as it joins
 * itself: the screen, its playlist manager, the player and cache services, the station stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class ScreenJobsTest {

    /**
     * Each array holds one argument, the simple class name of a screen in com.norrera, and the
     * "{0}" pattern labels each run with it so a failure names its screen. A row added here needs
     * a matching "<name>_activity_title" string resource and must show the same five rows the
     * tests expect.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio247758"},
                {"Radio247759"},
                {"Radio247760"},
                {"Radio247763"},
                {"Radio247764"},
                {"Radio247768"},
                {"Radio247770"},
                {"Radio247771"},
                {"Radio266448"},
                {"Radio266449"},
                {"Radio266450"},
                {"Radio266451"},
                {"Radio266452"},
                {"Radio266453"},
                {"Radio266454"},
                {"Radio266455"},
                {"Radio266456"},
        });
    }

    /**
     * Simple class name of the screen under test; also used to build its title resource name.
     */
    private final String screen;
    /**
     * Replaced in open() for every test method, so no activity, controller or delivered-intent
     * list carries over between tests or parameter runs.
     */
    private AppHost host;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @SuppressWarnings("unchecked")
    @Before
    public void open() throws Exception {
        // The station must be answering before launch, because the screen's .pls entry is fetched
        // and expanded from it while the list is first built.
        AppHost.startStation();
        // Every source reports a 180000 ms duration with no preparation delay, so playback can
        // start as soon as queued work is run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // This cast is why the method suppresses unchecked warnings; Class.forName throws if a
        // listed name has no class, failing setup for that run only.
        host = AppHost.launch((Class<? extends Activity>) Class.forName("com.norrera." + screen));
        // Five rows come from four list entries once the .pls entry is expanded into two streams;
        // until then the count differs, so tests would index the wrong rows.
        assertTrue(host.await(() -> host.rows().size() == 5, 10000));
    }

    @After
    public void close() {
        // Pausing and stopping before destroy takes the activity down in lifecycle order rather
        // than destroying it while resumed.
        host.controller.pause().stop().destroy();
    }

    /**
     * Fetches the running AudioService from the host's service map by its class; the cast relies
     * on the map storing it under that key.
     */
    private AudioService player() {
        return (AudioService) host.services.get(AudioService.class);
    }

    /**
     * Every action in these tests is followed by this same fixed settle, so queued player and
     * screen work is done before the next assertion.
     */
    private void settle() {
        host.settle(300);
    }

    @Test
    public void opensFromItsLauncherAndListsItsExpandedStations() {
        // The expected title is looked up by a name built from the screen, e.g.
        // "Radio247758_activity_title", so each screen needs its own title string.
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(screen + "_activity_title", "string", "com.norrera")),
                host.activity.getTitle().toString());
        List<String> rows = host.rows();
        // The .pls entry was fetched from the station and expanded into its two streams.
        assertEquals("Station list | The station's streams", rows.get(0));
        assertEquals("Station list | The station's streams", rows.get(1));
        // Row 1 shows the same text as row 0; the playlist item's URI proves the second expanded
        // entry really carries the backup stream URL.
        assertEquals("http://localhost:8000/stream/backup", player().getPlaylist().getItem(1).uri);
        assertEquals("Live stream | Live from the station", rows.get(2));
        assertEquals("Song file | A song to download", rows.get(3));
        // Row 4 is the bundled asset, which the track-info test later reads tags for.
        assertEquals("Station jingle | Bundled with the app", rows.get(4));
    }

    @Test
    public void tappingAStationPlaysItTheControlsDriveThePlayerAndItsRowShowsTheState() {
        // Row 2 is the live stream; tapping it must start playback and make it the current item
        // and the now-playing text.
        host.tap(2);
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Live stream", player().getCurrentItem().title);
        assertEquals("Live stream", host.nowPlaying());
        // Only the playing row carries a mark: ic_media_play while playing, as compared through
        // marks().
        assertEquals(Arrays.asList(0, 0, android.R.drawable.ic_media_play, 0, 0), marks());

        host.press("pause");
        settle();
        assertTrue(player().isPaused());
        // While paused the same row switches to ic_media_pause, and the other rows stay at 0.
        assertEquals(Arrays.asList(0, 0, android.R.drawable.ic_media_pause, 0, 0), marks());
        host.press("play");
        settle();
        assertTrue(player().isPlaying());

        // Next and previous come from the player's notification; the screen follows them.
        for (String action : new String[] {player().getNextAction(), player().getPreviousAction()}) {
            // Targets AudioService directly with the action string the player itself reports, as a
            // notification button would.
            host.app.startService(new Intent(action, null, host.app, AudioService.class));
            settle();
        }
        assertEquals("Live stream", player().getCurrentItem().title);
        // One more next from "Live stream" moves to row 3, "Song file", and the screen's
        // now-playing text follows the player.
        host.app.startService(new Intent(player().getNextAction(), null, host.app, AudioService.class));
        settle();
        assertEquals("Song file", host.nowPlaying());

        host.press("stop");
        settle();
        assertTrue(player().isStopped());
        // After stop no row carries a mark at all.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), marks());
    }

    /** The drawable resource each row's title carries at its start, 0 for none. */
    private List<Integer> marks() {
        List<Integer> marks = new ArrayList<>();
        // Fixed at five, the row count open() waits for.
        for (int i = 0; i < 5; i++) {
            // Index 0 of getCompoundDrawables is the left drawable; its shadow reports the
            // resource ID the drawable was created from.
            Drawable mark = ((TextView) host.row(i).findViewById(R.id.row_title)).getCompoundDrawables()[0];
            marks.add(mark == null ? 0 : shadowOf(mark).getCreatedFromResId());
        }
        return marks;
    }

    @Test
    public void shuffleRepeatAndGoToCurrentTrackMenuItems() {
        // Row 0, the first expanded stream, is started before the modes are changed and read back
        // from the player.
        host.tap(0);
        settle();
        host.menu("shuffle_mode_on");
        settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        host.menu("repeat_mode_all");
        settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        host.menu("repeat_mode_single");
        settle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        // Both resets are sent before a single settle; the two checks below cover both.
        host.menu("shuffle_mode_off");
        host.menu("repeat_mode_off");
        settle();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
        // Drains the toasts shown so far, so the next call returns only what goto_current_track
        // raises.
        host.newToasts();
        host.menu("goto_current_track");
        settle();
        // Compared as a whole list, so exactly one new toast with this text is expected.
        assertEquals(Arrays.asList("No track is playing"), host.newToasts());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Counts intents delivered before the refresh, so expandedSince looks only at the ones the
        // refresh caused.
        int before = host.delivered.size();
        host.menu("refresh");
        assertTrue(host.await(() -> expandedSince(before), 10000));
        // The longer settle lets the re-expanded list replace the rows before they are counted.
        host.settle(1000);
        assertEquals(5, host.rows().size());
        assertEquals("Station list | The station's streams", host.rows().get(0));
    }

    private boolean expandedSince(int from) {
        // Scans from the saved count to the current size; with no new intents the sublist is empty
        // and the result is false.
        for (Intent intent : host.delivered.subList(from, host.delivered.size())) {
            // Matches by suffix, so the action may carry any package prefix; intents without an
            // action are skipped.
            if (intent.getAction() != null && intent.getAction().endsWith(".PlaylistManager.action.EXPAND")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackInfoShowsTheStatusPageForAStreamAndTheTagsForTheAsset() {
        // Row 2's info comes from the station's status page, which arrives later, so the test
        // waits for "Bitrate" before reading the rest.
        assertTrue(host.context(2, "info"));
        assertTrue(host.await(() -> host.dialogText().contains("Bitrate"), 10000));
        String info = host.dialogText();
        assertTrue(info, info.contains("Live stream"));
        assertTrue(info, info.contains("Station is online"));
        assertTrue(info, info.contains("Listeners: "));
        host.press("ok");
        settle();

        // Makes every file-descriptor source resolve to the data source "asset", so the tags added
        // below are found when the jingle is opened through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Row 4's dialog shows the asset's tags and its subtitle instead of a status page.
        assertTrue(host.context(4, "info"));
        assertTrue(host.await(() -> host.dialogText().contains("The Band"), 10000));
        info = host.dialogText();
        assertTrue(info, info.contains("Jingles") && info.contains("2001") && info.contains("Bundled with the app"));
    }

    @Test
    public void anUnreachableStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // With the station down, the status request fails and the dialog must show the title
        // without listener counts.
        AppHost.stopStation();
        try {
            assertTrue(host.context(2, "info"));
            assertTrue(host.await(() -> host.dialogText().contains("Live stream"), 10000));
            assertFalse(host.dialogText().contains("Listeners"));
            host.press("ok");
            settle();
        } finally {
            AppHost.startStation();
        }
        // The station is back, yet the dialog still lacks listener counts, so the earlier failure
        // must be remembered for this item rather than the page being asked again.
        assertTrue(host.context(2, "info"));
        settle();
        assertTrue(host.await(() -> host.dialogText().contains("Live stream"), 5000));
        assertFalse(host.dialogText().contains("Listeners"));
    }

    @Test
    public void shareSendsTheListeningToText() {
        host.tap(2);
        settle();
        host.menu("share");
        // Read straight after the menu item with no settle, so the share activity must be started
        // synchronously.
        Intent share = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull(share);
        // Accepts both a direct send and one wrapped in a chooser by unwrapping the chooser's
        // inner intent.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text joins "Listening to", the playing item's title and its stream URL from row 2.
        assertEquals("Listening to Live stream http://localhost:8000/stream/main", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
