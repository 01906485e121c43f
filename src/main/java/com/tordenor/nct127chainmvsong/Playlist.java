package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen, its current index, and the modes that choose the next track. Bundled
 * files sit in the assets under folderPath. The resource arrays give each track its file, title,
 * description and type ("asset", "remote" or "stream").
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC takes the folder from the id: the part before its last '/'. */
    public enum FolderMode { AUTOMATIC, NONE }

    /** MANUAL is the next button; COMPLETED is a track that played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists, so each shuffle continues one random sequence until reset replaces
     * it.
     */
    private static Random random = new Random();
    /** Set by a Builder; the expander reads bundled files through its assets. */
    private static Context appContext;

    public String id;
    public String name;
    public String folderPath;
    public String description;
    public String artwork;
    public String category;
    public String source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items;
    /**
     * -1 means no current track; advance then starts at the first track of the play order.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: order[position] is an item index. */
    private int[] order;

    Playlist(String id, String name, String folderPath, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.folderPath = folderPath;
        // The list is copied here, so later changes to the caller's list do not reach the
        // playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /** Starts a fresh random sequence for the next shuffles. */
    public static void reset()
    {
        random = new Random();
    }

    /** Whether the resources name any audio file (bundled or remote), so they can be expanded. */
    public static boolean hasAudioFiles(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            // The types array must be at least as long as files. A type that is not a Source name
            // throws IllegalArgumentException. Live sources have no file to expand, so they never
            // count.
            if (!sourceOf(types[i]).isLive() && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isPlayable(int index)
    {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri finds nothing and gives -1.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE) and returns its index.
     * A completed track stays current with ONE_TRACK. Past the last track the order wraps, except
     * that a completed track with repeat OFF returns -1 and keeps the index.
     */
    public int advance(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0)
            return -1;
        // ONE_TRACK holds only on completion; the next button still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // positionOf gives -1 for no current track, so this starts at position 0. Example,
        // sequential with 3 items: current 2 gives position 3. That returns -1 on COMPLETED with
        // OFF or ONE_TRACK, and wraps to index 0 otherwise.
        int position = positionOf(currentIndex) + 1;
        if (position >= count)
        {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last, and returns its index. */
    public int rewind()
    {
        int count = items.size();
        if (count == 0)
            return -1;
        // From position 0, or from no current track (-1 - 1 = -2), this wraps to the last
        // position. Repeat modes do not apply here.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
        return currentIndex;
    }

    /** Makes a new shuffled play order that starts with the current track. */
    public void shuffle()
    {
        int count = items.size();
        // Inside-out Fisher-Yates: a random permutation of 0..count-1 that needs no prefilled
        // array. When j == i, order[i] is simply set to i.
        order = new int[count];
        for (int i = 0; i < count; i++)
        {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Swaps the current index to position 0, so shuffled play goes on from the current track.
        // With no current track nothing matches and the order stays as drawn.
        for (int i = 0; i < count; i++)
        {
            if (order[i] == currentIndex)
            {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int positionOf(int index)
    {
        if (!isValidIndex(index))
            return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        // The order is built on first use in SHUFFLE, and again if its length no longer fits the
        // items.
        if (order == null || order.length != items.size())
            shuffle();
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int indexAt(int position)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        if (order == null || order.length != items.size())
            shuffle();
        // position must be in 0..size()-1; advance and rewind only pass values in that range.
        return order[position];
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other)
    {
        // A null id is never the same, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            // Order counts: the same tracks in another order do not match.
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same playlist with the same tracks at the same current index. */
    public boolean isEqual(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    private static AudioItem.Source sourceOf(String type)
    {
        // Type names are case-insensitive. An unknown name throws IllegalArgumentException and a
        // null one throws NullPointerException.
        return AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT));
    }

    private static String folderOf(FolderMode mode, String id)
    {
        // Example: "a/b/c" gives "a/b". "/c" (slash at 0), "c" and a null id give "", as does
        // FolderMode.NONE.
        int slash = (id != null ? id.lastIndexOf('/') : -1);
        return (mode == FolderMode.AUTOMATIC && slash > 0) ? id.substring(0, slash) : "";
    }

    private static ArrayList<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        ArrayList<AudioItem> list = new ArrayList<AudioItem>();
        // The arrays are parallel: titles, descriptions and types need at least files.length
        // entries.
        for (int i = 0; i < files.length; i++)
            list.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
        return list;
    }

    /** Builds a playlist at once from the resource arrays, without reading any tags. */
    public static class Builder
    {
        public String id;
        public FolderMode folderMode = FolderMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owner activity's class name; it names the playlist. */
        public String ownerName;
        private ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context)
        {
            // Kept in a static field for PlaylistExpander.readTags. A Builder must have been made
            // before an ASSET item's tags are read.
            appContext = context.getApplicationContext();
        }

        public Builder setResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId)
        {
            Resources resources = context.getResources();
            items = itemsOf(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        public Playlist build()
        {
            // The default FolderMode.NONE gives an empty folder path.
            Playlist playlist = new Playlist(id, ownerName, folderOf(folderMode, id), items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written. open reads the
     * file and its time; readPlaylist then gives the playlist. A manager may set state to
     * CANCELLED from another thread.
     */
    public static class PlaylistFile
    {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen here.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == TaskState.PENDING;
        }

        public boolean isRunning()
        {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == TaskState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == TaskState.FAILED;
        }

        private void setState(TaskState next)
        {
            // CANCELLED is final: no later step overwrites it.
            if (state != TaskState.CANCELLED)
                state = next;
        }

        /** A missing file throws FileNotFoundException; an unreadable one leaves the task FAILED. */
        public void open(Context context, String name) throws IOException
        {
            setState(TaskState.RUNNING);
            String text;
            // A missing file throws FileNotFoundException, an IOException, which is rethrown
            // below.
            try (InputStream in = context.openFileInput(name))
            {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                setState(TaskState.FAILED);
                throw e;
            }
            try
            {
                json = new JSONObject(text);
                // A file without a numeric "timestamp" ends FAILED rather than throwing; callers
                // check hasFailed().
                timestamp = json.getLong("timestamp");
                setState(TaskState.FINISHED);
            }
            catch (JSONException e)
            {
                setState(TaskState.FAILED);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                // Needs an open that got as far as parsing, because json is null before it.
                JSONArray array = json.getJSONArray("items");
                ArrayList<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    // Absent optional fields read back as null. source must be a Source name, as
                    // save writes it.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    list.add(item);
                }
                // A missing folderPath becomes "", as folderOf gives for no folder.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("folderPath", ""), list);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.source = json.optString("source", null);
                return loaded;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its time stamp. */
        public void save(Context context, String name) throws IOException
        {
            setState(TaskState.RUNNING);
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // JSONObject.put with a null value removes the key. Null fields are therefore
                    // absent in the file and read back as null by optString(..., null).
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The stamp is taken at save time, and open reads it back as timestamp.
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folderPath", playlist.folderPath)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("source", playlist.source).put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                setState(TaskState.FINISHED);
            }
            catch (JSONException | IOException e)
            {
                setState(TaskState.FAILED);
                // JSONException is wrapped, so callers handle only IOException.
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }
    }

    /**
     * Builds a playlist's items from the four resource arrays and reads each audio file's tags
     * (artist, album, year). Its bundled files sit under the folder its id names.
     */
    public static class PlaylistExpander
    {
        public String description;
        public String artwork;
        public String category;
        public String source;
        private final String id;
        private final String name;
        /**
         * Volatile, so cancel() from another thread stops the loop in expand.
         */
        private volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;
        private ArrayList<AudioItem> items;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = PlaylistFile.TaskState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFile.TaskState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.TaskState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistFile.TaskState.PENDING;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A cancelled expander never restarts.
            if (isCancelled())
                return this;
            state = PlaylistFile.TaskState.RUNNING;
            items = itemsOf(files, titles, descriptions, types);
            String folder = folderOf(FolderMode.AUTOMATIC, id);
            for (AudioItem item : items)
            {
                // Checked before each file, so a cancel takes effect before the next tag read,
                // which may use the network.
                if (isCancelled())
                    return this;
                // Live streams are never opened for tags.
                if (!item.source.isLive())
                    readTags(item, folder);
            }
            // A cancel during the last read is not overwritten by FINISHED.
            if (!isCancelled())
                state = PlaylistFile.TaskState.FINISHED;
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist toPlaylist()
        {
            // Also null before expand has run.
            if (isCancelled() || items == null)
                return null;
            Playlist playlist = new Playlist(id, name, folderOf(FolderMode.AUTOMATIC, id), items);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            return playlist;
        }

        /** A file whose tags can't be read keeps none. */
        private static void readTags(AudioItem item, String folder)
        {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
            {
                if (item.source == AudioItem.Source.ASSET)
                {
                    try (AssetFileDescriptor fd = appContext.getAssets().openFd(
                            folder.length() > 0 ? folder + "/" + item.uri : item.uri))
                    {
                        // The asset lies inside the package file, so its offset and length mark
                        // where it starts and ends.
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                }
                else
                {
                    retriever.setDataSource(item.uri, new HashMap<String, String>());
                }
                // extractMetadata gives null for a tag the file lacks.
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
            catch (IOException | RuntimeException e)
            {
                // On failure the item keeps the tag fields it had; a new item has them null.
                e.printStackTrace();
            }
        }
    }
}
