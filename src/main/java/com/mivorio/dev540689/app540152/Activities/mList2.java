/*
 * Shows a scrollable track list in one of two modes chosen by the EXTRA_LIST_STATUS boolean extra.
 * Online mode uses the tracks already in ActivitySplash.onlinePlayList or fetches
 * Config.ONLINE_LINK through ConnectionHelper; offline mode loads through AssetReader33. Each
 * loader toggles the same three views (list, shimmer placeholder, failure panel) and ends in
 * buildingListTracks. That method binds an AdapterList1 and sends taps either to ActivityPlayer2,
 * behind a possible interstitial, or to a reward-video unlock dialog. The static playList is the
 * list that onResume rebuilds from and that player positions are resolved against.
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
import com.mivorio.dev540689.app540152.Adapaters.AdapterList1;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.AssetReader33;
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

public class mList2 extends AppCompatActivity {


    public static final String EXTRA_LIST_STATUS = "EXTRA_LIST_STATUS";
    /**
     * Rebound, not refilled, to whichever list a loader delivers, so it can alias
     * ActivitySplash.onlinePlayList or a fetched list.
     */
    private List<AudioModels> currentPlayList = new ArrayList<>();
    /**
     * Static, so it outlives this activity and can still hold an earlier instance's tracks when a
     * new one starts; onResume and the tap handler both read it.
     */
    public static List<AudioModels> playList = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayout failed;
    private RelativeLayout reconnect;
    private RelativeLayout recyclerShimmer;

    /**
     * Read once from the launching intent and forwarded unchanged to the player as the EXTRA
     * boolean.
     */
    private boolean isListOnline;

    private PrefSettings prefSettings;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        isListOnline = getIntent().getBooleanExtra(EXTRA_LIST_STATUS, false);

        prefSettings = new PrefSettings(getApplicationContext());

        //Load Ads data to Ads manager
        adManager = new AdManager(this);
        // Loaded once at creation; each later track tap asks showInterstitial whether to actually
        // display it.
        adManager.buildInterstitial();

        failed = findViewById(R.id.failed);
        reconnect = findViewById(R.id.reconnect);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerShimmer = findViewById(R.id.item_list_shimmer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RelativeLayout back = findViewById(R.id.back);

        back.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });
        TextView playerTitle = findViewById(R.id.toolbar_title);
        playerTitle.setText(R.string.text2_Player);

        // Online mode reuses the list the splash screen already holds; only when that is empty
        // does this screen fetch on its own, and only then is the retry button wired.
        if (isListOnline) {
            if (ActivitySplash.onlinePlayList.isEmpty()) {
                // The other mode's tracks are not shown while this list loads.
                playList = currentPlayList;
                readOnlineData();
                reconnect.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    recyclerView.setVisibility(View.GONE);
                    recyclerShimmer.setVisibility(View.VISIBLE);
                    failed.setVisibility(View.GONE);
                    // The 1.5 s delay keeps the shimmer visible before the retry; a no-argument
                    // Handler posts to the looper of the thread that creates it, here the main
                    // thread.
                    new Handler().postDelayed(this::readOnlineData, 1500);
                });
            } else {
                // clear() runs on the previous list object before the field is rebound, so the
                // splash screen's list assigned next is left intact.
                currentPlayList.clear();
                currentPlayList = ActivitySplash.onlinePlayList;
                playList = currentPlayList;
                buildingListTracks(playList);
            }
        } else {
            // Offline mode starts loading at once; retry repeats the same load after 1.5 s.
            readOfflineData();
            reconnect.setOnClickListener(view -> {
                Utils.setAnimationViews(view);
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.VISIBLE);
                failed.setVisibility(View.GONE);
                new Handler().postDelayed(this::readOfflineData, 1500);
            });
        }

    }

    /**
     * Shows the shimmer, then waits for AssetReader33's callback. On success it stores the tracks
     * in playList and, after a further 3 s, builds the list with native-ad placeholders when a
     * connection is present, or the plain list otherwise. A null list or a failure leaves the
     * shimmer showing, and unlike readOnlineData the failed panel is never revealed here.
     */
    private void readOfflineData() {
        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);

        new AssetReader33(this, ActivitySplash.onlinePlayList2).setOnAssetsHandleListener(new OnAssetReaderListener() {

            @Override
            public void onAssetsHandleListener(List<AudioModels> songsList) {
                if (songsList != null) {
                    playList = songsList;
                    new Handler().postDelayed(() -> {
                        if (Utils.connectionChecker(getApplicationContext())) {
                            buildingListTracks(includeNativePlayList());
                        } else {
                            buildingListTracks(playList);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onListFailed(String error) {
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches Config.ONLINE_LINK and uses only the first of the four lists delivered. A null first
     * list leaves the shimmer showing; a failure hides both list and shimmer and reveals the
     * failed panel.
     */
    private void readOnlineData() {

        recyclerView.setVisibility(View.GONE);
        recyclerShimmer.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);

        new ConnectionHelper(this, Config.ONLINE_LINK).setOnConnectionListener(new OnConnectionListener() {

            @Override
            public void onConnectionSuccessful(List<AudioModels> audioList, List<AudioModels> onlineAudioList, List<AudioModels> audioList2, List<AppsModels> appsModelsList) {
                if (audioList != null) {
                    playList = audioList;
                    // playList has already been pointed at audioList, so this clear() empties only
                    // the old list object and leaves the new tracks untouched.
                    currentPlayList.clear();
                    currentPlayList = audioList;
                    buildingListTracks(playList);
                }
            }

            @Override
            public void onConnectionFailed(String errorMsg) {
                recyclerView.setVisibility(View.GONE);
                recyclerShimmer.setVisibility(View.GONE);
                failed.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Creates a fresh adapter on every call and re-attaches the listener to it. songsList may
     * contain native placeholders, which is why positions are translated before the player is
     * launched.
     */
    private void buildingListTracks(List<AudioModels> songsList) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerShimmer.setVisibility(View.GONE);

        AdapterList1 list1Adapter = new AdapterList1(this, songsList, adManager);
        recyclerView.setAdapter(list1Adapter);
        list1Adapter.notifyDataSetChanged();

        list1Adapter.setOnPlayListListener(new OnPlayListListener() {

            @Override
            public void onPlayListItemsClick(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath, int position) {

                Intent player = new Intent(getApplicationContext(), ActivityPlayer2.class);
                player.putExtra("EXTRA_AUDIO_TITLE", trackName);
                player.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                player.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                player.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                player.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                player.putExtra("EXTRA_AUDIO", trackPath);
                // position indexes songsList, which may hold ad placeholders, so it is mapped back
                // into playList with indexOf. With a placeholder after every 3 rows, adapter
                // position 4 holds the fourth track and yields 3; indexOf gives -1 when no equal
                // item exists in playList.
                player.putExtra("EXTRA_POSITION", playList.indexOf(songsList.get(position)));
                player.putExtra("EXTRA", isListOnline);
                // CLEAR_TOP closes any activities above an existing ActivityPlayer2 in the task
                // instead of stacking a second player on top.
                player.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (adManager != null) {
                    // The player starts from the ad-closed callback, which showInterstitial also
                    // calls directly when its interval counter skips the ad.
                    adManager.showInterstitial(view, () -> startActivity(player));
                } else {
                    startActivity(player);
                }

            }

            @Override
            public void onPlayListLocked(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, int position) {
                // The track fields are passed on so the reward handler can record the unlock for
                // exactly this track.
                buildLockedDialog(trackName, trackName1, trackName2, trackName3, trackName4, position);
            }

        });
    }

    // Inserts a native ad placeholder after every 10 tracks
    private List<AudioModels> includeNativePlayList() {
        // The row count comes from Config.NATIVE_TIMER_LIST_ROWS. A placeholder is added only when
        // the counter has reached that count before the next track, so none appears first or last.
        // With 3 and seven tracks the result is t1 t2 t3 ad t4 t5 t6 ad t7.
        List<AudioModels> nativeList = new ArrayList<>();
        try {
            if (adManager.isNativeNetworkAvailable()) {
                if (playList.size() > 0) {
                    int m = 0;
                    for (int i = 0; i < playList.size(); i++) {
                        if (m == Config.NATIVE_TIMER_LIST_ROWS) {
                            nativeList.add(new AudioModels(true));
                            m = 0;
                        }
                        nativeList.add(playList.get(i));
                        m++;
                    }
                }
            } else {
                // Without a native network the static playList itself is returned, not a copy.
                nativeList = playList;
            }
        } catch (Exception ignore) {
        }
        // If an exception interrupts the loop, whatever was built so far is returned, possibly an
        // empty list.
        return nativeList;
    }

    /**
     * Builds a non-cancelable dialog whose watch button requests a reward video and switches to a
     * loading state so it cannot be tapped twice. It installs its own OnRewardAdapter on the
     * shared adManager, replacing any earlier one, so reward events reach only the most recently
     * opened dialog.
     */
    private void buildLockedDialog(String trackName, String trackName1, String trackName2, String trackName3, String trackName4, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mList2.this, R.style.popAlert);
        View view = getLayoutInflater().inflate(R.layout.dialog_video, null);
        builder.setView(view).setCancelable(false);
        AlertDialog dialog = builder.create();
        // The dialog is shown only while the activity is alive, but its views are wired either
        // way.
        if (!isFinishing()) {
            dialog.show();
            // The window is read after show(); requireNonNull turns a missing window into an
            // immediate exception.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LinearLayout lnr_watch, lnr_loading;
        lnr_watch = view.findViewById(R.id.lnr_watch);
        lnr_loading = view.findViewById(R.id.lnr_loading);
        lnr_watch.setVisibility(View.VISIBLE);
        lnr_loading.setVisibility(View.GONE);
        lnr_watch.setClickable(true);
        lnr_watch.setOnClickListener(view1 -> {

            lnr_watch.setVisibility(View.GONE);
            lnr_loading.setVisibility(View.VISIBLE);
            lnr_watch.setClickable(false);

            if (adManager != null) {
                adManager.buildRewardVideo();
            } else {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }

        });

        if (adManager != null) {
            adManager.setOnRewardAdapter(new OnRewardAdapter() {
                @Override
                public void onAdapterRewardLoaded() {
                    // The ad is shown as soon as it loads; the dialog keeps its loading state
                    // until a reward or failure callback dismisses it.
                    adManager.showRewardVideo();
                }

                @Override
                public void onAdapterRewardFailed(String error) {
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onAdapterEarnedReward() {
                    // The unlock is stored first and the list rebuilt afterwards; an empty
                    // playList triggers a fresh offline load instead.
                    prefSettings.setAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position);
                    if (!playList.isEmpty()) {
                        buildingListTracks(playList);
                    } else {
                        readOfflineData();
                    }
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onAdapterVideoSkipped() {
                }
            });
        }

        view.findViewById(R.id.close).setOnClickListener(view1 -> {
            try {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate as well as on every return to the screen, rebuilding from the static
     * playList with native placeholders when online. If playList is empty, offline mode reloads,
     * while online mode waits for its own fetch. Any exception from the banner request is ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!playList.isEmpty()) {
            if (Utils.connectionChecker(getApplicationContext())) {
                buildingListTracks(includeNativePlayList());
            } else {
                buildingListTracks(playList);
            }
        } else if (!isListOnline) {
            readOfflineData();
        }
        // This portion for Banner used
        try {
            adManager.buildBanner();
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors from banner cleanup are swallowed so they cannot interrupt teardown.
            adManager.onDestroyBanner();
        } catch (Exception ignore) {
        }
    }

}
