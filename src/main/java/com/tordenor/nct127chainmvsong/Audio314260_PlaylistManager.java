/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Progress is a PlaylistStatus that setStatus writes both to a
 * field and to private shared preferences, so the static getStatus helpers can read it from any
 * ContextWrapper. The loaded or expanded playlist lives in a static field exposed by
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE work on that playlist, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand, which flags
 * the service and cancels the file or expander task in flight.
 */
package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314260_PlaylistManager extends IntentService
{
    public Audio314260_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio314260_PlaylistManager");

        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Receivers tell load, save, expand and cancel failures apart by the STATUS extra; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);

        if(playlistId != null)
            broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;
        preferences = context.getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the stored playlist only when its file timestamp is within maxAgeMillis of now;
     * otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        long age;

        if(playlistFile != null)
        {
            try
            {
                // The current time is taken before opening; subtracting the file timestamp later
                // turns it into the age.
                age = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if(playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // The caller reports a cancel as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // age of the stored playlist; a stale one is not returned
                age -= playlistFile.timestamp;
                // A non-positive maxAgeMillis accepts any age; otherwise the age must lie in
                // 0..maxAgeMillis, so a future timestamp counts as stale. With max 86400000, a
                // file saved 3600000 ms ago is read as FRESH.
                if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The task is held in a field so onStartCommand and onDestroy can reach it; onDestroy
        // leaves it running while status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if(playlistFile == null)
        {
        	return;
        }
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns, and
     * the field keeps the same value for broadcastError.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    public void onCreate()
    {
        super.onCreate();
    }

    public void onDestroy()
    {
        // A pending or running load is cancelled but a save is left to finish, and a running
        // expansion is cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn; only LOAD, EXPAND and SAVE do
     * work, since CANCEL is acted on in onStartCommand.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            Playlist playlist;
            boolean saveAfterExpanding;
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel outranks any playlist read, so a cancelled load never replaces
                // currentPlaylist.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast goes out, so receivers
                        // can fetch it at once.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else
                {
                    // A load that yields no playlist sends PLAYLIST_NOT_LOADED with the status
                    // loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), not an ERROR
                    // broadcast.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                saveAfterExpanding = false;
                // Expansion starts from the current playlist; without one it fails at once with
                // ERROR_EXPANDING and no id.
                Playlist initialPlaylist = getCurrentPlaylist();
                if(initialPlaylist != null)
                {
                    String playlistId = initialPlaylist.id;
                    // Each extra names a string-array resource and defaults to 0; getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
                    // An empty or missing filename turns off saving after expansion.
                    saveAfterExpanding = filename == null || "".equals(filename)? false : intent.getBooleanExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    playlist = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else
                    if(initialPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander takes the current playlist's id and name, gets its
                            // description, artwork, category and source copied, and builds the new
                            // playlist from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = initialPlaylist.description;
                                playlistExpander.artwork = initialPlaylist.artwork;
                                playlistExpander.category = initialPlaylist.category;
                                playlistExpander.source = initialPlaylist.source;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel seen before expanding has been reported above.
                    if(status != PlaylistStatus.CANCELLED_EXPANDING && (cancelled || playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current playlist before
                            // PLAYLIST_EXPANDED is sent.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // When saving follows, status moves on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else
                    if(status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the current playlist; with none set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.CANCEL".equals(action);
                return;
            }
        }
    }

    /**
     * Runs before the intent is queued, so a CANCEL can stop a load or expansion that
     * onHandleIntent is still working on. The CANCEL intent still reaches super and is later
     * passed over by onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static and volatile, so a playlist set on the worker thread is seen by readers on other
     * threads and by later service instances.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Set in onStartCommand and read on the worker thread, hence volatile; once set it stays true
     * for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status;

}
