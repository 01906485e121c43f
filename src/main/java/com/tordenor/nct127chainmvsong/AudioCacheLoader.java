package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app file FILENAME and broadcasts LOADED with it
 * as AUDIO_CACHE, or ERROR, each with the FILENAME. A file never saved is an empty
 * cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
        Intent reply = new Intent();
        String result;
        // getFileStreamPath resolves the name in the app's private files folder, the same place
        // openFileInput reads.
        File file = getFileStreamPath(filename);
        AudioCacheMap map = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();
        try {
            if (file.exists()) {
                // The whole file is read into memory, sized from its length.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                    in.readFully(data);
                }
                // The read position is reset to the start after unmarshall, so the map is read
                // from its first byte.
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            // When no file exists, the reply carries the new empty map.
            reply.putExtra("com.tordenor.nct127chainmvsong.extra.AUDIO_CACHE", map);
            result = "LOADED";
        } catch (IOException | RuntimeException e) {
            // A file that is not a whole saved map fails to parse as well as to read.
            result = "ERROR";
        } finally {
            // The parcel is recycled whether parsing worked or failed.
            parcel.recycle();
        }
        // The action ends in LOADED or ERROR, for example "...AudioCacheLoader.broadcast.LOADED".
        reply.setAction("com.tordenor.nct127chainmvsong.AudioCacheLoader.broadcast." + result);
        // The default category lets the broadcast match filters that add CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
