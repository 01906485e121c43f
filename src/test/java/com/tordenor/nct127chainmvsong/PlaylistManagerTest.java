/*
 * Drives the three playlist managers and their screens through started intents and checks the
 * broadcasts and saved files. setUp clears each manager's static playlist, so no test sees
 * another's. Each intent's action and target class are built from the screen name; send() starts
 * the intent and settles the host. broadcasts() returns, as "ACTION STATUS", only the manager
 * broadcasts sent since the previous call; it tracks them with the seen counter, so each call
 * consumes what it returns. Saved playlists are JSON files in the app's files directory, and
 * edit() rewrites them to make them stale, future-dated or changed. The final test starts real
 * activities and checks whether they expand or load.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The three playlist managers driven by the intents the screens send (LOAD, EXPAND, SAVE,
 * CANCEL), read through their broadcasts, status and file; then the screens' answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.BindRecorder.class)
public class PlaylistManagerTest
{
    private static final String P = "com.tordenor.nct127chainmvsong.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, the maximum age the tests normally allow.
     */
    private static final long DAY = 86400000L;
    private static final String[] SCREENS = {"Audio314260", "Audio314290", "Audio314306"};

    private ScreenHost host;
    private Application app;
    /**
     * Number of broadcast intents already consumed by broadcasts(); it only grows, since the
     * recorded list is never cleared here.
     */
    private int seen;

    @Before
    public void setUp()
    {
        host = new ScreenHost();
        app = host.app;
        // The managers keep the playlist in static state, so each test starts with none staged.
        for (String screen : SCREENS)
            stage(screen, null);
    }

    @After
    public void tearDown()
    {
        // Removes the file descriptor transform that eachManagerExpandsSavesAndLoadsItsFile
        // installs.
        DataSource.reset();
    }

    private static void stage(String screen, Playlist playlist)
    {
        // Audio314306's manager uses setLoadedPlaylist where the other two use setCurrentPlaylist.
        if (screen.equals("Audio314260"))
            Audio314260_PlaylistManager.setCurrentPlaylist(playlist);
        else if (screen.equals("Audio314290"))
            Audio314290_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audio314306_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private static Playlist current(String screen)
    {
        return screen.equals("Audio314260") ? Audio314260_PlaylistManager.getCurrentPlaylist()
                : screen.equals("Audio314290") ? Audio314290_PlaylistManager.getCurrentPlaylist()
                : Audio314306_PlaylistManager.getLoadedPlaylist();
    }

    private Intent manager(String screen, String action, String filename) throws Exception
    {
        // Both the action and the manager class come from the screen name; Class.forName throws if
        // no such manager exists.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app,
                Class.forName(P + screen + "_PlaylistManager"));
        // A null filename leaves the extra out, to test a request with no name.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String screen, long maxAge) throws Exception
    {
        return manager(screen, "LOAD", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screens' expandPlaylist: an empty playlist staged, the resource ids, save after. */
    private Intent expand(String screen) throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = screen + "/playlist";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        stage(screen, builder.build());
        Intent intent = manager(screen, "EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Each pair gives the extra key and the resource suffix; getIdentifier returns 0 for an
        // array that doesn't exist.
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"},
                {"TRACK_TYPES", "types"}};
        for (String[] array : arrays)
            intent.putExtra(EXTRA + array[0] + "_RES_ID", app.getResources().getIdentifier(
                    screen + "_track_" + array[1], "array", app.getPackageName()));
        return intent;
    }

    /** Starts the intent as a screen does, lets the host deliver it, and returns the answers. */
    private List<String> send(Intent intent) throws Exception
    {
        app.startService(intent);
        // Starting a service only queues it; settling the host is what delivers it and its
        // broadcasts.
        host.settle();
        return broadcasts();
    }

    /** The manager broadcasts since the last call, as "ACTION STATUS". */
    private List<String> broadcasts()
    {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> answers = new ArrayList<>();
        // Only broadcasts after the last read are looked at, so an earlier test step's answers
        // never leak into this one.
        for (Intent b : all.subList(seen, all.size()))
        {
            if (b.getAction().contains(".PlaylistManager.broadcast."))
            {
                String status = b.getStringExtra(EXTRA + "STATUS");
                // Takes the text after the last dot of the action, e.g. PLAYLIST_NOT_LOADED, and
                // adds the status if there is one, giving "PLAYLIST_NOT_LOADED NOT_FOUND".
                answers.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }
        seen = all.size();
        return answers;
    }

    private File file(String screen)
    {
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    /** Rewrites the saved file with a changed time stamp or first title. */
    private void edit(String screen, String key, Object value) throws Exception
    {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file(screen).toPath()), StandardCharsets.UTF_8));
        // A title goes into the first item; any other key is set at the top level of the JSON.
        if (key.equals("title"))
            json.getJSONArray("items").getJSONObject(0).put(key, value);
        else
            json.put(key, value);
        Files.write(file(screen).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsFile() throws Exception
    {
        // Maps each asset descriptor to "asset@" plus its offset, so metadata can be registered
        // for a file inside the app's assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio314260/tone_a.wav"))
        {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        }
        // Metadata for the remote URL is registered under the URL itself.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/remote_tone.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (String screen : SCREENS)
        {
            // No file exists yet, so the first load fails with NOT_FOUND.
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(screen, DAY)));
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(screen)));
            assertTrue(file(screen).exists());
            Playlist expanded = current(screen);
            // Cleared so the next load must come from the file, not from the staged playlist.
            stage(screen, null);
            assertEquals(List.of("PLAYLIST_LOADED"), send(load(screen, DAY)));
            assertTrue(current(screen).hasSameTracks(expanded));
            assertEquals(screen, current(screen).folderPath);
            // A successful load records FRESH under STATUS in the manager's preferences.
            assertEquals("FRESH", app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));
            assertEquals(List.of("PLAYLIST_SAVED"), send(manager(screen, "SAVE", screen + "_playlist.json")));
        }
        // the tags read on expanding are saved and loaded with the file
        assertEquals("Asset Artist", current("Audio314260").getItem(0).artist);
        // The second item had no registered metadata, so its artist stays null after saving and
        // loading.
        assertNull(current("Audio314260").getItem(1).artist);
        assertEquals("2024", current("Audio314306").getItem(2).year);
    }

    @Test
    public void staleFutureBrokenFilesAndMissingNames() throws Exception
    {
        for (String screen : SCREENS)
        {
            // An empty filename overrides the one expand() set, so the expansion is not saved.
            Intent noSave = expand(screen).putExtra(EXTRA + "FILENAME", "");
            assertEquals(List.of("PLAYLIST_EXPANDED"), send(noSave));
            assertFalse(file(screen).exists());
            send(expand(screen));
            long now = System.currentTimeMillis();
            // One day and one minute old, which is past the one-day limit.
            edit(screen, "timestamp", now - DAY - 60000L);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(load(screen, DAY)));
            // no maximum age: a file of any age loads
            assertEquals(List.of("PLAYLIST_LOADED"), send(load(screen, 0)));
            // An hour in the future is also refused as stale.
            edit(screen, "timestamp", now + 3600000L);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(load(screen, DAY)));
            Files.write(file(screen).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load(screen, DAY)));
            // A load with no filename is answered with ERROR, not PLAYLIST_NOT_LOADED.
            assertEquals(List.of("ERROR ERROR_LOADING"), send(manager(screen, "LOAD", null)));
            // A save with an empty filename fails as ERROR_SAVING.
            assertEquals(List.of("ERROR ERROR_SAVING"), send(manager(screen, "SAVE", "")));
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception
    {
        for (String screen : SCREENS)
        {
            Service service = host.service(Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class));
            // The cancel reaches the manager before any expand or load has been sent.
            service.onStartCommand(manager(screen, "CANCEL", null), 0, 1);
            // a cancel before the expander is made is reported once
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), send(expand(screen)));
            assertFalse(file(screen).exists());
            // The same cancel also ends the next load.
            assertEquals(List.of("ERROR CANCELLED_LOADING"), send(load(screen, DAY)));
        }
    }

    @Test
    public void screensExpandWithoutAFreshFileAndLoadItOtherwise() throws Exception
    {
        for (Class<? extends Activity> cls : List.of(Audio314260.class, Audio314290.class, Audio314306.class))
        {
            String screen = cls.getSimpleName();
            int tracks = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
            // The number of tracks in the screen's resource array is the number of rows expected.
            tracks = app.getResources().getStringArray(tracks).length;

            ActivityController<? extends Activity> first = Robolectric.buildActivity(cls).setup();
            host.settle();
            // With no saved file, a screen's first start expands the playlist and saves it.
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(tracks, ScreenHost.rows(first.get()).size());
            first.pause().stop().destroy();
            host.settle();
            // leaving saves
            assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

            // within 24 h the next start (a new process) shows the saved file
            edit(screen, "title", "From the file");
            // Clearing the static playlist acts like a new process, which has only the file to
            // load from.
            stage(screen, null);
            ActivityController<? extends Activity> second = Robolectric.buildActivity(cls).setup();
            host.settle();
            assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
            assertTrue(ScreenHost.rows(second.get()).get(0).startsWith("From the file"));
            second.pause().stop().destroy();
            host.settle();
            broadcasts();

            // a stale file is expanded again
            edit(screen, "timestamp", System.currentTimeMillis() - 2 * DAY);
            stage(screen, null);
            ActivityController<? extends Activity> third = Robolectric.buildActivity(cls).setup();
            host.settle();
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertFalse(ScreenHost.rows(third.get()).get(0).startsWith("From the file"));
            if (cls != Audio314290.class)
                refreshSpins(third.get(), screen);
            third.pause().stop().destroy();
            host.settle();
            broadcasts();
        }
    }

    /** The refresh action spins until PLAYLIST_EXPANDED; an expanding error stops it too. */
    private void refreshSpins(Activity activity, String screen) throws Exception
    {
        // the options menu, made as the window makes it
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its menu item shows a ProgressBar in place of its action.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // PLAYLIST_EXPANDED removes the ProgressBar again.
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        // Drops the expand started by the second refresh, so only the ERROR broadcast sent by hand
        // can stop the spinner.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(P + screen + ".PlaylistManager.broadcast.ERROR")
                .putExtra(EXTRA + "STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
        // Consumes the broadcasts sent here, so the next screen's checks start from a clean count.
        broadcasts();
    }
}
