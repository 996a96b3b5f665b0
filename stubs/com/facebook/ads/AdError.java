/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

public class AdError {
    /** The code this stand-in reports for every load: nothing to show. */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** The stand-in's own helper: the error every load reports. */
    public static AdError noFill() {
        return new AdError(NO_FILL_ERROR_CODE, "No fill (stand-in SDK loads no ad)");
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
