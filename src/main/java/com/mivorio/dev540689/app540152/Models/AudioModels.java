/*
 * Audio list row: either a track with five name strings, a path and locked and new flags, or a row
 * carrying only the hasNative flag. Fields are set only in the constructors and read through
 * getters.
 */
package com.mivorio.dev540689.app540152.Models;

public class AudioModels {
    private String trackName;
    private String trackName1;
    private String trackName2;
    private String trackName3;
    private String trackName4;
    private String trackPath;
    private boolean locked;
    private boolean hasNative;
    private boolean isNewTrack;
    /**
     * Leaves every string null and both locked and isNewTrack false, so callers must check
     * isHasNative before reading track fields.
     */
    public AudioModels(boolean hasNative) {
        this.hasNative = hasNative;
    }
    /**
     * hasNative stays false on rows built by this constructor.
     */
    public AudioModels(String trackName, String trackName1, String trackName2, String trackName3, String trackName4 , String trackPath, boolean locked,boolean isNewTrack) {
        this.trackName = trackName;
        this.trackName1 = trackName1;
        this.trackName2 = trackName2;
        this.trackName3 = trackName3;
        this.trackName4 = trackName4;
        this.trackPath = trackPath;
        this.locked = locked;
        this.isNewTrack = isNewTrack;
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
    public boolean isLocked() {
        return locked;
    }
    public boolean isNewTrack() {
        return isNewTrack;
    }
    public boolean isHasNative() {
        return hasNative;
    }
}
