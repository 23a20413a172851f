/*
 * Holds one playlist track's URL, display tags and source, and carries them between components as
 * a Parcelable. Two items count as the same track when URL and title are equal, nulls included,
 * and the other tags are ignored. The parcel holds seven strings in a fixed order, and the creator
 * reads them back in that same order.
 */
package com.bribera.nadadering.arenaofvalor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where the sound comes from; named by the track type words of the track arrays. */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Matches the type word case-insensitively: "live" gives LIVE, "url" gives URL, and
         * anything else, null included, gives ASSET.
         */
        static Source fromType(String type) {
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            return "url".equalsIgnoreCase(type) ? URL : ASSET;
        }
    }

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isLocal() {
        return source == Source.ASSET;
    }

    public boolean isStream() {
        // URL and LIVE both count as streams, so isLocal and isStream always give opposite
        // answers.
        return source != Source.ASSET;
    }

    public boolean isShareable() {
        return isStream();
    }

    /** The same track: the same file and title. */
    public boolean matches(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    /**
     * Null-safe: two nulls count as the same, while a null and a non-null do not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // source.name() needs a non-null source, and the creator reads the name back with
        // Source.valueOf.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor arguments read description and then source straight from the parcel,
            // matching the write order. Artist, album and year were read first, so they are set
            // afterwards.
            AudioItem item = new AudioItem(url, title, in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
