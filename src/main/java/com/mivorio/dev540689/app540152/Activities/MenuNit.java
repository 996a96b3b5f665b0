/*
 * Menu that opens one of three list screens, mList, mList1 or mList2, each with EXTRA_LIST_STATUS
 * set to true. Every tap plays the tap animation and then goes through AdManager's interstitial,
 * with the start of the screen passed in as the callback. Banner and native ads are built on each
 * resume, and the banner is destroyed in onDestroy.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;

public class MenuNit extends AppCompatActivity{

    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_nit);

        adManager = new AdManager(this);
        // The interstitial is prepared at creation so it can be ready by the time a row is tapped.
        adManager.buildInterstitial();

        RelativeLayout playList_online = findViewById(R.id.playList_online);
        RelativeLayout playList_online1 = findViewById(R.id.playList_online1);
        RelativeLayout playList_online2 = findViewById(R.id.playList_online2);

        RelativeLayout lytBack = findViewById(R.id.back);
        lytBack.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.player_title1);

        playList_online.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            final Intent intent = new Intent(getApplicationContext(), mList.class);
            intent.putExtra(mList.EXTRA_LIST_STATUS, true);
            if (adManager!=null){
                // The list screen is started from the callback given to showInterstitial, so when
                // navigation happens depends on AdManager.
                adManager.showInterstitial(view,()-> startActivity(intent));
            }else {
                startActivity(intent);
            }
        });

        playList_online1.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            final Intent intent = new Intent(getApplicationContext(), mList1.class);
            intent.putExtra(mList1.EXTRA_LIST_STATUS, true);
            if (adManager!=null){
                adManager.showInterstitial(view,()-> startActivity(intent));
            }else {
                startActivity(intent);
            }
        });

        playList_online2.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            final Intent intent = new Intent(getApplicationContext(), mList2.class);
            intent.putExtra(mList2.EXTRA_LIST_STATUS, true);
            if (adManager!=null){
                adManager.showInterstitial(view,()-> startActivity(intent));
            }else {
                startActivity(intent);
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Any exception while building the ads is swallowed, so an ad failure leaves the screen
        // without ads instead of crashing it.
        try {
            adManager.buildBanner();
            adManager.buildNative();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions during banner cleanup are also swallowed, so teardown always continues.
        try {
            adManager.onDestroyBanner();
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
