package com.brirotec.touba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a clip bundled in the assets (its uri relative to the playlist folder),
 * a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream");

        final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a playlist's track_types array, or null for an unknown name. */
        static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(value != null ? value.trim() : ""))
                    return type;
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    /** The same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && sameText(uri, other.uri) && sameText(title, other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the uri is a network address, one worth sharing. */
    public boolean isRemote() {
        if (uri == null || isAsset())
            return false;
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file, which can be kept offline; live streams and bundled clips can't. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
