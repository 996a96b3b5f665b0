/*
 * Asks the User Messaging Platform for the user's consent state, shows the consent form when
 * consent is required, and starts the Mobile Ads SDK at most once per instance. The constructor
 * runs init, which starts an asynchronous consent update whose callback branches on the status and
 * reports to the optional ConsentStatus listener. A listener set later through setConsentStatus
 * only hears callbacks that run after it is set. The SDK may start at the end of init or later
 * from a callback, and an AtomicBoolean guard makes repeat starts return early.
 */
package com.mivorio.dev540689.app540152.AdManager.ConsentManager;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager {
    private final Activity activity;
    private ConsentInformation consentInformation;
    private ConsentStatus consentStatus;
    private String deviceID;
    /**
     * Shared by every path that starts the SDK, so the first caller wins.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public ConsentManager(Activity activity){
        this.activity = activity;
        init();
    }
    public ConsentManager(Activity activity,String deviceID){
        this.activity = activity;
        // Must be set before init, because params reads it to choose debug settings.
        this.deviceID = deviceID;
        init();
    }

    private void init(){
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters params = params();
        consentInformation.requestConsentInfoUpdate(activity,params, () ->
                {
                    // Only NOT_REQUIRED starts the SDK here; REQUIRED defers both the report and
                    // the start to the form flow.
                    switch (consentInformation.getConsentStatus()){
                        case ConsentInformation.ConsentStatus.UNKNOWN:
                            if(consentStatus != null)consentStatus.ConsentSuccessfully("UNKNOWN");
                            break;
                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            if(consentStatus != null){
                                consentStatus.ConsentSuccessfully("NOT REQUIRED");
                            }
                            initializeMobileAdsSdk();
                            break;
                        case ConsentInformation.ConsentStatus.REQUIRED:
                            loadForm();
                            break;
                        case ConsentInformation.ConsentStatus.OBTAINED:
                            if(consentStatus != null)consentStatus.ConsentSuccessfully("OBTAINED");
                            break;
                    }
                },
                formError -> {
                    // A failed update is reported but nothing is retried, and the SDK may still
                    // start below.
                    if(consentStatus != null) consentStatus.ConsentError("Request consent failed <"+formError.getMessage()+">");
                });
        // Runs as soon as the asynchronous request has been started, so it reads the status held
        // at that moment and does not wait for the callback.
        if(consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    public void loadForm(){
        UserMessagingPlatform.loadConsentForm(activity,
                form -> {
                    // Shown while consent is still required; dismissing the form calls loadForm
                    // again, so after an answer the reload takes the else branch and reports FORM
                    // ACCEPTED.
                    if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        form.show(activity,formError -> loadForm());
                    } else {
                        // Ads start now, in the session the form was answered in.
                        initializeMobileAdsSdk();
                        if(consentStatus != null) consentStatus.ConsentSuccessfully("FORM ACCEPTED");
                    }
                },formError -> {
                    // A form load failure is reported without a retry.
                    if(consentStatus != null) consentStatus.ConsentError("Consent form failed to load <"+formError.getMessage()+">");
                });
    }

    /**
     * Both variants state that the user is not under the age of consent.
     */
    private ConsentRequestParameters params(){
        ConsentRequestParameters consentRequestParameters;
        // A test device id switches on the debug geography settings
        if(deviceID != null)
            consentRequestParameters = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .setConsentDebugSettings(consentDebug())
                    .build();
        else {
            consentRequestParameters = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        return consentRequestParameters;
    }

    private ConsentDebugSettings consentDebug(){
        // Treats the given hashed test device as being in the EEA, so the form appears there.
        return new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId(deviceID)
                .build();
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first call sees false and continues.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(activity.getApplicationContext());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        // May stay null; each callback checks for null before use.
        this.consentStatus = consentStatus;
    }
}
