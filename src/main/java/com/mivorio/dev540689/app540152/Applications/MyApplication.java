/*
 * Application subclass that stores itself in a static field, installs MultiDex, replaces the
 * StrictMode VM policy on API 24 and above, and starts the Audience Network and AppLovin SDKs when
 * the process is created. A private helper can encode the configured link and the package name and
 * print them to the debug log.
 */
package com.mivorio.dev540689.app540152.Applications;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.Hexing;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;

import java.nio.charset.StandardCharsets;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance() returns null to code that runs before it.
     */
    private static MyApplication instance;

    /** The running application, for code that has no Context of its own. */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);
        // Replace the default VM policy so exposing file:// URIs does not throw FileUriExposedException
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectFileUriExposure();
            StrictMode.setVmPolicy(builder.build());
        }
        initializeAdNetworks();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // Initialize advertising networks

    private void initializeAdNetworks() {

        AudienceNetworkAds.initialize(getApplicationContext());

        // The mediation provider is set before initializeSdk is called. The completion callback is
        // empty, so nothing waits for initialization to finish.
        AppLovinSdk.getInstance(getApplicationContext()).setMediationProvider("max");
        AppLovinSdk.initializeSdk(getApplicationContext(), configuration -> {
        });

    }

    /**
     * Encodes Config.ONLINE_LINK through Hexing.encryptMode and the package name as Base64, then
     * logs both under the gfx tag. Any exception is only printed.
     */
    private void encryptLink(){
        try {
            String encryptURL = Hexing.encryptMode(Config.ONLINE_LINK);
            String encryptPackage = encryptBase64(getPackageName());
            Log.d("gfx","****************************************");
            Log.d("gfx","Encrypt URL is : " + encryptURL);
            Log.d("gfx","Encrypt packageName is : "+encryptPackage);
            Log.d("gfx","****************************************");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String encryptBase64(String url) {
        // Base64.DEFAULT wraps long output and ends it with a newline, so the result carries a
        // trailing line break.
        byte[] data = Base64.encode(url.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return new String(data);
    }

}
