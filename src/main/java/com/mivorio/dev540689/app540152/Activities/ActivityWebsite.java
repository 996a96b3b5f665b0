/*
 * Shows the page whose URL comes from ApplicationPrefs in a WebView. It adds pull-to-refresh, a
 * progress bar together with a progress dialog, and an offline placeholder with a retry button.
 * Downloads start from the page and go through DownloadManager once Dexter has been granted
 * storage permission. WebView history is saved into the instance state and restored from it.
 * AdManager prepares an interstitial in onCreate, builds the banner in onResume and destroys it in
 * onDestroy.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class ActivityWebsite extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBarWeb;
    ProgressDialog progressDialog;
    Button btnNoInternetConnection;
    RelativeLayout relativeLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    private ApplicationPrefs applicationPrefs;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        applicationPrefs = new ApplicationPrefs(getApplicationContext());
        adManager = new AdManager(this);
        // The banner is not built here; onResume builds it each time the screen comes back to the
        // foreground.
        adManager.buildInterstitial();

        RelativeLayout lytBack = findViewById(R.id.back);
        lytBack.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.button6_home);


        // Lets the window draw the system bar backgrounds itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        webView = findViewById(R.id.myWebView);
        progressBarWeb = findViewById(R.id.progressBar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Please Wait");
        btnNoInternetConnection = findViewById(R.id.btnNoConnection);
        relativeLayout = findViewById(R.id.relativeLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull reloads the current page. The spinner keeps going until onPageFinished turns it
        // off.
        swipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.GREEN);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        // The new WebView gets its settings each time; after recreation the saved WebView state is
        // restored, which skips the connection check below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        if (savedInstanceState != null){
            webView.restoreState(savedInstanceState);
        }else{
            checkConnection();
        }

        // Swipe-to-refresh is enabled only when the WebView is scrolled to the top (scrollY 0).
        // Further down the page, a downward drag scrolls the page and does not trigger a reload.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0){
                    swipeRefreshLayout.setEnabled(true);
                } else
                    swipeRefreshLayout.setEnabled(false);

            }
        });


        webView.setDownloadListener(new DownloadListener() {
            @Override

            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // Storage permission is asked for on every download. Only the granted callback
                // queues the request; on denial the download is dropped with no message.
                Dexter.withActivity(ActivityWebsite.this)
                        .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.setMimeType(mimetype);
                                // The WebView's cookies and user agent are passed along, so the
                                // server sees the download as part of the same session as the
                                // page.
                                String cookies = CookieManager.getInstance().getCookie(url);
                                request.addRequestHeader("cookie", cookies);
                                request.addRequestHeader("User-Agent", userAgent);
                                request.setDescription("Downloading File.....");
                                // The file name is guessed from the URL, the Content-Disposition
                                // header and the MIME type. It is used both as the notification
                                // title and as the file name in the public Downloads folder.
                                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                manager.enqueue(request);
                                Toast.makeText(ActivityWebsite.this, "Downloading File..", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continues straight to the system permission dialog without
                                // showing a custom rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            // Clears the refresh spinner after any page load, whether or not a pull started it.
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                super.onPageFinished(view, url);

            }

            // Each link is loaded in this same WebView and true is returned, so navigation stays
            // inside the app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;

            }

        });


        webView.setWebChromeClient(new WebChromeClient(){
            // Each progress update shows the bar and the dialog and sets the title to
            // "Loading...". At 100 the bar is hidden, the dialog is dismissed and the activity
            // title becomes the page title.
            public void onProgressChanged(WebView view, int progress) {
                progressBarWeb.setVisibility(View.VISIBLE);
                progressBarWeb.setProgress(progress);
                setTitle("Loading...");
                progressDialog.show();
                if (progress == 100) {
                    progressBarWeb.setVisibility(View.GONE);
                    setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }
        });

        btnNoInternetConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkConnection();
            }
        });

    }

    /**
     * Checks Wi-Fi first and then mobile data. Either connection loads the stored URL and hides
     * the offline layout. With neither connected, the WebView is hidden and relativeLayout, which
     * holds the retry button, is shown.
     */
    public void checkConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a given radio return null for that network type
        if (wifiInfo != null && wifiInfo.isConnected()){
            webView.loadUrl(applicationPrefs.getWebUrl());
            webView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
        }else if (mobileInfo != null && mobileInfo.isConnected()){
            webView.loadUrl(applicationPrefs.getWebUrl());
            webView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
        }else{
            webView.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView state here is what lets the restoreState branch in onCreate bring the
        // page back after recreation.
        webView.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is built again on every resume.
        adManager.buildBanner();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down so it is not left attached to a
        // window that is being destroyed.
        progressDialog.dismiss();
        super.onDestroy();
        if (adManager!=null){
            adManager.onDestroyBanner();
        }
    }

}
