/*
 * Shows the favourites stored through DatabaseHelper as rows of four text fields and one image,
 * and forwards row clicks and remove clicks with that row's values to an OnListFavouriteListener.
 * Every bind reloads the whole list from the database and replaces the field, so getItemCount
 * reports the size of the last loaded list rather than the list given to the constructor. The
 * listener is optional and set after construction, and clicks do nothing until it is set. The
 * slide helpers animate a view by the height of its main_content1 child.
 */
package com.mivorio.dev540689.app540152.Adapaters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderListFavourite;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Interfaces.OnListFavouriteListener;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterFavourite extends RecyclerView.Adapter<HolderListFavourite> {
    public static long minutes = 1;
    private final Activity activity;
    private final DatabaseHelper databaseHelper;
    private List<AudioFavourite> favouriteList;
    private OnListFavouriteListener onListFavouriteListener;
    View lytDialogTimer;
    LinearLayout lytSeekbarTimer, lytPanelViewTimer, lytPanelDialogTimer, btnSetTimer, btnStopTimer;
    TextView txtTimer, txtMinutes;
    CountDownTimer mCountDownTimer;


    public AdapterFavourite(Activity activity, List<AudioFavourite> favouriteList) {
        this.activity = activity;
        this.favouriteList = favouriteList;
        databaseHelper = new DatabaseHelper(activity.getApplicationContext());
    }

    @Override
    public HolderListFavourite onCreateViewHolder(ViewGroup parent, int viewType) {

        return new HolderListFavourite(LayoutInflater.from(parent.getContext()), parent);

    }

    @Override
    public void onBindViewHolder(HolderListFavourite holderListFavourite, int position) {
        // The database is queried again on every bind, and position indexes this fresh list, so it
        // must hold at least position + 1 entries or get throws.
        favouriteList = databaseHelper.getFavouriteList();

        // The values are held in finals so that the click lambdas below capture this row's data.
        final String mTrackNameFavourite = favouriteList.get(position).getTrackName();
        final String mTrackNameFavourite1 = favouriteList.get(position).getTrackName1();
        final String mTrackNameFavourite2 = favouriteList.get(position).getTrackName2();
        final String mTrackNameFavourite3 = favouriteList.get(position).getTrackName3();
        final String mTrackNameFavourite4 = favouriteList.get(position).getTrackName4();
        final String mTrackPathFavourite = favouriteList.get(position).getTrackPath();
        AudioFavourite audio = favouriteList.get(position);


        holderListFavourite.trackTitle.setText(mTrackNameFavourite);
        holderListFavourite.trackTitle1.setText(mTrackNameFavourite1);
        holderListFavourite.trackTitle2.setText(mTrackNameFavourite2);
        holderListFavourite.trackTitle3.setText(mTrackNameFavourite3);

        // The fourth name value is used as an image source and loaded by Glide into the
        // trackTitle4 view; a failed load shows the progress drawable.
        Glide.with(activity)
                .load(audio.getTrackName4())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.progress)
                .into(holderListFavourite.trackTitle4);

        // Listeners are replaced on each bind, so a recycled holder reports the row it was last
        // bound to, with the position as it was at bind time.
        holderListFavourite.itemView.setOnClickListener(v -> {

            if (onListFavouriteListener != null) {
                onListFavouriteListener.onFavouriteItemsClick(v, mTrackNameFavourite, mTrackNameFavourite1, mTrackNameFavourite2, mTrackNameFavourite3, mTrackNameFavourite4, mTrackPathFavourite, position);

            }
        });

        // The adapter deletes nothing itself; removal is left to the listener, and the next bind's
        // reload shows the result.
        holderListFavourite.trackRemove.setOnClickListener(v -> {

            if (onListFavouriteListener != null) {
                onListFavouriteListener.onFavouriteItemsRemove(v, mTrackNameFavourite, mTrackNameFavourite1, mTrackNameFavourite2, mTrackNameFavourite3, mTrackNameFavourite4, mTrackPathFavourite, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return favouriteList.size();
    }

    private void showTimerDialog(final boolean show) {
        Activity p = new Activity();
        if (show) {
            lytDialogTimer.setVisibility(View.VISIBLE);
            slideUp(p.findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 0.1f, 1f).setDuration(300).start();
        } else {
            slideDown(p.findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 1f, 0.1f).setDuration(300).start();
            // Hiding waits the same 300 ms as the fade, so the view stays visible until the
            // fade-out has played.
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogTimer.setVisibility(View.GONE), 300);
        }
    }

    /**
     * Makes the view visible, then moves it from main_content1's height below its place up to its
     * place over 300 ms; fillAfter keeps the end position. If main_content1 has not been laid out
     * its height is 0 and no movement is seen.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                view.findViewById(R.id.main_content1).getHeight(),
                0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Moves the view down by main_content1's height over 300 ms and keeps it there, without
     * changing its visibility.
     */
    public void slideDown(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                view.findViewById(R.id.main_content1).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * May be set or replaced at any time; click lambdas read the field when clicked, so rows bound
     * earlier use the new listener too.
     */
    public void setOnListFavouriteListener(OnListFavouriteListener onListFavouriteListener) {
        this.onListFavouriteListener = onListFavouriteListener;
    }

}
