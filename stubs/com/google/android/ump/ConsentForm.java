/* Stand-in for Google User Messaging Platform (a consent service, not rebuilt here): consent is not required here. */
package com.google.android.ump;

import android.app.Activity;

/** Never handed out by this stand-in (no form is ever loaded). */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onDismissed);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
