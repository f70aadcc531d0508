package com.mivorio.dev137436.app228491;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a live stream, an asset of the app (its uri is relative to the
 * playlist's folder in assets/) or a remote file.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. NONE is the empty item's.
     */
    public enum Source {
        NONE, LIVE, ASSET, REMOTE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    /**
     * An item with no track, for "nothing playing".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.NONE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for tracks fetched over the network (streams and remote files), whose uri means
     * something outside the app.
     */
    public boolean showsUri() {
        return source == Source.LIVE || source == Source.REMOTE;
    }

    /**
     * True when the uri can be fetched over HTTP.
     */
    public boolean isDownloadable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same source and uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    /**
     * isSameAs for two items that may be null; two nulls are the same.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameAs(other) && Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
