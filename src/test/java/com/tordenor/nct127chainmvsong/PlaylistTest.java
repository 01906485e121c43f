/*
 * Builds a Playlist from the Audio314260 resource arrays, whose three tracks have indices 0 to 2,
 * and drives it only through advance, rewind and the current index. Each test changes repeatMode
 * on the same instance as it goes, so each later assertion depends on where the earlier steps left
 * the index. The shuffled case runs once for every start index, because the shuffle has to keep
 * the current track first.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules that choose the next and previous track, and the folder bundled tracks sit in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist build(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
    {
        Playlist.Builder builder = new Playlist.Builder(app).setResources(app, R.array.Audio314260_track_files,
                R.array.Audio314260_track_titles, R.array.Audio314260_track_descriptions, R.array.Audio314260_track_types);
        builder.id = "Audio314260/playlist_794788_702461_314260";
        // AUTOMATIC makes the playlist take its folder from the id, here the part before the
        // slash, Audio314260.
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() throws Exception
    {
        Playlist playlist = build(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A fresh list sits before its first track, so the first completed advance gives 0, not 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // repeat OFF: the end of the last track ends the list, and the index stays
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // the next button wraps whatever the mode
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // Rewinding from 0 wraps back to the last index, 2.
        assertEquals(2, playlist.rewind());
        assertEquals(1, playlist.rewind());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completed track plays itself again (1 again), but a manual advance
        // still moves on to 2.
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns the end of index 2 into a wrap to 0 instead of -1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));

        // the folder comes from the id, and the bundled files open under it
        assertEquals("Audio314260", playlist.folderPath);
        // open throws if the asset is absent, which fails the test; the stream is closed at once
        // because only its presence matters.
        app.getAssets().open(playlist.folderPath + "/" + playlist.getUri(0)).close();
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnceFromTheCurrentOne() throws Exception
    {
        for (int start = 0; start < 3; start++)
        {
            Playlist playlist = build(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
            // The start is set before shuffle so that the shuffled order begins at it, which
            // order[0] assumes.
            playlist.setCurrentIndex(start);
            playlist.shuffle();
            int[] order = new int[3];
            order[0] = start;
            Set<Integer> seen = new HashSet<>();
            seen.add(start);
            for (int i = 1; i < 3; i++)
            {
                order[i] = playlist.advance(Playlist.AdvanceReason.COMPLETED);
                seen.add(order[i]);
            }
            // Three distinct indices from three steps mean no track repeated and none was skipped.
            assertEquals(3, seen.size());
            assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
            // rewind walks the same order back, and wraps to its end
            assertEquals(order[1], playlist.rewind());
            assertEquals(order[0], playlist.rewind());
            // From order[0], rewind wraps to the last entry of the shuffled order, not to index 2.
            assertEquals(order[2], playlist.rewind());
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // After the rewinds the index is at order[2], the end of the shuffled order, so
            // ALL_TRACKS wraps forward to its start.
            assertEquals(order[0], playlist.advance(Playlist.AdvanceReason.COMPLETED));
        }
    }
}
