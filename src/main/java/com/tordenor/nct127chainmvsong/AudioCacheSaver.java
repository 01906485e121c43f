package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the AUDIO_CACHE map, parcelled, to the app file FILENAME and broadcasts SAVED, CANCELLED
 * or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String CANCEL = "com.tordenor.nct127chainmvsong.AudioCacheSaver.action.CANCEL";

    /** Files with a CANCEL not yet taken from the queue: saves of them queued before it are dropped. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FILENAME");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(filename);
            return;
        }
        String result = "CANCELLED";
        if (!cancelled.contains(filename)) {
            AudioCacheMap map = intent.getParcelableExtra("com.tordenor.nct127chainmvsong.extra.AUDIO_CACHE");
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        Intent reply = new Intent("com.tordenor.nct127chainmvsong.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.tordenor.nct127chainmvsong.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
