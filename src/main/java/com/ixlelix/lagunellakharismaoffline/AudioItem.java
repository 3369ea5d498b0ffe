/*
 * Holds one playlist track: its uri, title, description and type, plus artist, album and year,
 * which the public constructor leaves null. Tracks are compared in two ways. equals and hashCode
 * use uri, title, description and type, while isSameTrack compares only the uri, ignoring case and
 * surrounding spaces. The parcel holds all seven fields in a fixed order, which the private
 * constructor reads back.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable so it can go into a saved state or an intent extra.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a word of the track types array ("asset", "file", "remote", "stream") to a type;
         * anything else is an asset.
         */
        public static Type fromWord(String word) {
            // equalsIgnoreCase returns false for null, so a null or unknown word gives ASSET. For
            // example, "Remote" gives REMOTE_FILE and "mp3" gives ASSET.
            if ("file".equalsIgnoreCase(word)) {
                return FILE;
            }
            if ("remote".equalsIgnoreCase(word)) {
                return REMOTE_FILE;
            }
            if ("stream".equalsIgnoreCase(word)) {
                return LIVE_STREAM;
            }
            return ASSET;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in exactly the order writeToParcel writes; a field out of order shifts every later
     * one.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item with no uri; it matches no track.
     */
    public static AudioItem empty() {
        // The type is ASSET so that type-based checks on this item never see null.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public static String normalizeUri(String uri) {
        // A null uri becomes "", so isSameTrack treats a null uri like an empty one.
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // For example, " song.mp3" and "SONG.MP3" count as the same track here, while equals tells
        // them apart.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only remote files can be downloaded; assets and local files are already on the device,
        // and live streams have no end.
        return type == Type.REMOTE_FILE;
    }

    /**
     * True for a web address someone else could open.
     */
    public boolean isUriShareable() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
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
        // artist, album and year are left out, so filling them in changes neither equality nor the
        // hash.
        return EqualsUtil.equal(uri, other.uri)
                && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type);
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must be non-null here, and it is read back with valueOf, so the enum constant names
        // are part of the parcel format.
        dest.writeString(type.name());
    }
}
