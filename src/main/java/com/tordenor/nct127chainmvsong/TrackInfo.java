package com.tordenor.nct127chainmvsong;

import android.view.View;
import android.widget.TextView;

/**
 * A file's tags as the track info callbacks read them. A missing tag is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Three views per row (heading, line, text), in the order fillDialog takes its rows. Index i
     * belongs to rows[i / 3], so i = 5 is the album text.
     */
    private static final int[] ROWS = {
            R.id.artist_heading, R.id.artist_line, R.id.artist_text,
            R.id.album_heading, R.id.album_line, R.id.album_text,
            R.id.year_heading, R.id.year_line, R.id.year_text,
            R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            R.id.description_heading, R.id.description_line, R.id.description_text};

    /**
     * Fills the track info dialog's view (audio_track_info) as the screens' onPrepareDialog do:
     * the title, or "track has no title", then the artist, album, year, shoutcast and description
     * rows, each hidden while its text is empty.
     */
    static void fillDialog(View view, String title, String... rows) {
        // A null view is ignored, so callers need not check it.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : view.getContext().getString(R.string.track_has_no_title));
        // rows must hold at least ROWS.length / 3 = 5 entries, or rows[i / 3] throws.
        for (int i = 0; i < ROWS.length; i++) {
            String text = rows[i / 3];
            View row = view.findViewById(ROWS[i]);
            row.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            // Only the third view of each triple is a TextView. The heading and line are just
            // shown or hidden.
            if (i % 3 == 2) {
                ((TextView) row).setText(text);
            }
        }
    }
}
