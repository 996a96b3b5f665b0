/*
 * Holds the views of one native ad row from the shimmer_native layout. AdapterList1 passes the
 * template, frame, shimmer and body views together to AdManager.buildNativeRecyclerview, which
 * builds the ad into them when the native network is available.
 */
package com.mivorio.dev540689.app540152.Adapaters.Holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.NativeTemplates.TemplateView;
import com.mivorio.dev540689.app540152.R;

public class HolderNative extends RecyclerView.ViewHolder {
    public RelativeLayout bodyNative;
    public TemplateView templateView;
    public FrameLayout frameLayout;
    public RelativeLayout shimmer;

    public HolderNative(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.shimmer_native, parent, false));
        bodyNative = itemView.findViewById(R.id.bodyNative);
        templateView = itemView.findViewById(R.id.native_view);
        frameLayout = itemView.findViewById(R.id.native_ad_layout);
        shimmer = itemView.findViewById(R.id.shimmerNative);

    }
}
