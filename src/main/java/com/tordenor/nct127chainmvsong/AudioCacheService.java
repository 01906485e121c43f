/*
 * Runs as an Android service that holds per-URI audio cache state and forwards the CacheStore
 * calls to it, while FileDownloader, AudioCacheSaver and AudioCacheLoader do the downloading and
 * the writing and reading of that state to a named file. Requests arrive through onStartCommand or
 * through direct calls from bound clients, and results come back as broadcasts that three inner
 * receivers turn into map updates and AudioCache broadcasts. The receivers and public methods
 * share cacheMap, cachedFilename, the in-flight save and load filenames, and pendingFilename,
 * which lets switchCache save the current file before loading another. onCreate sets up the map
 * and receivers, and onDestroy unregisters them, saves the map and sets cacheMap to null, after
 * which the delegating methods return fallback values.
 */
package com.tordenor.nct127chainmvsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{

    /**
     * Relays FileDownloader events into the map and then out again under the AudioCache action
     * names; events whose URI the current map does not contain are dropped, so a download begun
     * before a cache switch cannot touch the newly loaded map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The empty-URI and contains checks run before any extra is read, so a stray
                    // broadcast changes nothing.
                    if (cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH");
                        // Flag and state are written before the broadcast, so a receiver of the
                        // AudioCache DOWNLOADED broadcast that queries this store sees the
                        // finished item.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay is carried through from the original download request and
                        // defaults to false when the extra is absent.
                        boolean autoplay = intent.getBooleanExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.contains(fromUri)) {
                        // A cancelled download only updates the stored state; no AudioCache
                        // broadcast is sent from here.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // The error text is optional; a missing or empty message falls back to
                        // broadcastError(), which sends an empty FILE extra.
                        String msg = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastError(msg);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by saveCache, and only for the filename held in savingFilename. All
     * three outcomes (saved, cancelled, error) clear the saving state and then start any load
     * queued by switchCache, so a failed or cancelled save still lets the switch go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastSaved(filename);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // Example: with a.dat loaded, switchCache("b.dat") sets
                            // pendingFilename to b.dat and saves a.dat; when SAVED for a.dat
                            // arrives, b.dat is loaded here. loadCache already clears a matching
                            // pendingFilename, so the reset on the next line is a second one.
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a load started by loadCache, matched against loadingFilename. On success the whole
     * map is replaced; on cancel or error cacheMap and cachedFilename are left as they were, so
     * the previous map stays in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        // Recording the loaded file makes it the save target for a later
                        // switchCache or onDestroy.
                        cachedFilename = filename;
                        // The unparcelled map is a new object, so the relay listener set in
                        // onCreate has to be attached again below, or status changes from this map
                        // would not be broadcast.
                        cacheMap = (AudioCacheMap) intent.getParcelableExtra(
                                "com.tordenor.nct127chainmvsong.extra.AUDIO_CACHE");
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        cacheMap.setListener(new CacheListener()
                        {
                            @Override
                            public final void onStatusChanged(final String file, final CacheItem.CacheState status)
                            {
                                broadcastStatus(file, status);
                                if (listener != null) {
                                    listener.onStatusChanged(file, status);
                                }
                            }
                        });
                        // LOADED goes out only after the new map and its listener are in place.
                        broadcastLoaded(filename);
                        loading = false;
                        loadingFilename = "";
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loading = false;
                        loadingFilename = "";
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loading = false;
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replaced wholesale by each successful load and set to null in onDestroy; every delegating
     * method checks it for null first.
     */
    private CacheStore cacheMap = new AudioCacheMap();
    /**
     * Name of the file the current map came from; it stays empty until a load completes, and while
     * empty saveCache and onDestroy save nothing.
     */
    private String cachedFilename = "";
    /**
     * File to load once the save in progress ends; empty means nothing is waiting.
     */
    private String pendingFilename = "";
    private final Handler handler = new Handler();
    /**
     * True between starting a save or load and receiving its result broadcast; reset to false in
     * onCreate and onDestroy.
     */
    private boolean saving, loading;
    /**
     * File of the save or load in flight, used to match result broadcasts and to skip a second
     * request for the same file; both are set to empty strings in onCreate.
     */
    private String savingFilename, loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside observer that receives the same status changes that are sent as STATUS_CHANGE
     * broadcasts.
     */
    private CacheListener listener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a binder built around this service, so they can call download,
        // switchCache and the CacheStore methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // A null field or the shared EMPTY instance is swapped for a new map before the listener
        // is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Each status change is sent both as a STATUS_CHANGE broadcast and to the outside
        // listener, if one is set.
        cacheMap.setListener(new CacheListener()
        {
            @Override
            public final void onStatusChanged(final String file, final CacheItem.CacheState status)
            {
                broadcastStatus(file, status);
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        // The null checks pair with onDestroy, which unregisters each receiver and sets its field
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tordenor.nct127chainmvsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // After unregistering, results from the downloader, saver and loader that arrive later are
        // no longer handled.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // saveCache copies the map into the save intent before the field is set to null below, so
        // this order is needed; if no file was ever loaded, cachedFilename is empty and nothing is
        // saved.
        saveCache(cachedFilename);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        // From here on, the getters return empty values or NONE, and the setters do nothing.
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.START")) {

        } else if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file, and the
                // same default applies to LOAD_CACHE below.
                filename = "com.tordenor.nct127chainmvsong_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.tordenor.nct127chainmvsong_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI"),
                    intent.getBooleanExtra("com.tordenor.nct127chainmvsong.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", false));
        } else if (action.equals("com.tordenor.nct127chainmvsong.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service for this start once it
        // has been killed.
        return (Service.START_NOT_STICKY);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return (true);
    }

    /**
     * Hands the map to AudioCacheSaver, which does the writing; a request for a file that is
     * already being saved is skipped, and the result arrives later through
     * AudioCacheSaverReceiver.
     */
    private void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The field is typed as CacheStore, but the extra needs the Parcelable
                // AudioCacheMap.
                saveIntent.putExtra("com.tordenor.nct127chainmvsong.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                saveIntent.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
                saving = true;
                savingFilename = filename;
                startService(saveIntent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String uri)
    {
        return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory()
    {
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem
            .CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path)
    {
        if (cacheMap != null) {
            cacheMap.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when a download was started or the file is already on disk, and false for a
     * null or empty URI, a null map, or when ConnectionPolicy refuses. There are three paths: not
     * cached or overwrite starts a fresh download; cached with the file present marks the item
     * READY and broadcasts ALREADY_IN_CACHE; cached with the file missing downloads it again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
    {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (overwrite || !cacheMap.isCached(uri)) {
                // The policy check comes before any status change, so a refused request leaves the
                // item's state untouched.
                if (!ConnectionPolicy.isAllowed()) {
                    return (false);
                }
                // QUEUED marks the request locally; DOWNLOADING and DOWNLOADED are set later by
                // FileDownloaderReceiver.
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String toPath;
                // A new target path is generated and stored on every download, then read back from
                // the map for the intent.
                toPath = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", cacheMap.getPath
                        (uri));
                downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", autoplay);
                // FileDownloader always receives OVERWRITE false; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.OVERWRITE", false);

                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.tordenor.nct127chainmvsong.extra.UNACCEPTABLE_MIME_TYPES",
                        mimetypes);

                startService(downloadIntent);
                return (true);
            } else {
                // check if file exists, if not, decide whether to download it again or not
                String toPath = cacheMap.getPath(uri);
                if (new File(toPath).exists()) {
                    // The file is on disk, so no network is used and the item is marked READY
                    // straight away.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath, autoplay);
                    return (true);
                } else {
                    if (!ConnectionPolicy.isAllowed()) {
                        return (false);
                    }

                    // Same steps as the fresh-download branch: queue, ensure the directory, store
                    // a new path, start FileDownloader.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    new File(cacheMap.getCacheDirectory()).mkdirs();
                    toPath = cacheMap.generatePath(uri);
                    cacheMap.setPath(uri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", cacheMap
                            .getPath(uri));
                    downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.OVERWRITE", false);

                    ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.tordenor.nct127chainmvsong.extra.UNACCEPTABLE_MIME_TYPES",
                            mimetypes);

                    startService(downloadIntent);
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Re-broadcasts a FileDownloader event under the AudioCache action, keeping the same URI and
     * path extras.
     */
    final void broadcastDownloading(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", toPath);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", toPath);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // the message is sent in the file extra
    final void broadcastError(String message) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILE", message);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, which receivers can turn back with CacheState.valueOf.
     */
    final void broadcastStatus(String file, final CacheItem.CacheState status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.STATUS", status.name());
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Only an item in the DOWNLOADING state gets a CANCEL request sent to FileDownloader, and
     * items in any other state are left alone; the state becomes CANCELLED only when
     * FileDownloader broadcasts back.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheItemStatus = cacheMap.getStatus(uri);
            if (cacheItemStatus == CacheItem.CacheState.QUEUED) {
                // queued downloads are not cancelled here
            } else if (cacheItemStatus == CacheItem.CacheState.DOWNLOADING) {
                // Explicit intent with the CANCEL action, no data URI, and FileDownloader as its
                // target.
                Intent cancelIntent = new Intent("com.tordenor.nct127chainmvsong.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", uri);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean contains(String uri)
    {
        return (cacheMap != null ? cacheMap.contains(uri) : false);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return (cacheMap != null ? cacheMap.isCached(uri) : false);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri)
    {
        // NONE is reported for every URI once the map has been set to null.
        return (cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getPath(String uri)
    {
        return (cacheMap != null ? cacheMap.getPath(uri) : "");
    }

    @Override
    public final String getTempPath(String uri)
    {
        return (cacheMap != null ? cacheMap.getTempPath(uri) : "");
    }

    @Override
    public final String generatePath(String uri)
    {
        return (cacheMap != null ? cacheMap.generatePath(uri) : "");
    }

    /**
     * Starts AudioCacheLoader for the file unless a load of that same file is already in flight;
     * the new map arrives through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Switching to the file already loaded only clears any pending load. Switching from a loaded
     * file saves it first and loads the new one when the save ends. With nothing loaded yet, the
     * new file is loaded at once.
     */
    public final void switchCache(String filename)
    {
        if (filename.length() > 0) {
            if (cachedFilename != null && cachedFilename.length() != 0) {
                if (!filename.equals(cachedFilename)) {
                    pendingFilename = filename;
                    // If a save of cachedFilename is already in flight, saveCache skips, and the
                    // pending load starts when that earlier save reports back.
                    saveCache(cachedFilename);
                } else {
                    pendingFilename = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Returns true whenever the policy allows and the URI is cached, even if the path is empty or
     * the delete later fails; FileDeleter reports the outcome asynchronously through the listener.
     */
    public final boolean deleteItem(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Deletion goes through the same ConnectionPolicy gate as downloading.
            if (ConnectionPolicy.isAllowed() && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The map is held here, as onDestroy may drop the field before the
                        // result arrives.
                        final CacheStore map = cacheMap;

                        new FileDeleter(new FileDeleter.DeleteListener()
                        {
                            @Override
                            public final void onResult(boolean result)
                            {
                                // On success the item stays in the map as READY but is marked as
                                // not downloaded, and a DELETED broadcast reports the URI and
                                // path.
                                if (result) {
                                    map.setDownloaded(uri, false);
                                    map.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    // On failure the formatted message goes in ERROR_MESSAGE and
                                    // the URI in FILE.
                                    broadcastError(getString(R.string.unable_to_delete_file,
                                            path), uri);
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the map is updated directly and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return (true);
            }
        }
        return (false);
    }

    /**
     * The deleted file's path is carried in the TO_PATH extra.
     */
    final void broadcastDeleted(final String fromUri, final String fromPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", fromPath);
        sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument overload, the message goes in ERROR_MESSAGE and the file or URI goes
     * in FILE.
     */
    final void broadcastError(String message, String file)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so only the FILENAME extra tells them
     * apart.
     */
    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

}
