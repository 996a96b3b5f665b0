/*
 * Runs the home screen: each menu entry opens another screen, mostly after an interstitial, and a
 * slide-up panel asks before the app exits. All ads wait for the privacy consent stored in
 * ApplicationPrefs. Until it is given, onCreate shows a consent dialog whose accept button builds
 * the banner, interstitial and native ads. Later launches build them from onCreate, initExitDialog
 * and onResume. The back key closes the drawer first, then pops fragments, and only then shows the
 * exit panel.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;

import java.util.Objects;

public class ActivityMain extends AppCompatActivity {

    private AdManager adManager;
    /**
     * Full-screen overlay holding the exit panel; its visibility and alpha are driven by
     * showDialog.
     */
    View lytDialogExit;
    private ApplicationPrefs applicationPrefs;

    // Override onCreate() Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Preference Settings
        applicationPrefs = new ApplicationPrefs(getApplicationContext());

        // Ad Manager
        adManager = new AdManager(this);

        // Show Privacy Alert
        if (!applicationPrefs.isAcceptPrivacy()) {
            // Without consent no interstitial is built here; the accept button in the dialog
            // builds it.
            setPrivacyAlert();
        } else {
            adManager.buildInterstitial();
        }

        // Initialize Exit Alert
        initExitDialog();

        // Initialize Menu Items
        RelativeLayout back = findViewById(R.id.back);
        back.setVisibility(View.GONE);

        ConstraintLayout listOnline = findViewById(R.id.ListOnline);
        RelativeLayout share_app = findViewById(R.id.share_app);
        ConstraintLayout website = findViewById(R.id.button6_home);
        ConstraintLayout policy = findViewById(R.id.policy);
        ConstraintLayout FavouriteList = findViewById(R.id.favouriteList);
        ConstraintLayout MoreApps = findViewById(R.id.moreApps);
        ConstraintLayout Settings = findViewById(R.id.settings);
        RelativeLayout rate_us = findViewById(R.id.rate_us);

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);

        // Clicking on menu Items
        listOnline.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Intent intent = new Intent(getApplicationContext(), ActivityList.class);
            // Passes false, so ActivityList reads the bundled asset tracks, not the online list.
            intent.putExtra(ActivityList.EXTRA_LIST_STATUS, false);
            if (adManager != null) {
                adManager.showInterstitial(v, () -> startActivity(intent));
            } else {
                startActivity(intent);
            }

        });

        share_app.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Utils.setShareApplication(getApplicationContext());
        });

        FavouriteList.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Intent intent = new Intent(getApplicationContext(), ActivityFavourite.class); // Go To Favourite
            if (adManager != null) {
                adManager.showInterstitial(v, () -> startActivity(intent));
            } else {
                startActivity(intent);
            }
        });

        Settings.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class); // Go To Settings
            if (adManager != null) {
                adManager.showInterstitial(v, () -> startActivity(intent));
            } else {
                startActivity(intent);
            }
        });

        MoreApps.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            // This entry is the only one that opens its screen without an interstitial.
            Intent intent = new Intent(getApplicationContext(), ActivityApps.class); // Click And Selecting Apps
            startActivity(intent);
        });

        rate_us.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Utils.setRateApplication(getApplicationContext());
        });

        website.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Intent intent = new Intent(getApplicationContext(), ActivityWebsite.class); // Go To Website URL
            if (adManager != null) {
                adManager.showInterstitial(v, () -> startActivity(intent));
            } else {
                startActivity(intent);
            }
        });
        policy.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            Intent intent = new Intent(getApplicationContext(), ActivityPrivacy.class); // Policy
            if (adManager != null) {
                adManager.showInterstitial(v, () -> startActivity(intent));
            } else {
                startActivity(intent);
            }
        });
    }

    // Show Dialog Privacy Policy
    private void setPrivacyAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        // Not cancelable, so only accept or the privacy link closes it.
        builder.setView(view).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.accepts).setOnClickListener(v -> {
            // Stores the consent first, then builds all three ad types, since onCreate skipped
            // them.
            applicationPrefs.setAcceptPrivacy(true);
            adManager.buildBanner();
            adManager.buildInterstitial();
            adManager.buildNative();
            dialog.cancel();
        });

        view.findViewById(R.id.privacy).setOnClickListener(v -> {
            // Opens the policy and closes the dialog without storing consent, so the dialog
            // appears again on the next launch.
            Utils.setPrivacyPolicyApplication(getApplicationContext(), Config.PRIVACY_POLICY_URL);
            dialog.cancel();
        });
    }

    // Method for Showing Exit Dialog
    public void showDialog(boolean status) {
        if (status) {
            lytDialogExit.setVisibility(View.VISIBLE);
            slideUp(findViewById(R.id.dialog_card_view));
            // Fades the overlay in from 0.1 to full alpha over 300 ms while the card slides up.
            ObjectAnimator.ofFloat(lytDialogExit, View.ALPHA, 0.1f, 1).setDuration(300).start();
        } else {
            slideDown(findViewById(R.id.dialog_card_view));
            ObjectAnimator.ofFloat(lytDialogExit, View.ALPHA, 1, 0.1f).setDuration(300).start();
            // Hides the overlay after 300 ms, once the slide-down and fade have ended; hiding it
            // at once would cut the animation short.
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogExit.setVisibility(View.GONE), 300);
        }
    }

    // Initialization Exit Dialog
    public void initExitDialog() {

        ConstraintLayout panelLayout = findViewById(R.id.lyt_panel_view);
        lytDialogExit = findViewById(R.id.lyt_dialog_exit);
        adManager.isNativeNetworkAvailable();
        // A tap on the dimmed area outside the card closes the panel.
        lytDialogExit.setOnClickListener(view -> showDialog(false));
        panelLayout.setBackgroundResource(R.color.semiTransparentColor);

        ConstraintLayout btnCancel = findViewById(R.id.btn_cancel);
        LinearLayout btnMinimize = findViewById(R.id.btn_minimize);
        LinearLayout btnExit = findViewById(R.id.btn_exit);

        // Like the banner and interstitial, the native ad waits for the privacy consent.
        if (applicationPrefs.isAcceptPrivacy()) {
            adManager.buildNative();
        }

        btnCancel.setOnClickListener(view -> {
            showDialog(false);
            // Hides the panel and posts a second hide 300 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showDialog(false), 300);
        });

        btnMinimize.setOnClickListener(view -> {
            showDialog(false);
            Utils.setRateApplication(getApplicationContext());
        });

        btnExit.setOnClickListener(view -> {
            showDialog(false);
            // Finishing waits 300 ms so the panel's slide-down plays before the activity closes.
            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 300);
        });
    }

    // slide up to show dialog
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        // Starts the card one screen height below its place and moves it up; setFillAfter keeps
        // the end position once the animation stops.
        TranslateAnimation animate = new TranslateAnimation(0, 0, findViewById(R.id.main_content).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    // slide down to hide dialog
    public void slideDown(View view) {
        // Moves the card down by the height of main_content, which takes it out of sight.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, findViewById(R.id.main_content).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    // Override onBackPressed() Method
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.sliding_layout);
        // Read before any pop; popBackStack is asynchronous, so count still holds the old depth.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (count == 0) {
                lytDialogExit.setVisibility(View.VISIBLE);
                showDialog(true);
            } else {
                getSupportFragmentManager().popBackStack();
                // A count of 1 means this pop empties the back stack, so the exit panel is shown
                // right away.
                if (count == 1) {
                    showDialog(true);
                }
            }
        }
    }

    // Override On Resume Method
    @Override
    protected void onResume() {
        super.onResume();
        // Banners are built only after consent; before it, the accept button builds the first one.
        if (applicationPrefs.isAcceptPrivacy()) {
            adManager.buildBanner();
        }
    }

    // Override onDestroy() Method
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            // Releases the banner built in onResume or after consent.
            adManager.onDestroyBanner();
        }
    }

}
