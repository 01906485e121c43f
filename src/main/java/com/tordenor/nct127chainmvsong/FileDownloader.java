/*
 * Requests arrive as intents carrying FROM_URI and TO_PATH, plus optional OVERWRITE,
 * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and AUTOPLAY; every reply carries FROM_URI and TO_PATH.
 * Cancellation is shared state: onStartCommand marks a URI on the main thread, and the worker
 * checks that mark before connecting, after each read and before renaming. The CANCEL intent
 * clears the mark once it reaches the queue.
 */
package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written beside TO_PATH with ".tmp" added (as
 * CacheStore.getTempPath names it) and renamed when complete, so TO_PATH only ever holds a whole
 * file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of a cancel request; its FROM_URI extra names the download to stop.
     */
    private static final String CANCEL = "com.tordenor.nct127chainmvsong.FileDownloader.action.CANCEL";

    /** URIs with a CANCEL not yet taken from the queue: downloads of them queued before it stop. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, so it reaches the download already running.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, hence the synchronized set.
            cancelled.add(intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // The CANCEL itself comes through the queue after every request sent before it, so
            // removing the mark here lets later requests for the same URI download again.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH");
        boolean overwrite = intent.getBooleanExtra("com.tordenor.nct127chainmvsong.extra.OVERWRITE", false);
        File target = new File(toPath);
        // The temp file sits in the same directory as the target, for the rename below.
        File temp = new File(toPath + ".tmp");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", fromUri);
        reply.putExtra("com.tordenor.nct127chainmvsong.extra.TO_PATH", toPath);
        HttpURLConnection connection = null;
        try {
            // A target that already exists without OVERWRITE is not fetched and falls through to
            // DOWNLOADED.
            if (!cancelled.contains(fromUri) && (overwrite || !target.exists())) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any 2xx passes, for example 206 / 100 is 2; a 404 gives 4 and throws with the
                // code and message as its text, ending as ERROR.
                if (code / 100 != 2) {
                    throw new IOException(code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Keeps the bare lowercase type: "Audio/MPEG; charset=x" becomes "audio/mpeg", and
                // a missing header gives "".
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.tordenor.nct127chainmvsong.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException(type);
                }
                sendReply(reply, "DOWNLOADING");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel stops the copy after the current read; that chunk is not written,
                    // and the partial temp file is deleted below.
                    while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                        out.write(buffer, 0, count);
                    }
                }
                // The rename happens only when not cancelled, so a cancel never leaves a partial
                // target; a failed rename throws and ends as ERROR.
                if (!cancelled.contains(fromUri) && !temp.renameTo(target)) {
                    throw new IOException(toPath);
                }
            }
            if (cancelled.contains(fromUri)) {
                temp.delete();
                sendReply(reply, "CANCELLED");
            } else {
                reply.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", false));
                sendReply(reply, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also drops any partial temp file; the message comes from the unable_to_download
            // string with the URI and the exception's text.
            temp.delete();
            reply.putExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download, fromUri, e.getMessage()));
            sendReply(reply, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends a copy of the reply under the action, so the reply can still be added to. */
    private void sendReply(Intent reply, String what)
    {
        // With "DOWNLOADED" the action becomes
        // com.tordenor.nct127chainmvsong.FileDownloader.broadcast.DOWNLOADED.
        sendBroadcast(new Intent(reply).setAction("com.tordenor.nct127chainmvsong.FileDownloader.broadcast." + what));
    }
}
