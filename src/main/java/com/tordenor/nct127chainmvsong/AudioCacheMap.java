/*
 * Keeps one CacheItem per track URI in a HashMap guarded by the map's own lock, and flattens the
 * whole table into a Parcel so AudioCacheSaver can write it to a file and AudioCacheLoader read it
 * back. New download paths are random names in the app's external cache folder, and setStatus
 * tells the listener of a real change after leaving the lock.
 */
package com.tordenor.nct127chainmvsong;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records by track URI. Reading an unknown URI gives a default and adds nothing; setting
 * anything on it adds its record. Every change of a record's state is passed to the listener,
 * which is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile so setStatus reads the latest listener without holding the lock.
     */
    private volatile CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Reads fields in the order writeToParcel writes them: the count, then per entry the URI,
     * path, state name, progress and a 0 or 1 for downloaded; an unknown state name throws
     * IllegalArgumentException.
     */
    private AudioCacheMap(Parcel in)
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.state = CacheItem.CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            items.put(uri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        // The read order in the Parcel constructor must match this write order field for field.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    /**
     * Callers hold the lock: every caller here is synchronized or inside a synchronized block.
     */
    private CacheItem record(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri)
    {
        return getItem(uri).path;
    }

    /** Where the file is written while it downloads, beside its final path. */
    @Override
    public String getTempPath(String uri)
    {
        String path = getPath(uri);
        // E.g. a record path "/c/ab.mp3" gives "/c/ab.mp3.tmp"; a record with an empty path gets
        // an empty temp path.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** A path no record has yet, in the cache directory, keeping the URI's file extension. */
    @Override
    public String generatePath(String uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID().toString();
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    /** The app's own cache folder on external storage. */
    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tordenor.nct127chainmvsong/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress)
    {
        record(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status)
    {
        // Progress is stored before the status, so a listener told of the new status already sees
        // the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status)
    {
        CacheItem.CacheState previous;
        synchronized (this) {
            CacheItem item = record(uri);
            // The previous state is taken under the lock, so the comparison below sees the value
            // this call replaced.
            previous = item.state;
            item.state = status;
        }
        // The listener is read once into a local, so a concurrent setListener(null) cannot clear
        // it between the check and the call.
        CacheListener current = listener;
        // Only a real change is reported: setting the same state twice notifies once, and the
        // callback runs outside the lock.
        if (previous != status && current != null) {
            current.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path)
    {
        record(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        record(uri).downloaded = downloaded;
    }
}
