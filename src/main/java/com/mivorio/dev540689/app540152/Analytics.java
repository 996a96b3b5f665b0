/*
 * Stand-in for the analytics service of another version of the app: there is no service to send
 * events to here, so each event is written to the log.
 */
package com.mivorio.dev540689.app540152;

import android.util.Log;

final class Analytics {
    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
