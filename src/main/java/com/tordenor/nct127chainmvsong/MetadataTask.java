package com.tordenor.nct127chainmvsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast statistics page (7.html on the stream's server) and reads it
 * into ShoutcastMetadata. The page's body holds "current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate, song title".
 */
final class MetadataTask extends LoadTask<String, ShoutcastMetadata> {

    interface ResultListener {

        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onMetadataFailed();
    }

    /**
     * onFailed reports the failure's page text and code; onFetched follows with the result,
     * ShoutcastMetadata.empty() after a failure.
     */
    interface DownloadCallback {

        void onFetched(ShoutcastMetadata metadata);

        void onFailed(String page, int code);
    }

    /** The server sent a page that holds no statistics. */
    static final int BAD_PAGE = -1;
    /** The server could not be reached; there is no page. */
    static final int NO_ANSWER = -2;
    /** The server answered with an error status and this page. */
    static final int ERROR_PAGE = -3;

    /**
     * DOTALL lets the body span lines. The lazy group stops at the first </body>.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private final DownloadCallback callback;
    private String failedPage;
    private int failure;

    /**
     * Exactly one of listener and callback is set; onPostExecute uses the callback when there is
     * one.
     */
    MetadataTask(ResultListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    MetadataTask(DownloadCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A Shoutcast server sends the page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int status = connection.getResponseCode();
                // On error statuses the error stream is read so the failure's page can be passed
                // on. A null stream gives an empty page.
                InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getInputStream() : connection.getErrorStream();
                // The "\A" delimiter makes next() return the whole stream as one token.
                Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
                page = scanner != null && scanner.hasNext() ? scanner.next() : "";
                // Any status other than 200, including other 2xx and 3xx codes, is ERROR_PAGE.
                if (status != HttpURLConnection.HTTP_OK) {
                    return fail(page, ERROR_PAGE);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // With NO_ANSWER, the page is the exception's text.
            return fail(e.toString(), NO_ANSWER);
        }
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas inside the song title, e.g. "5,1,10,100,4,128,A, B" gives
        // the title "A, B".
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        // Six numbers are required; the title is optional and defaults to "".
        if (fields.length < 6) {
            return fail(page, BAD_PAGE);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(page, BAD_PAGE);
        }
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }

    /**
     * The failure is recorded for onPostExecute. The returned null marks the failure.
     */
    private ShoutcastMetadata fail(String page, int code) {
        failedPage = page;
        failure = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (callback != null) {
            if (metadata == null) {
                // onFailed comes first, then onFetched is always called.
                callback.onFailed(failedPage, failure);
            }
            callback.onFetched(metadata != null ? metadata : ShoutcastMetadata.empty());
        } else if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onMetadataFailed();
        }
    }
}
