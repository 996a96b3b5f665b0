/*
 * Shows a playlist of audio tracks and opens the player for the chosen one. onCreate reads the
 * intent flag to pick a source: online tracks cached by ActivitySplash, a fresh ConnectionHelper
 * fetch, or AssetReader. Every successful read stores the tracks in currentPlayList and calls
 * buildingListTracks, which adds native-ad rows and binds AdapterList. A tapped row starts Player
 * behind an interstitial, while a locked row opens a rewarded-video dialog whose earned reward
 * stores the unlock in PrefSettings and rebuilds the list. A failed read shows the failed panel,
 * whose reconnect button retries the same source after 1.5 seconds.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnRewardAdapter;
import com.mivorio.dev540689.app540152.Adapaters.AdapterList;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.AssetReader;
import com.mivorio.dev540689.app540152.Helper.ConnectionHelper;
import com.mivorio.dev540689.app540152.Helper.PrefSettings;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Interfaces.OnAssetReaderListener;
import com.mivorio.dev540689.app540152.Interfaces.OnConnectionListener;
import com.mivorio.dev540689.app540152.Interfaces.OnPlayListListener;
import com.mivorio.dev540689.app540152.Models.AppsModels;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityList extends AppCompatActivity {

    /**
     * Intent extra key: true reads online tracks, false or missing reads the bundled assets.
     */
    public static final String EXTRA_LIST_STATUS = "EXTRA_LIST_STATUS";
    private PrefSettings prefSettings;

    private RecyclerView recyclerView;
    private RelativeLayout recyclerShimmer;
    private List<AudioModels> currentPlayList = new ArrayList<>();
    /**
     * Public and static, so it outlives this activity; it is replaced on every successful online
     * fetch or asset read, but not when the list comes from the splash cache.
     */
    public static List<AudioModels> totalPlayList = new ArrayList<>();

    private AdapterList adapterList;
    private AdManager adManager;

    private boolean isListOnline;
    private LinearLayout failed;
    private RelativeLayout reconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Getting Intent Extra From Main Online
        isListOnline = getIntent().getBooleanExtra(EXTRA_LIST_STATUS, false);

        // Preference Utils
        prefSettings = new PrefSettings(getApplicationContext());

        // Showing Ad
        adManager = new AdManager(this);
        adManager.buildInterstitial();

        // Initialize Lists
        failed = findViewById(R.id.failed);
        reconnect = findViewById(R.id.reconnect);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerShimmer = findViewById(R.id.item_list_shimmer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RelativeLayout back = findViewById(R.id.back);
        back.setOnClickListener(v -> {
            finish();
            Utils.setAnimationViews(v);
        });

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.text_Player);

        // Playing Online Radios Or Locale Audios
        if (isListOnline) {

            // The cached splash list is used as is with no request; only when it is empty is the
            // network read, and only then is a retry wired to reconnect.
            if (ActivitySplash.onlinePlayList.isEmpty()) {
                readOnlineData();
                reconnect.setOnClickListener(v -> {
                    Utils.setAnimationViews(v);
                    recyclerView.setVisibility(View.GONE);
                    recyclerShimmer.setVisibility(View.VISIBLE);
                    failed.setVisibility(View.GONE);
                    // Waits 1500 ms with the shimmer showing before the next request.
                    new Handler().postDelayed(this::readOnlineData, 1500);
                });
            } else {
                currentPlayList.clear();
                currentPlayList = ActivitySplash.onlinePlayList;
                buildingListTracks();
            }

        } else {
            readOfflineData();
            reconnect.setOnClickListener(v -> {
                Utils.setAnimationViews(v);
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.VISIBLE);
                failed.setVisibility(View.GONE);
                new Handler().postDelayed(this::readOfflineData, 1500);
            });
        }
    }

    // Method To Reading Offline Data ( Assets )
    private void readOfflineData() {
        // Shows the shimmer in place of the list and the failed panel while assets load, so a
        // retry starts from the same state.
        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);
        new AssetReader(ActivityList.this)
                .setOnAssetsHandleListener(new OnAssetReaderListener() {
                    @Override
                    public void onAssetsHandleListener(List<AudioModels> audioList) {
                        // A null list leaves the shimmer showing; only onListFailed switches to
                        // the failed panel.
                        if (audioList != null) {
                            totalPlayList = audioList;
                            currentPlayList.clear();
                            currentPlayList = audioList;
                            // Unlike the online path, the list is bound after a 1500 ms delay, so
                            // the shimmer stays visible for at least that long.
                            new Handler().postDelayed(ActivityList.this::buildingListTracks, 1500);
                        }
                    }

                    @Override
                    public void onListFailed(String error) {
                        recyclerView.setVisibility(View.GONE);
                        recyclerShimmer.setVisibility(View.GONE);
                        failed.setVisibility(View.VISIBLE);
                    }
                });
    }

    // Method To Reading Online Data ( JSON LINK )
    private void readOnlineData() {
        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);
        new ConnectionHelper(ActivityList.this, Config.ONLINE_LINK)
                .setOnConnectionListener(new OnConnectionListener() {
                    @Override
                    public void onConnectionSuccessful(List<AudioModels> audioList,
                                                       List<AudioModels> online_List1,
                                                       List<AudioModels> online_List2,
                                                       List<AppsModels> appsList) {
                        // Only the first list is used; the two extra track lists and the apps list
                        // are ignored here.
                        if (audioList != null) {
                            totalPlayList = audioList;
                            currentPlayList.clear();
                            currentPlayList = audioList;
                            buildingListTracks();
                        }
                    }

                    @Override
                    public void onConnectionFailed(String error) {
                        // Swaps the shimmer for the failed panel, which holds the reconnect button
                        // wired in onCreate.
                        recyclerView.setVisibility(View.GONE);
                        recyclerShimmer.setVisibility(View.GONE);
                        failed.setVisibility(View.VISIBLE);
                    }
                });
    }

    // Binding Playlist View
    private void buildingListTracks() {

        recyclerView.setVisibility(View.VISIBLE);
        recyclerShimmer.setVisibility(View.GONE);

        // rows can hold ad rows between tracks, so adapter positions do not always match
        // currentPlayList positions.
        List<AudioModels> rows = includeNativePlayList();
        // A new adapter is created on each call, so rebuilding after a reward also replaces the
        // click listener set below.
        adapterList = new AdapterList(ActivityList.this, rows, adManager);
        recyclerView.setAdapter(adapterList);
        adapterList.notifyDataSetChanged();

        adapterList.setOnPlayListListener(new OnPlayListListener() {
            @Override
            public void onPlayListItemsClick(View v, String trackName, String trackName1,
                                             String trackName2, String trackName3,
                                             String trackName4, String trackPath, int position) {

                // Passes the track's names and path, whether it came online or offline, and its
                // index among the tracks without ads.
                Intent intent2 = new Intent(getApplicationContext(), Player.class);
                intent2.putExtra("EXTRA_JSON_NAME", 0);
                intent2.putExtra("EXTRA_AUDIO_TITLE", trackName);
                intent2.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                intent2.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                intent2.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                intent2.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                intent2.putExtra("EXTRA_AUDIO", trackPath);
                // The player indexes the list without the native-ad rows.
                intent2.putExtra("EXTRA_POSITION", currentPlayList.indexOf(rows.get(position)));
                intent2.putExtra("EXTRA_PLAYER_ONLINE_OFFLINE", isListOnline);
                // FLAG_ACTIVITY_CLEAR_TOP reuses a Player already on the back stack instead of
                // stacking a second one.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (adManager != null) {
                    // The player starts only from the interstitial's callback, once the ad step is
                    // done.
                    adManager.showInterstitial(v, () -> startActivity(intent2));
                } else {
                    startActivity(intent2);
                }

            }

            @Override
            public void onPlayListLocked(View v, String trackName, String trackName1,
                                         String trackName2, String trackName3,
                                         String trackName4, int position) {
                // The position passed on is the adapter position as reported.
                buildLockedDialog(trackName, trackName1, trackName2, trackName3, trackName4, position);
            }
        });

    }

    // Method To Including Native Ad to List Item
    private List<AudioModels> includeNativePlayList() {
        // When native ads are available, an ad row goes before a track each time
        // NATIVE_TIMER_LIST_ROWS tracks have been added since the last ad. With the constant at 3,
        // seven tracks give A B C ad D E F ad G, and six tracks end with F, with no ad after it.
        List<AudioModels> nativeList = new ArrayList<>();
        try {
            if (adManager.isNativeNetworkAvailable()) {
                int index = 0;
                if (currentPlayList.size() > 0) {
                    for (int i = 0; i < currentPlayList.size(); i++) {
                        if (index == Config.NATIVE_TIMER_LIST_ROWS) {
                            nativeList.add(new AudioModels(true));
                            index = 0;
                        }
                        nativeList.add(currentPlayList.get(i));
                        index++;
                    }
                }
            } else {
                // No copy is made: the returned list is currentPlayList itself.
                nativeList = currentPlayList;
            }
        } catch (Exception ignored) {
        }
        // If anything above throws, the list built so far is returned, possibly empty or partial.
        return nativeList;
    }

    // Method To Unlock List Item
    private void buildLockedDialog(String trackName, String trackName1, String trackName2,
                                   String trackName3, String trackName4, int position) {

        // Not cancelable, so the dialog closes only through close, a reward result, or a watch tap
        // when there is no ad manager.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityList.this, R.style.popAlert);
        View view = getLayoutInflater().inflate(R.layout.dialog_video, null);
        builder.setView(view).setCancelable(false);
        AlertDialog rewardAlert = builder.create();

        // The dialog is shown and dismissed only while the activity is not finishing, so a closing
        // window is never touched.
        if (!isFinishing()) {
            rewardAlert.show();
            // The transparent window background lets the layout's own shape show in place of the
            // default dialog frame.
            Objects.requireNonNull(rewardAlert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout lnr_watch = view.findViewById(R.id.lnr_watch);
        LinearLayout lnr_loading = view.findViewById(R.id.lnr_loading);

        lnr_watch.setVisibility(View.VISIBLE);
        lnr_loading.setVisibility(View.GONE);

        // Watch moves the dialog to its loading state and disables itself, so a second tap cannot
        // request a second video.
        lnr_watch.setClickable(true);
        lnr_watch.setOnClickListener(v -> {
            lnr_watch.setVisibility(View.GONE);
            lnr_loading.setVisibility(View.VISIBLE);
            lnr_watch.setClickable(false);
            if (adManager != null) {
                adManager.buildRewardVideo();
            } else {
                if (!isFinishing()) {
                    rewardAlert.dismiss();
                }
            }
        });

        if (adManager != null) {
            adManager.setOnRewardAdapter(new OnRewardAdapter() {
                @Override
                public void onAdapterRewardLoaded() {
                    // The video is shown as soon as it loads, so loading and playing follow one
                    // watch tap.
                    adManager.showRewardVideo();
                }

                @Override
                public void onAdapterEarnedReward() {
                    // Stores the unlock under the track's names and position, then rebinds the
                    // list so the row is drawn unlocked.
                    prefSettings.setAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position);
                    buildingListTracks();
                    if (!isFinishing()) {
                        rewardAlert.dismiss();
                    }
                }

                @Override
                public void onAdapterRewardFailed(String message) {
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();
                    if (!isFinishing()) {
                        rewardAlert.dismiss();
                    }
                }

                // A skipped video leaves the dialog in its loading state; close is then the only
                // way out.
                @Override
                public void onAdapterVideoSkipped() {
                }
            });
        }

        view.findViewById(R.id.close).setOnClickListener(v -> {
            try {
                if (!isFinishing()) {
                    rewardAlert.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    // Override onResume() Method
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds visible rows on return, for example after the player changed favourites or
        // unlock state.
        if (adapterList != null) {
            try {
                adapterList.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }
        try {
            // A banner is requested on every resume; any failure is swallowed so resuming never
            // crashes.
            adManager.buildBanner();
        } catch (Exception ignored) {
        }
    }

    // Override onOptionsItemSelected() Method
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow closes the screen like the back button, then the superclass
            // handles the item as usual.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Override onDestroy() Method
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the banner built in onResume; any failure is swallowed.
            adManager.onDestroyBanner();
        } catch (Exception ignored) {
        }
    }
}
