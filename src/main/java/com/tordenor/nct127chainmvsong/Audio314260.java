package com.tordenor.nct127chainmvsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as the adapter's selection and
 * context-menu listener, so the adapter calls back into onItemSelected and onCreateContextMenu
 * with a row index.
 */
public class Audio314260
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemSelectedListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Stays -1 until onCreate looks it up through AppLabels.getLanguageIndex; it is passed to
     * AppLabels.getAppName for the fallback share text.
     */
    int languageIndex = -1;

    /**
     * Shuffle and repeat modes live in the file named here, read through getSharedPreferences,
     * while list index, player state and current track go to the activity-private file from
     * getPreferences, so the keys below are split across two stores.
     */
    private static final String PREF_NAME = "com.tordenor.nct127chainmvsong.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Together these carry the ringtone type code and the row index across the asynchronous
     * permission dialog, the system permission prompt and the write-settings screen; -1 in either
     * means nothing is pending, and each path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundIndex = -1;

    /**
     * Evaluates to "audio_event": "Audio".toLowerCase() gives "audio" and the suffix is appended.
     */
    private static final String EVENT_NAME =
            "Audio".toLowerCase() + "_event";
    /**
     * Extra keys put on intents sent to AudioService: PLAYER_TYPE carries 0 from this screen, and
     * TRACK_INDEX the playlist row to start.
     */
    private static final String PLAYER_TYPE = "com.tordenor.nct127chainmvsong.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX = "com.tordenor.nct127chainmvsong.extra.TRACK_INDEX";

    private static boolean createContextMenus = true;

    private static final String INTENT_PREFIX = "com.tordenor.nct127chainmvsong";
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector that
     * setRingtoneOfType receives as a RingtoneManager type through requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Activity-result code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    private int lastRotation = -1;
    private int headerColor;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the "material"
     * tag.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both tint values are overwritten by applyThemeColors, first from onCreate and again when the
     * toolbar swatch arrives; defaultColor tints buttons and time labels, accentColor the shuffle
     * and repeat indicators.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Null until playbackConnection connects and cleared again in onDestroy, so every use below
     * checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart and playTrackAt do not
     * issue a second bind while the first has not yet connected.
     */
    private boolean bindRequested = false;
    /**
     * Callbacks for the bound AudioService; on connection they refresh the seek bar, resume
     * blinking for a paused track, reconcile playlists and redraw the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service is a ServiceBinder whose serviceRef yields the
            // service instance; later code calls it directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track shows its elapsed time blinking, the same signal the Paused broadcast
            // produces in AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that isSameAs the local one, the
            // local field adopts the service's object so both sides share one current index and
            // state; when the service holds nothing, the local playlist is handed over. A
            // different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already has this playlist loaded, use the service's copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The adapter is pointed at the same adopted object, so the rows reflect
                        // the service's current track; startIndex 0 and setAutoPlay(false) keep
                        // the handover from starting playback.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshPending is reset to false in onCreate and only consumed here and in
                // refreshList; when set it starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes when preferences are unavailable.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Callbacks for the bound cache service; the cache file is loaded before CacheRefreshTask
     * starts, so the task sees the stored entries when it checks each playlist item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio314260_cache.dat");
            // A fresh task per connection; onStop cancels and drops it, and its loop checks
            // isCancelled so it stops early.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio314260.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is also set from bindService's return in onStart, so it turns true before
            // this connection arrives and false here when the service goes away.
            cacheBound = false;
            cacheTracker = null;
        }
    };
    private CacheStore cacheTracker;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each flag gates one entry: the context-menu rows added in onCreateContextMenu and acted on
     * in onContextItemSelected, and the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Runnable run by the BlinkController; each run flips the elapsed-time view, and because
     * blinkVisible starts false the first run hides it, the second shows it, and so on until
     * stopBlinking makes it visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = blinkVisible != true;
            }
        }
    });
    private Audio314260.CacheRefreshTask cacheTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog and reused by onPrepareDialog,
     * applyTrackInfo and onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog's contents and scroll position so they survive
     * recreation through onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * view only while it is set, and onCreate uses it to choose a zero maximum age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * can restart the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    LoadTask pendingLoadTask;
    /**
     * Volatile because it is compared in isNewBadHtml, which is called from a posted runnable and
     * from onPrepareDialog, while also being saved and restored.
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int Dialog_Track_Info = 2;
    static final int Dialog_Getting_Track_Info = 3;
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * True when the resource arrays contain audio files, which sends the playlist through the
     * playlist manager; saved in the bundle and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private static final String STATE_REFRESH_ICON_ANIMATING =
            "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED =
            "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_TITLE = "StatusText";

    private boolean retainingInstance;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshIconAnimating;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshNeeded;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Mirror of the title text, kept so onSaveInstanceState can store it and AudioServiceReceiver
     * can compare it with the no-track text.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity, so it posts to the thread that created it; track info callbacks
     * use it to open and close dialogs there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Builds the share line for a track: with a title, non-empty artist, album and year are
     * appended in parentheses, so title "T", artist "A" and year "Y" give "T (A, Y)", and showsUri
     * adds the uri after a space. Without a title the uri alone is used, with no parenthesis and
     * no second uri. A null item yields an empty name, which is still wrapped in the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            if (name == null || name.length() <= 0) {
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The three branches keep the comma order artist, album, year and only place a
                // comma between parts that exist; album "B" alone gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(name);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    name = sb.toString();
                }
                if (item.showsUri()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * First half of setting a ringtone-type sound: stores the pending request, then either shows a
     * rationale dialog whose OK asks for WRITE_EXTERNAL_STORAGE, asks directly, or, when the
     * permission is already granted, applies the sound at once and clears the pending state. A
     * granted request finishes in onRequestPermissionsResult, which reads pendingSoundIndex.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRequestCode = type;
        pendingSoundIndex = index;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter, so
                                // the result is routed by whatever request is pending when OK is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio314260.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button abandon the request, so a later
                                // result cannot apply a stale row index.
                                pendingRequestCode = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code applies nothing but
            // still clears the pending state below.
            switch (type) {
                case RINGTONE_PERMISSION_CODE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_CODE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager for the saved playlist file, with a maximum age
     * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistRefresh(long maxAge) {
        Intent getPlaylistIntent = new Intent("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.LOAD", null,
                this, Audio314260_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
                "Audio314260_playlist.json");
        getPlaylistIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getPlaylistIntent);
    }

    /**
     * Fills the dialog fields from an item and its stream metadata. The metadata counts as absent
     * when null or when it is the very object empty() returns, since the comparison is by
     * reference; then the title is the item title and the stream section is empty, which hides it.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a display name, the title becomes the item title, a blank line and the display
            // name, joined with the system line separator.
            if (metadata.getDisplayName().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDisplayName();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted through a string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info fetch: the pending task and item are cleared at once so a cancel no
     * longer targets them, then the dialog work is posted to mainHandler so removing the progress
     * dialog, filling the fields and showing the info dialog run in order on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingLoadTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the "Getting track info" dialog
                    removeDialog(Dialog_Getting_Track_Info);

                    // Set the member variables with the metadata
                    setTrackInfo(item, metadata);

                    // Set the scroll to the top
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(Dialog_Track_Info);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point that forwards received stream metadata to the given activity's
     * showTrackInfo.
     */
    static void handleShoutcastMetadata(Audio314260 activity, AudioItem item, ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /** The lookup is over: there is no task left to cancel and no item to look up again. */
    static void finishTrackInfoLookup(Audio314260 activity) {
        activity.pendingLoadTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Copies the stored fields into the inflated dialog view through TrackInfo.fillDialog;
     * trackInfoView is null until the track info dialog has been created.
     */
    static void applyTrackInfo(Audio314260 activity) {
        TrackInfo.fillDialog(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist,
                activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                activity.trackInfoDescription);
    }

    /** New track info shows from its top. */
    static void prepareTrackInfoDialog(Audio314260 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it accentColor; SHUFFLE keeps
     * the current drawable and tints it defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then updates the indicator, persists the mode and optionally shows a toast; the
     * options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessageIfNotEmpty) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local playlist or hasSameTracks
            // reports that it differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the current shuffle mode
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }

        if (toastMessageIfNotEmpty != null && toastMessageIfNotEmpty.length() > 0) {
            showToast(toastMessageIfNotEmpty);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the single-repeat icon in
     * defaultColor, and ALL_TRACKS the plain icon; for ALL_TRACKS the later setColorFilter call
     * replaces the earlier one, so it ends tinted defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeAttrs.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, then redraws the
     * indicator, persists the mode with a synchronous commit and shows the toast when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessageIfNotEmpty) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the current repeat mode
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessageIfNotEmpty != null && toastMessageIfNotEmpty.length() > 0) {
            showToast(toastMessageIfNotEmpty);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead, so callers clear their pending state
     * in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * screen's playlist; otherwise play shows. Either button is looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been found, because it must make that view visible
     * again after stopping the blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed-time text, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reconciles cache entries with the playlist and live playback on a worker thread, reading the
     * activity's fields directly; the Boolean result says whether any entry changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio314260 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            // With no playlist or no bound cache service the task does nothing and reports no
            // change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Both policy answers are read once per run and applied to every row.
                boolean canDelete = ConnectionPolicy.isDeleteAllowed();
                boolean canDownload = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and each row is matched against that object.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // loop early.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A download flag is cleared when deleting is not allowed or the
                                // cached file is gone; for example, downloaded true with a missing
                                // file becomes downloaded false and forces a redraw.
                                boolean staleDownload = cacheItem.downloaded && (!canDelete || !activity.isCacheFileAvailable(itemUri));
                                if (staleDownload)
                                // Item is cached but canDelete is false or the file does not exist
                                {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    refresh = true;
                                }
                                // A queued entry starts downloading when the policy allows it,
                                // with the same arguments as the download-to-cache menu action,
                                // but only for remote items that are not live; an entry marked
                                // playing or streaming that is not the service's current track is
                                // set back to stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued download can be started now
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                // Item says it's playing/streaming but it isn't
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    // So set state to STOPPED
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The service's current row takes its state from the live service:
                            // streaming, playing or paused; a stopped service leaves it unchanged.
                            // Each of these sets refresh, so the list is redrawn on every run
                            // while a track of this playlist is playing or paused.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a playback service only the stale-download check runs, since no row
                    // can be current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                boolean staleDownload = cacheItem.downloaded && (!canDelete || !activity.isCacheFileAvailable(itemUri));
                                if (staleDownload)
                                // Item is cached but canDelete is false or the file does not exist
                                {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Runs on the main thread; a cancelled task skips the redraw, and the list is redrawn
            // only when some entry changed.
            boolean refresh = (Boolean) resultObj;
            if (!isCancelled()) {
                if (refresh && activity.recyclerView != null) {
                    // Update the cache icons
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the reused Toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no usable colour was supplied: defaultColor is then read from the toolbar
     * theme, and keeps its earlier value when that theme does not resolve. accentColor comes from
     * the toolbar theme with defaultColor as fallback, and both are applied to the control-bar
     * views.
     */
    private void applyThemeColors(int appBarColor) {
        // A swatch that really is white is treated the same way, so the theme lookup also runs
        // then.
        if (appBarColor == Color.WHITE) {
            int toolbarRef = ThemeAttrs.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                Context toolbarContext = ThemeAttrs.getThemedContext(this, toolbarRef);
                defaultColor = ThemeAttrs.readColor(toolbarContext);
            }
        } else {
            defaultColor = appBarColor;
        }
        accentColor = defaultColor;
        int toolbarRef = ThemeAttrs.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarRef != 0) {
            Context toolbarContext = ThemeAttrs.getThemedContext(this, toolbarRef);
            accentColor = ThemeAttrs.readColorOr(toolbarContext, defaultColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(defaultColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotal = (TextView) findViewById(R.id.time_total);
        if (trackTotal != null) {
            trackTotal.setTextColor(defaultColor);
        }
    }

    /**
     * Called from CacheRefreshTask's worker thread; true only when the cache service is bound, the
     * uri is non-empty and a file exists at the path the service reports for it.
     */
    private boolean isCacheFileAvailable(String itemUri) {
        boolean have = false;

        if (audioCacheService != null) {
            if (itemUri != null && itemUri.length() > 0) {
                String cachePath = audioCacheService.getPath(itemUri);
                File file = new File(cachePath);
                if (file.exists()) {
                    have = true;
                }
            }
        }

        return have;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null any
     * non-null uri passes, and a null uri never does.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for TYPE_RINGTONE only, that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService is started with the item, folder and
     * type, and reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOfType(int listIndex, final int ringtoneType) {
        boolean useExternalStorage = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            useExternalStorage = true;
        }

        if (useExternalStorage)
        // External storage is available
        {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null);
                if (item != null) {
                    // getTypeName throws for any type other than the three RingtoneManager ones,
                    // so callers must pass one of those.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio314260.this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folderPath);
                        intent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M there is no write-settings gate, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Asks the user to allow writing system settings: OK opens the system screen for the package
     * named by INTENT_PREFIX under code 50, and onActivityResult then continues with the storage
     * step using the pending type and index stored here.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingSoundIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + INTENT_PREFIX));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void setTotalTimeText(String totalDurationStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalDurationStr);
        }
    }

    /**
     * Sets the playlist's current index, then, with a bound service and an item the adapter has
     * for that row, hands the playlist to the service and sends its play action with the row
     * index. Without an adapter, an item or the service, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index)
                : null);
        if (item != null) {
            if (audioService != null) {
                // Start the audio service with this playlist and track index
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX, index);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // set the service's current title, since it only sets the title while this is
                // null.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same play intent brings it up;
                // otherwise the seek bar is refreshed against the running service.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentDurationStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentDurationStr);
        }
    }

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String tag = "???";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                tag = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                tag = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                tag = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return tag;
    }

    /**
     * Keeps statusText in step with the title view, so a title set before the view exists is still
     * saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The builder carries only the id, modes and owner and is set as the manager's
     * current playlist, while the track arrays travel as resource ids in the intent; the result
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio314260_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio314260/playlist_794788_702461_314260";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio314260_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314260_track_files);
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314260_track_titles);
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314260_track_descriptions);
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314260_track_types);
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
                "Audio314260_playlist.json");
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the row saved by savePreferences, and, when refreshPending, starts track 0 if the service
     * is stopped or is paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new AudioListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio314260);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved index comes from getPreferences, the same store savePreferences writes;
            // with no saved value the list scrolls to row 0.
            int listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, so a readable preferences file always yields a mode;
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant. The
     * playlist, then the service, then OFF are used only when preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle: SEQUENTIAL by default, valueOf throwing on unknown names, and the
     * playlist, service and SEQUENTIAL fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is completely visible and
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's playback state and
     * current index when a playlist exists; nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this screen's, whatever its
     * playback state; most UI updates and the broadcast receiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    /**
     * With the menu item present, a ProgressBar replaces its icon; before the menu exists the
     * request is remembered in refreshIconAnimating for onCreateOptionsMenu.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshIconAnimating = false;
        } else {
            refreshIconAnimating = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshIconAnimating = false;
    }

    /**
     * Re-finds the seek bar on each call, disables it unless the service holds this playlist, and
     * otherwise sets its range to the track duration and its progress to the position, with -1
     * from either shown as 0:00. While playing it schedules progressUpdater one second later and
     * finally syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while the
                // service holds this playlist, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing; the chain ends once playback
     * stops or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Passes the playlist object to the manager through its static current-playlist slot, then
     * sends SAVE for the playlist file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.SAVE", null,
                this, Audio314260_PlaylistManager.class);
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
                "Audio314260_playlist.json");
        Audio314260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices, which the adapter may pass for no selection, are ignored.
     */
    @Override
    public final void onItemSelected(int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action in the group id and its row in the item id;
     * onContextItemSelected decodes both. The track info entry appears only for rows with an item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 is treated as not ours and passed to the base class.
        int listIndex = item.getItemId();
        boolean retVal = (listIndex != -1);
        if (retVal) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The three sound types follow one chain: without write-settings access
                        // the system screen is shown first, and onActivityResult resumes with the
                        // storage permission step, which then sets the sound.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_CODE, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_CODE, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_CODE, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                // Builds a plain-text share of the row's label, falling back to the app name; no
                // chooser is opened when there is no playlist or item.
                case 4:
                    if (shareMenuEnabled) {
                        // Share the selected item
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(listIndex);
                            if (shareItem != null) {
                                String shareText = buildTrackLabel(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppLabels.getAppName(this, languageIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show information about the track located at listIndex
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(listIndex);
                        if (infoItem != null) {
                            boolean isStream = infoItem.source.isLive();
                            // Storing the item and showing the progress dialog starts the fetch,
                            // because onPrepareDialog for Dialog_Getting_Track_Info reads
                            // pendingTrackItem and launches the task.
                            pendingTrackItem = infoItem;
                            showDialog(Dialog_Getting_Track_Info);
                        }
                    }
                    break;
                // Remote, non-live items only; with the cache service bound the call goes to it
                // directly, otherwise a DOWNLOAD intent starts the service with the uri and an
                // autoplay flag, so the action works before binding.
                case 11: // Download and play selected track
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(listIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isRemote() && !cacheItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // Download selected track to cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(listIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isRemote() && !cacheItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; without it the cancel is dropped.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(listIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14: // Play selected track from cache
                    playTrackAt(listIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play selected track
                    playTrackAt(listIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing and stopping act only when the service holds this playlist and the row
                // is playable; the service's own pause or stop action is then sent.
                case 16: { // Pause selected track
                    boolean samePlaylist = false;
                    if (playlist != null && audioService != null) {
                        samePlaylist =
                                (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isPlayable(listIndex));
                        if (samePlaylist) {
                            // Pause the audio service
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: { // Stop current track
                    boolean samePlaylist = false;
                    if (playlist != null && audioService != null) {
                        samePlaylist =
                                (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isPlayable(listIndex));
                        if (samePlaylist) {
                            // Stop the audio service
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Resets progress to zero: when the service holds this playlist it seeks the
                // service, which acts on its current track, and clears the saved cache progress
                // for the row; otherwise only the cache progress is cleared. The list is redrawn
                // whenever either happened.
                case 18: {
                    boolean refresh = false;
                    if (playlist != null && audioService != null) {
                        boolean samePlaylist =
                                (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isPlayable(listIndex));
                        if (samePlaylist) {
                            // Reset the selected track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }

                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Update the cache icons
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19: // Delete track from cache
                {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(listIndex);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Unknown groups go to the base class, which decides the return value.
                default:
                    retVal = super.onContextItemSelected(item);
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Wires the control bar and list, restores dialog, title and refresh state from the bundle,
     * then gets the playlist: built from resources when it has no audio files, loaded through the
     * manager when it has, or left to the manager's running job. Volume keys, the ad, rotation and
     * theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314260_activity_title);

        ViewStub bottomBar = (ViewStub) findViewById(R.id.music_controls);
        if (bottomBar != null) {
            bottomBar.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            bottomBar.setInflatedId(View.NO_ID);
            View controls = bottomBar.inflate();
            // If inflation yields nothing the stub is hidden; the button lookups below then find
            // nothing and skip their listeners.
            if (controls == null) {
                bottomBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton rewindButton = (ImageButton) findViewById(R.id.prev);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        ImageButton advanceButton = (ImageButton) findViewById(R.id.next);
        if (advanceButton != null) {
            advanceButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (languageIndex == -1) {
            languageIndex = AppLabels.getLanguageIndex(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore value of showing track info alert
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // These are the only restored fields read before the playlist load below; the dialog
            // itself is restored by the framework's managed-dialog handling.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // Restore value of pending track info load item
            pendingTrackItem =
                    (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A non-null item means a fetch was running when the state was saved, so the
            // getting-info dialog can start it again when it is prepared.
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restore track and status text
            statusText = savedInstanceState.getString(STATE_TRACK_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore value of refresh indicators
            refreshIconAnimating = savedInstanceState.getBoolean(STATE_REFRESH_ICON_ANIMATING);
            // Restored here and then overwritten below when the manager is idle; when it is busy,
            // these saved values are kept.
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;

        // The manager may still be loading or expanding from an earlier instance, so a new request
        // is sent only when it is idle.
        boolean loading = Audio314260_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            // Set refreshNeeded to true if playlist is expandable
            playlistExpandable = Playlist.hasAudioFiles(this, R.array.Audio314260_track_types,
                    R.array.Audio314260_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or being
                // fetched the maximum age is 0.
                long maxAge =
                        (showingTrackInfo || gettingTrackInfo ? 0 : 86400000); // 24 hours in milliseconds
                startPlaylistRefresh(maxAge);
            } else {
                // Not loading, not expandable.
                // Set the playlist resources and load it.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The id must match the one used in expandPlaylist, since isSameAs comparisons
                // between the screen and the service depend on the playlist identity.
                builder.id = "Audio314260/playlist_794788_702461_314260";
                Playlist.Builder resourceBuilder = builder.setResources(this, R.array.Audio314260_track_files,
                        R.array.Audio314260_track_titles, R.array.Audio314260_track_descriptions,
                        R.array.Audio314260_track_types);
                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Is loading.
            // Set refreshNeeded and playlistExpandable if not restored from saved state.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags already came from the bundle.
                refreshNeeded = playlistExpandable = Playlist.hasAudioFiles(this, R.array.Audio314260_track_types,
                        R.array.Audio314260_track_files);
            }
            // If expanding, start refreshing the action's icon
            if (Audio314260_PlaylistManager.isExpanding(this)) {
                // The spinner request is recorded even before the menu exists and is replayed by
                // onCreateOptionsMenu.
                showRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE tells applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog while track info is
     * fetched, and the track info dialog built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Dialog_Getting_Track_Info:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only does work while a task is pending; the dialog is
                        // removed, not just dismissed, so the next showDialog builds a new one.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(Dialog_Getting_Track_Info);
                        }
                    }
                });
                break;
            case Dialog_Track_Info:
                // This inflates a layout that contains the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in the field because onPrepareDialog and onSaveInstanceState read this
                // view's children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save or prepare treats the
                // dialog as closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the track info dialog, fills each section from the stored fields and hides a section's
     * heading, rule and text when its field is empty; for the progress dialog, starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Dialog_Track_Info) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == Dialog_Getting_Track_Info) {
            // Live streams fetch stream metadata unless isNewBadHtml is false for the uri, in
            // which case the dialog shows at once with empty metadata; local assets are read
            // through an asset descriptor; other items are fetched by uri. Each task calls back
            // through the shim into showTrackInfo.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // Fetch the stream metadata; the callback shows the track info
                        // once the task has finished.
                        pendingTrackItem = audioItem;
                        // The shim carries the item into the task's callback, which ends in
                        // showTrackInfo and so clears the pending fields and swaps the dialogs.
                        CallbackShim shim = new CallbackShim(audioItem) {
                            @Override
                            public final void run(AudioItem item, ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataTask task = new MetadataTask(shim);
                        pendingLoadTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Read the track info from the file; the callback shows it
                    // once the task has finished.
                    pendingTrackItem = audioItem;
                    CallbackShim shim = new CallbackShim(audioItem) {
                        @Override
                        public final void run(AudioItem item, ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(shim);
                        pendingLoadTask = task;
                        try {
                            String fileUri = audioItem.uri;
                            String folder = playlist.folderPath;
                            // Assets sit under the playlist's folder when it has one, so "a.mp3"
                            // in folder "f" opens "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileUri);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is abandoned, the
                            // progress dialog is removed and the uri is shown as the title.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialog_Getting_Track_Info);
                                        setTrackTitle(audioItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask task = new TrackInfoTask(shim);
                        pendingLoadTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (mainHandler != null) {
                // No audio item for the track info dialog
                mainHandler.post(new Runnable() {
                    // With no pending item the title shows the no-track text; the progress dialog
                    // is left for the user to cancel.
                    @Override
                    public final void run() {
                        setTrackTitle(getString(R.string.no_track));
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                // shuffleOn is true for SEQUENTIAL and then selects the shuffle_mode_off entry.
                boolean shuffleOn = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int modeId = (shuffleOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry, so a mode outside the three cases still checks off.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share action in the bar with its icon when enabled, and keeps the refresh item
     * only when the playlist comes from the manager; a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAlways);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAlways);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshIconAnimating) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items; the shuffle entries and the repeat entries without a
     * playlist return false, so the item also reaches the base class through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop all playback
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // The text comes from the service's current title unless it is empty or the no-track
            // text, plus the uri when the item shows it; without a service track it is built from
            // the playlist's current item, and it falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getAppName(this, languageIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                result = true;
            }
            break;

            // The list position is saved before the rebuild, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches control-bar clicks by view id; prev and next go to the service only when it holds
     * this playlist, and otherwise move the local position and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Start the audio service with this playlist
                    audioService.setPlaylist(playlist);
                    // Hands the playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist; unlike playTrackAt this does not touch
                    // autoplay.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX,
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause the audio service
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop the audio service
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service the current index moves locally, and the redraw shows
                    // the new current row.
                    playlist.rewind();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the sound for the stored row when the first result is granted; the pending state is
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundIndex = -1;
    }

    /**
     * On return from the write-settings screen the access is checked again; if granted and a
     * request is pending, the chain continues with the storage permission step, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingSoundIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the dialog fields and flags, the refresh state and the title,
     * so onCreate can rebuild both dialogs and the refresh indicator.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the item whose track info is being fetched
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        // Save state of showing track info alert
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save state of track info alert
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while the dialog is showing; otherwise no value
            // is written and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save state of refresh indicator
        savedInstanceState.putBoolean(STATE_REFRESH_ICON_ANIMATING, refreshIconAnimating);
        savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save statusText
        savedInstanceState.putString(STATE_TRACK_TITLE, statusText);
    }

    /**
     * Binds the playback service once, binds the cache service, registers the three receivers if
     * they are not registered yet, then refreshes the seek bar; onStop reverses each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent playbackIntent = new Intent("com.tordenor.nct127chainmvsong.audio.action.START",
                    null, this, AudioService.class);
            playbackIntent.putExtra(PLAYER_TYPE, 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value marks the cache as bound before the connection callback
            // runs, which keeps onStart from binding again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.nct127chainmvsong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.nct127chainmvsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.nct127chainmvsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.nct127chainmvsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.nct127chainmvsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.nct127chainmvsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.nct127chainmvsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet, in which case the bar is disabled until the
        // connection callback refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for manager-driven playlists: the ad is resumed, and the playlist is expanded again
     * when the manager last expanded it, or reloaded with a one-day maximum age when it last saved
     * it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio314260_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistRefresh(86400000); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is current whenever the screen is left.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio314260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that has not connected yet is released too.
        if (serviceBound || bindRequested) {
            // Unbinding happens even when only a bind request is outstanding, since bindService
            // registered the connection; both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views forces fresh lookups after restart, and the null seekBar ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh icon
        hideRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its callback does not act on this instance; the
        // service reference is dropped with it.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Colours the control bar with the primary swatch unless it is -1, then retints the controls
     * with the secondary swatch through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            headerColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314260_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is synced with the service, a failed load falls back to expanding from resources, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced below; a service with no
                // playlist counts as the same.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before the replacement and applied to the new playlist, so stored
                // user choices win over whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio314260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // After the handover the elapsed time blinks again when the service is paused
                    // on this playlist.
                    if (audioService != null) {
                        // If the service playlist currently loaded is
                        // same as this playlist and it's paused,
                        // start the blink task
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio314260_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                hideRefreshAnimation();
            } else if ("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the given playlist the service's playlist while carrying over which track is current
     * and the playback state. If the service plays another playlist entirely, it returns without
     * handing anything over.
     */
    private void syncPlaylist(Playlist listPlaylist) {
        if (audioService != null) {
            if (listPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.reset();
                    // Check if the service playlist is the current playlist
                    if (!servicePlaylist.isEqual(playlist)) {
                        // Nothing to sync if the service plays another playlist
                        if (!servicePlaylist.isSameAs(listPlaylist)) {
                            return;
                        }
                        // Compare track info for current track index
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when its item is the same track as
                        // the service's current item; otherwise the track is searched for in the
                        // new list, first by item and then by uri.
                        if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                            currentIndex = -1;
                            // Try to find the current track by its audio item
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = listPlaylist.indexOf(currentItem);
                                // The current item was not found by its audio item.
                                // Try to find the current track by its uri.
                                if (currentIndex == -1) {
                                    currentIndex = listPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // Set the current track index of this playlist
                        if (listPlaylist.isValidIndex(currentIndex)) {
                            // For example, if the service's current item now sits at row 5 of the
                            // new list, the new list's current index becomes 5; an index not found
                            // stays -1 and is not applied.
                            listPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // Take over the playback state of the service
                    listPlaylist.playbackState = audioService.getPlaybackState();
                }
                // Set the playlist of the service
                audioService.setPlaylist(listPlaylist);
                // Reached both after syncing and when the service held no playlist, so the service
                // then plays from this list.
                audioService.startIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.nct127chainmvsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tordenor.nct127chainmvsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this screen's playlist, then
     * updates the title, buttons, blinking and seek bar from the broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylist = isPlaylistPlaying();
            if (isPlaylist) {
                if ("com.tordenor.nct127chainmvsong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr =
                            intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.STATE");
                    int serviceType =
                            intent.getIntExtra("com.tordenor.nct127chainmvsong.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Set the current position to zero and update the current position display
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the progress is zeroed and the title cleared, unless it already
                        // shows the no-track text.
                        case Stopped:
                            // Set the current position to zero and update the current position display
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second progress chain for the new
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                    }
                    // Each state change redraws the rows so the current row's marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.tordenor.nct127chainmvsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.tordenor.nct127chainmvsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.tordenor.nct127chainmvsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text; while the service is stopped, a
                    // real text is blanked instead, unless the no-track text is already showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.tordenor.nct127chainmvsong.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.tordenor.nct127chainmvsong.broadcast.ERROR".equals(action)) {
                    // A playback error replaces the title with the service's message; a broadcast
                    // without one changes nothing.
                    String errorMessage = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
