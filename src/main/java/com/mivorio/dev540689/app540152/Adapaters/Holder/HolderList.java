/*
 * Holds the views of one track row from the item_list layout, looked up once when the holder is
 * created. AdapterList1 fills the four title texts, loads an image into trackTitle4 with Glide,
 * and shows either the play and favourite controls or the locked overlay.
 */
package com.mivorio.dev540689.app540152.Adapaters.Holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.R;

public class HolderList extends RecyclerView.ViewHolder {
    public TextView trackTitle,trackTitle1,trackTitle2,trackTitle3;
    public ImageView trackTitle4,trackFavourite;
    public TextView newTrack;
    /**
     * The adapter switches both between visible and gone on every bind, so their shown state comes
     * from the adapter, not from the layout.
     */
    public ConstraintLayout trackPlay,trackLocked;

    public HolderList(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_list, parent, false));
        trackTitle = itemView.findViewById(R.id.trackTitle);
        trackTitle1 = itemView.findViewById(R.id.trackTitle1);
        trackTitle2 = itemView.findViewById(R.id.trackTitle2);
        trackTitle3 = itemView.findViewById(R.id.trackTitle3);
        trackTitle4 = itemView.findViewById(R.id.trackTitle4);
        trackFavourite = itemView.findViewById(R.id.trackFavourite);
        trackPlay = itemView.findViewById(R.id.trackPlay);
        trackLocked = itemView.findViewById(R.id.trackLocked);

    }
}
