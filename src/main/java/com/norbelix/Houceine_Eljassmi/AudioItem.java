package com.norbelix.Houceine_Eljassmi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is and what it is called. Saved state and intents
 * carry it, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the words of the AudioNNNNNN_track_types arrays. A podcast
     * feed is expanded into FILE items, one per episode, so no item keeps the PODCAST kind.
     */
    public enum Source {
        ASSET("asset"), FILE("file"), STREAM("stream"), PODCAST("podcast");

        private final String word;

        Source(String word) {
            this.word = word;
        }

        boolean isLive() {
            return this == STREAM;
        }

        /**
         * Unknown words are taken as plain files, which are played by their URI.
         */
        static Source fromWord(String word) {
            for (Source source : values()) {
                if (source.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return source;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    final String uri;
    final String title;
    final String description;
    final Source source;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The item that stands for no track: it is the same track as no real item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for an item that plays from a remote source rather than from the app itself.
     */
    boolean hasSource() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * True when the URI is a web address worth sharing with the track.
     */
    boolean hasUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
    }

    static boolean same(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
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
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
