/*
 * Immutable favourite-track record holding five name strings and a path, plus a key built once in
 * the constructor from the first name and the path.
 */
package com.mivorio.dev540689.app540152.Models;

public class AudioFavourite {
    private final String trackName;
    private final String trackName1;
    private final String trackName2;
    private final String trackName3;
    private final String trackName4;
    private final String trackPath;
    private final String  favourite;
    public AudioFavourite(String trackName,String trackName1,String trackName2, String trackName3, String trackName4 , String trackPath) {
        this.trackName = trackName;
        this.trackName1 = trackName1;
        this.trackName2 = trackName2;
        this.trackName3 = trackName3;
        this.trackName4 = trackName4;
        this.trackPath = trackPath;
        // The key is plain concatenation with no separator, so name "A" and path "/a.mp3" give
        // "A/a.mp3", and a null part appears as the text "null".
        this.favourite = trackName + trackPath;
    }

    public String getTrackName() {
        return trackName;
    }
    public String getTrackName1() {
        return trackName1;
    }
    public String getTrackName2() {
        return trackName2;
    }
    public String getTrackName3() {
        return trackName3;
    }
    public String getTrackName4() {
        return trackName4;
    }
    public String getTrackPath() {
        return trackPath;
    }
    public String getAllFavourite() {
        return this.favourite;
    }


}
