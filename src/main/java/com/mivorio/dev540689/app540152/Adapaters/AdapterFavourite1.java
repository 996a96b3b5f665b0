/*
 * Does the same binding as AdapterFavourite but reads favourites through DatabaseHelperFav and
 * reports clicks to OnListFavouriteListener1. Each bind reloads the list from that helper and
 * replaces the field, so the item count follows the last load rather than the constructor's list.
 * Row clicks and remove clicks pass the row's five name values, its path and its bind-time
 * position, and do nothing while no listener is set.
 */
package com.mivorio.dev540689.app540152.Adapaters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderListFavourite;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Interfaces.OnListFavouriteListener1;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterFavourite1 extends RecyclerView.Adapter<HolderListFavourite> {

    private final Activity activity;

    private final DatabaseHelperFav databaseHelperFav;
    private List<AudioFavourite> favouriteList;
    private OnListFavouriteListener1 onListFavouriteListener1;

    public AdapterFavourite1(Activity activity, List<AudioFavourite> favouriteList) {
        this.activity = activity;
        this.favouriteList = favouriteList;
        databaseHelperFav = new DatabaseHelperFav(activity.getApplicationContext());

    }

    @Override
    public HolderListFavourite onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HolderListFavourite(LayoutInflater.from(parent.getContext()), parent);

    }

    @Override
    public void onBindViewHolder(HolderListFavourite holderListFavourite, int position) {
        // Reloaded on every bind; the fresh list must hold at least position + 1 entries or get
        // throws.
        favouriteList = databaseHelperFav.getFavouriteList();

        // Kept in finals so that the click lambdas below capture this row's values rather than
        // reading the list later.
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

        // The fourth name value is treated as an image source for the trackTitle4 view, with the
        // progress drawable shown if the load fails.
        Glide.with(activity)
                .load(audio.getTrackName4())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.progress)
                .into(holderListFavourite.trackTitle4);

        // Set again on every bind, so a recycled holder reports the row it was last bound to.
        holderListFavourite.itemView.setOnClickListener(v -> {

            if (onListFavouriteListener1 != null) {
                onListFavouriteListener1.onFavouriteItemsClick1(v, mTrackNameFavourite, mTrackNameFavourite1, mTrackNameFavourite2, mTrackNameFavourite3, mTrackNameFavourite4, mTrackPathFavourite, position);

            }
        });

        // Removal itself is left to the listener; the next bind's reload from DatabaseHelperFav
        // shows the change.
        holderListFavourite.trackRemove.setOnClickListener(v -> {

            if (onListFavouriteListener1 != null) {
                onListFavouriteListener1.onFavouriteItemsRemove1(v, mTrackNameFavourite, mTrackNameFavourite1, mTrackNameFavourite2, mTrackNameFavourite3, mTrackNameFavourite4, mTrackPathFavourite, position);
            }
        });
    }

    /**
     * Until the first bind this is the constructor's list, which must not be null; afterwards it
     * is the size of the last reload.
     */
    @Override
    public int getItemCount() {
        return favouriteList.size();
    }

    public void setOnListFavouriteListener1(OnListFavouriteListener1 onListFavouriteListener1) {
        this.onListFavouriteListener1 = onListFavouriteListener1;
    }

}
