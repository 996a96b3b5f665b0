package com.mivorio.dev540689.app540152.Helper;

import android.app.NotificationChannel;

public final class DownloadHelper$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
