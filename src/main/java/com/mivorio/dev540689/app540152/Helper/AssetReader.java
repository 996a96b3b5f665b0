/*
 * Reads the bundled offline playlist file from assets on a background thread started by the
 * constructor. It turns each element of the file's play-list array into an AudioModels and posts
 * the list to the listener on the UI thread. Art names and non-http track paths get the
 * Utils.AndroidAssets prefix. The listener is only read when the posted callback runs, so setting
 * it on the UI thread right after construction is enough for it to be notified.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.app.Activity;
import android.util.Log;

import com.mivorio.dev540689.app540152.Interfaces.OnAssetReaderListener;
import com.mivorio.dev540689.app540152.Models.AudioModels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetReader {

    protected String TAG = "AssetReader";

    /**
     * Filled on the worker thread only, then handed to the listener by reference.
     */
    private final List<AudioModels> playList = new ArrayList<>();

    protected OnAssetReaderListener onAssetReaderListener;

    protected Activity activity;

    protected InputStream inputStream;

    protected String reading;

    private ApplicationPrefs applicationPrefs;

    public AssetReader(Activity activity) {
        this.activity = activity;
        applicationPrefs = new ApplicationPrefs(activity.getApplicationContext());
        threadAssetData();
    }

    private void threadAssetData() {
        Thread readOfflineData = new Thread(() -> {
            readOfflineData(jsonFile());
            // Posted even when parsing failed, so on an error the listener receives onListFailed
            // first and then onAssetsHandleListener with the entries added before the error.
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onAssetsHandleListener(playList);
                }
            });
        });
        readOfflineData.start();
    }

    /**
     * Any missing key or wrong type aborts the whole loop, leaving only the entries parsed so far.
     * This failure callback is posted to the UI thread.
     */
    protected void readOfflineData(String t) {
        try {
            JSONObject jsonObject = new JSONObject(t);
            JSONArray jsonArray = jsonObject.getJSONArray(Utils.JSON_PLAY_LIST);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject songDetail = jsonArray.getJSONObject(i);
                String trackName = songDetail.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = songDetail.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = songDetail.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = songDetail.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 =  songDetail.getString(Utils.JSON_AUDIO_NAME4);
                // Art is always asset-relative. For example, "cover.png" becomes
                // Utils.AndroidAssets + "cover.png".
                String trackArt = Utils.AndroidAssets +trackName4;
                String trackPath = songDetail.getString(Utils.JSON_AUDIO_TRACK);
                // Any path starting with http, including https, is kept as a remote URL. Otherwise
                // "song.mp3" becomes Utils.AndroidAssets + "song.mp3".
                if (!trackPath.startsWith("http")){
                   trackPath =  Utils.AndroidAssets + trackPath;
                }
                boolean trackLocked = songDetail.getBoolean(Utils.JSON_AUDIO_LOCKED);
                // The last argument is false for entries read from the asset file.
                AudioModels audioModels = new AudioModels(trackName,trackName1,trackName2,trackName3,trackArt, trackPath,trackLocked,false);
                playList.add(audioModels);
            }

        } catch (JSONException e) {
            // The listener is read on the UI thread, like the success callback's, so one set just
            // after the constructor is seen even when the read fails first.
            activity.runOnUiThread(() -> {
                if (onAssetReaderListener != null) {
                    onAssetReaderListener.onListFailed(e.getMessage());
                }
            });
        }
    }

    protected String jsonFile() {
        try {
            // Reads the whole asset named Utils.FILE_OFFLINE into memory. On IOException the trace
            // is printed and null is returned.
            inputStream = activity.getAssets().open(Utils.FILE_OFFLINE);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            reading = new String(buffer, StandardCharsets.UTF_8);
            return reading;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void setOnAssetsHandleListener(OnAssetReaderListener onAssetReaderListener) {
        this.onAssetReaderListener = onAssetReaderListener;
    }

    private void setLog(String s) {
        Log.d(TAG, s);
    }
}
