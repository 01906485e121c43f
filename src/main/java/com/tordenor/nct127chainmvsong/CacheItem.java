/*
 * Mutable cache record for one track URI: a new one has state NONE, an empty path and zero
 * progress, and is not downloaded.
 */
package com.tordenor.nct127chainmvsong;

public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A fresh record that is in no cache. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
