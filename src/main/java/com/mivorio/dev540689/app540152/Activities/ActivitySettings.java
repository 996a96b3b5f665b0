/*
 * Shows the settings screen. Each row runs the tap animation from Utils and then either opens
 * ActivityPrivacy or hands off to a Utils helper for rating, sharing, more apps or bug reports. An
 * About overlay inside the same layout is shown and hidden with slide and fade animations. The
 * field lytDialogAbout is shared by initAboutDialog, showAboutDialog and the About click handler,
 * so initAboutDialog has to run before any of them. A system back press opens ActivityMain again,
 * while the toolbar back button only finishes this screen.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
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

import com.mivorio.dev540689.app540152.BuildConfig;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;

public class ActivitySettings extends AppCompatActivity{

    /**
     * Root view of the About overlay. It is null until initAboutDialog assigns it; both
     * showAboutDialog and the About click handler dereference it.
     */
    View lytDialogAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        RelativeLayout lytBack = findViewById(R.id.back);
        lytBack.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.settings_title);

        // This call has to come before the About listener below is set, because that handler reads
        // lytDialogAbout's visibility.
        initAboutDialog();

        RelativeLayout side_contact = findViewById(R.id.contact);
        RelativeLayout side_rate = findViewById(R.id.rate);
        RelativeLayout side_share = findViewById(R.id.share);
        RelativeLayout side_more_apps = findViewById(R.id.more_apps);
        RelativeLayout side_privacy = findViewById(R.id.privacy);
        RelativeLayout view_btn_about = findViewById(R.id.btn_about);

        side_privacy.setOnClickListener(view -> {
            Utils.setAnimationViews(side_privacy);
            Intent privacy = new Intent(getApplicationContext(), ActivityPrivacy.class);
            startActivity(privacy);
        });

        side_rate.setOnClickListener(view -> {
            Utils.setAnimationViews(side_rate);
            Utils.setRateApplication(getApplicationContext());
        });

        side_share.setOnClickListener(view -> {
            Utils.setAnimationViews(side_share);
            Utils.setShareApplication(getApplicationContext());
        });

        side_more_apps.setOnClickListener(view -> {
            Utils.setAnimationViews(side_more_apps);
            Utils.setMoreApps(getApplicationContext());
        });

        side_contact.setOnClickListener(view -> {
            Utils.setAnimationViews(side_contact);
            Utils.setReportBugs(getApplicationContext());
        });


        view_btn_about.setOnClickListener(view -> {
            Utils.setAnimationViews(view_btn_about);
            // The overlay only opens when it is not already VISIBLE. During the 300 ms hide
            // animation the visibility is still VISIBLE, so a tap in that time is ignored and the
            // running animations are not restarted.
            if (lytDialogAbout.getVisibility() != View.VISIBLE){
                showAboutDialog(true);
            }
        });
    }

    public void initAboutDialog() {
        lytDialogAbout = findViewById(R.id.lyt_dialog_about);
        ConstraintLayout lytPanelMain = findViewById(R.id.lyt_panel_view_about);
        LinearLayout lytPanelDialog = findViewById(R.id.lyt_panel_dialog_about);

        lytPanelMain.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytPanelDialog.setBackgroundResource(R.drawable.bouton_home);

        final TextView txt_version_about = findViewById(R.id.txt_app_version);
        // The label is the version string resource, a space, then BuildConfig.VERSION_NAME.
        txt_version_about.setText(getString(R.string.version) + " " + BuildConfig.VERSION_NAME);

        // A tap anywhere on the overlay root closes it. The exit button closes it too, but only
        // after Utils.postDelayed waits 300 ms.
        lytDialogAbout.setOnClickListener(view -> showAboutDialog(false));
        final LinearLayout btn_exit = findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(view -> Utils.postDelayed(() -> showAboutDialog(false),300));
    }

    private void showAboutDialog(boolean show) {
        if (show) {
            lytDialogAbout.setVisibility(View.VISIBLE);
            slideUp(findViewById(R.id.dialog_card_view_about));
            // Fades from 0.1 up to full alpha over 300 ms, the same length as the slide. Starting
            // at 0.1 matches where the hide animation leaves the view.
            ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(lytDialogAbout, View.ALPHA, 0.1f, 1.0f);
            viewAnimator.setDuration(300);
            viewAnimator.start();
        } else {
            slideDown(findViewById(R.id.dialog_card_view_about));
            ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(lytDialogAbout, View.ALPHA, 1.0f, 0.1f);
            viewAnimator.setDuration(300);
            viewAnimator.start();
            // GONE is set only after 300 ms, so the fade and slide-down can finish first. The
            // alpha stays at 0.1 until the next show animates it back up.
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogAbout.setVisibility(View.GONE), 300);
        }
    }

    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        // The view starts one parent_view height below its place and slides up into it. That
        // height is read when the call runs, so a parent that has not been laid out yet gives 0
        // and the view does not move. setFillAfter keeps the final position.
        TranslateAnimation animate = new TranslateAnimation(0, 0, findViewById(R.id.parent_view).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public void slideDown(View view) {
        // Moves the card down by the parent's height. setFillAfter keeps it off-screen until the
        // next slideUp replaces the animation.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, findViewById(R.id.parent_view).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    private void backToHome() {
        startActivity(new Intent(getApplicationContext(), ActivityMain.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and backToHome then starts a new
        // ActivityMain. The user therefore lands on a fresh home screen and not on whatever was
        // underneath.
        super.onBackPressed();
        backToHome();
    }
}
