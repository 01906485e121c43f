package com.tordenor.nct127chainmvsong;

/**
 * The cache records, one per track URI: where its file is, whether it is downloaded, its state and
 * progress.
 */
public interface CacheStore
{
    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    /**
     * FileDownloader writes here first: the final path with ".tmp" added.
     */
    String getTempPath(String uri);

    String generatePath(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and state in one call.
     */
    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
