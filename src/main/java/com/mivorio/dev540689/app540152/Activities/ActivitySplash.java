/*
 * Splash screen that fetches remote content through ConnectionHelper and stores the results in
 * public static lists that other screens read. Success and failure both move on to the same step.
 * If any ad slot in ApplicationPrefs is set to admob, ConsentManager runs first. After that,
 * ActivityMain opens once Config.SPLASH_TIME seconds have passed. The reconnect button sends the
 * same request again.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mivorio.dev540689.app540152.AdManager.ConsentManager.ConsentManager;
import com.mivorio.dev540689.app540152.AdManager.ConsentManager.ConsentStatus;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.ConnectionHelper;
import com.mivorio.dev540689.app540152.Helper.PrefSettings;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Interfaces.OnConnectionListener;
import com.mivorio.dev540689.app540152.Models.AppsModels;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySplash extends AppCompatActivity{

    protected String link;
    /**
     * These static lists are shared across the app. A fetch replaces a list only when the matching
     * result is not null, so otherwise the list keeps its earlier contents.
     */
    public static List<AudioModels> onlinePlayList = new ArrayList<>();
    public static List<AudioModels> onlinePlayList2 = new ArrayList<>();
    public static List<AudioModels> playList = new ArrayList<>();
    public static List<AppsModels> moreApps = new ArrayList<>();
    private ApplicationPrefs applicationPrefs;
    private PrefSettings prefSettings;
    private LinearLayout loading;
    private LinearLayout failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Utils.setFullScreen(this);

        loading = findViewById(R.id.loading);
        failed = findViewById(R.id.failed);

        prefSettings = new PrefSettings(getApplicationContext());
        applicationPrefs = new ApplicationPrefs(getApplicationContext());

        makeConnectionAds(Config.ONLINE_LINK);

        // A retry calls makeConnectionAds again, which shows the loading view and hides the failed
        // view again.
        findViewById(R.id.reconnect).setOnClickListener(view -> makeConnectionAds(Config.ONLINE_LINK));
    }

    private void makeConnectionAds(String url){
        loading.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);
        link = url;
        ConnectionHelper connectionHelper;

        // Both callers pass Config.ONLINE_LINK, so this branch gets the same value as link. An
        // empty link makes the helper get a null URL instead.
        if(!link.isEmpty()){
            connectionHelper = new ConnectionHelper(this, Config.ONLINE_LINK);
        }else {
            connectionHelper = new ConnectionHelper(this,null);
        }

        // When the connection fails, the lists are left as they were and the app still moves on to
        // the home screen.
        connectionHelper.setOnConnectionListener(new OnConnectionListener() {
            @Override
            public void onConnectionSuccessful(List<AudioModels> online, List<AudioModels> anasheeds, List<AudioModels> radios, List<AppsModels> apps) {
                if (online!=null){
                    onlinePlayList = online;
                }

                if (anasheeds!=null){
                    playList = anasheeds;
                }

                if (radios!=null){
                    onlinePlayList2 = radios;
                }

                if (apps!=null){
                    moreApps = apps;
                }

                startHomeActivity();
            }

            @Override
            public void onConnectionFailed(String message) {
                startHomeActivity();
            }
        });
    }

    private void startHomeActivity(){
        // Consent is only collected when at least one ad slot uses AdMob. Otherwise the timer
        // starts right away.
        if (isAdMobNetwork()){
            buildConsentPrivacy();
        }else {
            startAppActivities();
        }
    }

    private void buildConsentPrivacy(){
        ConsentManager consentManager = new ConsentManager(this);
        // Both callbacks lead to startAppActivities, so a consent error still lets the app start.
        consentManager.setConsentStatus(new ConsentStatus() {
            @Override
            public void ConsentSuccessfully(String consent) {
                startAppActivities();
            }

            @Override
            public void ConsentError(String consent){
                startAppActivities();
            }
        });
    }

    private void startAppActivities(){
        // The delay is in milliseconds; for example, SPLASH_TIME 3 gives 3 * 1000L = 3000 ms. The
        // long literal makes the multiplication use long arithmetic. This activity finishes after
        // starting ActivityMain, so it does not stay on the back stack.
        new Handler().postDelayed(() -> {
            Intent home = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(home);
            finish();
        }, Config.SPLASH_TIME* 1000L);

    }

    /**
     * Counts the banner, interstitial, native and rewarded slots whose network is "admob",
     * ignoring case, and returns true if the count is above zero. For example, a banner set to
     * "AdMob" with the other three set to other networks gives a count of 1, so the result is
     * true.
     */
    private boolean isAdMobNetwork(){
        int adSDK = 0;

        String bannerNetwork = applicationPrefs.getBannerNetwork();
        String interNetwork = applicationPrefs.getInterstitialNetwork();
        String nativeNetwork = applicationPrefs.getNativeNetwork();
        String rewardedNetwork = applicationPrefs.getRewardNetwork();

        if (bannerNetwork.equalsIgnoreCase("admob")){
            adSDK++;
        }
        if (interNetwork.equalsIgnoreCase("admob")){
            adSDK++;
        }
        if (nativeNetwork.equalsIgnoreCase("admob")){
            adSDK++;
        }
        if (rewardedNetwork.equalsIgnoreCase("admob")){
            adSDK++;
        }
        return adSDK > 0;
    }

    /**
     * The empty body swallows the back press, so the user cannot leave the splash screen before it
     * moves on.
     */
    @Override
    public void onBackPressed() {

    }
}
