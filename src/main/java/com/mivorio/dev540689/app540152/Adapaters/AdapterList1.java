/*
 * Binds a list of audio models into a RecyclerView where each row is either a native ad or a
 * track. getItemViewType picks the row type for each position, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills it. A track row is locked or unlocked from the
 * model's flag together with a stored reward value. An unlocked row offers play and a favourite
 * toggle, and the toggle reads and writes favourites through the database helper. Clicks go to the
 * listener set by setOnPlayListListener.
 */
package com.mivorio.dev540689.app540152.Adapaters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderList;
import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderNative;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Helper.PrefSettings;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Interfaces.OnPlayListListener;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterList1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder check; a row is content unless it qualifies as an ad.
     */
    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    private final Activity context;
    /**
     * Null until setOnPlayListListener is called; every click handler checks it, so a click before
     * then animates the view but reports nothing.
     */
    private OnPlayListListener onPlayListListener;
    private final List<AudioModels> audioModels;
    private final AdManager adManager;
    private final DatabaseHelperFav databaseHelperFav;
    /**
     * Loaded here and reloaded by isBookmarked and the favourite click handler; the rows read
     * favourite state only through isBookmarked.
     */
    private List<AudioFavourite> favouriteList;
    private final PrefSettings prefSettings;
    private ApplicationPrefs applicationPrefs;

    public AdapterList1(Activity context, List<AudioModels> audioModels, AdManager adManager) {
        this.context = context;
        this.audioModels = audioModels;
        this.adManager = adManager;
        this.databaseHelperFav = new DatabaseHelperFav(context);
        this.favouriteList = databaseHelperFav.getFavouriteList();
        this.prefSettings = new PrefSettings(context);
        this.applicationPrefs = new ApplicationPrefs(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == AD_TYPE) {
            return new HolderNative(LayoutInflater.from(parent.getContext()), parent);
        }
        return new HolderList(LayoutInflater.from(parent.getContext()), parent);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This runs before the type check, so every position, ad or track, must exist in
        // audioModels.
        AudioModels models = audioModels.get(position);
        if (holder.getItemViewType() == AD_TYPE) {
            HolderNative holderNative = (HolderNative) holder;
            // Checked again at bind time; if the network is unavailable now, the ad row stays as
            // inflated with nothing built into it.
            if (adManager.isNativeNetworkAvailable())
                adManager.buildNativeRecyclerview(holderNative.templateView, holderNative.frameLayout,
                        holderNative.shimmer, holderNative.bodyNative);

        } else {
            HolderList holderList = (HolderList) holder;
            String trackName = audioModels.get(position).getTrackName();
            String trackName1 = audioModels.get(position).getTrackName1();
            String trackName2 = audioModels.get(position).getTrackName2();
            String trackName3 = audioModels.get(position).getTrackName3();
            String trackName4 = audioModels.get(position).getTrackName4();
            String trackPath = audioModels.get(position).getTrackPath();
            boolean isLocked = audioModels.get(position).isLocked();
            holderList.trackTitle.setText(trackName);
            holderList.trackTitle1.setText(trackName1);
            holderList.trackTitle2.setText(trackName2);
            holderList.trackTitle3.setText(trackName3);
            // The fifth name field is used as an image source; if Glide fails to load it, the
            // progress drawable is shown instead.
            Glide.with(context)
                    .load(models.getTrackName4())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.progress)
                    .into(holderList.trackTitle4);
            // A row stays locked only if the model says locked and the stored reward value for
            // this item differs from position; e.g. at position 3, a stored value of 3 unlocks the
            // row, and any other value keeps the model's flag.
            isLocked = prefSettings.getAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position) != position && isLocked;

            if (isLocked) {
                holderList.trackLocked.setVisibility(View.VISIBLE);
                holderList.trackFavourite.setVisibility(View.GONE);
                holderList.trackPlay.setVisibility(View.GONE);
                // A locked row responds to a click anywhere on it and reports onPlayListLocked
                // with the row's names and position.
                holderList.itemView.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    if (onPlayListListener != null) {
                        onPlayListListener.onPlayListLocked(view, trackName, trackName1, trackName2, trackName3, trackName4, position);
                    }
                });
            } else {
                // Holders are recycled, so a row that was locked before would otherwise keep the
                // locked click handler on its item view.
                holderList.itemView.setOnClickListener(null);
                holderList.trackLocked.setVisibility(View.GONE);
                holderList.trackFavourite.setVisibility(View.VISIBLE);
                holderList.trackPlay.setVisibility(View.VISIBLE);

                // Only the play area starts playback, and it passes the track path along with the
                // names.
                holderList.trackPlay.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    if (onPlayListListener != null) {
                        onPlayListListener.onPlayListItemsClick(view, trackName, trackName1, trackName2, trackName3, trackName4, trackPath, position);
                    }
                });
                holderList.trackFavourite.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    // State is read fresh from the database at click time, so the toggle follows
                    // the stored state rather than the icon on screen.
                    if (isBookmarked(trackName, trackPath)) {
                        holderList.trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                        favouriteList = this.databaseHelperFav.getFavouriteList();
                        // The entry is deleted by its names and path after the icon has already
                        // switched, and the toast names the track.
                        databaseHelperFav.deleteFavourite(trackName, trackName1, trackName2,trackName3,trackName4, trackPath);
                        Toast.makeText(context, context.getString(R.string.remove_favourite) + " " + trackName + " " + context.getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
                    } else {
                        favouriteList = this.databaseHelperFav.getFavouriteList();
                        holderList.trackFavourite.setImageResource(R.drawable.ic_favorite);
                        databaseHelperFav.addFavourite(trackName,trackName1,trackName2,trackName3,trackName4, trackPath);
                        Toast.makeText(context, context.getString(R.string.add_favourite) + " " + trackName + " " + context.getString(R.string.add_favourite_to), Toast.LENGTH_SHORT).show();
                    }
                });
                // Sets the starting icon on every bind, so a recycled holder doesn't keep the
                // previous row's favourite state.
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
        // Ad rows take real slots in audioModels, so the count is the list size with no extra
        // entries for ads.
        return audioModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is an ad only when the native network is available and the model is flagged
        // for a native ad; while the network is unavailable, flagged items are shown as track
        // rows.
        if (adManager.isNativeNetworkAvailable() && audioModels.get(position).isHasNative()) {
            return AD_TYPE;
        }
        return CONTENT_TYPE;
    }

    /**
     * Reloads favourites from the database and returns true if any entry's getAllFavourite value
     * equals text followed by url; e.g. text "Rain" and url "a.mp3" match "Raina.mp3". A null list
     * gives false, and duplicates make no difference because any match sets true.
     */
    private boolean isBookmarked(String text, String url) {
        boolean isBookmarks = false;
        this.favouriteList = this.databaseHelperFav.getFavouriteList();
        if (favouriteList != null) {
            for (int i = 0; i < favouriteList.size(); i++) {
                if (favouriteList.get(i).getAllFavourite().equals(text + url)) {
                    isBookmarks = true;
                }
            }
        }
        return isBookmarks;
    }

    /**
     * Replaces any earlier listener; rows that are already bound read the field at click time, so
     * they use the new one.
     */
    public void setOnPlayListListener(OnPlayListListener onPlayListListener) {
        this.onPlayListListener = onPlayListListener;
    }
}
