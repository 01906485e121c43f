/*
 * Starts each screen through a fresh ScreenHost, so its playlist loads through the real services.
 * Each test checks the screen's title and that the list shows one row per track title, in order.
 * Screens with playback controls must show them idle, with play visible and pause gone, while
 * Audio314290 has no play button at all.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen starts the way its launcher entry starts it and lists its playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    private Activity start(Class<? extends Activity> screen, int titleId, int titlesId) throws Exception {
        // A new host per screen gives each start its own service instances.
        Activity activity = new ScreenHost().start(screen);
        assertEquals(activity.getString(titleId), String.valueOf(activity.getTitle()));
        String[] titles = activity.getResources().getStringArray(titlesId);
        List<String> rows = ScreenHost.rows(activity);
        // Equal counts plus the containment check below mean row i shows title i; the row text
        // serves as the failure message.
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(rows.get(i), rows.get(i).contains(titles[i]));
        }
        return activity;
    }

    private static void assertControlsShown(Activity activity) {
        assertTrue(activity.findViewById(R.id.music_controls).isShown());
        assertTrue(activity.findViewById(R.id.play).isShown());
        // Right after start, pause must be GONE, not merely hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio314260ListsItsTracksAboveItsControls() throws Exception {
        assertControlsShown(start(Audio314260.class, R.string.Audio314260_activity_title,
                R.array.Audio314260_track_titles));
    }

    @Test
    public void audio314306ListsItsTracksAboveItsControls() throws Exception {
        assertControlsShown(start(Audio314306.class, R.string.Audio314306_activity_title,
                R.array.Audio314306_track_titles));
    }

    @Test
    public void audio314290ListsItsTracksWithoutControls() throws Exception {
        // findViewById returns null here because this screen's layout has no play view.
        assertNull(start(Audio314290.class, R.string.Audio314290_activity_title,
                R.array.Audio314290_track_titles).findViewById(R.id.play));
    }
}
