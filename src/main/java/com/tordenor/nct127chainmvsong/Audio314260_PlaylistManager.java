package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread. Its status is stored
 * in shared preferences, so other components can read it without binding.
 */
public class Audio314260_PlaylistManager extends IntentService
{
    public Audio314260_PlaylistManager()
    {
        super("Audio314260_PlaylistManager");

        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends an ERROR broadcast with the current status. Filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());

        if(s != null)
            intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", s);

        if(s1 != null)
            intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", s1);

        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status and returns UNKNOWN if none has been stored. A stored name that does
     * not match an enum constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;

        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        boolean flag = true;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        flag = playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
        return flag;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistLoader = new com.tordenor.nct127chainmvsong.Playlist.PlaylistFile();

        long l1;

        if(playlistLoader != null)
        {
            try
            {
                l1 = System.currentTimeMillis();
                playlistLoader.open(this, s);
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // The caller reports a cancel as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // age of the stored playlist; a stale one is not returned
                l1 -= playlistLoader.timestamp;
                if(l <= 0L || l1 >= 0L && l1 <= l)
                {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file sets NOT_FOUND and returns null. The caller then broadcasts
                // PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or an empty filename is reported as a save error without touching any
        // file.
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new com.tordenor.nct127chainmvsong.Playlist.PlaylistFile(playlist);
        if(playlistLoader == null)
        {
        	return;
        }
        try
        {
            playlistLoader.save(this, s);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", s);
            sendBroadcast(intent);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();

        }
        // Reached only after an IOException. The success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
        return;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value right
     * away.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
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
        // A running save is not cancelled when the service is destroyed, so a partly written file
        // is not left behind.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = com.tordenor.nct127chainmvsong.Playlist.PlaylistFile.TaskState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            Playlist playlist;
            boolean flag;
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
                // The default max age is 86,400,000 ms, which is 24 hours.
                long maxage = intent.getLongExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxage);
                // A cancel request that arrives during loading takes priority over a playlist that
                // was already read.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        intent1.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                    }
                } else
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");

                    intent2.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent2);
                }
            } else
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                flag = false;
                Playlist playlist1 = getCurrentPlaylist();
                if(playlist1 != null)
                {
                    String playlistid = playlist1.id;
                    int filesresid = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesresid = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsresid = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesresid = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename1 = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
                    // An empty or missing filename turns off saving after expansion.
                    flag = filename1 == null || "".equals(filename1)? false : intent.getBooleanExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    playlist = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                    } else
                    if(playlist1 != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistExpander = new com.tordenor.nct127chainmvsong.Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if(playlistExpander != null)
                            {
                                // A resource id of 0, used when an extra is missing, makes
                                // getStringArray throw Resources.NotFoundException.
                                String files[] = resources.getStringArray(filesresid);
                                String titles[] = resources.getStringArray(titlesresid);
                                String descriptions[] = resources.getStringArray(descriptionsresid);
                                String trackTypes[] = resources.getStringArray(tracktypesresid);
                                playlistExpander.description = playlist1.description;
                                playlistExpander.artwork = playlist1.artwork;
                                playlistExpander.category = playlist1.category;
                                playlistExpander.source = playlist1.source;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel seen before expanding has been reported above.
                    if(status != PlaylistStatus.CANCELLED_EXPANDING && (cancelled || playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            intent3.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent3);
                        }
                        if(flag)
                        {
                            savePlaylist(playlist, filename1);
                            return;
                        }
                    } else
                    if(status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.CANCEL".equals(s);
                return;
            }
        }
    }

    /**
     * CANCEL is handled here on the calling thread, because onHandleIntent runs queued intents one
     * at a time and would reach it only after the current work. The flags make the running load or
     * expand stop early.
     */
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null && "com.tordenor.nct127chainmvsong.Audio314260.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = com.tordenor.nct127chainmvsong.Playlist.PlaylistFile.TaskState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    private static volatile Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile com.tordenor.nct127chainmvsong.Playlist.PlaylistExpander playlistExpander;
    private volatile com.tordenor.nct127chainmvsong.Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status;

}
