/*
 * Writes the AUDIO_CACHE map to the app file FILENAME as the raw bytes of a marshalled Parcel, the
 * form AudioCacheLoader unmarshalls, and answers with a SAVED or ERROR broadcast carrying the
 * FILENAME.
 */
package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, parcelled, to the app file FILENAME and broadcasts SAVED
 * or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
        String result;
        AudioCacheMap map = intent.getParcelableExtra("com.tordenor.nct127chainmvsong.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier file, so each save writes the whole map afresh.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            // The parcel is recycled on every path, whether the write succeeded or failed.
            parcel.recycle();
        }
        // The action's last part is the result, e.g. "…AudioCacheSaver.broadcast.SAVED".
        Intent reply = new Intent("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
