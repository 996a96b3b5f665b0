package com.mivorio.dev540689.app540152;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a Playlist. url is an asset path relative to the playlist's folder
 * ("audio/a.wav"), a file path, or an http(s) address.
 */
public class AudioItem implements Parcelable {
    String title = "";
    String description = "";
    String url = "";
    String album = "";
    String artist = "";
    String year = "";
    PlayerType playerType = PlayerType.FILE;

    AudioItem() {
    }

    AudioItem(String title, String description, String url, PlayerType playerType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.playerType = playerType;
    }

    static AudioItem createEmpty() {
        return new AudioItem();
    }

    /** An http or https address. */
    boolean hasUrl() {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A file on a server, which the cache can download; a live stream is not. */
    boolean isDownloadable() {
        return hasUrl() && !playerType.isStream();
    }

    /** A path in the app's assets: no scheme and not absolute. */
    boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://") && !url.startsWith("/");
    }

    /** The url without surrounding blanks, its http(s) scheme and a trailing slash. */
    static String normalizeUrl(String url) {
        String result = url == null ? "" : url.trim();
        result = result.replaceFirst("(?i)^https?://", "");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** Both are tracks with the same normalized url, ignoring case. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(url, other.url) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && playerType == other.playerType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, url, album, artist, year, playerType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(playerType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
