/*
 * Binds a list of AppsModels entries into HolderAd rows for a RecyclerView, showing each app's
 * name, download count, icon and rating and wiring its install button. The caller's list is kept
 * by reference, and the item count follows its size. An install click chooses a link install, a
 * package install or a rate prompt through the Utils helper, depending on the model's package
 * name.
 */
package com.mivorio.dev540689.app540152.Adapaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderAd;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Models.AppsModels;
import com.mivorio.dev540689.app540152.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterAd extends RecyclerView.Adapter<HolderAd> {

    private final List<AppsModels> appModels;
    private final Context context;

    public AdapterAd(Context context, List<AppsModels> appModels) {
        this.context = context;
        this.appModels = appModels;
    }

    @Override
    public HolderAd onCreateViewHolder(ViewGroup parent, int viewType) {

        return new HolderAd(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(HolderAd holderAd, int position) {
        // Any exception thrown while binding, such as from a null getter result, is caught and
        // dropped, so the row keeps whatever had been set before the failing step.
        try {
            AppsModels model = appModels.get(position);

            holderAd.nameAd.setText(model.getName());

            // A value that already says "download", in any case, is shown as is and never gets
            // the suffix twice.
            if (model.getDownload().toLowerCase().contains("download")) {
                holderAd.download.setText(model.getDownload());

            } else {
                // For example, a value of "10K+" is shown as "10K+ Downloads".
                holderAd.download.setText(model.getDownload() + " Downloads");
            }

            // The icon loads asynchronously and is cached on disk both as source and as
            // transformed result; a failed load shows the progress drawable instead.
            Glide.with(context)
                    .load(model.getIcon())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.progress)
                    .into(holderAd.iconAd);

            // The same rate value feeds both the label and the bar, so a rate of 4.5 shows as
            // "(4.5)" beside a bar set to 4.5.
            holderAd.ratingAd.setText("(" + model.getRate() + ")");
            holderAd.ratingBarAd.setRating(model.getRate());

            holderAd.install.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // An empty package name leaves nothing to install, so the click falls back to
                    // Utils.setRateApplication.
                    if (!model.getPackageName().isEmpty()) {
                        // A package name starting with "http" is treated as a direct link
                        if (model.getPackageName().startsWith("http")) {
                            Utils.installAppByLink(context, model.getPackageName());
                        } else {
                            Utils.installAppByPackage(context, model.getPackageName());
                        }
                    } else {
                        Utils.setRateApplication(context);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return appModels.size();
    }
}
