/*
 * Tests ActivitySplash's startup, which fetches a JSON config from Config.ONLINE_LINK and keeps
 * the response in ConnectionHelper.json. When needed it falls back to that cache and then to the
 * bundled file Utils.FILE_OFFLINE, fills its four static lists and stores ad settings in
 * ApplicationPrefs. It then opens ActivityMain or, on a redirect, UpdateActivity. Because the
 * lists and the Config values are static, reset restores them before each test and is called again
 * inside a test to begin another launch from empty lists. startOnline serves a chosen body from a
 * local ConfigServer, config cuts stubs/config.json to chosen list sizes, and assertSizes reads
 * back how many entries each list got.
 */
package com.mivorio.dev540689.app540152.Activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.StartApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    private static final String MAIN = ActivityMain.class.getName();
    private ConfigServer server;

    @Before
    public void reset() {
        // Three seconds; the timing test derives its 2900 ms and 3100 ms checkpoints from this
        // value.
        Config.SPLASH_TIME = 3;
        Utils.FILE_OFFLINE = "data.json";
        // The lists are emptied so that assertSizes counts only what the launch under test loaded.
        ActivitySplash.onlinePlayList = new ArrayList<>();
        ActivitySplash.playList = new ArrayList<>();
        ActivitySplash.onlinePlayList2 = new ArrayList<>();
        ActivitySplash.moreApps = new ArrayList<>();
    }

    @After
    public void stopServer() {
        // One test points the offline read at a file that is not JSON; restoring the name here
        // keeps later tests on data.json.
        Utils.FILE_OFFLINE = "data.json";
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startWithoutServerUsesBundledDataAndOpensMain() {
        // Nothing listens on port 1 of this machine: the download fails and data.json is used.
        Config.ONLINE_LINK = "http://127.0.0.1:1/config.json";
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        // The failed download and the offline read must end, within 20000 ms of pumping, in a
        // start of ActivityMain.
        assertTrue(Pump.until(() -> shadow.peekNextStartedActivity() != null, 20000));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Non-empty lists show that the bundled file was actually parsed, not only that navigation
        // happened.
        assertFalse(ActivitySplash.playList.isEmpty());
        assertFalse(ActivitySplash.moreApps.isEmpty());
    }

    @Test
    public void onlineConfigIsCachedSavedAndOpensMainAfterSplashTime() throws Exception {
        // Sizes 1, 2, 3 and 1 differ from the bundled file's 5, 5, 5 and 2, so assertSizes(1, 2,
        // 3, 1) shows that the served body, not the fallback, filled the lists.
        JSONObject config = config(1, 2, 3, 1);
        config.getJSONObject("AdsController").put("IntervalClick", 7).put("webUrl", "http://127.0.0.1/web");
        ActivitySplash splash = startOnline(config.toString());

        // moreApps reaching one entry is taken as the sign that loading has finished before
        // anything else is checked.
        assertTrue(Pump.until(() -> ActivitySplash.moreApps.size() == 1, 20000));
        assertSizes(1, 2, 3, 1);
        assertEquals("Chime A", ActivitySplash.playList.get(0).getTrackName());
        // The cache holds the response exactly as served, so its text equals the JSON that was
        // sent.
        String cached = new String(Files.readAllBytes(new File(splash.getFilesDir(), "ConnectionHelper.json").toPath()), UTF_8);
        assertEquals(config.toString(), cached);
        ApplicationPrefs prefs = new ApplicationPrefs(splash);
        assertEquals(7, prefs.getAdInterval());
        assertEquals("http://127.0.0.1/web", prefs.getWebUrl());
        // The deep link is the store URI for the app's own package.
        assertEquals("market://details?id=com.mivorio.dev540689.app540152", prefs.getDeepLink());

        // 3 × 1000 − 100 = 2900 ms of looper time is not enough to leave the splash. Another 200
        // ms passes the three seconds, and ActivityMain starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_TIME * 1000L - 100));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MAIN, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * First, the online body is cached. When the server then answers 500, the next launch still
     * asks (two requests) but keeps the cached lists. With empty network capabilities, a launch
     * does not ask at all (still two requests) and again uses the cache. Once the app is online
     * again and the cache is deleted, a third request fails, and only the bundled file's 5, 5, 5
     * and 2 remain.
     */
    @Test
    public void serverErrorOrNoNetworkUsesCacheAndWithoutCacheTheBundledFile() throws Exception {
        assertEquals(MAIN, next(startOnline(config(1, 2, 3, 1).toString())));
        server.respond(500, "error".getBytes(UTF_8));
        reset();
        assertEquals(MAIN, next(splash()));
        assertSizes(1, 2, 3, 1);
        assertEquals(2, server.requestCount());

        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The app treats a NetworkCapabilities with no transport as offline, as the unchanged
        // request count shows.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        reset();
        ActivitySplash splash = splash();
        assertEquals(MAIN, next(splash));
        assertSizes(1, 2, 3, 1);
        assertEquals(2, server.requestCount());

        // Called before the third launch, so that launch contacts the server again, as the count
        // of 3 confirms.
        StartApp.online();
        assertTrue(new File(splash.getFilesDir(), "ConnectionHelper.json").delete());
        reset();
        assertEquals(MAIN, next(splash()));
        assertSizes(5, 5, 5, 2);
        assertEquals(3, server.requestCount());
    }

    /**
     * A redirect with status true sends the splash to UpdateActivity instead of ActivityMain. Four
     * seconds of pumping then show that ActivityMain does not start after it.
     */
    @Test
    public void redirectOpensUpdateActivityWhoseButtonsOpenTheLinkOrClose() throws Exception {
        JSONObject config = config(1, 1, 1, 1);
        config.getJSONObject("AppRedirect").put("status", true).put("redirect_link", "market://details?id=new.app");
        ActivitySplash splash = startOnline(config.toString());
        assertEquals(UpdateActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        // The condition is never true, so Pump.until waits its full 4000 ms.
        Pump.until(() -> false, 4000);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // UpdateActivity is built here without the splash's intent, yet its update button still
        // opens the served redirect_link.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ComponentName store = new ComponentName("store.app", "store.app.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a market: handler is registered, matching the scheme of the redirect link.
        filter.addDataScheme("market");
        shadowOf(update.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(update.getPackageManager()).addIntentFilterForActivity(store, filter);
        update.findViewById(R.id.update).performClick();
        Intent opened = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=new.app", opened.getDataString());
        update.findViewById(R.id.close).performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void admobNetworkGoesThroughConsentToMainWhoseAdManagerUsesAdMob() throws Exception {
        JSONObject config = config(1, 1, 1, 1);
        config.getJSONObject("AdsController").put("BannerNetwork", "admob");
        ActivitySplash splash = startOnline(config.toString());
        assertEquals(MAIN, next(splash));
        // Privacy is accepted first so that the main screen goes on to build its ads.
        new ApplicationPrefs(splash).setAcceptPrivacy(true);
        Activity home = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bodyBanner).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.shimmerBanner).getVisibility());
    }

    @Test
    public void badJsonFallsBackOrReachesMainOnceAndReconnectRetries() throws Exception {
        // Three requests reach the server in this test: a body missing a key, a truncated body
        // with an unreadable bundled file, and a retry through the reconnect button.
        JSONObject partial = config(1, 1, 1, 1);
        // Parsing stops at the missing playQuran: the bundled lists replace the online part.
        partial.remove("playQuran");
        assertEquals(MAIN, next(startOnline(partial.toString())));
        // 5, 5, 5 and 2 are the bundled file's sizes, so every list came from data.json, including
        // those whose keys come before playQuran.
        assertSizes(5, 5, 5, 2);

        // A body cut off after its first key is not valid JSON.
        server.respond(200, "{\"AppRedirect\":".getBytes(UTF_8));
        reset();
        // A bundled file that is not JSON makes the offline fallback fail as well.
        Utils.FILE_OFFLINE = "images/pl_01.png";
        ActivitySplash splash = splash();
        // With no readable source, the splash still starts ActivityMain once, and no second start
        // follows within 4000 ms.
        assertEquals(MAIN, next(splash));
        assertFalse(Pump.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 4000));
        assertSizes(0, 0, 0, 0);

        // Reconnect shows the loading view and sends a third request, which again ends in a start
        // of ActivityMain.
        splash.findViewById(R.id.reconnect).performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loading).getVisibility());
        assertEquals(MAIN, next(splash));
        assertEquals(3, server.requestCount());
    }

    /**
     * StartApp.online() runs before the launch. The server is kept in the field so that stopServer
     * stops it after the test, and ONLINE_LINK is pointed at its URL.
     */
    private ActivitySplash startOnline(String json) throws Exception {
        StartApp.online();
        server = ConfigServer.start(0, json.getBytes(UTF_8), 200);
        Config.ONLINE_LINK = server.url();
        return splash();
    }

    private static ActivitySplash splash() {
        return Robolectric.buildActivity(ActivitySplash.class).setup().get();
    }

    /**
     * Waits up to 20000 ms for a start, then consumes it, so a later next or peek on the same
     * activity sees only newer starts.
     */
    private static String next(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Pump.until(() -> shadow.peekNextStartedActivity() != null, 20000));
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    /** stubs/config.json with its lists playList, List, playQuran and AppsPromote cut to the given sizes. */
    private static JSONObject config(int... sizes) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), UTF_8));
        String[] keys = {"playList", "List", "playQuran", "AppsPromote"};
        for (int i = 0; i < keys.length; i++) {
            JSONArray list = config.getJSONArray(keys[i]);
            while (list.length() > sizes[i]) {
                list.remove(list.length() - 1);
            }
        }
        return config;
    }

    private static void assertSizes(int onlinePlayList, int playList, int onlinePlayList2, int moreApps) {
        assertEquals(onlinePlayList, ActivitySplash.onlinePlayList.size());
        assertEquals(playList, ActivitySplash.playList.size());
        assertEquals(onlinePlayList2, ActivitySplash.onlinePlayList2.size());
        assertEquals(moreApps, ActivitySplash.moreApps.size());
    }
}
