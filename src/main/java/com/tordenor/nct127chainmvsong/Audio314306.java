/*
 * Shows a track list in a RecyclerView with a transport bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps each track's download and play state. The playlist is built straight
 * from bundled resource arrays, or, when those arrays contain audio files to expand, it comes from
 * Audio314306_PlaylistManager: LOAD, EXPAND and SAVE intents go out, and the results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop releases them, so the service fields can be null or stale outside that
 * window and each use checks them. Shuffle and repeat modes live in a shared preferences file and
 * are read again on each use. Context-menu actions set sounds after a write-settings check and a
 * storage permission check, and the managed dialogs 3 (progress) and 2 (result) fetch and show
 * track info.
 */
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
 * Acts as the click listener for the transport buttons and as the row-selection and
 * row-context-menu listener for AudioListAdapter. The adapter receives this activity three times
 * when it is created in updateAdapter.
 */
public class Audio314306 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.OnItemContextMenuListener {
  /**
   * Set only in playerConnection.onServiceConnected and cleared only in onDestroy. After onStop
   * unbinds, it keeps pointing at the old service until the next connection or destruction.
   */
  private AudioService audioService;
  /**
   * serviceStarting turns true when a bind is requested and serviceBound when the connection
   * arrives. onStart binds only while both are false, and onStop unbinds if either is true, so
   * each bind request is matched by exactly one unbind.
   */
  private boolean serviceBound = false;
  /**
   * Holds the return value of bindService, so it is true from the moment the request succeeds
   * rather than from the connection callback.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private boolean serviceStarting = false;
  /**
   * The list shown by the adapter. It can be replaced by the service's own instance when the two
   * are the same list, or by a list the playlist manager has loaded or expanded.
   */
  private Playlist playlist;
  /**
   * Sound type code (1 ringtone, 2 notification, 3 alarm) carried across confirm dialogs, the
   * system settings screen and the permission request. -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Row index paired with pendingRequestCode. Both are reset to -1 together on every cancel,
   * denial or completion.
   */
  private int pendingSoundIndex = -1;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Overwritten by applyColors at the end of onCreate when the toolbar theme resolves. Otherwise
   * this initial value stays in use as the tint.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  private CacheStore cacheTracker;
  private CacheUpdateTask cacheTask;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the language index has not been read yet. onCreate fills it once, and it is passed to
   * AppLabels.getAppName for share texts.
   */
  int languageIndex = -1;
  private int toolbarColor;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * When true, the next service connection or the next updateAdapter autoplay check starts track 0
   * and clears the flag. onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Is this activity about to be replaced by a config change?
   */
  private boolean retainingInstance;
  /**
   * True when the resource arrays contain audio files that the playlist manager must expand. It
   * decides whether onStop saves the list and whether onRestart reloads or re-expands it, and it
   * survives rotation in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * Captured in onCreateOptionsMenu only while needRefreshAction holds. Otherwise it stays null,
   * and show/hideRefreshItem fall back to the startProgressWhenReady flag.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was requested before the menu item existed, so
   * onCreateOptionsMenu can start it later. It is saved across rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is true exactly when the playlist is
   * expandable through the manager.
   */
  private boolean needRefreshAction;
  /**
   * Toggled by each blinker run, so consecutive runs alternate between showing and hiding the
   * elapsed time.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is being constructed on the main thread, so runnables posted from
   * task callbacks run on the UI thread, where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();
  private static boolean firstRun = true;
  /**
   * Checks whether the parent activity can be reached.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * Display rotation recorded in onCreate, or -1 when no display is available.
   */
  private int lastRotation = -1;
  /**
   * Mirror of the last text given to setTitleText. It is kept even when the title view is missing,
   * so onSaveInstanceState can store it as StatusText and onCreate can restore it.
   */
  private String nowPlayingText;
  // Track info
  boolean showingTrackInfo;
  /**
   * This field and the fields below hold the content of track-info dialog 2. They are filled by
   * showTrackInfo or the LoadTask callback and saved in the instance state, so the dialog can be
   * rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for progress dialog 3. A non-null value in the saved state
   * makes onCreate treat a fetch as pending.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch task. The progress dialog's cancel and onDestroy use it to cancel the fetch.
   */
  LoadTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch failed. isNewHtml compares against it so that
   * the failing stream is not fetched again. It is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate must run first so the layout and toolbar exist before the views below are
    // looked up.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio314306_activity_title);
    // The control bar is inflated from a stub. With NO_ID the inflated root keeps the id from its
    // own layout instead of taking one from the stub.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlLayout = controlStub.inflate();
      if (controlLayout == null) {
        controlStub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached in fields. The null checks here and in updatePlayPauseButtons let
    // either place find them first.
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
    ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
    if (btnPrev != null) {
      btnPrev.setOnClickListener(this);
    }
    ImageButton btnNext = (ImageButton) findViewById(R.id.next);
    if (btnNext != null) {
      btnNext.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    // audio_main must contain this RecyclerView: later code calls it without null checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The language index is read only while it still has its initial -1 value.
    if (languageIndex == -1) {
      languageIndex = AppLabels.getLanguageIndex(this);
    }
    // True when a track-info fetch or dialog was active before recreation. In that case the
    // playlist load below asks for a max age of 0 instead of a day.
    boolean needPendingTaskDialog = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key spelling must match the one used in onSaveInstanceState exactly, or the last
      // failed stream is forgotten after rotation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        needPendingTaskDialog = true;
      } else {
        needPendingTaskDialog = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the title here keeps the now-playing text visible before the service reconnects.
      nowPlayingText = savedInstanceState.getString("StatusText");
      if (nowPlayingText != null) {
        setTitleText(nowPlayingText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // There are three paths. An expandable list with no manager list is loaded asynchronously. A
    // non-expandable one is built synchronously from resources. If the manager is already loading,
    // nothing is built here, and an expansion still running only restarts the refresh spinner.
    if (!Audio314306_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.hasAudioFiles(this, R.array.Audio314306_track_types,
          R.array.Audio314306_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: on a fresh start with no dialog, maxAgeMillis becomes 86,400,000 ms (24 hours).
        // With the track-info dialog open or pending it stays 0.
        long maxAgeMillis = 0L;
        if (!showingTrackInfo && !needPendingTaskDialog) {
          maxAgeMillis = 86400000L;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // Build the playlist from the bundled resources.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same id is given to the list that expandPlaylist builds, so a list built from
        // resources and a list built by the manager carry the same identity.
        builder.id = "Audio314306/playlist_794788_702461_314306";
        Playlist.Builder resourceBuilder = builder.setResources(this, R.array.Audio314306_track_files,
            R.array.Audio314306_track_titles, R.array.Audio314306_track_descriptions,
            R.array.Audio314306_track_types);
        resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
        // Shuffle and repeat modes come from the shared preferences, so the list starts with the
        // user's last choice.
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        playlist = resourceBuilder.build();
        updateAdapter();
      }
    } else {
      // With no saved state, the expandable flag is recomputed while the manager is busy, so the
      // refresh item still appears in the menu.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasAudioFiles(this, R.array.Audio314306_track_types,
            R.array.Audio314306_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion started by an earlier instance is still running, so the spinner is restarted
      // (or deferred until the menu exists).
      if (Audio314306_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects the theme colours until onToolbarSwatchReady supplies a real accent.
    applyColors(-1);
  }

  /**
   * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf either returns
   * a constant or throws for an unknown name, so the fallback chain below runs only when
   * getSharedPreferences yields null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.AudioActivity",
        MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Mirror of loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. The same file is
   * written by setShuffleMode.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.AudioActivity",
        MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is shown, so the checked radio items follow the stored modes even
    // after the transport buttons change them.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem menuItem =
            shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Starts at the OFF item, so a repeat mode outside the three cases still checks OFF.
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem menuItem = repeatSubMenu.findItem(menuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled, the share item is forced onto the toolbar with its icon. Otherwise
    // it is removed.
    if (shareOptionEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and its reference is stored so that
    // showRefreshItem can put a spinner in it.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // An expansion requested before the menu existed gets its spinner now.
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Builds the share text from the service's current track. Example: title "Song" and an item
      // whose showsUri() is true give the listening_to string for "Song", a space, then the item
      // URI. A title equal to the no_track string contributes nothing.
      case R.id.share: {
        String shareArticleText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              shareArticleText = getString(R.string.listening_to, title);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.showsUri()) {
            if (shareArticleText.length() > 0) {
              shareArticleText += " ";
            }
            shareArticleText = shareArticleText + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareArticleText = getNowPlayingText(playlist.getCurrentItem());
        }
        // The app name is looked up with languageIndex, so the fallback text follows the language
        // chosen at creation.
        if (shareArticleText.length() == 0) {
          // The app name fills in when no track text could be built.
          shareArticleText = getString(R.string.listening_to, AppLabels.getAppName(this, languageIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareArticleText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // Saves the scroll position first, then asks the manager to rebuild the list from the
      // resource arrays. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Stopping goes through an intent to the service class, not through a direct call, so the
      // service handles it like any other command.
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      // The shuffle items leave handled false, so the superclass also receives them after the mode
      // changes.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // The repeat items count as handled only when a playlist exists. Otherwise they fall through
      // to the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // Play hands our playlist to the service and starts at the list's current index, or at 0
      // when there is no list. PLAYER_TYPE 0 is the same value that onStart sends.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.tordenor.nct127chainmvsong.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.tordenor.nct127chainmvsong.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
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
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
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
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onItemSelected(int index) {
    // Negative indexes, such as a row with no position, are ignored.
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int index) {
    // Menu group ids mark the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    // The item id carries the row index, which onContextItemSelected reads back. Groups 1 to 3
    // equal the sound type codes used by the permission flow.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item. Without one, the header falls back
        // to a generic title.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices reporting a phone radio, matching the check in
      // setItemAsSound.
      if (ringtoneMenuEnabled && hasCellularService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id holds the row position set in onCreateContextMenu. -1 means no row, and the
    // whole switch is skipped.
    int position = item.getItemId(); // position
    if (position != -1) {
      handled = true;
      switch (item.getGroupId()) {
        // Stores the item and shows progress dialog 3. The fetch itself starts in onPrepareDialog,
        // so it is restarted if the dialog is rebuilt after recreation.
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.source.isLive();
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        // If writing system settings is already allowed, the flow continues with the storage
        // permission. Otherwise the write-settings screen is requested first, and onActivityResult
        // resumes the flow.
        case 1: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              handleSoundPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        }
        case 2: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              handleSoundPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        }
        case 3: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              handleSoundPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        }
        // Shares the selected row's text rather than the playing track. A missing item or list
        // only shows a toast.
        case 4: {
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlayingText = getNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, languageIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        // Downloads a remote, non-live item and asks for autoplay. It calls the bound cache
        // service directly, or falls back to a DOWNLOAD intent when the service is not connected.
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true);
                } else {
                  Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        }
        // Same download path, without autoplay.
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, false);
                } else {
                  Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.tordenor.nct127chainmvsong.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        // Cancelling needs the bound cache service. There is no intent fallback here.
        case 13: {
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: {
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pauses only when the service holds our list and the row is playable. Auto-play is turned
        // off first, so the service does not move on by itself.
        case 16: {
          boolean success = false;
          if (audioService != null && playlist != null) {
            success = playlist.isSameAs(audioService.getPlaylist())
                && playlist.isPlayable(position);
          }
          if (success) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        // Same guard as pause, but sends the stop action.
        case 17: {
          boolean success = false;
          if (audioService != null && playlist != null) {
            success = playlist.isSameAs(audioService.getPlaylist())
                && playlist.isPlayable(position);
          }
          if (success) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        // Rewinds the stored progress to 0. If the service is playing our list, the player is also
        // sought to 0. Otherwise only the cache entry is reset, and nothing happens without a
        // bound cache service. The rows are redrawn when something changed.
        case 18: {
          boolean shouldUpdate = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())
                && playlist.isPlayable(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              shouldUpdate = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              shouldUpdate = true;
            } else {
              shouldUpdate = false;
            }
            if (shouldUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the cached copy of the row's file, using the bound cache service or a DELETE
        // intent.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.tordenor.nct127chainmvsong.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.tordenor.nct127chainmvsong.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        // Unknown groups return the superclass result at once, so the handled default set above
        // does not apply to them.
        default:
          return super.onContextItemSelected(item);
      }
    }
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Moves the local cursor, then reads the item from the adapter, not the playlist. If the adapter
   * has no item at that index, nothing is sent to the service.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The play intent carries the chosen index. It is also used as the bind intent when the
        // service is not yet bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.tordenor.nct127chainmvsong.extra.TRACK_INDEX", index);
        startService(intent);
        // Force recreating the title view (since it's going to change to the one for this track).
        trackTitleView = null;
        // Binding marks serviceStarting, so onStart and onStop treat this bind like their own.
        // When the service is already bound, the seek bar is refreshed at once.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback state are saved on every pause. retainingInstance is reset
    // because onRetainCustomNonConfigurationInstance sets it only for a configuration change.
    saveListState();
    retainingInstance = false;
  }

  private void saveListState() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with an empty list, so 0 is stored instead.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      // These values go to the activity's own preferences, not the shared AudioActivity file.
      // updateAdapter reads listIndex back to restore the scroll.
      SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
      if (savedValues != null) {
        SharedPreferences.Editor editor = savedValues.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity can be
          // killed.
          editor.commit();
        }
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being replaced by a configuration change. onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read every time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding with the START action. onServiceConnected finishes the setup (seek bar, blinker,
    // playlist takeover).
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent =
          new Intent("com.tordenor.nct127chainmvsong.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.tordenor.nct127chainmvsong.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver field is non-null only while registered, so repeated onStart calls never
    // register twice and onStop can unregister safely.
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
          "com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Usually runs before the connection arrives and then only disables the bar.
    // onServiceConnected calls it again once the service exists.
    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed lists need reloading. An EXPANDED status re-runs the expansion, and a
    // SAVED one reloads the JSON file with a one-day max age.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio314306_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The list is handed to the manager for saving unless the manager is already saving or
      // expanding, which would overwrite its staged list.
      if (!Audio314306_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // The cache reconciliation task reads activity fields from its background thread, so it is
    // cancelled before the services are released.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding matches the bind in onStart, whether or not it has connected yet. Both flags are
    // reset so that the next onStart binds again.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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
    // Clearing these views makes the next updateSeekBar fetch the title again. A null seekBar also
    // stops progressUpdater from rescheduling itself.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int accent) {
    // A color of -1 means no toolbar colour was supplied. The accent is still applied, where -1
    // selects the theme fallback.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accent);
  }

  private void applyColors(int accent) {
    // An accent of -1 means none was supplied, and the toolbar theme's colour is used instead. If
    // the theme cannot be resolved, controlColor keeps its previous value.
    if (accent == -1) {
      int toolbarThemeResId = ThemeAttrs.resolveThemeResource(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        controlColor = ThemeAttrs.readColor(ThemeAttrs.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      controlColor = accent;
    }
    indicatorColor = controlColor;
    int toolbarThemeResId = ThemeAttrs.resolveThemeResource(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      // indicatorColor falls back to controlColor when the theme has no colour of its own.
      indicatorColor = ThemeAttrs.readColorOr(ThemeAttrs.getThemedContext(this, toolbarThemeResId), controlColor);
    }
    // Play, pause, previous, next and the time texts use controlColor. Shuffle and repeat start in
    // indicatorColor, the inactive tint, and the update*Indicator methods switch to controlColor
    // for active modes.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(controlColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(controlColor);
    }
  }

  /**
   * Looked up again on each updateSeekBar and cleared in onStop. progressUpdater checks it to
   * decide whether to keep running.
   */
  private SeekBar seekBar;

  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only when the service holds our list, playing or paused. For any other
      // list it is disabled and left as is.
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The maximum follows the service duration, so the progress values and the time texts
          // share the service's units.
          seekBar.setMax(audioService.getDuration());
          // trackTitleView is cleared when a new track starts, so the title is refetched only then and is not
          // overwritten on every refresh.
          if (trackTitleView == null) {
            setTitleText(audioService.getTrackTitle());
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
          // While playing, progressUpdater is scheduled one second out and then reschedules
          // itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is reinstalled on each call. User drags seek the service only when it holds
        // our list, but the elapsed time text updates either way.
        seekBar
            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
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
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only when playing and the service holds our list. Exactly one of
    // the two buttons is visible afterwards.
    boolean showPause = playing;
    if (!playing) {
      showPause = false;
    } else if (!isPlaylistPlaying()) {
      showPause = false;
    } else {
      showPause = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Despite its name, it checks playlist identity and not play state: it is true whenever the
   * service holds a list that isSameAs ours, even when paused or stopped, and false if either side
   * is missing.
   */
  private boolean isPlaylistPlaying() {
    boolean playing = false;
    if (audioService != null && playlist != null) {
      playing = playlist.isSameAs(audioService.getPlaylist());
    }
    return playing;
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A track that was already paused when the screen appears starts the blinking elapsed-time
      // display.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // Take over audio service by giving it our playlist.
      if (playlist != null && audioService != null) {
        // See if audio service already has the same one. If so, then don't disturb it.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service doesn't have one, we take over.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // The service one is the same as ours, so use the service one.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter =
              (AudioListAdapter) recyclerView
                  .getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending refresh starts track 0 once the service is there.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The indicators are refreshed from the stored modes, so they match the preferences even if
      // the service had other modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // Once connected, the cache service switches to this screen's cache file. Then the
      // reconciliation task is started with a reference back to this activity.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("Audio314306_cache.dat");
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = Audio314306.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // cacheService is not cleared here, so later null checks on it can still pass after a
      // disconnect.
      cacheBound = false;
      cacheTracker = null;
    }
  };
  /**
   * Each run flips the visibility of currentTimeView, so a paused track's elapsed time alternates between
   * visible and invisible.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * The view is looked up once and cached. onStop leaves this cache in place.
   */
  private void setCurrentTimeText(String format) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(format);
    }
  }

  private void setTotalTimeText(String format) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(format);
    }
  }

  private void setTitleText(String format) {
    // The text is recorded before the view lookup, so it is saved even when the title view does
    // not exist.
    nowPlayingText = format;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(format);
    }
  }

  /**
   * Sets the mode on the local list and shuffles it when turning shuffle on. The service's list is
   * reshuffled only when there is no local list or hasSameTracks reports different tracks, so a
   * matching service list is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    // The indicator is updated and the mode persisted even when no list exists, so the next list
    // picks it up.
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.AudioActivity",
        MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu callers pass null and get no toast. The transport button passes text.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The service gets the mode through its setter, the local list by field. Both are persisted like
   * the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.AudioActivity",
        MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      // SEQUENTIAL and unknown modes restore the shuffle icon with the inactive tint. SHUFFLE only
      // retints with controlColor and keeps the current drawable.
      switch (mode) {
        case SEQUENTIAL: {
          if (shuffle != null) {
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
        case SHUFFLE: {
          shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          if (shuffle != null) {
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case OFF: {
          if (repeat != null) {
            // OFF shows the plain repeat icon in the inactive tint. ONE_TRACK switches to the
            // repeat-one icon, and ALL_TRACKS keeps the plain icon but in the active tint.
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
        case ONE_TRACK: {
          if (repeat != null) {
            repeat.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
        case ALL_TRACKS: {
          if (repeat != null) {
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // Each setColorFilter call replaces the previous filter, so the final tint is
            // controlColor.
            repeat.setColorFilter(ThemeAttrs.resolveColorAttr(this, R.attr.colorPrimary));
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
        default: {
          if (repeat != null) {
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          }
          break;
        }
      }
    }
  }

  /**
   * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }

    }
  }

  private void updateAdapter() {
    if (recyclerView != null) {
      // The adapter is created on the first call and only gets the new list afterwards, which
      // keeps the RecyclerView's adapter instance stable.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new AudioListAdapter(this, this,
                this,
                playlist, R.layout.audio_list_row_audio314306));
      } else {
        AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restores the scroll position saved by saveListState, or 0 if none was saved.
      SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
      if (savedValues != null) {
        int listIndex = savedValues.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // Autoplay?
      if (refreshPending && playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        boolean same = playlist.isSameAs(serviceList);
        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different list. A paused service on the same list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // If the service still plays our previous list instance, its index is not remapped.
        // Otherwise the service must hold the same list as the new one, or the method returns and
        // the service keeps its own list.
        if (!servicePlaylist.isEqual(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service index is kept if its item is still the track the service plays. Otherwise
          // the new list is searched by item, then by URI. Example: the service plays "b.mp3" at
          // old index 2, the new list has it at 0, so the new list's current index becomes 0.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so rows show playing or paused
        // correctly.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached whenever the service already has a list, or has none at all. The service always
      // ends up holding newPlaylist.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service plays. It stops when the seek bar is
   * cleared in onStop or playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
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
   * Runs off the UI thread, reading the activity's fields through activity. It reconciles cache
   * entries with the files on disk and with the service's current track, and reports whether
   * anything changed.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio314306 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updated = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both policy flags are read once per run, so a change during the scan takes effect on the
        // next run.
        boolean deleteAllowed = ConnectionPolicy.isDeleteAllowed();
        boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for its current item,
          // so the per-row match test compares against that instead of a real track.
          AudioItem serviceAudioItem =
              isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int listSize = activity.playlist.size();
          for (int index = 0; index < listSize; ++index) {
            if (this.isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isSameAudioItem = audioItem.matches(serviceAudioItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded item whose file is missing is marked as not downloaded.
                if (cacheItem.downloaded) {
                  // When deletes are allowed, a downloaded entry whose file is missing is marked
                  // not downloaded. When they are not allowed, every downloaded entry is marked
                  // not downloaded, whether or not the file exists.
                  if (deleteAllowed) {
                    boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0
                        && new File(activity.cacheService.getPath(uri)).exists();
                    if (!fileExists) {
                      activity.cacheService.setDownloaded(uri, false);
                      updated = true;
                    }
                  } else {
                    activity.cacheService.setDownloaded(uri, false);
                    updated = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries resume downloading only when downloads are allowed and the item
                // is remote and not live.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.source.isLive()) {
                    activity.cacheService.download(audioItem.uri, false, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!isSame || !isSameAudioItem) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing, and PAUSED
              // while paused. A stopped service leaves its state unchanged.
              if (isSame && isSameAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    updated = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    updated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the file-existence check runs.
          int listSize = activity.playlist.size();
          for (int index = 0; index < listSize; ++index) {
            if (this.isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (deleteAllowed) {
                    boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0
                        && new File(activity.cacheService.getPath(uri)).exists();
                    if (!fileExists) {
                      activity.cacheService.setDownloaded(uri, false);
                      updated = true;
                    }
                  } else {
                    activity.cacheService.setDownloaded(uri, false);
                    updated = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(updated);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The rows are redrawn only when the task finished uncancelled and changed at least one
      // entry.
      Boolean updated = (Boolean) result;
      if (!this.isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Only the three RingtoneManager types are valid. Any other value throws
   * IllegalArgumentException, and every caller here passes one of the three constants.
   */
  private String getSoundTypeName(int soundType) {
    String typeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return typeName;
  }

  private void setItemAsSound(int itemIndex, int type) {
    // External storage must be mounted. Otherwise a toast names the sound type that could not be
    // set.
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
          // A live stream has no file to copy, so it is rejected with a toast.
          boolean isLiveStream = audioItem.source.isLive();
          String message = "";
          // A live stream cannot be set as a sound.
          if (isLiveStream) {
            message = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            // Notification and alarm sounds are allowed on any device, but a ringtone needs a
            // phone radio. Example: on a device without a phone radio, TYPE_NOTIFICATION passes
            // and TYPE_RINGTONE shows the Wi-Fi toast.
            if (hasCellularService() || type != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService does the copying and registration, given the item, the
              // playlist's folder and the type. Its result comes back as RINGTONE_SET or ERROR
              // broadcasts.
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.AUDIO_ITEM", audioItem);
              serviceIntent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folderPath);
              serviceIntent.putExtra("com.tordenor.nct127chainmvsong.SetRingtoneService.RINGTONE_TYPE", type);
              startService(serviceIntent);
            } else {
              message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio314306_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private static String getEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    // Asks the manager to load the saved JSON list, passing the max age through. The answer
    // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
    Intent loadIntent = new Intent("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.LOAD", null,
        this, Audio314306_PlaylistManager.class);
    loadIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", "Audio314306_playlist.json");
    loadIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.SAVE", null,
        this, Audio314306_PlaylistManager.class);
    saveIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", "Audio314306_playlist.json");
    // The intent carries only the file name, so the list is staged in the manager's static slot
    // before the service starts.
    Audio314306_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio314306_PlaylistManager.class);
    // Builds a list with this screen's id, modes and owner but no resources, and stages it. The
    // manager fills it from the resource ids in the intent.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio314306/playlist_794788_702461_314306";
    builder.folderMode = Playlist.FolderMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerName = this.getClass().getName();
    Playlist list = builder.build();
    Audio314306_PlaylistManager.setLoadedPlaylist(list);
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio314306_track_files);
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio314306_track_titles);
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio314306_track_descriptions);
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio314306_track_types);
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
        "Audio314306_playlist.json");
    // Asks the manager to save the expanded list to the same JSON file, so the next load can skip
    // expanding.
    expandIntent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshItem();
  }

  private void showRefreshItem() {
    // Without a menu item yet, only the flag is set, and onCreateOptionsMenu shows the spinner
    // later.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  void hideRefreshItem() {
    // The flag is cleared even without a menu item, so a later menu creation does not start a
    // stale spinner.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds our list, so another screen's playback
      // does not touch these controls.
      if (isPlaylistPlaying()) {
        if ("com.tordenor.nct127chainmvsong.broadcast.STATE_CHANGED".equals(action)) {
          String playbackStateName = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.STATE");
          intent.getIntExtra("com.tordenor.nct127chainmvsong.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant, since valueOf throws for null or
          // unknown names.
          switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null) {
                if (currentTimeView != null) {
                  // Stopping the blinker can leave currentTimeView invisible, so it is forced visible again.
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // On stop, the title is cleared unless it already shows the no-track text.
              if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
            }
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinker != null) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            }
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                setTitleText(audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              if (blinker != null) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
          }
          // Rows are redrawn after every state change, so per-row play indicators follow the
          // service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.tordenor.nct127chainmvsong.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int positionMillis =
                intent.getIntExtra("com.tordenor.nct127chainmvsong.extra.SEEK_POSITION", 0);
            seekBar.setProgress(positionMillis);
            setCurrentTimeText(TimeFormatter.format(positionMillis));
          }
        } else if ("com.tordenor.nct127chainmvsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While the service is stopped, any other text
          // becomes "" unless the title already shows no-track. Example: stopped, title "Song",
          // incoming "Song" gives "".
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (nowPlayingText != null) {
                if (!nowPlayingText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          }
          setTitleText(text);
        } else if ("com.tordenor.nct127chainmvsong.broadcast.ERROR".equals(action)) {
          // Service errors replace the title text.
          String message = intent.getStringExtra("com.tordenor.nct127chainmvsong.extra.ERROR_MESSAGE");
          if (message != null) {
            setTitleText(message);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.tordenor.nct127chainmvsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.tordenor.nct127chainmvsong.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: true when the service has no list or holds one the
        // same as our old list. Only then is the new list pushed to the service.
        boolean autoStart =
            audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // getLoadedPlaylist hands over whatever list the manager staged. A null result leaves the
        // current list and the UI unchanged.
        Playlist newPlaylist = Audio314306_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A freshly loaded list is saved again through the manager.
          savePlaylist();
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused track of our list restarts the blinking time display after the reload.
          if (audioService != null) {
            if (isPlaylistPlaying()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A missing or too old saved list falls back to expanding from resources.
        expandPlaylist();
      } else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as a load, but the list is not saved here, because the expand intent
        // already asked for a save. The spinner is hidden even when no list was staged.
        boolean autoStart =
            audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio314306_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStatusString =
            intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS");
        if (errorStatusString != null) {
          // Only ERROR_EXPANDING is acted on, by stopping the spinner. valueOf throws on an
          // unknown status name.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
          switch (errorStatus) {
            case ERROR_EXPANDING: {
              hideRefreshItem();
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Builds "title (artist, album, year)", leaving out missing parts, and appends the URI when the
   * item shows it. Example: title "Song", artist "A", no album, year "2001" gives "Song (A,
   * 2001)". Without a title the URI is used, and with neither the text is "". The result is always
   * wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artistName = item.artist;
        String albumName = item.album;
        String year = item.year;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasAlbum = albumName != null && albumName.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artistName;
            if (hasAlbum) {
              text += ", " + albumName;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += albumName;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.showsUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      } else {
        text = "";
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  private void requestWriteSettingsPermission(int soundType, int itemIndex) {
    // The pending sound survives the trip to the system settings screen. onActivityResult resumes
    // it with request code 50.
    pendingRequestCode = soundType;
    pendingSoundIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettingsIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // Opens the write-settings page for this package only.
                writeSettingsIntent.setData(Uri.parse("package:com.tordenor.nct127chainmvsong"));
                startActivityForResult(writeSettingsIntent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingSoundIndex = -1;
          }
        }
    );
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 there is no runtime check for writing settings, so it counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types passed by handleSoundPermission. Other codes go to
    // the superclass.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The request codes 1, 2 and 3 map to the RingtoneManager types 1 (ringtone), 2
          // (notification) and 4 (alarm). That is why code 3 passes TYPE_ALARM.
          setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
      }
    }
    // The pending sound is cleared whatever the outcome, so a denied request is not retried by
    // accident.
    pendingRequestCode = -1;
    pendingSoundIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
    // Result of the write settings permission screen.
    if (requestCode == 50) {
      // Returning from the settings screen resumes with the storage permission step if the grant
      // was given and a sound is pending. Otherwise the pending values are dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingSoundIndex != -1) {
          handleSoundPermission(pendingRequestCode, pendingSoundIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingSoundIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, returnedIntent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only while a fetch is pending. onCreate uses its presence to pick a max
    // age of 0.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing. Otherwise the key
    // is omitted, and the restore defaults it to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          int scrollY = view.getScrollY();
          trackInfoScrollY = scrollY;
          outState.putInt("TrackInfoScrollY", scrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", nowPlayingText);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A running track-info fetch is cancelled so its callback cannot post dialog work to a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Dialog 2 keeps its view in trackInfoView, so onPrepareDialog can fill it each time it is
      // shown. OK and cancel both clear showingTrackInfo.
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int item) {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a new one. If no task is running, nothing happens.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider line and text only when its value is non-empty, and hides all three otherwise.
        // The title is always shown, with a placeholder when empty.
        if (showingTrackInfo && trackInfoView != null) {

          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
              titleText.setText(getString(R.string.track_has_no_title));
            } else {
              titleText.setText(trackInfoTitle);
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          // The description is shown last and restores the saved scroll position.
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after layout, when the description's height is known.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // With no pending item, for example a dialog restored after its fetch ended, the progress
        // dialog is removed through a posted runnable.
        if (pendingTrackItem != null) {
          final AudioItem audioItem = pendingTrackItem;
          if (audioItem.source.isLive()) {
            // Live streams fetch station metadata unless the URI is the one that last failed. In
            // that case the basic info is shown at once.
            if (isNewHtml(audioItem.uri)) {
              pendingTrackItem = audioItem;
              MetadataTask.ResultListener callback =
                  new MetadataTask.ResultListener() {
                    @Override
                    public void onMetadataLoaded(ShoutcastMetadata metadata) {
                      showTrackInfo(audioItem, metadata);
                    }

                    @Override
                    public void onMetadataFailed() {
                      // The failed URI is remembered, so reopening info for the same stream skips
                      // the fetch.
                      lastBadHtml = audioItem.uri;
                      showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                  };
              MetadataTask task = new MetadataTask(callback);
              // Stored so the progress dialog's cancel and onDestroy can stop the task.
              trackInfoTask = task;
              task.execute(new String[]{audioItem.uri});
            } else {
              showTrackInfo(audioItem, ShoutcastMetadata.empty());
            }
          } else {
            pendingTrackItem = audioItem;
            LoadTask.ResultListener callback =
                new LoadTask.ResultListener() {
                  @Override
                  public void onTrackInfoLoaded(final String title, final String album, final String artist,
                      final String year) {
                    // The task references are cleared at once, and the dialog work is posted to
                    // the main thread through handler.
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        // An empty embedded title falls back to the playlist title. The
                        // stream-status section is blanked for files.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                      }
                    });
                  }

                  @Override
                  public void onTrackInfoFailed() {
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                  }
                };
            // Bundled assets are read through a file descriptor. Any other URI goes to
            // TrackInfoTask.
            if (audioItem.isLocalAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String path = audioItem.uri;
                String folder = playlist.folderPath;
                // Example: folder "audio" and uri "a.mp3" give the asset path "audio/a.mp3". An
                // empty or null folder leaves the uri as is.
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                  });
                }
              }
            } else {
              TrackInfoTask task = new TrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  private boolean isNewHtml(String uri) {
    // False for a null URI or for the stream that last failed.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /** New track info shows from its top. */
  static void refreshTrackInfo(Audio314306 activity) {
    activity.trackInfoScrollY = 0;
  }

  static void updateTrackInfoViews(Audio314306 activity) {
    // Pushes the stored track-info fields into the dialog view through TrackInfo.fillDialog.
    TrackInfo.fillDialog(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist,
        activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
        activity.trackInfoDescription);
  }

  void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
    // The task references are cleared at the call itself, which may come from a task callback.
    // Views and dialogs are touched only in the posted runnable.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String lineSeparator = System.getProperty("line.separator");
          // Compares by identity with ShoutcastMetadata.empty(), so an empty instance counts as
          // "no metadata" only if empty() returns the same object each time.
          if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          } else {
            // Example: title "Radio" and display name "Station" give "Radio", two line separators,
            // then "Station".
            if (metadata.getDisplayName().length() > 0) {
              trackInfoTitle = audioItem.title
                  + lineSeparator + lineSeparator + metadata.getDisplayName();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A non-zero online field selects the online text. Listener counts and bitrate follow,
            // one per line.
            String statusText = metadata.online != 0
                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                statusText
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          // Stream metadata has no artist, album or year, so those sections are emptied and
          // hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  private void handleSoundPermission(int soundType, int itemIndex) {
    // The pending values are recorded before any asynchronous request, so
    // onRequestPermissionsResult knows which row and type to apply.
    pendingRequestCode = soundType;
    pendingSoundIndex = itemIndex;
    if (checkSelfPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale is due, a confirm dialog explains it first. Otherwise
      // the permission is requested directly, with the sound type as request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message =
            getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio314306.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingSoundIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
              }
            };
        showConfirmDialog(message, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(
            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }
    } else {
      // With the storage permission already granted, codes 1, 2 and 3 map to the ringtone,
      // notification and alarm types at once.
      switch (soundType) {
        case 1:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingSoundIndex = -1;
    }
  }

  /**
   * Both buttons share one click listener. Listeners tell them apart through the which argument,
   * and only BUTTON_POSITIVE proceeds. Dismissing by back or outside touch goes to onCancel.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener onPositiveClick,
                                 DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onPositiveClick)
        .setNegativeButton(android.R.string.cancel, onPositiveClick).setOnCancelListener(onCancel).create().show();
  }

  private boolean hasCellularService() {
    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    // Assumes a phone when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as no
    // cellular service.
    boolean hasPhone = true;
    if (tm != null) {
      hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }
}
