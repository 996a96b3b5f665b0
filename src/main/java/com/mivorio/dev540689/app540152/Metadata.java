package com.mivorio.dev540689.app540152;

/** The tags read from an audio file; an empty string for each tag the file lacks. */
final class Metadata {
    private static final Metadata EMPTY = new Metadata(null, null, null, null);

    private final String trackNumber;
    private final String artist;
    private final String album;
    private final String year;

    Metadata(String trackNumber, String artist, String album, String year) {
        this.trackNumber = trackNumber == null ? "" : trackNumber;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /** The one instance that stands for "no tags"; callers compare it by reference. */
    static Metadata empty() {
        return EMPTY;
    }

    String getTrackNumber() {
        return trackNumber;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
