/*
 * Drives the playlist screens' track info lookups end to end against an HTTP server on loopback.
 * Each test gets a fresh server whose handler records the requested path, waits on the gate latch,
 * then answers with the current page and status. Tests change these fields to script replies and
 * close the gate to hold a lookup in flight. The static playlists and the descriptor transform set
 * here are cleared after every test, so none leaks into the next. Helpers open a row's context
 * menu, spin the main looper until a condition holds, and read the info dialog's six fields in a
 * fixed order.
 */
package com.tordenor.nct127chainmvsong;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio314290 plays a tapped row; track info from its row context menu for a live stream
 * (Shoutcast statistics served on loopback), a bundled file and a remote file, and on the other
 * screens; then MetadataTask's pages and failures, cancel and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Fields are read in order as current listeners, online flag, peak, max, unique listeners and
     * bitrate, and everything after the sixth comma is the song. Here that gives 12 listeners,
     * online 1, peak 30, max 100, 9 unique, 128 kbps and "Band - Song, Live", which STREAM_INFO
     * expects back.
     */
    private static final String STATS = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,30,100,9,128,Band - Song, Live</body></html>";

    private HttpServer server;
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private String base;
    /**
     * Handler threads append to this list while the test thread reads it, so it must be a
     * concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * page, status and gate are set by the test thread and read by handler threads, so they are
     * volatile. A gate with a count of zero lets every request through at once.
     */
    private volatile String page = STATS;
    private volatile int status = 200;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ActivityController<Audio314290> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                // Holds the reply until the test counts the gate down. An interrupt from
                // shutdownNow ends the wait, and the page is still sent.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets a held request block without stalling later requests.
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on a closed gate before the server and its threads
        // are stopped.
        gate.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        // The descriptor transform set by tagAsset is static, as are the three managers'
        // playlists, so all of them are cleared for the next test.
        DataSource.reset();
        Audio314260_PlaylistManager.setCurrentPlaylist(null);
        Audio314290_PlaylistManager.setCurrentPlaylist(null);
        Audio314306_PlaylistManager.setLoadedPlaylist(null);
    }

    private AudioItem stream() {
        // The stream's own path is /;stream.mp3, but its lookup requests /7.html on the same host,
        // as liveStreamShowsItsShoutcastStatistics checks.
        return new AudioItem(base + "/;stream.mp3", "Radio", "Live radio", AudioItem.Source.STREAM);
    }

    /** Starts the screen on a playlist of the given tracks, with its bundled files in Audio314290/. */
    private Audio314290 start(AudioItem... items) {
        // The playlist is set before setup(), so it is already in place when the screen is
        // created, started and resumed.
        Audio314290_PlaylistManager.setCurrentPlaylist(new Playlist("Audio314290/test", "test", "Audio314290",
                Arrays.asList(items)));
        new ScreenHost();
        controller = Robolectric.buildActivity(Audio314290.class).setup();
        return controller.get();
    }

    /** Long-presses the row and picks "Track info" (group 6) from its context menu. */
    private static void openTrackInfo(Activity activity, int row) {
        // The recycler's only child is the vertical layout that holds the rows, so each row is one
        // of that layout's children, by position.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(row).createContextMenu(menu);
        // Each menu item's id is its row's position, so findItem(row) picks that row's entry.
        MenuItem item = menu.findItem(row);
        assertEquals("Track info", item.getTitle().toString());
        assertEquals(6, item.getGroupId());
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Gives the bundled file the artist tag, as the device's MediaMetadataRetriever reads it. */
    private static void tagAsset(String path, String artist) throws Exception {
        // The transform ignores the descriptor and keys on the offset alone. That makes the key
        // registered here equal the one built when the screen opens the same asset through a
        // descriptor of its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Each pass runs queued main-thread work and then checks the condition. 500 passes
            // with 10 ms sleeps give about five seconds before the test fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog has no title_text view, so this is true only once the info dialog
        // itself is showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** The dialog's title and its visible rows, "-" for a hidden one. */
    private static List<String> dialogText() throws InterruptedException {
        await(TrackInfoTest::infoShowing);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // The order is fixed: title, artist, album, year, Shoutcast statistics, description.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return texts;
    }

    @Test
    public void audio314290PlaysATappedRowThroughTheService() throws Exception {
        // Every source reports a length of 3000 ms and no preparation delay, so playback can start
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ScreenHost host = new ScreenHost();
        Audio314290 activity = host.start(Audio314290.class);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    /**
     * The title line joins the item's title and the stream's song with a blank line. The
     * statistics lines come from STATS; for example, "Listeners: 12 (9 unique)" uses the first and
     * fifth fields.
     */
    private static final List<String> STREAM_INFO = Arrays.asList("Radio\n\nBand - Song, Live", "-", "-", "-",
            "Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
            "Live radio");

    @Test
    public void liveStreamShowsItsShoutcastStatistics() throws Exception {
        openTrackInfo(start(stream()), 0);
        // Right after the pick, the latest dialog is the progress dialog shown while the lookup
        // runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(STREAM_INFO, dialogText());
        // Exactly one request was made, and it was for /7.html rather than the stream's path.
        assertEquals(Arrays.asList("/7.html"), requests);
    }

    @Test
    public void bundledFileShowsItsTags() throws Exception {
        // Only the artist is tagged, so album and year come out hidden.
        tagAsset("Audio314290/tone_g.wav", "Artist G");
        openTrackInfo(start(new AudioItem("tone_g.wav", "Tone G", "A tone", AudioItem.Source.ASSET)), 0);
        assertEquals(Arrays.asList("Tone G", "Artist G", "-", "-", "-", "A tone"), dialogText());
    }

    private String taggedRemoteFile() {
        String uri = base + "/song.mp3";
        // Registers the tags under the uri with empty headers, which is the key the retriever is
        // expected to look up for the remote file.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist R");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album R");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        return uri;
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        openTrackInfo(start(new AudioItem(taggedRemoteFile(), "Song", "", AudioItem.Source.REMOTE)), 0);
        // the empty description is hidden
        assertEquals(Arrays.asList("Song", "Artist R", "Album R", "1999", "-", "-"), dialogText());
    }

    /**
     * Audio314260 and Audio314306 on a saved playlist of each kind of track. Audio314260 shows a
     * file's title and description only: its setTrackInfo blanks the tags. Each lookup gets a new
     * screen, as Robolectric's showDialog prepares a dialog only when it creates it.
     */
    @Test
    public void theOtherScreensShowTrackInfoForEachKindOfTrack() throws Exception {
        String uri = taggedRemoteFile();
        for (Class<? extends Activity> screen : Arrays.asList(Audio314260.class, Audio314306.class)) {
            String name = screen.getSimpleName();
            // Each screen has its own asset folder, so the file that is tagged and listed is the
            // one under that screen's name.
            String asset = (screen == Audio314260.class ? "tone_a.wav" : "tone_d.wav");
            tagAsset(name + "/" + asset, "Artist A");
            // Saves three rows in a fixed order (stream, bundled file, remote file), which the
            // loop below opens as indexes 0 to 2.
            new Playlist.PlaylistFile(new Playlist(name + "/test", "test", name, Arrays.asList(stream(),
                    new AudioItem(asset, "Tone", "A tone", AudioItem.Source.ASSET),
                    new AudioItem(uri, "Song", "", AudioItem.Source.REMOTE))))
                    .save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
            List<List<String>> shown = new ArrayList<>();
            for (int row = 0; row < 3; row++) {
                openTrackInfo(new ScreenHost().start(screen), row);
                shown.add(dialogText());
            }
            assertEquals(screen == Audio314306.class
                    ? Arrays.asList(STREAM_INFO, Arrays.asList("Tone", "Artist A", "-", "-", "-", "A tone"),
                            Arrays.asList("Song", "Artist R", "Album R", "1999", "-", "-"))
                    : Arrays.asList(STREAM_INFO, Arrays.asList("Tone", "-", "-", "-", "-", "A tone"),
                            Arrays.asList("Song", "-", "-", "-", "-", "-")), shown);
        }
    }

    @Test
    public void failedLookupsShowTheFallbackOrTheToast() throws Exception {
        String broken = base + "/broken.mp3";
        // Makes the retriever throw for this source, so the lookup for row 1 fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // Set before start, so the stream's lookup gets a page with no comma-separated numbers.
        page = "<html><body>Not a statistics page</body></html>";
        Audio314290 activity = start(stream(), new AudioItem(broken, "Broken", "Gone", AudioItem.Source.REMOTE),
                new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET));

        // a page without statistics: the stream's own title and description, the page kept
        openTrackInfo(activity, 0);
        assertEquals(Arrays.asList("Radio", "-", "-", "-", "-", "Live radio"), dialogText());
        // The screen keeps the page it could not parse in lastBadHtml.
        assertEquals(page, activity.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // an unreadable file: the fallback
        openTrackInfo(activity, 1);
        assertEquals(Arrays.asList("Broken", "-", "-", "-", "-", "Gone"), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // a bundled file that is not there: the toast, no dialog
        openTrackInfo(activity, 2);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the failed lookup, so the progress dialog is still the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Runs a MetadataTask on the uri and records its callbacks until the result comes. */
    private static List<Object> fetch(String uri) throws InterruptedException {
        // Callbacks are recorded in the order they arrive. A success adds the metadata; a failure
        // adds the code and then the page.
        List<Object> calls = new ArrayList<>();
        new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onFetched(ShoutcastMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onFailed(String html, int err) {
                calls.add(err);
                calls.add(html);
            }
        }).execute(uri);
        // Waits until the last entry is a metadata object, because each failure is followed by
        // onFetched with the empty result.
        await(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof ShoutcastMetadata);
        return calls;
    }

    @Test
    public void metadataTaskReadsGoodPagesAndReportsFailures() throws Exception {
        // A trailing comma with nothing after it gives an empty display name, and the 0 in the
        // second field is kept as it is.
        page = "<HTML><body>3,0,5,50,2,64,</body></HTML>";
        ShoutcastMetadata metadata = (ShoutcastMetadata) fetch(base + "/").get(0);
        assertEquals(Arrays.asList(3, 0, 5, 50, 2, 64, ""), Arrays.asList(metadata.currentListeners,
                metadata.online, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
                metadata.bitrate, metadata.getDisplayName()));

        // each failure reports its page and code, then the empty result
        page = "<html><body>3,0,five,50,2,64</body></html>";
        // A non-numeric field ("five") gives code -1 along with the page.
        assertEquals(Arrays.asList(-1, page, ShoutcastMetadata.empty()), fetch(base + "/"));
        // A 404 reply gives code -3, still with the response body.
        status = 404;
        page = "Not here";
        assertEquals(Arrays.asList(-3, "Not here", ShoutcastMetadata.empty()), fetch(base + "/"));
        int port = server.getAddress().getPort();
        // With the server stopped the connection fails, which gives code -2. The page is not
        // checked here, and the empty result is the same shared instance.
        server.stop(0);
        List<Object> calls = fetch("http://127.0.0.1:" + port + "/");
        assertEquals(-2, calls.get(0));
        assertSame(ShoutcastMetadata.empty(), calls.get(2));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // The gate is closed, so the lookup's request stays held at the server.
        gate = new CountDownLatch(1);
        Audio314290 activity = start(stream());
        openTrackInfo(activity, 0);
        // Waits until the request has reached the handler, so the cancel lands on a lookup that is
        // in flight.
        await(() -> requests.size() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Opening the gate lets the reply arrive after the cancel, and the sleep gives it time
        // before the looper runs any result.
        gate.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No info dialog appeared after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * Robolectric's ShadowActivity keeps the managed dialogs itself and restores none, so after each
     * recreation the test shows the dialog that was showing, as Activity.restoreManagedDialogs does.
     */
    @Test
    public void theDialogsComeBackAfterRecreation() throws Exception {
        // The gate is closed so the first lookup is still in flight when the screen is recreated.
        gate = new CountDownLatch(1);
        openTrackInfo(start(stream()), 0);
        await(() -> requests.size() == 1);

        // recreated while looking up: the lookup starts again (after the cancelled one has left
        // AsyncTask's serial executor) and its info shows
        controller.recreate();
        // Shows dialog 3 again on the new activity, since it was the one showing during the
        // lookup.
        controller.get().showDialog(3);
        gate.countDown();
        assertEquals(STREAM_INFO, dialogText());
        // There are two requests: the cancelled one and the one the new screen started.
        assertEquals(2, requests.size());

        // recreated while showing: the same info, without a new lookup
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        // Shows dialog 2 again, since it was the one showing with the info.
        controller.get().showDialog(2);
        // The new activity gives a new dialog object, filled with the same info.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(STREAM_INFO, dialogText());
        // The count stays at two, so the info came back without a new lookup.
        assertEquals(2, requests.size());
    }
}
