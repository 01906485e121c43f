/*
 * Shows one playlist as a list and plays a tapped row through the bound AudioService. It registers
 * for the playlist manager's broadcasts, then takes the manager's current playlist, asks the
 * manager to LOAD the saved one, or builds it straight from the resource arrays. A NOT_LOADED
 * reply leads to an EXPAND from those arrays. A row's info menu item shows a progress dialog (id
 * 3), whose onPrepareDialog starts the lookup, and showTrackInfo replaces it with the info dialog
 * (id 2). The lookup item, the dialog flag and the info text go into the saved state, so both
 * dialogs come back after recreation.
 */
package com.tordenor.nct127chainmvsong;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

/**
 * The third playlist screen: it lists the Audio314290 playlist, plays a tapped row through the
 * bound AudioService and shows a row's track info from its context menu. It has no music
 * controls.
 */
public class Audio314290
        extends AndromoActivity
        implements AudioListAdapter.OnItemSelectedListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Prefix of this screen's manager actions and broadcasts; the receiver's filter and each
     * intent to the manager append a suffix such as broadcast.PLAYLIST_LOADED or action.LOAD.
     */
    private static final String MANAGER = "com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.";
    private static final String EXTRA = "com.tordenor.nct127chainmvsong.PlaylistManager.extra.";
    /**
     * App file in which the manager keeps this playlist; LOAD, EXPAND and SAVE all name it.
     */
    private static final String PLAYLIST_FILE = "Audio314290_playlist.json";
    /**
     * Bundle keys: the item whose lookup is pending, whether the info dialog is up, and the six
     * info strings.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO = "TrackInfo";

    private Playlist playlist;
    /**
     * Set in onCreate; it chooses loading through the manager over building in place, and gates
     * the save in onStop.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    /**
     * Null until the binding connects and again after it drops; onItemSelected ignores taps
     * meanwhile.
     */
    private AudioService audioService;
    /**
     * Created with the activity on the main thread, so the runnable posted on a failed asset open
     * runs there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Text of the info dialog, saved and restored as one array in this order: title, artist,
     * album, year, stream statistics, description.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be up; onPrepareDialog refills it only then, and both
     * of its exits clear it.
     */
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The item whose lookup is under way; kept across recreation so the re-created progress dialog
     * starts the lookup again.
     */
    private AudioItem pendingTrackItem;
    /**
     * The running lookup, the one that the progress dialog's cancel and onDestroy stop; null when
     * none runs.
     */
    private LoadTask trackInfoTask;

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED leads to an expand from the resource arrays; LOADED and EXPANDED both
            // mean the manager now holds the playlist to show.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                playlist = Audio314290_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314290_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores what onSaveInstanceState wrote; the info array is always written there, so it
        // is read without a null check.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            String[] info = savedInstanceState.getStringArray(STATE_TRACK_INFO);
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
        }

        // The receiver is registered before the LOAD below is sent, so the manager's reply cannot
        // arrive unheard.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the service for this binding if it is not running; the
        // connection fills audioService later.
        bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);

        playlistExpandable = Playlist.hasAudioFiles(this, R.array.Audio314290_track_types,
                R.array.Audio314290_track_files);
        // A playlist the manager already holds is shown at once; one it is still loading or
        // expanding comes with its broadcast.
        playlist = Audio314290_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            refreshList();
        } else if (!Audio314290_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio314290_PlaylistManager.class);
                intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
                intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L); // 24 hours
                startService(intent);
            } else {
                // Without an expandable playlist the list is built at once from the four resource
                // arrays, with no broadcast round trip.
                playlist = newPlaylistBuilder().setResources(this, R.array.Audio314290_track_files,
                        R.array.Audio314290_track_titles, R.array.Audio314290_track_descriptions,
                        R.array.Audio314290_track_types).build();
                refreshList();
            }
        }
    }

    /**
     * Shared by the in-place build and the expand, so both playlists carry the same id, folder
     * mode and owner class name.
     */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio314290/playlist_794788_702461_314290";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.ownerName = getClass().getName();
        return builder;
    }

    /** The manager expands the playlist from the resources and saves it; PLAYLIST_EXPANDED brings it. */
    private void expandPlaylist() {
        // The manager's current playlist is set to a bare one with this screen's id before the
        // EXPAND request goes out.
        Audio314290_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio314290_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314290_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314290_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314290_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314290_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshList() {
        // The first call installs the adapter with this activity as its selection and context menu
        // listener; later calls only swap the playlist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio314290));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemSelected(int listIndex) {
        if (audioService != null && playlist != null) {
            // The whole playlist goes to the service on each tap, so the index below names a track
            // in this screen's list.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.tordenor.nct127chainmvsong.extra.TRACK_INDEX", listIndex);
            startService(intent);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        AudioItem item = (playlist != null ? playlist.getItem(listIndex) : null);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the info item and its id carries the row, e.g. a long press on row 4
            // adds (6, 4), which onContextItemSelected maps back to getItem(4).
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any other group, a missing playlist or an index with no item goes to the default
        // handling.
        AudioItem infoItem = (item.getGroupId() == 6 && playlist != null ? playlist.getItem(item.getItemId()) : null);
        if (infoItem == null) {
            return super.onContextItemSelected(item);
        }
        // The progress dialog's onPrepareDialog starts the lookup.
        pendingTrackItem = infoItem;
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept so updateTrackInfoViews and refreshTrackInfo can reach it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared on OK and on cancel alike, ending the state that onSaveInstanceState
                    // keeps.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running lookup is stopped; removeDialog drops the managed dialog, so
                    // the next showDialog(3) creates a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        finishTrackInfoLookup(Audio314290.this);
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog and again when the framework re-creates a
        // managed dialog after recreation, which is how a restored lookup restarts and a restored
        // info dialog gets its text.
        if (id == 2 && showingTrackInfo) {
            updateTrackInfoViews(this);
        } else if (id == 3 && pendingTrackItem != null) {
            startTrackInfoLookup(pendingTrackItem);
        }
    }

    /** A live stream's statistics, or the tags of a bundled or a remote file. */
    private void startTrackInfoLookup(final AudioItem item) {
        // A live stream takes the statistics path and returns early; every other item has its tags
        // read.
        if (item.source.isLive()) {
            MetadataTask task = new MetadataTask(new Audio314290_MetadataCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
        }
        // Used by both the asset and the remote task; the tag title is not passed on, and a
        // failure shows the fallback info.
        LoadTask.ResultListener listener = new LoadTask.ResultListener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                new Audio314290_TrackInfoCallback(Audio314290.this, item).onTrackInfo(new TrackInfo(artist, album, year));
            }

            @Override
            public void onTrackInfoFailed() {
                new Audio314290_ShowFallbackInfo(Audio314290.this, item).run();
            }
        };
        if (item.isLocalAsset()) {
            String path = item.uri;
            // A non-empty folder path prefixes the asset name, e.g. folder "audio" and uri "a.mp3"
            // give "audio/a.mp3".
            if (playlist.folderPath != null && !"".equals(playlist.folderPath)) {
                path = playlist.folderPath + "/" + path;
            }
            try {
                AssetInfoTask task = new AssetInfoTask(listener);
                // openFd throws before the task exists, so trackInfoTask is set only once
                // execution has begun.
                task.execute(getAssets().openFd(path));
                trackInfoTask = task;
            } catch (IOException e) {
                // Posted, as the progress dialog is still being prepared.
                finishTrackInfoLookup(this);
                mainHandler.post(new Audio314290_UnableToGetInfoTask(this));
            }
        } else {
            // Any other item is a remote file, whose tags TrackInfoTask reads from item.uri.
            TrackInfoTask task = new TrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The lookup is over: nothing is left to cancel or to start again after recreation. */
    static void finishTrackInfoLookup(Audio314290 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /** The info shows from its top. */
    static void refreshTrackInfo(Audio314290 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    static void updateTrackInfoViews(Audio314290 activity) {
        TrackInfo.fillDialog(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist,
                activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                activity.trackInfoDescription);
    }

    /** Shows a live stream's statistics; empty metadata leaves its title and description. */
    static void showTrackInfo(Audio314290 activity, AudioItem item, ShoutcastMetadata metadata) {
        // The progress dialog goes and the lookup is cleared first, so neither a cancel nor a
        // recreation restarts it.
        activity.removeDialog(3);
        finishTrackInfoLookup(activity);
        // Every field is overwritten, so nothing from an earlier track stays; artist, album and
        // year stay blank for a stream.
        activity.trackInfoTitle = item.title;
        activity.trackInfoShoutcast = "";
        // empty() is compared by identity, so only that shared instance counts as no metadata.
        if (metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getDisplayName().length() > 0) {
                // The station name follows the title after a blank line.
                activity.trackInfoTitle += lineSeparator + lineSeparator + metadata.getDisplayName();
            }
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate.
            activity.trackInfoShoutcast = activity.getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + activity.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + activity.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + activity.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
        updateTrackInfoViews(activity);
        // Set before showDialog, whose onPrepareDialog then fills the view again, as it must when
        // this call is the one that creates the dialog.
        activity.showingTrackInfo = true;
        refreshTrackInfo(activity);
        activity.showDialog(2);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        savedInstanceState.putStringArray(STATE_TRACK_INFO, new String[] {trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out when leaving, unless a save is already running.
        if (playlistExpandable && !Audio314290_PlaylistManager.isSavingOrExpanding(this)) {
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio314290_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled; the receiver and the binding taken in onCreate are
        // released, one for one.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        unregisterReceiver(playlistReceiver);
        unbindService(playbackConnection);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // With the material style the up button shows when a listed parent is an activity of this
        // app and this screen is not itself listed.
        return new AndromoActivity.ActivityHelper().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }
}
