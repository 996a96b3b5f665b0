/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): loads no ad. */
package com.applovin.mediation;

public class MaxError {
    /** The code this stand-in reports for every load: nothing to show. */
    public static final int NO_FILL = 204;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The stand-in's own helper: the error every load reports. */
    public static MaxError noFill() {
        return new MaxError(NO_FILL, "No fill (stand-in SDK loads no ad)");
    }

    public String getMessage() {
        return message;
    }
}
