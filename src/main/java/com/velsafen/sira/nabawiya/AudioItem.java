/*
 * Describes one track and never changes after construction: Builder collects the fields and the
 * private constructor copies them, turning a missing type into FILE. There are two kinds of
 * equality. equals and hashCode compare all seven fields, while sameItem compares only normalized
 * uris, ignoring case, and AudioService uses sameItem to tell whether a track is already loaded.
 * Items travel as a Parcelable whose write order and read order must match field for field.
 */
package com.velsafen.sira.nabawiya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Fields are public and final; a Builder makes new ones.
 */
public final class AudioItem implements Parcelable {
    /**
     * Track kinds. R.array.Audio616488_track_types holds these exact names:
     * ASSET, FILE, REMOTE, LIVE_STREAM.
     */
    public enum Type {
        /** bundled in the app's assets, uri relative to the playlist folder */
        ASSET,
        /** a file on the device */
        FILE,
        /** a remote file, which can be downloaded */
        REMOTE,
        /** a remote live stream (e.g. a Shoutcast server) */
        LIVE_STREAM;

        public final boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared item, built with every field null and so with type FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        // No item ever has a null type, so writeToParcel's type.name() always has a value.
        type = builder.type != null ? builder.type : Type.FILE;
    }

    /** The shared item with no uri, for "no item" where callers need a non-null one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public final boolean isAsset() {
        return type == Type.ASSET;
    }

    public final boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /** Only http(s) sources can be fetched by the cache's downloader. */
    public final boolean isDownloadable() {
        String u = normalizeUri(uri).toLowerCase();
        return isRemote() && (u.startsWith("http://") || u.startsWith("https://"));
    }

    /** Trimmed, without a trailing slash, so "http://a/b/" and " http://a/b" compare equal. */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Same track: both null, or uris equal once normalized, ignoring case. */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(
                new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Written by name; CREATOR turns it back with valueOf, which throws for a name that is not
        // a constant.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            // Read in the order writeToParcel wrote, uri through type; reordering either side
            // misreads every field.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
