/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound kind from extras named under PREFIX, builds a MediaStore audio row flagged
 * for that kind, streams the track's bytes into the row and then makes the row the system default
 * for the kind. Every outcome ends in one broadcast, whose action is also named under PREFIX, so a
 * listener can tell success from failure.
 */
package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into MediaStore, in the public sounds folder of its kind, and makes it the
 * default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys read in onHandleIntent and by the actions that broadcast sends, so
     * a sender and a receiver both build their names from it.
     */
    private static final String PREFIX = "com.tordenor.nct127chainmvsong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone; any type other than notification or alarm
        // also keeps the ringtones folder chosen below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }
        // The stored file keeps the last segment of the track's URI as its name, for example
        // "song.mp3" from ".../music/song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension alone, with no bytes read.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three kind flags is true, matching the folder chosen above, and the
        // copy is kept out of the music list.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The copy goes to the public folder of its kind: named by its relative path since Android
        // 10, by its file path before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        Uri uri = null;
        try {
            // A bundled track sits under the playlist folder in the assets, as the screens open it.
            InputStream in;
            if (item.isLocalAsset()) {
                String path = item.uri;
                // An empty or absent folder opens the path as given, relative to the assets root.
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                // The row is inserted only once the source has opened, so a track that cannot be
                // read leaves no row behind.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // writes only the n bytes just read.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The output is closed in a finally block so the bytes are flushed before the
                    // input is closed and the default is set.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A half-made copy is not left registered.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            broadcast("ERROR", getString(R.string.unable_to_set_sound, e.getMessage()));
            return;
        }
        // This runs only after a complete copy, because every IOException path returns first.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast("RINGTONE_SET", null);
    }

    /**
     * The category lets receivers that filter on the default category match; the message extra is
     * attached only for errors.
     */
    private void broadcast(String action, String message) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null) {
            intent.putExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
