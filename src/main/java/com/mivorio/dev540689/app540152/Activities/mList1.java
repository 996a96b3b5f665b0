/*
 * Lists audio tracks, opens ActivityPlayer1 for a tapped track, and offers a reward video for
 * locked tracks. A boolean intent extra picks the source. Online mode reuses
 * ActivitySplash.onlinePlayList when filled, or fetches through ConnectionHelper, and offline mode
 * reads through AssetReader22. Each successful load reassigns the public static playList and ends
 * in buildingListTracks, and onResume rebuilds from playList when it is not empty. Lists are
 * shared by reference, not copied, so playList, currentPlayList and the splash list may be the
 * same object.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.annotation.SuppressLint;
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
import com.mivorio.dev540689.app540152.Adapaters.AdapterList1;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.AssetReader22;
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

public class mList1 extends AppCompatActivity {

    /**
     * Static and public, so it persists beyond this activity and each load swaps the reference. Ad
     * placeholders are added to a separate list, never to this one, so player positions are
     * computed against it.
     */
    public static List<AudioModels> playList = new ArrayList<>();
    /**
     * Names the boolean extra that turns on online mode; without it the activity runs offline
     * because the read defaults to false.
     */
    public static final String EXTRA_LIST_STATUS = "EXTRA_LIST_STATUS";
    /**
     * Online-mode list reference. Clearing it before reassignment empties the list object it
     * referred to until then.
     */
    private List<AudioModels> currentPlayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private RelativeLayout recyclerShimmer;
    private LinearLayout failed;
    private RelativeLayout reconnect;

    /**
     * Set once in onCreate; it steers onResume's reload and is forwarded to the player as "EXTRA".
     */
    private boolean isListOnline;
    private AdManager adManager;
    private PrefSettings prefSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        isListOnline = getIntent().getBooleanExtra(EXTRA_LIST_STATUS, false);

        prefSettings = new PrefSettings(this.getApplicationContext());
        adManager = new AdManager(this);
        adManager.buildInterstitial();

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
        title.setText(R.string.text1_Player);

        // With a filled splash list the rows show immediately; with an empty one a fetch starts
        // and the reconnect handler is attached for its failure panel.
        if (isListOnline) {
            if (ActivitySplash.onlinePlayList.isEmpty()){
                // The other mode's tracks are not shown while this list loads.
                playList = currentPlayList;
                readOnlineData();
                // Retrying shows the shimmer right away and refetches after 1500 ms.
                reconnect.setOnClickListener(v -> {
                    Utils.setAnimationViews(v);
                    recyclerView.setVisibility(View.GONE);
                    recyclerShimmer.setVisibility(View.VISIBLE);
                    failed.setVisibility(View.GONE);
                    new Handler().postDelayed(this::readOnlineData, 1500L);
                });
            }else{
                // Clears the empty list created with the field, then aims both references at the
                // splash list itself, so all three see the same contents.
                currentPlayList.clear();
                currentPlayList = ActivitySplash.onlinePlayList;

                // The splash's list becomes the shared list that the player steps through.
                playList = currentPlayList;
                buildingListTracks(playList);
            }
        } else {
            readOfflineData();
            reconnect.setOnClickListener(v -> {
                Utils.setAnimationViews(v);
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.VISIBLE);
                failed.setVisibility(View.GONE);
                new Handler().postDelayed(this::readOfflineData, 1500L);
            });
        }

    }


    /**
     * Shows the shimmer and asks AssetReader22 for tracks built from
     * ActivitySplash.onlinePlayList2. A result replaces playList at once, but the rows are built
     * only after 3000 ms, when a connection check decides whether native ad rows are mixed in. A
     * failure keeps the shimmer visible and the failed panel hidden.
     */
    private void readOfflineData() {

        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);

        new AssetReader22(this, ActivitySplash.onlinePlayList2).setOnAssetsHandleListener(new OnAssetReaderListener() {

            @Override
            public void onAssetsHandleListener(List<AudioModels> audioModels) {
                if (audioModels != null){
                    playList = audioModels;
                    new Handler().postDelayed(() -> {
                        if (Utils.connectionChecker(getApplicationContext()))
                            buildingListTracks(includeNativePlayList());
                        else
                            buildingListTracks(playList);
                    }, 3000);
                }
            }

            @Override
            public void onListFailed(String message) {
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.VISIBLE);

            }
        });

    }


    /**
     * Success uses only the first of the four delivered lists; failure hides list and shimmer and
     * reveals the panel with the reconnect button.
     */
    private void readOnlineData() {

        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);

        new ConnectionHelper(this, Config.ONLINE_LINK).setOnConnectionListener(new OnConnectionListener() {
            @Override
            public void onConnectionSuccessful(List<AudioModels> audioModels, List<AudioModels> audioModels1, List<AudioModels> audioModels2, List<AppsModels> list_Featured) {

                if (audioModels != null){
                    playList = audioModels;

                    // clear() empties the previous list object; playList was already switched to
                    // the new result, so that result is not affected.
                    currentPlayList.clear();
                    currentPlayList = audioModels;

                    buildingListTracks(playList);
                }

            }

            @Override
            public void onConnectionFailed(String message) {

                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.GONE);
                failed.setVisibility(View.VISIBLE);

            }
        });

    }


    /**
     * Each call replaces the adapter with a new one over the given list, which may include ad
     * placeholders, and hangs the click listener on that new adapter.
     */
    private void buildingListTracks(List<AudioModels> audioModelList) {

        recyclerView.setVisibility(View.VISIBLE);
        recyclerShimmer.setVisibility(View.GONE);

        // Set adapter
        AdapterList1 adapterList = new AdapterList1(this, audioModelList, adManager);
        recyclerView.setAdapter(adapterList);
        adapterList.notifyDataSetChanged();


        adapterList.setOnPlayListListener(new OnPlayListListener() {
            @Override
            public void onPlayListItemsClick(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath, int position) {

                final Intent intent = new Intent(getApplicationContext(), ActivityPlayer1.class);

                intent.putExtra("EXTRA_AUDIO_TITLE", trackName);
                intent.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                intent.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                intent.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                intent.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                intent.putExtra("EXTRA_AUDIO", trackPath);
                // position counts rows in the adapter's list, ad rows included, so indexOf finds
                // the model's place in playList by equals. Example: if
                // Config.NATIVE_TIMER_LIST_ROWS were 3, row 4 holds track D, which is index 3 in
                // playList; a missing model yields -1.
                intent.putExtra("EXTRA_POSITION", playList.indexOf(audioModelList.get(position)));
                intent.putExtra("EXTRA", isListOnline);
                // Closes the activities above an ActivityPlayer1 already in the task instead of
                // stacking another player on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The launch waits inside the callback given to showInterstitial, so
                // ActivityPlayer1 starts only when that callback runs.
                if (adManager != null){
                    adManager.showInterstitial(view, () ->
                        startActivity(intent));
                }else {
                    startActivity(intent);
                }


            }

            @Override
            public void onPlayListLocked(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, int position) {

                buildLockedDialog(trackName, trackName1, trackName2, trackName3, trackName4, position);

            }
        });

    }
    /**
     * With native ads available, returns a new list that places an AudioModels(true) placeholder
     * ahead of each block following a full run of Config.NATIVE_TIMER_LIST_ROWS tracks; otherwise
     * returns playList itself. Example with 3 and tracks A to E: jmp hits 3 before D, producing
     * A,B,C,ad,D,E with no trailing ad. Any exception returns the partial list, possibly empty.
     */
    private List<AudioModels> includeNativePlayList() {

        List<AudioModels> audioModelList = new ArrayList<>();

        try {
            if (adManager.isNativeNetworkAvailable()) {
                int jmp = 0;
                if (playList.size() > 0) {
                    for (int i = 0; i < playList.size(); i++) {
                        if (jmp == Config.NATIVE_TIMER_LIST_ROWS) {
                            audioModelList.add(new AudioModels(true));
                            jmp = 0;
                        }
                        audioModelList.add(playList.get(i));
                        jmp = jmp + 1;
                    }
                }
            } else {
                audioModelList = playList;
            }

        } catch (Exception ignored) {}

        return audioModelList;

    }




    /**
     * Shows a reward dialog for one locked track. Tapping watch switches to the loading view and
     * requests the video. The callbacks set below then show the video once loaded, store the track
     * and position in PrefSettings and rebuild the list on reward, or toast and dismiss on
     * failure.
     */
    @SuppressLint("InflateParams")
    private void buildLockedDialog(final String trackName, final String trackName1, final String trackName2, final String trackName3, final String trackName4, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.popAlert);
        final View lockedDialog = getLayoutInflater().inflate(R.layout.dialog_video, null);
        builder.setView(lockedDialog).setCancelable(false);
        final AlertDialog rewardAlert = builder.create();
        // Showing or dismissing on a finishing activity can throw, hence each isFinishing() guard;
        // the transparent window background leaves only the inflated layout visible.
        if (!isFinishing()) {
            rewardAlert.show();
            Objects.requireNonNull(rewardAlert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout watch = lockedDialog.findViewById(R.id.lnr_watch);
        LinearLayout loading = lockedDialog.findViewById(R.id.lnr_loading);

        watch.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);

        // The first tap disables clicks so repeated taps cannot request more videos during
        // loading.
        watch.setClickable(true);
        watch.setOnClickListener(v -> {

            watch.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            watch.setClickable(false);

            // Load Reward Video
            if (adManager != null)
                adManager.buildRewardVideo();
            else if (!isFinishing())
                rewardAlert.dismiss();

        });


        if (adManager != null)
            adManager.setOnRewardAdapter(new OnRewardAdapter() {

                @Override
                public void onAdapterRewardLoaded() {
                    // Reward ads loaded, now show reward video.
                    adManager.showRewardVideo();

                }

                @Override
                public void onAdapterEarnedReward() {

                    // Reward successfully earned.

                    prefSettings.setAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position);


                    // The rebuild uses playList with no ad rows, and an empty playList runs the
                    // offline reader regardless of mode.
                    if (!playList.isEmpty())
                        buildingListTracks(playList);
                    else
                        readOfflineData();


                    if (!isFinishing())
                        rewardAlert.dismiss();

                }

                @Override
                public void onAdapterVideoSkipped() {

                    // do-nothing
                }

                @Override
                public void onAdapterRewardFailed(String message) {

                    // Failed to load reward video, try again
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();

                    if (!isFinishing())
                        rewardAlert.dismiss();

                }
            });


        lockedDialog.findViewById(R.id.close).setOnClickListener(view -> {
            try {

                if (!isFinishing())
                    rewardAlert.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs after onCreate and on each return. A filled playList is redrawn, with ad rows when
     * connected; if it is empty, offline mode rereads assets, while online mode leaves the pending
     * fetch or failed panel as it is. Banner errors are ignored.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!playList.isEmpty()) {
            if (Utils.connectionChecker(getApplicationContext()))
                buildingListTracks(includeNativePlayList());
            else
                buildingListTracks(playList);
        } else if (!isListOnline) {
            readOfflineData();
        }

        try {
            adManager.buildBanner();
        } catch (Exception ignored) {}


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            adManager.onDestroyBanner();
        } catch (Exception ignored) {
        }

    }

}
