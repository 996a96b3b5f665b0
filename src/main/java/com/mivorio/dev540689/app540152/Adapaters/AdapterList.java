/*
 * Shows the track list in a RecyclerView that mixes content rows and native ad rows.
 * getItemViewType marks a position as an ad only when the AdManager reports a native network and
 * that model's isHasNative flag is set, and both holder creation and binding branch on that type.
 * Content rows are locked or unlocked from the model's flag and a rewarded video record in
 * PrefSettings; unlocked rows offer play and a favourite toggle that writes to DatabaseHelper.
 * Play and locked clicks go to an optional OnPlayListListener.
 */
package com.mivorio.dev540689.app540152.Adapaters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderList;
import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderNative;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Helper.PrefSettings;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Interfaces.OnPlayListListener;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids from getItemViewType; any value other than AD_TYPE builds a content row.
     */
    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    private final Activity context;
    private final List<AudioModels> audioModels;
    private final DatabaseHelper databaseHelper;
    private final AdManager adManager;
    private OnPlayListListener onPlayListListener;
    private final PrefSettings prefSettings;
    private List<AudioFavourite> favouriteList;
    private ApplicationPrefs applicationPrefs;

    public AdapterList(Activity context, List<AudioModels> audioModels, AdManager adManager) {
        this.context = context;
        this.audioModels = audioModels;
        this.adManager = adManager;
        databaseHelper = new DatabaseHelper(context);
        // Loaded once here, but every bookmark check reloads it, so this first value is replaced
        // on the first check.
        favouriteList = databaseHelper.getFavouriteList();
        prefSettings = new PrefSettings(context);
        applicationPrefs = new ApplicationPrefs(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_TYPE) {
            return new HolderNative(LayoutInflater.from(parent.getContext()), parent);
        } else {
            return new HolderList(LayoutInflater.from(parent.getContext()), parent);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // An ad row takes the place of that position's model, whose track content is not shown.
        if (viewHolder.getItemViewType() == AD_TYPE) {
            HolderNative holderNativeViewHolder = (HolderNative) viewHolder;

            // The network is checked again at bind time; if it is not available, the ad holder
            // stays as inflated, with no ad built into it.
            if (adManager.isNativeNetworkAvailable()) {

                adManager.buildNativeRecyclerview(holderNativeViewHolder.templateView, holderNativeViewHolder.frameLayout, holderNativeViewHolder.shimmer, holderNativeViewHolder.bodyNative);
            }

        } else {
            HolderList holderList = (HolderList) viewHolder;

            AudioModels model = audioModels.get(position);

            final String trackName = audioModels.get(position).getTrackName();
            final String trackName1 = audioModels.get(position).getTrackName1();
            final String trackName2 = audioModels.get(position).getTrackName2();
            final String trackName3 = audioModels.get(position).getTrackName3();
            final String trackName4 = audioModels.get(position).getTrackName4();
            final String trackPath = audioModels.get(position).getTrackPath();
            // A local copy, so clearing it below for a rewarded unlock leaves the model unchanged.
            boolean locked = audioModels.get(position).isLocked();

            holderList.trackTitle.setText(trackName);
            holderList.trackTitle1.setText(trackName1);
            holderList.trackTitle2.setText(trackName2);
            holderList.trackTitle3.setText(trackName3);

            Glide.with(context)
                    .load(model.getTrackName4())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.progress)
                    .into(holderList.trackTitle4);

            // An item already unlocked through a rewarded video is shown as unlocked
            boolean unlockedByReward = prefSettings.getAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position) == position;

            // Unlocks only when the returned value equals this row's position, for example 3 for
            // row 3.
            if (unlockedByReward) {
                locked = false;
            }

            // Locked rows hide play and favourite and take clicks on the whole row instead, with
            // no track path passed to the listener.
            if (locked) {
                holderList.trackLocked.setVisibility(View.VISIBLE);
                holderList.trackFavourite.setVisibility(View.GONE);
                holderList.trackPlay.setVisibility(View.GONE);

                holderList.itemView.setOnClickListener(view -> {

                    Utils.setAnimationViews(view);

                    if (onPlayListListener != null) {
                        onPlayListListener.onPlayListLocked(view, trackName, trackName1, trackName2, trackName3, trackName4, position);
                    }
                });

            } else {
                // A recycled row drops the row click listener it may have been given while locked.
                holderList.itemView.setOnClickListener(null);
                holderList.trackLocked.setVisibility(View.GONE);
                holderList.trackFavourite.setVisibility(View.VISIBLE);
                holderList.trackPlay.setVisibility(View.VISIBLE);

                // Only unlocked rows pass the track path on, together with the five names and the
                // bind-time position.
                holderList.trackPlay.setOnClickListener(v -> {

                    Utils.setAnimationViews(v);

                    if (onPlayListListener != null) {
                        onPlayListListener.onPlayListItemsClick(v, trackName, trackName1, trackName2, trackName3, trackName4, trackPath, position);
                    }
                });


                holderList.trackFavourite.setOnClickListener(v -> {

                    Utils.setAnimationViews(v);

                    // The state is read from the database at click time, not from the icon, so a
                    // tap always toggles against what is stored.
                    if (isBookmarked(trackName, trackPath)) {
                        holderList.trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                        favouriteList = databaseHelper.getFavouriteList();
                        databaseHelper.deleteFavourite(trackName, trackName1, trackName2, trackName3, trackName4, trackPath);
                        Toast.makeText(context, context.getString(R.string.remove_favourite) + " " + trackName + " " + context.getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
                    } else {
                        favouriteList = databaseHelper.getFavouriteList();
                        holderList.trackFavourite.setImageResource(R.drawable.ic_favorite);
                        databaseHelper.addFavourite(trackName, trackName1, trackName2, trackName3, trackName4, trackPath);
                        Toast.makeText(context, context.getString(R.string.add_favourite) + " " + trackName + " " + context.getString(R.string.add_favourite_to), Toast.LENGTH_SHORT).show();
                    }

                });

                // Sets the icon on every bind, since a recycled holder may still show the icon of
                // another row.
                if (isBookmarked(trackName, trackPath)) {
                    holderList.trackFavourite.setImageResource(R.drawable.ic_favorite);
                } else {
                    holderList.trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return audioModels.size();
    }

    /**
     * Called by RecyclerView before creating or binding a holder; a position becomes an ad only if
     * both checks pass.
     */
    @Override
    public int getItemViewType(int position) {
        if (adManager.isNativeNetworkAvailable() && audioModels.get(position).isHasNative()) {
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }


    /**
     * Reloads all favourites and scans the whole list, comparing getAllFavourite with the name and
     * path joined, e.g. "Rain" and "/a/rain.mp3" give "Rain/a/rain.mp3". The scan does not stop at
     * the first match, and a null list counts as not bookmarked. Only the first name and the path
     * take part, so favourites that differ only in the other names match the same row.
     */
    private boolean isBookmarked(String trackName, String trackPath) {
        favouriteList = databaseHelper.getFavouriteList();
        boolean isBookmarked = false;

        if (favouriteList != null) {
            for (int i = 0; i < favouriteList.size(); i++) {
                if (favouriteList.get(i).getAllFavourite().equals(trackName + trackPath)) {
                    isBookmarked = true;
                }
            }
        }
        return isBookmarked;
    }

    /**
     * Optional; while it is unset, play and locked clicks only run the click animation.
     */
    public void setOnPlayListListener(OnPlayListListener onPlayListListener) {
        this.onPlayListListener = onPlayListListener;
    }

}
