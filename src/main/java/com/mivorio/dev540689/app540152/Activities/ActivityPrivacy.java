/*
 * Builds a screen with a back control, a fixed title and a WebView that loads the address held in
 * Config. The back control closes the screen, and links followed inside the page stay in the same
 * WebView.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;

/**
 * Shows the privacy policy page at Config.PRIVACY_POLICY_URL under the app's toolbar.
 */
public class ActivityPrivacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        RelativeLayout lytBack = findViewById(R.id.back);
        // The tap first finishes the activity and then hands the tapped view to
        // Utils.setAnimationViews, so the screen is already closing when the view animation runs.
        lytBack.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.privacy_title);

        WebView webView = findViewById(R.id.privacyWebView);
        // Setting a plain WebViewClient keeps navigation from links on the policy page inside this
        // WebView instead of opening an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Config.PRIVACY_POLICY_URL);
    }
}
