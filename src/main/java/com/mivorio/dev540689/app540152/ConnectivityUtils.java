/*
 * Answers two questions about the network the system reports as active, both from one capability
 * lookup through the application's ConnectivityManager. isAvailable accepts Wi-Fi or cellular,
 * while canAutoDownload accepts only Wi-Fi. With no manager or no capabilities, both answer false.
 */
package com.mivorio.dev540689.app540152;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.mivorio.dev540689.app540152.Applications.MyApplication;

final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static NetworkCapabilities activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result from either step makes both checks below false instead of throwing.
        return manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    }

    /** True when the active network is Wi-Fi or cellular, as ConnectionHelper checks. */
    static boolean isAvailable() {
        NetworkCapabilities capabilities = activeNetwork();
        // A network that carries only other transports, such as Ethernet alone, counts as
        // unavailable here.
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /** Queued downloads start by themselves only on Wi-Fi. */
    static boolean canAutoDownload() {
        NetworkCapabilities capabilities = activeNetwork();
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
