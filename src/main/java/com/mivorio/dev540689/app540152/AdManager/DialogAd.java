/*
 * Shows a transparent, centered, non-cancelable dialog without background dimming and reports
 * completion through OnDialogAdFinish after alertTime. The callback runs on the UI thread, at most
 * once, and only while the activity is not finishing.
 */
package com.mivorio.dev540689.app540152.AdManager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import com.mivorio.dev540689.app540152.R;

import java.util.Objects;

public class DialogAd extends Dialog {

    private final Activity activity;
    private OnDialogAdFinish onDialogAdFinish;
    /**
     * Delay in milliseconds before completion is reported.
     */
    public final int alertTime = 2000;

    public DialogAd(Activity activity) {
        super(activity);
        this.activity = activity;
        try {
            setContentView(R.layout.dialog_ad);
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setGravity(Gravity.CENTER);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setCancelable(false);
            // The timer is scheduled before show() and fires on a later loop pass, so a listener
            // set right after construction is already in place.
            new Handler().postDelayed(() -> activity.runOnUiThread(this::onDismissAlert), alertTime);
            show();
        } catch (Exception e) {
            // If setup fails, completion is posted, so it fires after the caller sets its listener.
            new Handler().post(this::onDismissAlert);
        }
    }

    /**
     * A finishing activity gets no callback, and in that case the listener stays set.
     */
    private void onDismissAlert() {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                if (onDialogAdFinish != null) {
                    onDialogAdFinish.onDialogAdFinish();
                    // Completion is reported once, though a failed show also leaves the timer set.
                    onDialogAdFinish = null;
                }
            }
        });
    }

    public void setOnDialogAdFinish(OnDialogAdFinish onDialogAdFinish) {
        this.onDialogAdFinish = onDialogAdFinish;
    }

    public interface OnDialogAdFinish {
        void onDialogAdFinish();
    }

}
