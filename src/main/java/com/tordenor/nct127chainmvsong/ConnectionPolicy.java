package com.tordenor.nct127chainmvsong;

import android.os.Environment;

/**
 * The cache lives on external storage, so files can be downloaded into it or deleted from it only
 * while that storage is mounted read-write.
 */
public final class ConnectionPolicy
{
    private ConnectionPolicy()
    {
    }

    public static boolean isAllowed()
    {
        // Only MEDIA_MOUNTED passes; a read-only mount is a different state and is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads and deletes follow the same rule.
     */
    public static boolean isDownloadAllowed()
    {
        return isAllowed();
    }

    public static boolean isDeleteAllowed()
    {
        return isAllowed();
    }
}
