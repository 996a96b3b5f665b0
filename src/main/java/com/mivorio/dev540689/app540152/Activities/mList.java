/*
 * Lists audio tracks, opens the player for a tapped track, and offers a reward video for locked
 * tracks. onCreate reads a boolean extra to pick the source. In online mode it reuses
 * ActivitySplash.onlinePlayList when that list is filled, and otherwise fetches through
 * ConnectionHelper; in offline mode it reads through AssetReader11. Every successful load
 * reassigns the public static playList and ends in buildingListTracks, and onResume rebuilds from
 * playList whenever it holds tracks. Lists are passed by reference, not copied, so playList,
 * currentPlayList and the splash list can be one object.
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
import com.mivorio.dev540689.app540152.Helper.AssetReader11;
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

public class mList extends AppCompatActivity {

    /**
     * Static and public, so it outlives this activity and every load replaces the reference.
     * Placeholder ad rows go into a separate list, not this one, which is why click positions are
     * looked up here.
     */
    public static List<AudioModels> playList = new ArrayList<>();
    /**
     * Key of the boolean extra that selects online mode; an absent extra means offline, since the
     * read defaults to false.
     */
    public static final String EXTRA_LIST_STATUS = "EXTRA_LIST_STATUS";
    /**
     * Holds the online-mode list. It is cleared before each reassignment, which empties whatever
     * list object it pointed to at that moment.
     */
    private List<AudioModels> currentPlayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private RelativeLayout recyclerShimmer;
    private LinearLayout failed;
    private RelativeLayout reconnect;

    /**
     * Fixed in onCreate; it decides what onResume reloads and is forwarded to the player under the
     * "EXTRA" key.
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
        title.setText(R.string.text_Player222);

        // A filled splash list is shown at once; an empty one starts a fetch, and only then is the
        // reconnect handler wired for the failure panel.
        if (isListOnline) {
            if (ActivitySplash.onlinePlayList.isEmpty()){
                // The other mode's tracks are not shown while this list loads.
                playList = currentPlayList;
                readOnlineData();
                // The retry switches to the shimmer immediately and refetches 1500 ms later.
                reconnect.setOnClickListener(v -> {
                    Utils.setAnimationViews(v);
                    recyclerView.setVisibility(View.GONE);
                    recyclerShimmer.setVisibility(View.VISIBLE);
                    failed.setVisibility(View.GONE);
                    new Handler().postDelayed(this::readOnlineData, 1500L);
                });
            }else{
                // Clears the fresh empty list from the field initializer, then points both
                // references at the splash list itself, so later changes are seen through all
                // three.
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
     * Shows the shimmer, then has AssetReader11 build tracks from ActivitySplash.onlinePlayList2.
     * On success playList is replaced at once, but rows appear only after 3000 ms, when the
     * connection is checked: connected adds native ad rows, disconnected shows playList as is. On
     * failure the shimmer stays and the failed panel stays hidden.
     */
    private void readOfflineData() {

        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);

        new AssetReader11(this, ActivitySplash.onlinePlayList2).setOnAssetsHandleListener(new OnAssetReaderListener() {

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
     * Only the first of the four lists delivered on success is used; failure hides list and
     * shimmer and shows the panel holding the reconnect button.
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

                    // clear() acts on the list currentPlayList held before; playList already
                    // points at the new result, so that result is untouched.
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
     * Each call installs a new adapter over the given list, which may contain ad placeholders, and
     * attaches the click listener to that adapter, replacing the previous pair.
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

                final Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

                intent.putExtra("EXTRA_AUDIO_TITLE", trackName);
                intent.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                intent.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                intent.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                intent.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                intent.putExtra("EXTRA_AUDIO", trackPath);
                // position indexes the adapter's list, which can include ad rows, so indexOf maps
                // the model back to playList using equals. Example: if
                // Config.NATIVE_TIMER_LIST_ROWS were 3, adapter row 4 is track D, found at index 3
                // in playList; a model absent from playList gives -1.
                intent.putExtra("EXTRA_POSITION", playList.indexOf(audioModelList.get(position)));
                intent.putExtra("EXTRA", isListOnline);
                // Closes the activities above an ActivityPlayer already in the task rather than
                // stacking a new player on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // startActivity is deferred into the callback handed to showInterstitial, so the
                // player opens only when that callback runs.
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
     * When native ads are available, builds a new list with an AudioModels(true) placeholder
     * before each block that follows a full run of Config.NATIVE_TIMER_LIST_ROWS tracks; otherwise
     * it returns playList itself. Example with 3 and tracks A to E: jmp reaches 3 just before D,
     * so the result is A,B,C,ad,D,E with no trailing ad. An exception returns whatever was built
     * so far, possibly empty.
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
     * requests the video; the callbacks registered below show it once loaded, save the track and
     * position through PrefSettings on reward and rebuild the list, or toast and dismiss on
     * failure.
     */
    @SuppressLint("InflateParams")
    private void buildLockedDialog(final String trackName, final String trackName1, final String trackName2, final String trackName3, final String trackName4, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.popAlert);
        final View lockedDialog = getLayoutInflater().inflate(R.layout.dialog_video, null);
        builder.setView(lockedDialog).setCancelable(false);
        final AlertDialog rewardAlert = builder.create();
        // A dialog shown on a finishing activity can throw, so show and every dismiss check
        // isFinishing(); the window background is cleared so only the inflated layout is drawn.
        if (!isFinishing()) {
            rewardAlert.show();
            Objects.requireNonNull(rewardAlert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout watch = lockedDialog.findViewById(R.id.lnr_watch);
        LinearLayout loading = lockedDialog.findViewById(R.id.lnr_loading);

        watch.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);

        // Clicks are disabled on the first tap so further taps cannot request more videos while
        // one loads.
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


                    // This rebuild uses playList without ad rows, and an empty playList starts the
                    // offline reader even in online mode.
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
     * Runs after onCreate and on each return. A filled playList is shown again, with ad rows when
     * connected; an empty one triggers an asset read in offline mode, while online mode leaves the
     * pending fetch or failed panel alone. Banner errors are swallowed.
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
