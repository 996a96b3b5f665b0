/*
 * Holds the views of one app-promotion row inflated from the items_apps layout: icon, app name,
 * download text, rating text, rating bar and install button. Each view is looked up once in the
 * constructor and exposed as a public field, so the code that binds the row sets them directly;
 * the holder itself fills nothing.
 */
package com.mivorio.dev540689.app540152.Adapaters.Holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.R;

public class HolderAd extends RecyclerView.ViewHolder {
    public ConstraintLayout cardView;
    public ImageView iconAd;
    public TextView nameAd, download, ratingAd;
    public AppCompatButton install;
    public RatingBar ratingBarAd;

    public HolderAd(LayoutInflater inflater, ViewGroup parent) {
        // Inflates without attaching to the parent, so the RecyclerView adds the row itself.
        super(inflater.inflate(R.layout.items_apps, parent, false));
        cardView = itemView.findViewById(R.id.cardView);
        iconAd = itemView.findViewById(R.id.icon_ad);
        nameAd = itemView.findViewById(R.id.app_name);
        download = itemView.findViewById(R.id.app_download);
        ratingAd = itemView.findViewById(R.id.ratingCount_ad);
        ratingBarAd = itemView.findViewById(R.id.ratingBar);
        install = itemView.findViewById(R.id.install);
    }
}
