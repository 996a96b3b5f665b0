/*
 * Builds a playlist on a worker thread from a caller-supplied list of audio models, then hands it
 * to a listener on the UI thread. The constructor starts the thread at once, so the listener is
 * read only when each posted callback runs; if it is still null then, that callback is dropped.
 * readOfflineData appends copies with prefixed track paths to playList, then parses further
 * entries from JSON, and reports a JSONException or a bad index through onListFailed. The success
 * callback is posted once readOfflineData returns, so after a failure the listener receives both
 * calls.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.app.Activity;

import com.mivorio.dev540689.app540152.Interfaces.OnAssetReaderListener;
import com.mivorio.dev540689.app540152.Models.AudioModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetReader33 {

    protected Activity activity;
    protected OnAssetReaderListener onAssetReaderListener;
    protected String TAG = "AssetReader33";
    /**
     * Output list, filled only by the worker thread and passed by reference to
     * onAssetsHandleListener; entries appended before a failure stay in it.
     */
    private final List<AudioModels> playList = new ArrayList<>();
    /**
     * Caller's list, kept by reference and only read; each entry is rebuilt as a new model rather
     * than changed in place.
     */
    private final List<AudioModels> newPlayList;
    private ApplicationPrefs applicationPrefs;

    public AssetReader33(Activity activity, List<AudioModels> playList) {
        this.activity = activity;
        this.newPlayList = playList;
        applicationPrefs = new ApplicationPrefs(activity.getApplicationContext());
        // Called last so that every field is assigned before the worker thread reads them.
        threadAssetData();
    }

    private void threadAssetData() {
        new Thread(() -> {
            readOfflineData();
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onAssetsHandleListener(playList);
                }
            });
        }).start();
    }

    protected void readOfflineData() {
        try {
            // An empty input skips the copy loop, but the JSON step below still runs.
            if (!newPlayList.isEmpty()) {
                for (int index1 = 0; index1 < newPlayList.size(); index1++) {
                    String trackName = newPlayList.get(index1).getTrackName();
                    String trackName1 = newPlayList.get(index1).getTrackName1();
                    String trackName2 = newPlayList.get(index1).getTrackName2();
                    String trackName3 = newPlayList.get(index1).getTrackName3();
                    String trackName4 = newPlayList.get(index1).getTrackName4();
                    String path = newPlayList.get(index1).getTrackPath();
                    // The stored track path is only a suffix; the full location is the prefix
                    // saved by setLinkThree plus that suffix. With prefix "p/" and path "a.mp3", the
                    // result is "p/a.mp3".
                    String trackPath = applicationPrefs.getLinkThree() + path;
                    boolean locked = newPlayList.get(index1).isLocked();

                    // The last argument is true for entries copied from the input list and false
                    // for entries built from JSON, which keeps the two sources apart in one list.
                    AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackName4, trackPath, locked, true);
                    playList.add(audioModels);
                }
            }

            String jsonFile = new String();
            JSONObject jsonObject = new JSONObject(jsonFile);
            JSONArray jsonArray = jsonObject.getJSONArray(Utils.IBTISSAM);
            for (int index2 = 0; index2 < jsonArray.length(); index2++) {
                JSONObject object = jsonArray.getJSONObject(index2);
                String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                String trackArt = Utils.AndroidAssets + trackName4;
                String path = newPlayList.get(index2).getTrackPath();
                String trackPath = applicationPrefs.getLinkThree() + path;
                boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, trackPath, locked, false);
                playList.add(audioModels);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            // Posted to the UI thread, like the success callback, where the listener set just
            // after the constructor is seen.
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onListFailed(e.getMessage());
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; a callback goes only to the listener held at the moment it
     * runs on the UI thread.
     */
    public void setOnAssetsHandleListener(OnAssetReaderListener onAssetReaderListener) {
        this.onAssetReaderListener = onAssetReaderListener;
    }
}
