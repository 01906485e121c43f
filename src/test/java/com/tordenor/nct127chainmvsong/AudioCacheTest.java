/*
 * Tests the audio cache service under Robolectric against a small HTTP server on the loopback
 * address. It covers downloading, cache hits, deletion, failed requests, cancelling, saving and
 * loading the cache map, switching cache files, and one screen's use of the cache. setUp starts
 * the server, whose answer depends on the request path, records every cache broadcast in a list,
 * and reaches the service through its binder. The deliver helper takes the intent of the next
 * started service and runs it on the test thread, so each test calls it once for each hop in the
 * order the code starts them: cache service, then worker. The helpers last and await read the
 * recorded broadcasts and poll for work that finishes off the test thread.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.BindRecorder.class)
public class AudioCacheTest
{
    /**
     * Package prefix shared by every action, extra and broadcast name the tests build.
     */
    private static final String P = "com.tordenor.nct127chainmvsong.";
    /**
     * Body served for every request; the tests only compare bytes, so the content need not be real
     * audio.
     */
    private static final byte[] SONG = "ID3 not really an mp3, but bytes to keep".getBytes();

    /**
     * Filled by the receiver, which runs on the main looper, so entries appear only after that
     * looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Accept header of each request in arrival order, so index 0 belongs to the first request of a
     * test.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Holds a /slow response halfway through; it is counted down in tearDown as well, so no server
     * thread stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    /**
     * Replaced by a fresh, unbound instance in savedCacheLoadsBackIntoAnotherService.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path prefix chooses the answer: /page is served as HTML, everything else as
        // audio/mpeg; /gone gets status 404; /slow sends one copy, flushes, waits for release,
        // then sends a second copy.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 selects chunked encoding, so the body may be any length, including the
            // doubled /slow body.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                if (path.startsWith("/slow")) {
                    out.flush();
                    // Blocks this server thread, not the test thread, until the test or tearDown
                    // counts the latch down.
                    release.await();
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception clears.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // One action for each broadcast suffix the tests look up with last().
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Bound the way the screens bind it: through the binder's service reference.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder whose serviceRef holds the service, so the tests use the
        // same object a screen would get.
        cache = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class)))
                .serviceRef.get();
    }

    @After
    public void tearDown()
    {
        // Counts down before stopping the server, so a handler still waiting on /slow can finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Plays the host for the next service the code started, running its work on this thread. */
    private Intent deliver()
    {
        // Pops the queue of started services; if the code started none, this returns null and the
        // next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        // Cache intents go to the bound instance so its state stays in the object the tests read.
        if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            // Any class name that is neither the downloader nor the saver is taken to be the
            // loader.
            Class<? extends IntentService> cls = name.equals(FileDownloader.class.getName()) ? FileDownloader.class
                    : name.equals(AudioCacheSaver.class.getName()) ? AudioCacheSaver.class : AudioCacheLoader.class;
            // onHandleIntent is called directly, so the worker's job runs to the end on the test
            // thread.
            IntentService worker = Robolectric.buildService(cls, intent).create().get();
            if (worker instanceof FileDownloader) {
                ((FileDownloader) worker).onHandleIntent(intent);
            } else if (worker instanceof AudioCacheSaver) {
                ((AudioCacheSaver) worker).onHandleIntent(intent);
            } else {
                ((AudioCacheLoader) worker).onHandleIntent(intent);
            }
        }
        // Idles the main looper so broadcasts and callbacks the work posted reach their receivers
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper on each pass
        // so results posted there land.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the latest recorded broadcast with the given action suffix, or null if there is
     * none; a later match replaces an earlier one.
     */
    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String downloadServed(String name) throws Exception
    {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url(name));
        intent.putExtra(P + "extra.AUTOPLAY", true);
        app.startService(intent);
        // The first deliver runs the cache service, which starts the downloader; the second runs
        // the download itself.
        deliver();
        deliver();
        return cache.getPath(url(name));
    }

    @Test
    public void downloadsServedFileThenFindsItInCache() throws Exception
    {
        String path = downloadServed("song.mp3");

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".mp3"));
        // The first request's Accept header shows what the downloader asked the server for.
        assertEquals("audio/*", accepts.get(0));
        assertTrue(cache.isCached(url("song.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url("song.mp3")));
        // The DOWNLOADING broadcast names the same target path the cache later reports.
        assertEquals(path, last("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        // Asked again, the file on disk is reported, not fetched.
        assertTrue(cache.download(url("song.mp3"), false, false));
        // No service was started, so a cached file with a record marked downloaded is not fetched
        // again.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // After a cache hit the status is READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url("song.mp3")));
    }

    @Test
    public void deleteIntentRemovesTheFileAndAGoneFileIsFetchedAgain() throws Exception
    {
        String uri = url("song.mp3");
        String path = downloadServed("song.mp3");
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        deliver();
        // The deletion finishes off the test thread, so the test polls for its broadcast.
        await(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));

        // A record still marked downloaded whose file has gone is fetched again to a new path.
        String second = downloadServed("song.mp3");
        // Removes the file behind the service's back while the record still says downloaded.
        new File(second).delete();
        assertTrue(cache.download(uri, false, false));
        // deliver returns the downloader's intent, whose TO_PATH is the new target.
        Intent again = deliver();
        assertNotEquals(second, again.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(new File(cache.getPath(uri)).exists());
        // Deleting a gone file only resets the record.
        new File(cache.getPath(uri)).delete();
        assertTrue(cache.deleteItem(uri));
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // A deletion that ends after the service is destroyed is still reported.
        path = downloadServed("song.mp3");
        // Cleared so a DELETED broadcast found afterwards can only come from this deletion.
        broadcasts.clear();
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        await(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedTypeAndFailedRequestAreErrors() throws Exception
    {
        // page.mp3 is answered 200 with an HTML type; gone.mp3 is answered 404 with an audio type.
        for (String name : new String[]{"page.mp3", "gone.mp3"}) {
            broadcasts.clear();
            assertTrue(cache.download(url(name), false, false));
            String path = deliver().getStringExtra(P + "extra.TO_PATH");
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url(name)));
            assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains(url(name)));
            // Neither the target nor its .tmp file may be left behind.
            assertFalse(new File(path).exists() || new File(path + ".tmp").exists());
            assertFalse(cache.isCached(url(name)));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        String uri = url("slow.mp3");
        assertTrue(cache.download(uri, false, false));
        // Not run through deliver: the downloader has to keep working while the test cancels it.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // An IntentService's onStartCommand queues the intent for its own worker thread, so the
        // download runs while the test goes on.
        downloader.onStartCommand(download, 0, 1);
        // The /slow handler has sent one copy and is blocked, so the status stays DOWNLOADING
        // while the test cancels.
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The intent that the cancel started is handed to the same downloader instance, which is
        // still busy with the download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish its response so the blocked read can return.
        release.countDown();
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        String path = download.getStringExtra(P + "extra.TO_PATH");
        assertFalse(new File(path).exists() || new File(path + ".tmp").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackIntoAnotherService() throws Exception
    {
        String path = downloadServed("song.mp3");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "test_cache.dat");
        app.startService(save);
        // The first deliver runs the cache service, the second the saver.
        deliver();
        deliver();
        assertEquals("test_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new service built without the binder starts with an empty map.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(cache.contains(url("song.mp3")));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "test_cache.dat");
        app.startService(load);
        deliver();
        // The first deliver runs the cache service, the second the loader.
        deliver();
        assertEquals("test_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached(url("song.mp3")));
        assertEquals(path, cache.getPath(url("song.mp3")));
        // The loaded map reports its changes like the first one.
        cache.setStatus(url("song.mp3"), CacheItem.CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYING", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void switchWhileSavingLoadsTheNewFileAfterTheSave() throws Exception
    {
        cache.loadCache("first.dat");
        deliver();
        cache.setDownloaded(url("song.mp3"), true);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "first.dat");
        // Called directly, so the saver is started but not yet run when the switch comes.
        cache.onStartCommand(save, 0, 1);

        cache.switchCache("second.dat");
        // The save under way is not started twice, and nothing is loaded before it ends.
        Intent saving = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saving.getComponent().getClassName());
        // The switch started no second save and no load while the save was pending.
        assertNull(shadowOf(app).getNextStartedService());
        // Runs the save by hand; idling afterwards lets its completion reach the service, which
        // only then starts the load.
        Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second.dat", deliver().getStringExtra(P + "extra.FILENAME"));
        assertEquals("second.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // second.dat holds no record of the song, so the map now lacks it.
        assertFalse(cache.contains(url("song.mp3")));

        cache.switchCache("first.dat");
        // Two hops: whatever the switch started, then the service that hop started in turn.
        deliver();
        deliver();
        assertTrue(cache.isCached(url("song.mp3")));
    }

    @Test
    public void screenBindsTheCacheRefreshesItAndDownloadsFromItsContextMenu() throws Exception
    {
        ScreenHost host = new ScreenHost();
        AudioCacheService service = host.service(AudioCacheService.class);
        ActivityController<Audio314306> controller = Robolectric.buildActivity(Audio314306.class).setup();
        host.settle();
        // Third entry of the screen's track list, used here as the remote URI.
        String remote = app.getResources().getStringArray(R.array.Audio314306_track_files)[2];
        // Gives the record a generated path and marks it downloaded, but no file is ever written
        // there.
        service.setPath(remote, service.generatePath(remote));
        service.setDownloaded(remote, true);

        // Coming back to the screen binds the cache again, and its refresh finds the file gone.
        controller.pause().stop().restart().start().resume();
        host.settle();
        await(() -> !service.isCached(remote));

        // The item is made directly with RoboMenu, not by a long press, and passed to the screen's
        // context item handler.
        controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(12, 2, 0, "download"));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(remote, download.getStringExtra(P + "extra.FROM_URI"));
    }
}
