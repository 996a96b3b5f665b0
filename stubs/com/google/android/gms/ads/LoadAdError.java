/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads no ad. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The code this stand-in reports for every load: nothing to show. */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The stand-in's own helper: the error every load reports. */
    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No fill (stand-in SDK loads no ad)");
    }
}
