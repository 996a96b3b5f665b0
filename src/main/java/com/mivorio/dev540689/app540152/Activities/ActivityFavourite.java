/*
 * Shows two favourites lists, one read from DatabaseHelper and one from DatabaseHelperFav, each in
 * its own RecyclerView and container. Two tab buttons swap which pair is visible, retint the tab
 * icons and texts, and request an interstitial. Tapping an entry opens a player screen with the
 * entry's fields as extras, after an interstitial when an AdManager exists. Removing an entry
 * first binds a shared in-layout confirmation panel to that entry and its store, then animates the
 * panel in; confirming deletes from that store and rebuilds only that list. A banner is built on
 * every resume and released on destroy.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Adapaters.AdapterFavourite;
import com.mivorio.dev540689.app540152.Adapaters.AdapterFavourite1;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Interfaces.OnListFavouriteListener;
import com.mivorio.dev540689.app540152.Interfaces.OnListFavouriteListener1;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFavourite extends AppCompatActivity {
    /**
     * Store for the first list; buildFavouriteList reads it and the first list's delete
     * confirmation writes to it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Store for the second list, used the same way by buildFavouriteList1 and
     * removeFavouriteAlert1.
     */
    private DatabaseHelperFav databaseHelperFav;
    /**
     * Replaced by a fresh query result on every rebuild, so it mirrors the store as of the last
     * rebuild rather than being edited in place.
     */
    private List<AudioFavourite> favouriteList = new ArrayList<>();
    private List<AudioFavourite> favouriteList1 = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView recyclerView1;
    private LinearLayout empty;
    private LinearLayout empty1;
    /**
     * Confirmation panel root. It is assigned only in removeFavouriteAlert or
     * removeFavouriteAlert1, so showDeleteDialog must not run before one of them; both remove
     * callbacks keep this order by binding first and showing second.
     */
    View lytDialogDelete;

    /**
     * Containers toggled together with their RecyclerViews by the tab buttons; list belongs to the
     * first store and list1 to the second.
     */
    private RelativeLayout list;
    private RelativeLayout list1;
    /**
     * Created in onCreate. The banner calls use it inside try blocks, while the item click
     * handlers check it for null before requesting an interstitial.
     */
    private AdManager adManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);
        this.adManager = new AdManager(this);
        // Prepares the interstitial before any tab or item click can ask to show it.
        adManager.buildInterstitial();
        databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelperFav = new DatabaseHelperFav(getApplicationContext());
        list=  findViewById(R.id.list);
        list1=  findViewById(R.id.list1);
        recyclerView = findViewById(R.id.listFavourite);

        recyclerView1 = findViewById(R.id.listFavourite1);
        // A grid with a span count of 1 lays its items out in a single column, the same as a
        // vertical list.
        recyclerView1.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        recyclerView1.setHasFixedSize(true);
        empty = findViewById(R.id.empty);
        empty1= findViewById(R.id.empty1);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        recyclerView.setHasFixedSize(true);
        // Both lists are built up front, so each RecyclerView already has its adapter and empty
        // state before either tab is pressed; which pair is visible at start comes from the
        // layout.
        buildFavouriteList();
        buildFavouriteList1();

        RelativeLayout back = findViewById(R.id.back);
        back.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.favourite_title);



        ImageView mg2 = findViewById(R.id.mg2);
        ImageView mg1 = findViewById(R.id.mg1);

        ImageView mg3 = findViewById(R.id.mg3);
        ImageView mg4 = findViewById(R.id.mg4);


        // The starting tint gives mg1 and mg2 the Star colour and mg3 and mg4 white, which matches
        // neither tab's later scheme, since the tabs use Star1.
        mg1.setColorFilter(getResources().getColor(R.color.Star), PorterDuff.Mode.SRC_ATOP);
        mg2.setColorFilter(getResources().getColor(R.color.Star), PorterDuff.Mode.SRC_ATOP);
        mg3.setColorFilter( getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        mg4.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        ImageView button_qurra = findViewById(R.id.button_qorae);

        ImageView button_list= findViewById(R.id.button_list);

            // First tab: shows the first store's RecyclerView and container and hides the
            // second's, then tints tt2, mg1 and mg4 with Star1 while tt1, mg2 and mg3 turn white.
            button_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.setAnimationViews(v);
                    button_list.setBackgroundResource(R.drawable.btn);
                    button_qurra.setBackgroundResource(R.drawable.btn1);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView1.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    list1.setVisibility(View.GONE);
                    TextView tt2 = findViewById(R.id.tt2);
                    tt2.setTextColor(getResources().getColor(R.color.Star1));
                    TextView tt1 = findViewById(R.id.tt1);
                    tt1.setTextColor(getResources().getColor(R.color.white));

                    mg1.setColorFilter(getResources().getColor(R.color.Star1), PorterDuff.Mode.SRC_ATOP);
                    mg2.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    mg3.setColorFilter( getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    mg4.setColorFilter(getResources().getColor(R.color.Star1), PorterDuff.Mode.SRC_ATOP);

                    // The callback is empty, so nothing waits on the ad; the tab switch above has
                    // already happened whether or not an ad is shown.
                    adManager.showInterstitial(v, () -> {
                    });}});

            // The second tab mirrors the first: the second store's views become visible and the
            // Star1 tint moves to tt1, mg2 and mg3.
            button_qurra.setOnClickListener(new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick (View view){
                                                            Utils.setAnimationViews(view);
                                                            button_qurra.setBackgroundResource(R.drawable.btn);
                                                            button_list.setBackgroundResource(R.drawable.btn1);
                                                            recyclerView.setVisibility(View.GONE);
                                                            list1.setVisibility(View.VISIBLE);
                                                            list.setVisibility(View.GONE);
                                                            recyclerView1.setVisibility(View.VISIBLE);
                                                            TextView tt2 = findViewById(R.id.tt2);
                                                            tt2.setTextColor(getResources().getColor(R.color.white));
                                                            TextView tt1 = findViewById(R.id.tt1);
                                                            tt1.setTextColor(getResources().getColor(R.color.Star1));

                                                            mg1.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                                            mg2.setColorFilter(getResources().getColor(R.color.Star1), PorterDuff.Mode.SRC_ATOP);
                                                            mg3.setColorFilter( getResources().getColor(R.color.Star1), PorterDuff.Mode.SRC_ATOP);
                                                            mg4.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

                                                            adManager.showInterstitial(view, () -> {
                                                            });
                                                        }
                                                    }
            );

    }


    /**
     * Showing makes the panel visible, slides its card up and fades the panel from 0.1 to full
     * opacity in 300 ms. Hiding reverses both animations and sets the panel GONE only after a 300
     * ms delay, so the panel stays on screen until the 300 ms slide and fade have finished.
     */
    private void showDeleteDialog(boolean show) {
        if (show) {
            lytDialogDelete.setVisibility(View.VISIBLE);
            slideUp(findViewById(R.id.dialog_card_view_delete));

            ObjectAnimator.ofFloat(lytDialogDelete, View.ALPHA, 0.1f, 1).setDuration(300).start();
        } else {
            slideDown(findViewById(R.id.dialog_card_view_delete));
            ObjectAnimator.ofFloat(lytDialogDelete, View.ALPHA, 1, 0.1f).setDuration(300).start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogDelete.setVisibility(View.GONE), 300);
        }
    }

    /**
     * Starts the card one main_content1 height below its place and moves it to zero offset; if
     * main_content1 has not been laid out yet, its height is 0 and the card appears without
     * moving.
     */
    public void slideUp(View view_delete) {
        view_delete.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, findViewById(R.id.main_content1).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view_delete.startAnimation(animate);
    }


    /**
     * Leaves the card's visibility unchanged; fill-after keeps it at the lowered offset until the
     * next slideUp starts a new animation from below.
     */
    public void slideDown(View view_delete) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0,findViewById(R.id.main_content1).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view_delete.startAnimation(animate);
    }




    /**
     * Builds a new adapter over a fresh query on each call, which is how the list refreshes after
     * a deletion; the listener is set on that new adapter, so clicks on the rebuilt list still
     * reach this activity.
     */
    private void buildFavouriteList() {
        favouriteList = databaseHelper.getFavouriteList();
        AdapterFavourite favouriteListAdapter = new AdapterFavourite(ActivityFavourite.this, favouriteList);
        recyclerView.setAdapter(favouriteListAdapter);
        favouriteListAdapter.notifyDataSetChanged();
        favouriteListAdapter.setOnListFavouriteListener(new OnListFavouriteListener() {
            @Override
            public void onFavouriteItemsClick(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4,String trackPath, int position) {
                // Entries from the first store open Player, while entries from the second open
                // ActivityPlayer; both get the same extra keys, with EXTRA_JSON_NAME fixed at 1.
                Intent intent = new Intent(getApplicationContext(), Player.class);
                intent.putExtra("EXTRA_JSON_NAME", 1);
                intent.putExtra("EXTRA_AUDIO", trackPath);
                intent.putExtra("EXTRA_AUDIO_TITLE", trackName);
                intent.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                intent.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                intent.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                intent.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                intent.putExtra("EXTRA_POSITION", position);
                // setFlags replaces any flags already on the intent rather than adding to them,
                // leaving only FLAG_ACTIVITY_CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (adManager != null) {
                    // The player is started from the ad callback, so the launch waits until
                    // AdManager invokes that callback.
                    adManager.showInterstitial(view, () -> startActivity(intent));
                } else {
                    startActivity(intent);
                }
            }

            @Override
            public void onFavouriteItemsRemove(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath, int position) {
                // Binding the panel to this entry has to come first, because showDeleteDialog
                // reads lytDialogDelete, which removeFavouriteAlert assigns.
                removeFavouriteAlert(trackName, trackName1, trackName2, trackName3, trackName4,trackPath);
                showDeleteDialog(true);
            }
        });

        // Only the empty placeholder is toggled here; the RecyclerView itself stays visible even
        // when it has no rows.
        if (!favouriteList.isEmpty()) {
            empty.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Rebinds the shared yes and cancel buttons on each call, replacing their earlier listeners,
     * so a confirmation acts only on the entry and store from the most recent remove tap. The
     * panel and dialog backgrounds are reapplied each time as well.
     */
    private void removeFavouriteAlert(String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath) {
        lytDialogDelete = findViewById(R.id.lyt_dialog_delete);
        ConstraintLayout lytPanelViewDelete = findViewById(R.id.lyt_panel_view_delete);
        LinearLayout lytDialogView = findViewById(R.id.lyt_panel_dialog_delete);
        lytPanelViewDelete.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytDialogView.setBackgroundResource(R.drawable.bouton_home);

        // Swallow clicks on the dialog background
        lytDialogDelete.setOnClickListener(view -> {

        });

        LinearLayout yes = findViewById(R.id.yes);
        yes.setOnClickListener(view -> {
            // All six fields of the chosen entry are passed to the first store's delete.
            databaseHelper.deleteFavourite(trackName, trackName1, trackName2, trackName3, trackName4,trackPath);
            // Rebuilding re-queries the store so the removed row and the empty state update; only
            // the first list is rebuilt.
            buildFavouriteList();
            // The message is the remove_favourite string, a space, the entry name, a space, then
            // the remove_favourite_from string.
            Toast.makeText(getApplicationContext(), getString(R.string.remove_favourite) + " " + trackName + " " + getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
            showDeleteDialog(false);
        });

        LinearLayout cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> showDeleteDialog(false));
    }


    /**
     * Same flow as buildFavouriteList, but over DatabaseHelperFav, recyclerView1 and empty1, with
     * its own listener interface.
     */
    private void buildFavouriteList1() {
        favouriteList1 = databaseHelperFav.getFavouriteList();
        AdapterFavourite1 favouriteListAdapter1 = new AdapterFavourite1(ActivityFavourite.this, favouriteList1);
        recyclerView1.setAdapter(favouriteListAdapter1);
        favouriteListAdapter1.notifyDataSetChanged();
        favouriteListAdapter1.setOnListFavouriteListener1(new OnListFavouriteListener1() {
            @Override
            public void onFavouriteItemsClick1(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4,String trackPath, int position) {
                Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
                intent.putExtra("EXTRA_JSON_NAME", 1);
                intent.putExtra("EXTRA_AUDIO", trackPath);
                intent.putExtra("EXTRA_AUDIO_TITLE", trackName);
                intent.putExtra("EXTRA_AUDIO_TITLE1", trackName1);
                intent.putExtra("EXTRA_AUDIO_TITLE2", trackName2);
                intent.putExtra("EXTRA_AUDIO_TITLE3", trackName3);
                intent.putExtra("EXTRA_AUDIO_TITLE4", trackName4);
                intent.putExtra("EXTRA_POSITION", position);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (adManager != null) {
                    adManager.showInterstitial(view, () -> startActivity(intent));
                } else {
                    startActivity(intent);
                }
            }

            @Override
            public void onFavouriteItemsRemove1(View view, String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath, int position) {
                removeFavouriteAlert1(trackName, trackName1, trackName2, trackName3, trackName4,trackPath);
                showDeleteDialog(true);
            }
        });

        if (!favouriteList1.isEmpty()) {
            empty1.setVisibility(View.GONE);
        } else {
            empty1.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Mirror of removeFavouriteAlert for the second store. Both methods bind the same yes button,
     * so whichever ran last decides which store a confirmation deletes from.
     */
    private void removeFavouriteAlert1(String trackName, String trackName1, String trackName2, String trackName3, String trackName4, String trackPath) {
        lytDialogDelete = findViewById(R.id.lyt_dialog_delete);
        ConstraintLayout lytPanelViewDelete = findViewById(R.id.lyt_panel_view_delete);
        LinearLayout lytDialogView = findViewById(R.id.lyt_panel_dialog_delete);
        lytPanelViewDelete.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytDialogView.setBackgroundResource(R.drawable.bouton_home);

        // Swallow clicks on the dialog background
        lytDialogDelete.setOnClickListener(view -> {

        });

        LinearLayout yes = findViewById(R.id.yes);
        yes.setOnClickListener(view -> {
            databaseHelperFav.deleteFavourite(trackName, trackName1, trackName2, trackName3, trackName4,trackPath);
            // Only the second list is rebuilt; the first list keeps its current rows.
            buildFavouriteList1();
            Toast.makeText(getApplicationContext(), getString(R.string.remove_favourite) + " " + trackName + " " + getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
            showDeleteDialog(false);
        });

        LinearLayout cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> showDeleteDialog(false));
    }




    /**
     * A banner is requested on every resume, not only the first, and any exception it throws is
     * swallowed so the screen still opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            adManager.buildBanner();
        } catch (Exception ignore){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home item closes the screen, and the event is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Releases the banner when the activity is destroyed, again swallowing any exception so
     * teardown continues.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            adManager.onDestroyBanner();
        } catch (Exception ignore){

        }

    }
}
