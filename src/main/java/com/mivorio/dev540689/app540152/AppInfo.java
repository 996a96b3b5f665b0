package com.mivorio.dev540689.app540152;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {
    private AppInfo() {
    }

    /**
     * The label of activity number index in R.array.activity_000_classes, or the app's label when
     * the index names no activity of this app.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
