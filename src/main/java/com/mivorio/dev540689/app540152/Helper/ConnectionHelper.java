/*
 * Loads an app configuration in JSON, either downloaded from the constructor's link or read from a
 * bundled asset, and spreads it into ad and link settings in ApplicationPrefs, three audio
 * playlists and a list of promoted apps. A non-null link sends control through doInBackgroundTask
 * on a worker thread and then readOnlineData on the UI thread; a result that does not parse falls
 * back to the asset path, which parses on a worker thread and reports on the UI thread. A download
 * that succeeds is cached in app-private storage and reused when offline or when the server
 * answers with another status. An AppRedirect flag in the download can instead open
 * UpdateActivity. Results go to one OnConnectionListener, which must be set before the posted
 * callbacks run.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.mivorio.dev540689.app540152.Activities.UpdateActivity;
import com.mivorio.dev540689.app540152.Interfaces.OnConnectionListener;
import com.mivorio.dev540689.app540152.Models.AppsModels;
import com.mivorio.dev540689.app540152.Models.AudioModels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHelper {
    protected String TAG = "ConnectionHelper";
    /**
     * Name of the cache in the app's files directory; doInBackgroundTask checks it by path and
     * writeJsonToFile creates it with openFileOutput, which resolves to the same place.
     */
    private final String cacheFileName = "ConnectionHelper.json";
    /**
     * The three playlists and appsList are filled by whichever parse runs and handed to the
     * listener by reference; both parsers only append, so they are cleared before a fallback
     * parse.
     */
    private final List<AudioModels> onlinePlaylist = new ArrayList<>();
    private final List<AudioModels> onlinePlaylist1 = new ArrayList<>();
    private final List<AudioModels> onlinePlaylist2 = new ArrayList<>();
    private final List<AppsModels> appsList = new ArrayList<>();
    protected Activity activity;
    protected InputStream inputStream;
    /**
     * Holds the last asset text read by jsonFile.
     */
    protected String reading;
    /**
     * Download address; a null value selects the asset-only path in the constructor.
     */
    protected String link;
    private OnConnectionListener onConnectionListener;
    private URL url;
    private final ApplicationPrefs prefs;

    public ConnectionHelper(Activity activity, String weblink) {
        this.activity = activity;
        link = weblink;
        prefs = new ApplicationPrefs(activity.getApplicationContext());
        // Only null picks the asset path; any other value goes through the network path first and
        // reaches the asset only through the fallback.
        if (weblink != null) {
            setThreadOn();
        } else {
            setThreadOff();
        }
    }

    /**
     * Parses the bundled asset off the UI thread and reports success on the UI thread; if parsing
     * fails, readOfflineData reports the failure there instead.
     */
    private void setThreadOff() {
        new Thread(() -> {
            // The asset read and its parse both run on this worker thread; only the result is
            // posted.
            String error = readOfflineData(jsonFile());
            activity.runOnUiThread(() -> {
                // readOfflineData returns an empty message only after every section has parsed; on
                // failure it has already posted onConnectionFailed, so success is withheld.
                if (onConnectionListener != null && "".equals(error)) {
                    onConnectionListener.onConnectionSuccessful(onlinePlaylist, onlinePlaylist1, onlinePlaylist2, appsList);
                }
            });
        }).start();
    }

    private void setThreadOn() {
        new Thread(() -> {
            // The download or cache read runs here, but the returned text is parsed on the UI
            // thread, so the prefs writes and listener calls in readOnlineData happen there.
            String jsonString = doInBackgroundTask();
            activity.runOnUiThread(() -> readOnlineData(jsonString));
        }).start();
    }

    /**
     * Returns the exception message on failure. Nothing is rolled back, so prefs set and entries
     * appended before the failing key stay in place.
     */
    protected String readOfflineData(String jsonRead) {
        try {
            JSONObject jsonObject = new JSONObject(jsonRead);

            // Unlike readOnlineData, this path has no AppRedirect check and goes straight to the
            // ad settings; a missing AdsController object or field fails the whole parse before
            // any list is filled.
            JSONObject adsController = jsonObject.getJSONObject("AdsController");

            prefs.setBannerNetwork(adsController.getString("BannerNetwork"));
            prefs.setInterstitialNetwork(adsController.getString("InterstitialNetwork"));
            prefs.setNativeNetwork(adsController.getString("NativeNetwork"));
            prefs.setRewardNetwork(adsController.getString("InterstitialNetwork"));
            prefs.setAdInterval(adsController.getInt("IntervalClick"));
            prefs.setAdMobBanner(adsController.getString("AdMob_Banner"));
            prefs.setAdMobInterstitial(adsController.getString("AdMob_InterstitialAd"));
            prefs.setAdMobNative(adsController.getString("AdMob_Native"));
            prefs.setAdMobReward(adsController.getString("AdMob_RewardAd"));

            prefs.setFacebookBanner(adsController.getString("Facebook_Banner"));
            prefs.setFacebookInterstitial(adsController.getString("Facebook_InterstitialAd"));
            prefs.setFacebookNative(adsController.getString("Facebook_Native"));
            prefs.setFacebookReward(adsController.getString("Facebook_RewardAd"));

            prefs.setApplovinBanner(adsController.getString("Applovin_Banner"));
            prefs.setApplovinInterstitial(adsController.getString("Applovin_InterstitialAd"));
            prefs.setApplovinNative(adsController.getString("Applovin_Native"));
            prefs.setApplovinReward(adsController.getString("Applovin_RewardAd"));

            prefs.setWebUrl(adsController.getString("webUrl"));

            prefs.setLinkOne(adsController.getString("OurAnOne"));
            prefs.setLinkTwo(adsController.getString("OurAnTwe"));
            // This value is the prefix that AssetReader33 prepends to each track path.
            prefs.setLinkThree(adsController.getString("OurAnTri"));

            // The three track arrays share one schema. The asset prefix plus trackName4 becomes
            // the model's trackName4, and the JSON track field is passed as its track path.
            JSONArray jsonArray = jsonObject.getJSONArray(Utils.JSON_PLAY_LIST);
            for (int index1 = 0; index1 < jsonArray.length(); index1++) {
                JSONObject object = jsonArray.getJSONObject(index1);
                String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                String trackArt = Utils.AndroidAssets + trackName4;
                String path = object.getString(Utils.JSON_AUDIO_TRACK);
                boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                onlinePlaylist.add(audioModels);
            }

            JSONArray listArray = jsonObject.getJSONArray(Utils.IBTISSAM);
            for (int index1 = 0; index1 < listArray.length(); index1++) {
                JSONObject object = listArray.getJSONObject(index1);
                String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                String trackArt = Utils.AndroidAssets + trackName4;
                String path = object.getString(Utils.JSON_AUDIO_TRACK);
                boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                onlinePlaylist1.add(audioModels);
            }

            JSONArray jsonArray1 = jsonObject.getJSONArray(Utils.JSON_PLAY_QURAN);
            for (int index1 = 0; index1 < jsonArray1.length(); index1++) {
                JSONObject object = jsonArray1.getJSONObject(index1);
                String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                String trackArt = Utils.AndroidAssets + trackName4;
                String path = object.getString(Utils.JSON_AUDIO_TRACK);
                boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                onlinePlaylist2.add(audioModels);
            }

            // Each promoted app gets a fresh random rating from generateRating, so the shown
            // ratings change every time the configuration is parsed.
            JSONArray jsonArray2 = jsonObject.getJSONArray("AppsPromote");
            for (int index2 = 0; index2 < jsonArray2.length(); index2++) {
                JSONObject jsonObject1 = jsonArray2.getJSONObject(index2);
                String appName = jsonObject1.getString("name");
                String appImage = jsonObject1.getString("icon");
                String appPackage = jsonObject1.getString("packageName");
                String appLink = jsonObject1.getString("download");

                // AppsModels takes the download link before the package name, the reverse of the
                // order in which the fields are read.
                AppsModels appsModels = new AppsModels(appName, appImage, appLink, appPackage, generateRating());
                appsList.add(appsModels);
            }

        } catch (JSONException e) {
            // Posted to the UI thread because this method runs on the worker thread started by
            // setThreadOff.
            activity.runOnUiThread(() -> {
                if (onConnectionListener != null) {
                    onConnectionListener.onConnectionFailed(e.getMessage());
                }
            });
            // Returning the message makes setThreadOff skip its success callback.
            return e.getMessage();
        }
        return "";
    }

    /**
     * Runs on the UI thread. Any JSONException, from a missing key, a wrong type or text that is
     * not a JSON object, such as an error string from doInBackgroundTask, sends control to the
     * asset fallback.
     */
    protected void readOnlineData(String jsonRead) {
        try {
            JSONObject jsonObject = new JSONObject(jsonRead);

            JSONObject updateJSON = jsonObject.getJSONObject("AppRedirect");
            boolean redirect = updateJSON.getBoolean("status");
            String redirectLink = updateJSON.getString("redirect_link");

            // Stored before the branch, so the deep link is saved whether or not a redirect
            // follows.
            prefs.setDeepLink(redirectLink);

            if (redirect)
            {
                // With status true the app moves to UpdateActivity and this activity finishes; no
                // listener callback fires, and this call leaves the ad settings and lists
                // untouched.
                Intent intent = new Intent(activity, UpdateActivity.class);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // Same keys as readOfflineData, but here the promoted apps are parsed before the
                // playlists.
                JSONObject adsController = jsonObject.getJSONObject("AdsController");

                prefs.setBannerNetwork(adsController.getString("BannerNetwork"));
                prefs.setInterstitialNetwork(adsController.getString("InterstitialNetwork"));
                prefs.setNativeNetwork(adsController.getString("NativeNetwork"));
                prefs.setRewardNetwork(adsController.getString("InterstitialNetwork"));
                prefs.setAdInterval(adsController.getInt("IntervalClick"));
                prefs.setAdMobBanner(adsController.getString("AdMob_Banner"));
                prefs.setAdMobInterstitial(adsController.getString("AdMob_InterstitialAd"));
                prefs.setAdMobNative(adsController.getString("AdMob_Native"));
                prefs.setAdMobReward(adsController.getString("AdMob_RewardAd"));

                prefs.setFacebookBanner(adsController.getString("Facebook_Banner"));
                prefs.setFacebookInterstitial(adsController.getString("Facebook_InterstitialAd"));
                prefs.setFacebookNative(adsController.getString("Facebook_Native"));
                prefs.setFacebookReward(adsController.getString("Facebook_RewardAd"));

                prefs.setApplovinBanner(adsController.getString("Applovin_Banner"));
                prefs.setApplovinInterstitial(adsController.getString("Applovin_InterstitialAd"));
                prefs.setApplovinNative(adsController.getString("Applovin_Native"));
                prefs.setApplovinReward(adsController.getString("Applovin_RewardAd"));

                prefs.setWebUrl(adsController.getString("webUrl"));

                prefs.setLinkOne(adsController.getString("OurAnOne"));
                prefs.setLinkTwo(adsController.getString("OurAnTwe"));
                prefs.setLinkThree(adsController.getString("OurAnTri"));

                JSONArray jsonArray2 = jsonObject.getJSONArray("AppsPromote");
                for (int index2 = 0; index2 < jsonArray2.length(); index2++) {
                    JSONObject jsonObject1 = jsonArray2.getJSONObject(index2);
                    String appName = jsonObject1.getString("name");
                    String appImage = jsonObject1.getString("icon");
                    String appPackage = jsonObject1.getString("packageName");
                    String appLink = jsonObject1.getString("download");

                    AppsModels appsModels = new AppsModels(appName, appImage, appLink, appPackage, generateRating());
                    appsList.add(appsModels);
                }

                JSONArray jsonArray = jsonObject.getJSONArray(Utils.JSON_PLAY_LIST);
                for (int index1 = 0; index1 < jsonArray.length(); index1++) {
                    JSONObject object = jsonArray.getJSONObject(index1);
                    String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                    String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                    String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                    String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                    String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                    String trackArt = Utils.AndroidAssets + trackName4;
                    String path = object.getString(Utils.JSON_AUDIO_TRACK);
                    boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                    AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                    onlinePlaylist.add(audioModels);
                }

                JSONArray listArray = jsonObject.getJSONArray(Utils.IBTISSAM);
                for (int index1 = 0; index1 < listArray.length(); index1++) {
                    JSONObject object = listArray.getJSONObject(index1);
                    String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                    String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                    String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                    String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                    String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                    String trackArt = Utils.AndroidAssets + trackName4;
                    String path = object.getString(Utils.JSON_AUDIO_TRACK);
                    boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                    AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                    onlinePlaylist1.add(audioModels);
                }

                JSONArray jsonArray1 = jsonObject.getJSONArray(Utils.JSON_PLAY_QURAN);
                for (int index1 = 0; index1 < jsonArray1.length(); index1++) {
                    JSONObject object = jsonArray1.getJSONObject(index1);
                    String trackName = object.getString(Utils.JSON_AUDIO_NAME);
                    String trackName1 = object.getString(Utils.JSON_AUDIO_NAME1);
                    String trackName2 = object.getString(Utils.JSON_AUDIO_NAME2);
                    String trackName3 = object.getString(Utils.JSON_AUDIO_NAME3);
                    String trackName4 = object.getString(Utils.JSON_AUDIO_NAME4);
                    String trackArt = Utils.AndroidAssets + trackName4;
                    String path = object.getString(Utils.JSON_AUDIO_TRACK);
                    boolean locked = object.getBoolean(Utils.JSON_AUDIO_LOCKED);

                    AudioModels audioModels = new AudioModels(trackName, trackName1, trackName2, trackName3, trackArt, path, locked, true);
                    onlinePlaylist2.add(audioModels);
                }

                // Success is reported only when Utils.packageChecker returns true; otherwise
                // neither success nor failure is sent.
                if (Utils.packageChecker(activity)) {
                    if (onConnectionListener != null) {
                        onConnectionListener.onConnectionSuccessful(onlinePlaylist, onlinePlaylist1, onlinePlaylist2, appsList);
                    }
                }
            }
        } catch (JSONException e) {
            // The fallback reads the bundled asset, not the cached download, into emptied lists.
            onlinePlaylist.clear();
            onlinePlaylist1.clear();
            onlinePlaylist2.clear();
            appsList.clear();
            // The lists are cleared because readOfflineData appends; without this, entries from
            // the failed online parse would sit ahead of the asset entries. Prefs written before
            // the failure keep their values until the asset parse overwrites them.
            setThreadOff();
        }
    }

    // Downloads the config; falls back to the cached copy when offline or the server does not answer 200
    private String doInBackgroundTask() {
        // Built from getFilesDir, the directory openFileOutput writes to, so this finds the file
        // that writeJsonToFile saves.
        File checkForFile = new File(activity.getFilesDir().getPath() + "/" + cacheFileName);
        // Only a cellular or Wi-Fi transport counts as online; otherwise the cache is the only
        // source.
        if (checkConnection()) {
            try {
                url = new URL(link);
            } catch (MalformedURLException ignored) {
            }

            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // In milliseconds: up to 10 s to connect and 15 s between reads; a timeout
                // surfaces as an IOException in the block below.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
            } catch (IOException e) {
                // Error text is returned in place of JSON; it is not a JSON object, so the parse
                // in readOnlineData fails and falls back to the bundled asset.
                return e.toString();
            }

            try {
                int response = connection.getResponseCode();
                // Only a 200 body is written to the cache; the cached copy is read with
                // writeTheJson false, so it is not rewritten.
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    return buffToString(new InputStreamReader(inputStream), true);
                } else {
                    if (!checkForFile.exists()) {
                        return "";
                    } else {
                        return buffToString(new FileReader(checkForFile), false);
                    }
                }
            } catch (IOException e) {
                return e.toString();
            } finally {
                // buffToString has read the whole body before returning, so disconnecting here
                // cannot cut the response short.
                connection.disconnect();
            }

        } else {
            if (checkForFile.exists()) {
                try {
                    return buffToString(new FileReader(checkForFile), false);
                } catch (FileNotFoundException e) {
                    // If the file vanishes between exists() and opening, the trace is printed and
                    // the method ends with empty text.
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * readLine strips line terminators, so the result is the lines joined with no separator. When
     * writeTheJson is true the text is cached before any parse, so a 200 body that is not valid
     * JSON still replaces the earlier cache. A read error returns the exception text instead.
     */
    private String buffToString(Reader streamReader, boolean writeTheJson) {
        try {
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            String newLine;
            StringBuilder newText = new StringBuilder();
            while ((newLine = bufferedReader.readLine()) != null) {
                newText.append(newLine);
            }
            if (writeTheJson) {
                writeJsonToFile(newText.toString());
            }

            return newText.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    private void writeJsonToFile(String json) {
        try {
            // MODE_PRIVATE replaces any existing file, so the cache holds only the latest 200
            // body; a write error is printed and ignored, and the downloaded text is still
            // returned for parsing.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.openFileOutput(cacheFileName, Activity.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and reads once, decoding as UTF-8; it also stores the
     * stream and text in fields, and returns null when the asset cannot be opened or read.
     */
    protected String jsonFile() {
        try {
            inputStream = activity.getAssets().open(Utils.FILE_OFFLINE);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            reading = new String(buffer, StandardCharsets.UTF_8);
            return reading;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the active network reports a cellular or Wi-Fi transport; a missing
     * ConnectivityManager or missing capabilities gives false, and any other transport also counts
     * as offline.
     */
    private boolean checkConnection() {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            @SuppressLint("MissingPermission")
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Picks one of seven fixed values with equal chance; nextInt(7) yields 0 to 6, so the index
     * always fits the array, and for example index 2 gives 4.5. The 4f fallback is reached only if
     * an exception is thrown.
     */
    private float generateRating() {
        try {
            Random random = new Random();
            int index = random.nextInt(7);
            float[] arrayRating = {4f, 4.3f, 4.5f, 4.7f, 4.8f, 4.9f, 5f};
            return arrayRating[index];
        } catch (Exception ignored){}
        return 4f;
    }

    /**
     * Every callback path checks for null, so until this is set the results are silently dropped;
     * set it before the posted callbacks run.
     */
    public void setOnConnectionListener(OnConnectionListener onConnectionListener) {
        this.onConnectionListener = onConnectionListener;
    }

    private void setLog(String message) {
        Log.d(TAG, message);
    }
}
