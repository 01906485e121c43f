/*
 * Drives AudioService in two ways: through screens hosted by ScreenHost, and directly through
 * onStartCommand. Robolectric's ShadowMediaPlayer provides the track lengths and errors. The
 * screen tests click views and menu items, let the host settle, then read the screen's views and
 * the service's state. The rule tests build a bare service with a small playlist, play by intent,
 * and move the main looper clock forward so the shadow player reaches a track's end or a scheduled
 * error. The broadcasts helper turns each sent broadcast into a state name, error message or
 * action, then clears the list.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through AudioService: on the screens (play, pause, seek, previous, next, stop, the
 * blink, shuffle and repeat, share), then the service's own rules for a finished track and for a
 * source it can't open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.BindRecorder.class)
public class AudioServiceTest {

    /**
     * Prefix of the actions, extras and broadcasts; broadcasts() strips it to get the short names.
     */
    private static final String PREFIX = "com.tordenor.nct127chainmvsong.";

    /** The device: every source plays for three seconds and prepares at once. */
    private static void tracksOfThreeSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
    }

    private static View row(Activity screen, int index) {
        // The recycler's first child holds the rows; getChildAt returns null past the last row,
        // which ends markedRow's loop.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private static int markedRow(Activity screen) {
        // Index of the one row whose marker is visible, or -1 if none is; a second visible marker
        // fails the test.
        int marked = -1;
        for (int i = 0; row(screen, i) != null; i++) {
            if (row(screen, i).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(ScreenHost host, Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Settles the host after the click so the service's answer reaches the screen.
        host.settle();
    }

    private static void idleFor(ScreenHost host, int millis) throws Exception {
        // Moves the main looper clock forward; the shadow player and the screen's timers run on
        // that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The row's context menu as a long press builds it, and the item of the given group. */
    private static MenuItem contextItem(Activity screen, int index, int group) {
        // Built as a long press builds it: createContextMenu lets the row add its items to this
        // menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private static String sharedText(Activity screen) {
        // Sharing starts an activity; this pops the next started one and reads its text.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void controlsPlayPauseSeekSkipAndStopThroughTheService() throws Exception {
        tracksOfThreeSeconds();
        ScreenHost host = new ScreenHost();
        Audio314260 screen = host.start(Audio314260.class);
        AudioService service = host.service(AudioService.class);

        // Clicking the second row plays index 1, shown as "Tone C".
        row(screen, 1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(screen, R.id.track_title));
        // The three-second duration from tracksOfThreeSeconds is shown as 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(1, markedRow(screen));

        idleFor(host, 1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        click(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after half a second, shown again after the
        // next half second.
        idleFor(host, 500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(host, 500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play resumes the paused track where it was, and the blink stops.
        click(host, screen, R.id.play);
        assertTrue(service.isPlaying());
        // Position 1000 or more shows the track resumed rather than restarted.
        assertTrue(service.getPosition() >= 1000);
        idleFor(host, 500);
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(host, screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals(2, markedRow(screen));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // While nothing plays, next and previous only move the list's current track.
        click(host, screen, R.id.next);
        assertTrue(service.isStopped());
        // After next with nothing playing, row 0 is marked and the service stays stopped.
        assertEquals(0, markedRow(screen));
        click(host, screen, R.id.prev);
        click(host, screen, R.id.prev);
        assertEquals(1, markedRow(screen));
        click(host, screen, R.id.play);
        assertEquals("Tone C", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesShowPersistAndReachTheService() throws Exception {
        ScreenHost host = new ScreenHost();
        Audio314306 screen = host.start(Audio314306.class);
        AudioService service = host.service(AudioService.class);

        click(host, screen, R.id.indicator_repeat);
        // One click on the repeat indicator selects one-track repeat and says so in a toast.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(host, screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The options menu item sets repeat-all after the indicator set one-track.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A screen started again checks the modes in force in its options submenus.
        Audio314306 again = host.start(Audio314306.class);
        // The options menu is created, then prepared, as a window does before showing it.
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesTheTrackLabelFromTheMenuAndTheRowContextMenu() throws Exception {
        tracksOfThreeSeconds();
        ScreenHost host = new ScreenHost();
        Audio314306 screen = host.start(Audio314306.class);
        AudioService service = host.service(AudioService.class);
        // The item's fields are changed directly; the label used for sharing and the title picks
        // up artist and year.
        AudioItem tone = service.getPlaylist().getItem(0);
        tone.artist = "NCT 127";
        tone.year = "2018";

        // Group 4 of row 0's context menu shares that row's label without playing it.
        screen.onContextItemSelected(contextItem(screen, 0, 4));
        assertEquals("Listening to Tone D (NCT 127, 2018)", sharedText(screen));

        row(screen, 0).performClick();
        host.settle();
        assertEquals("Tone D (NCT 127, 2018)", text(screen, R.id.track_title));

        // A live stream plays by its URL, and its share text carries the URL.
        row(screen, 3).performClick();
        host.settle();
        assertTrue(service.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live Stream http://127.0.0.1:8000/live", sharedText(screen));
    }

    private static AudioService serviceWith(AudioItem... items) {
        // A bare service not tied to any screen, given a playlist of exactly the items passed.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist("Audio314260/rules", "rules", "Audio314260", Arrays.asList(items)));
        return service;
    }

    private static AudioItem asset(String file) {
        // The file name serves as both URI and title, which is why error messages name the file.
        return new AudioItem(file, file, "", AudioItem.Source.ASSET);
    }

    private static void play(AudioService service, int index) {
        // Sends a play intent for the given index straight to the service, then idles so preparing
        // and starting finish.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishTrack() {
        // 3000 ms is the length tracksOfThreeSeconds gives every source, so the current track
        // reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void aFinishedTrackGoesOnAsTheRepeatModeSays() {
        tracksOfThreeSeconds();
        AudioService service = serviceWith(asset("tone_a.wav"), asset("tone_c.wav"));
        Playlist playlist = service.getPlaylist();

        // Before any repeat mode is set, the first track goes on to the second and the end of the
        // second stops playback, with the index left on the last track.
        play(service, 0);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        finishTrack();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(1, playlist.getCurrentIndex());

        // With all-tracks repeat the end of the last track wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 1);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        // With one-track repeat the same track restarts from position 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, service.getPosition());
    }

    private static List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Assumes each broadcast action starts with the prefix followed by "broadcast."; a
            // shorter action would make substring throw.
            String action = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
            seen.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                    : action.equals("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") : action);
        }
        // Cleared so the next call sees only broadcasts sent after this one.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return seen;
    }

    @Test
    public void aSourceThatCannotBeOpenedIsBroadcastAsAnError() {
        // No media info for the remote file: the device can't open it. The asset doesn't exist.
        AudioService service = serviceWith(asset("missing.wav"),
                new AudioItem("http://127.0.0.1:9/gone.wav", "Gone", "", AudioItem.Source.REMOTE));

        play(service, 0);
        // An asset that can't be opened gives preparing, the track change and its text, then
        // stopped, then the error naming the file.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Stopped",
                "Unable to play missing.wav"), broadcasts());
        play(service, 1);
        assertTrue(service.isStopped());
        // Entry 4 is the error, which names the remote item by its title.
        assertEquals("Unable to play Gone", broadcasts().get(4));

        // A track the player fails on while playing ends the same way.
        MediaInfo failing = new MediaInfo(3000, 0);
        // The shadow player raises error what 1, extra 0 one second into playback.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        play(service, 1);
        // One second of clock brings playback to the scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        List<String> seen = broadcasts();
        // Only the last two broadcasts are checked, since the earlier ones come from starting the
        // track.
        assertEquals(Arrays.asList("Stopped", "Unable to play Gone"), seen.subList(seen.size() - 2, seen.size()));
    }
}
