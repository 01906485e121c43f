package com.tordenor.nct127chainmvsong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer: bundled tracks from the assets under the
 * playlist's folder, remote files and live streams by their URL. The screens bind it through
 * ServiceBinder, drive it with the PLAY, PAUSE, STOP, PREV and NEXT intents and follow its
 * broadcasts. A source that can't be opened is broadcast as ERROR and playback stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused mean the player holds a prepared track; duration, position and
     * seeking depend on that.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.tordenor.nct127chainmvsong.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The track PLAY starts with when its intent names no valid one, and START with autoPlay. */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept across commands: a PLAY without the extra keeps the last type. Every STATE_CHANGED
     * sends it.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            // Without a playlist the index stays as given, and play() stops because it finds no
            // item.
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = startIndex;
            }
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
                // The paused player is still prepared, so start resumes from where it stopped.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_START.equals(action)) {
            // START plays only while Stopped, so a repeated START doesn't restart a track that is
            // playing or preparing.
            if (autoPlay && state == PlaybackState.Stopped) {
                play(startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE that arrives while Preparing is ignored; onPrepared still starts the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
            int index = (ACTION_PREV.equals(action) ? playlist.rewind()
                    : playlist.advance(Playlist.AdvanceReason.MANUAL));
            if (state == PlaybackState.Stopped) {
                // Nothing plays: only the current track moves, and the state is sent again so
                // the screen redraws its list.
                setState(state);
            } else {
                play(index);
            }
        }
        // The service is not restarted after being killed, so playback never resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Ignored while there is no playlist. The getters below then return OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes by URL rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's label: "Song (A, B, 2001)" for title, artist, album and year, leaving out the
     * parts not known; the URI when it has no title.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        if (title == null || title.length() == 0) {
            return currentItem.uri;
        }
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {currentItem.artist, currentItem.album, currentItem.year}) {
            if (part != null && part.length() > 0) {
                // A separator only goes between known parts. For example, artist "A", no album and
                // year "2001" give "Song (A, 2001)".
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return (details.length() > 0 ? title + " (" + details + ")" : title);
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** In milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        return (isPrepared() ? player.getDuration() : -1);
    }

    /** In milliseconds, or -1 while no track is prepared. */
    public int getPosition() {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // POSITION_CHANGED carries the requested position, not one read back from the player.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /** Opens the track at index and prepares it; onPrepared starts it. */
    private void play(int index) {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        release();
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        // An index with no item stops playback and clears the current track.
        if (item == null) {
            stop();
            return;
        }
        // The index and currentItem are set before the broadcasts, because getTrackTitle reads
        // currentItem to build the now-playing text.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the source is opened. If the open fails, fail() moves the
        // state on to Stopped.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folderPath;
                // Assets open as "folder/uri", e.g. "music" and "a.mp3" give "music/a.mp3". A null
                // or empty folder uses the uri as is.
                try (AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing asynchronously keeps the main thread free. onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track goes on as the playlist's repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from advance means the playlist has no next track to play.
        int next = (playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Stops first, so the error text is what the screen shows last. */
    private void fail() {
        // The message is built before stop() clears currentItem, so it still names the failing
        // track.
        String message = getString(R.string.error_playing_track, getTrackTitle());
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState next) {
        // The state is copied into the playlist so holders of the playlist see it. It is broadcast
        // even when unchanged, which the PREV and NEXT handling relies on.
        state = next;
        if (playlist != null) {
            playlist.playbackState = next;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", next.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching needs every category of the intent, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
