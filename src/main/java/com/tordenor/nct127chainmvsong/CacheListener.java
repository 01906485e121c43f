/*
 * Told a track URI and its new cache state when it changes.
 */
package com.tordenor.nct127chainmvsong;

public interface CacheListener
{
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
