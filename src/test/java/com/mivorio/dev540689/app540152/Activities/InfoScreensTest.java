/*
 * Robolectric tests for the screens reached from the main menu and from settings: ActivitySettings
 * with its about overlay, ActivityPrivacy, ActivityApps and ActivityWebsite. The tests register
 * handler apps with ActivityMainTest.handles so implicit intents resolve, and advance looper time
 * with ActivityMainTest.idle. next() reads started activities in order from the application's
 * shadow, whichever activity started them, consuming each one. The apps screen is fed by a real
 * splash run against a local ConfigServer serving stubs/config.json. The website tests call the
 * WebView's clients and listeners by hand through its shadow.
 */
package com.mivorio.dev540689.app540152.Activities;

import static com.mivorio.dev540689.app540152.Activities.ActivityMainTest.handles;
import static com.mivorio.dev540689.app540152.Activities.ActivityMainTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.DexterActivity;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ApplicationPrefs prefs = new ApplicationPrefs(app);

    /**
     * Reads from the application's queue rather than one activity's, so starts from any activity
     * built in the test come out in the order they happened.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsEntriesAboutOverlayPrivacyScreenAndBack() throws Exception {
        // Registers a mail app for the contact entry and a browser for https links.
        handles("com.google.android.gm", Intent.ACTION_SEND, null, "text/plain");
        handles("org.browser", Intent.ACTION_VIEW, "https", null);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();

        settings.findViewById(R.id.contact).performClick();
        Intent mail = next();
        // The contact intent carries Config.Mail as its only recipient and names the mail package
        // in its component.
        assertArrayEquals(new String[]{Config.Mail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        settings.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        settings.findViewById(R.id.share).performClick();
        assertEquals(Intent.ACTION_SEND, next().getAction());
        settings.findViewById(R.id.more_apps).performClick();
        // The developer page URL is built from Config.DeveloperStore.
        assertEquals("https://play.google.com/store/apps/developer?id=" + Config.DeveloperStore, next().getDataString());

        View about = settings.findViewById(R.id.lyt_dialog_about);
        settings.findViewById(R.id.btn_about).performClick();
        assertEquals(View.VISIBLE, about.getVisibility());
        // The version label is looked up through the window's decor view.
        assertEquals("Version 3.0.1", text(settings.getWindow().getDecorView(), R.id.txt_app_version));
        settings.findViewById(R.id.btn_exit).performClick();
        // The overlay hides only after its closing animation has run, hence 700 ms of looper time.
        idle(700);
        assertEquals(View.GONE, about.getVisibility());

        settings.findViewById(R.id.privacy).performClick();
        Intent privacy = next();
        assertEquals(ActivityPrivacy.class.getName(), privacy.getComponent().getClassName());
        // ActivityPrivacy is built with the exact intent that settings started, so any extras it
        // carries are delivered.
        ActivityPrivacy policy = Robolectric.buildActivity(ActivityPrivacy.class, privacy).setup().get();
        WebView page = policy.findViewById(R.id.privacyWebView);
        assertEquals(Config.PRIVACY_POLICY_URL, shadowOf(page).getLastLoadedUrl());
        assertEquals("Privacy policy", text(policy.getWindow().getDecorView(), R.id.toolbar_title));
        policy.findViewById(R.id.back).performClick();
        assertTrue(policy.isFinishing());

        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
        ActivitySettings again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Hardware back on a fresh settings screen finishes it and opens ActivityMain.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(ActivityMain.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void appsScreenListsPromotedAppsFromServedConfig() throws Exception {
        // ONLINE_LINK is static, so its value is kept here and restored in finally to leave later
        // tests unchanged.
        String link = Config.ONLINE_LINK;
        ConfigServer server = ConfigServer.start(0, Paths.get("stubs/config.json"));
        try {
            Config.ONLINE_LINK = server.url();
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            // A Wi-Fi transport on the active network lets the splash download the config instead
            // of reading the bundled file.
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            // Emptied so that the apps list shows only what this splash loads.
            ActivitySplash.moreApps = new ArrayList<>();
            prefs.setAcceptPrivacy(true);
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            assertTrue(Pump.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
            // Each screen is built with the intent the previous one started, following the real
            // path from splash to main to the apps screen.
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next()).setup().get();
            main.findViewById(R.id.moreApps).performClick();
            ActivityApps apps = Robolectric.buildActivity(ActivityApps.class, next()).setup().get();
            idle(100);

            RecyclerView list = apps.findViewById(R.id.recyclerView);
            assertEquals(View.GONE, apps.findViewById(R.id.empty).getVisibility());
            // stubs/config.json promotes two apps, which gives two rows.
            assertEquals(2, list.getChildCount());
            View first = list.getChildAt(0);
            View second = list.getChildAt(1);
            assertEquals("Tone Box", text(first, R.id.app_name));
            assertEquals("10K Downloads", text(first, R.id.app_download));
            assertEquals("5K downloads", text(second, R.id.app_download));
            float rate = ((RatingBar) first.findViewById(R.id.ratingBar)).getRating();
            // The rating is known only to lie between 4 and 5, so the label is checked against
            // whatever value the bar holds: a rating of 4.5 must read "(4.5)".
            assertTrue(rate >= 4f && rate <= 5f);
            assertEquals("(" + rate + ")", text(first, R.id.ratingCount_ad));
            ImageView icon = first.findViewById(R.id.icon_ad);
            // The icon is loaded asynchronously and must arrive as a BitmapDrawable within 10000
            // ms.
            assertTrue(Pump.until(() -> icon.getDrawable() instanceof BitmapDrawable, 10000));

            first.findViewById(R.id.install).performClick();
            // The first app's install opens a market link for its package. The second app's link
            // is an https page, which resolves through the browser registered just before that
            // click.
            assertEquals("market://details?id=com.example.tonebox", next().getDataString());
            handles("org.browser", Intent.ACTION_VIEW, "https", null);
            second.findViewById(R.id.install).performClick();
            assertEquals("https://publisher.example/apps/chimeclock", next().getDataString());
        } finally {
            server.stop();
            Config.ONLINE_LINK = link;
        }
    }

    @Test
    public void appsScreenShowsEmptyViewWithoutPromotedApps() {
        // With no promoted apps, the empty view takes the list's place.
        ActivitySplash.moreApps = new ArrayList<>();
        ActivityApps apps = Robolectric.buildActivity(ActivityApps.class).setup().get();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, apps.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void websiteLoadsUrlShowsProgressRefreshesAndAsksPermissionToDownload() throws Exception {
        // The URL is read from prefs, where the splash stores the served webUrl.
        prefs.setWebUrl("https://publisher.example/online/");
        ActivityWebsite site = Robolectric.buildActivity(ActivityWebsite.class).setup().get();
        WebView web = site.findViewById(R.id.myWebView);
        assertEquals("https://publisher.example/online/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // relativeLayout is the offline panel, which stays hidden while the page can load.
        assertEquals(View.GONE, site.findViewById(R.id.relativeLayout).getVisibility());
        // Recreated (as after a rotation), the new WebView still runs scripts and keeps DOM storage.
        WebView rotated = Robolectric.buildActivity(ActivityWebsite.class).setup().recreate().get().findViewById(R.id.myWebView);
        assertTrue(rotated.getSettings().getJavaScriptEnabled());
        assertTrue(rotated.getSettings().getDomStorageEnabled());

        ProgressBar bar = site.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar at that value along with a dialog; progress 100 hides
        // both.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Pull down from the top of the page.
        SwipeRefreshLayout swipe = site.findViewById(R.id.swipeRefreshLayout);
        // The drag goes from y=20 to y=420 in 20-pixel steps, twenty moves in all, pulling the
        // layout down 400 pixels while the page is at its top. That pull must start a refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        // 1000 ms of looper time lets the spinner's move run.
        idle(1000);
        assertTrue(swipe.isRefreshing());
        // The spinner reports the end of its move through View.onAnimationEnd(), which Robolectric's
        // stand-in view animations never call: call it as the last drawn frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever of the layout's first two children is not the WebView.
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) == web ? 1 : 0));
        // The refresh listener reloads the page once, and onPageFinished then ends the refreshing
        // state.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://publisher.example/online/");
        assertFalse(swipe.isRefreshing());

        // From here an unresolvable start throws, so the permission request must resolve to the
        // declared DexterActivity.
        shadowOf(app).checkActivities(true);
        String file = "https://publisher.example/files/tone.mp3";
        // A download is offered with its URL, a user agent, a content disposition naming tone.mp3,
        // a mime type and a length of 10.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=tone.mp3", "audio/mpeg", 10);
        idle(100);
        Intent ask = next();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(app).checkActivities(false); // no system permission screen here
        // The permission screen is built from the started intent and asks only for
        // WRITE_EXTERNAL_STORAGE.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] wanted = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(wanted, shadowOf(dexter).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(wanted);
        // The grant is delivered with the same request code the screen used.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                wanted, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Granting leads to exactly one DownloadManager request, titled with the file name from
        // the content disposition, and to a toast.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("tone.mp3", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
        assertEquals("Downloading File..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteOfflineShowsPanelAndItsButtonLoadsOnceOnline() {
        // Same URL as the test above; only connectivity differs.
        prefs.setWebUrl("https://publisher.example/online/");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The mobile network is reported DISCONNECTED through the NetworkInfo API, and under that
        // state the screen shows its offline panel instead of the page.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        ActivityWebsite site = Robolectric.buildActivity(ActivityWebsite.class).setup().get();
        WebView web = site.findViewById(R.id.myWebView);
        View panel = site.findViewById(R.id.relativeLayout);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Wi-Fi is then reported connected, and the panel's button must load the URL and swap the
        // page and the panel back.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        site.findViewById(R.id.btnNoConnection).performClick();
        assertEquals("https://publisher.example/online/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
