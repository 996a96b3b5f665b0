/*
 * Turns a caller-supplied list of AudioModels into a new playlist on a background thread started
 * by the constructor. Each track path is prefixed with the value stored under the linkUrl key,
 * whose name ends in a space. A second loop parses a JSON object for the Utils.IBTISSAM array and
 * builds entries from it, reusing paths from the caller's list by position. Results and failures
 * both reach the listener through runOnUiThread, with the failure first.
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

/**
 * Same flow as AssetReader11, but track paths are prefixed with getLinkTwo().
 */
public class AssetReader22 {

    protected String TAG = "AssetReader22";

    /**
     * Output list, written only on the worker thread and passed to the listener by reference after
     * the loops end.
     */
    private final List<AudioModels> playList = new ArrayList<>();

    protected OnAssetReaderListener onAssetReaderListener;

    protected Activity activity;

    /**
     * Read-only input that must not be null. The second loop also indexes it by the JSON position.
     */
    private final List<AudioModels> newPlayList;
    private ApplicationPrefs applicationPrefs;

    public AssetReader22(Activity activity, List<AudioModels> newPlayList) {
        this.activity = activity;
        this.newPlayList = newPlayList;
        applicationPrefs = new ApplicationPrefs(activity.getApplicationContext());
        threadAssetData();
    }

    private void threadAssetData() {
        Thread readOfflineData = new Thread(() -> {
            readOfflineData();
            // Still posted after a caught failure, so the listener may get onListFailed and then a
            // partial list.
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onAssetsHandleListener(playList);
                }
            });
        });
        readOfflineData.start();
    }

    protected void readOfflineData() {
        try {

            // Copies each given entry with its path prefixed by getLinkTwo() and marks it with a
            // true flag. With no stored value the prefix is "0".
            if (!newPlayList.isEmpty()){
                for (int i = 0; i < newPlayList.size(); i++) {
                    String trackName = newPlayList.get(i).getTrackName();
                    String trackName1 = newPlayList.get(i).getTrackName1();
                    String trackName2 =newPlayList.get(i).getTrackName2();
                    String trackName3 =newPlayList.get(i).getTrackName3();
                    String trackName4 =newPlayList.get(i).getTrackName4();
                    String trackPath =newPlayList.get(i).getTrackPath();
                    // For example, a stored link "P" and path "b.mp3" give "Pb.mp3". The prefix is
                    // read from preferences again for each entry.
                    trackPath = applicationPrefs.getLinkTwo() + trackPath;
                    boolean trackLocked =newPlayList.get(i).isLocked();
                    // trackName4 goes in unchanged, not prefixed with Utils.AndroidAssets, and the
                    // last flag is true.
                    playList.add(new AudioModels(trackName,trackName1,trackName2,trackName3,trackName4,trackPath,trackLocked,true));
                }
            }

            String jsonFile = new String();
            JSONObject jsonObject = new JSONObject(jsonFile);
            JSONArray jsonArray = jsonObject.getJSONArray(Utils.IBTISSAM);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject songDetail = jsonArray.getJSONObject(i);
                String trackName = songDetail.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = songDetail.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = songDetail.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = songDetail.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 =  songDetail.getString(Utils.JSON_AUDIO_NAME4);
                String trackArt = Utils.AndroidAssets +trackName4;
                // Index i must exist in newPlayList. Otherwise IndexOutOfBoundsException ends the
                // loop and is reported as a failure.
                String trackPath = newPlayList.get(i).getTrackPath();
                trackPath = applicationPrefs.getLinkTwo() + trackPath;
                boolean trackLocked = songDetail.getBoolean(Utils.JSON_AUDIO_LOCKED);
                // Art here is asset-relative and the last flag is false.
                AudioModels audioModels = new AudioModels(trackName,trackName1,trackName2,trackName3,trackArt, trackPath,trackLocked,false);
                playList.add(audioModels);
            }

        } catch (JSONException | IndexOutOfBoundsException e) {
            // The listener is read on the UI thread, like the success callback's, so one set just
            // after the constructor is seen even when the read fails first.
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onListFailed(e.getMessage());
                }
            });
        }
    }


    public void setOnAssetsHandleListener(OnAssetReaderListener onAssetReaderListener) {
        this.onAssetReaderListener = onAssetReaderListener;
    }

}
