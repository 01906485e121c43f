package com.tordenor.nct127chainmvsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled file (an asset under the playlist's folder), a remote file
 * (an http URL) or a live stream. Artist, album and year are filled in when a playlist is
 * expanded.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        ASSET, REMOTE, STREAM;

        public boolean isLive()
        {
            return this == STREAM;
        }
    }

    /**
     * The item empty() returns; callers test for it with ==, so it must stay a single instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared empty item, compared by identity. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** A live stream shows its URI next to its title. */
    public boolean showsUri()
    {
        return source.isLive();
    }

    /** A remote file or a live stream. */
    public boolean isRemote()
    {
        return source != Source.ASSET;
    }

    public boolean isLocalAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Only source, URI and title count, so filling in artist, album, year or description never
     * changes a match. Null never matches.
     */
    public boolean matches(AudioItem other)
    {
        return other != null && source == other.source && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title);
    }

    /**
     * Two nulls are the same track; a null and an item are not.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match createFromParcel read for read: uri, title, description,
        // source, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source is stored by its enum name, so it must not be null.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so these reads follow the written order.
            // valueOf throws if a stored name is no longer a Source constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
