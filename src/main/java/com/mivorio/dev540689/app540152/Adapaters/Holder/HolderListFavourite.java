/*
 * Holds the views of one favourite row from the item_favourite layout: four title texts, an image
 * view, and a remove control found under the trash id. Each view is looked up once at creation for
 * the code that binds the row.
 */
package com.mivorio.dev540689.app540152.Adapaters.Holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.R;

public class HolderListFavourite extends RecyclerView.ViewHolder {
    public TextView trackTitle,trackTitle1,trackTitle2,trackTitle3;
    public ImageView trackTitle4,trackRemove;

    public HolderListFavourite(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_favourite, parent, false));
        trackTitle = itemView.findViewById(R.id.trackTitle);
        trackTitle1 = itemView.findViewById(R.id.trackTitle1);
        trackTitle4 = itemView.findViewById(R.id.trackTitle4);
        trackTitle2 = itemView.findViewById(R.id.trackTitle2);
        trackTitle3 = itemView.findViewById(R.id.trackTitle3);
        trackRemove = itemView.findViewById(R.id.trash);
    }
}
