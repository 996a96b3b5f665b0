/*
 * Runs each ad format from the screens that show it, for every network name AdManager defines plus
 * one it does not handle. setUp reads AdManager's private network constants by reflection and
 * writes accepted privacy and unit ids for all networks into ApplicationPrefs. use() then picks
 * one network for every format and sets the interstitial interval. Most tests check what a screen
 * shows when no ad arrives. Others take the load callback or listener the app handed to an SDK
 * from the main looper's queue with pending, and call it directly. tearDown clears the static
 * online playlist and interstitial counter, which would otherwise carry over between tests.
 */
package com.mivorio.dev540689.app540152.AdManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Activities.ActivityList;
import com.mivorio.dev540689.app540152.Activities.ActivityMain;
import com.mivorio.dev540689.app540152.Activities.ActivitySettings;
import com.mivorio.dev540689.app540152.Activities.ActivitySplash;
import com.mivorio.dev540689.app540152.Adapaters.Holder.HolderNative;
import com.mivorio.dev540689.app540152.Applications.MyApplication;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import configserver.ConfigServer;

/** Each ad slot run from its screen through the SDK stand-ins, which answer "no fill". */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * A network name the tests use as one AdManager does not handle.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * Built on the application context, so the values written here are the ones the screens read.
     */
    private final ApplicationPrefs prefs = new ApplicationPrefs(RuntimeEnvironment.getApplication());
    private String admob, fan, applovin;

    @Before
    public void setUp() throws Exception {
        // The ActivityMain is only built, not started; the instance is needed only to read the
        // constants.
        AdManager names = new AdManager(Robolectric.buildActivity(ActivityMain.class).get());
        admob = constant(names, "ADMOB");
        fan = constant(names, "FACEBOOK");
        applovin = constant(names, "APPLOVIN");
        prefs.setAcceptPrivacy(true);
        prefs.setAdMobBanner("b"); prefs.setAdMobInterstitial("i"); prefs.setAdMobNative("n"); prefs.setAdMobReward("r");
        prefs.setFacebookBanner("b"); prefs.setFacebookInterstitial("i"); prefs.setFacebookNative("n"); prefs.setFacebookReward("r");
        prefs.setApplovinBanner("b"); prefs.setApplovinInterstitial("i"); prefs.setApplovinNative("n"); prefs.setApplovinReward("r");
    }

    @After
    public void tearDown() {
        ActivitySplash.onlinePlayList = new ArrayList<>();
        AdManager.counterAdServing = 0;
    }

    /** AdManager's own network names, so the test follows whatever value means each network. */
    private static String constant(AdManager manager, String name) throws ReflectiveOperationException {
        // getDeclaredField finds fields declared on AdManager itself, private ones included;
        // setAccessible allows reading them.
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(manager);
    }

    private void use(String network, int interval) {
        prefs.setBannerNetwork(network);
        prefs.setInterstitialNetwork(network);
        prefs.setNativeNetwork(network);
        prefs.setRewardNetwork(network);
        // With interval 3 the counter test expects counts 1, 2, 0, 1 over four clicks; with 0 it
        // stays at 0.
        prefs.setAdInterval(interval);
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static ActivityMain home() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The condition is never true, so this just runs posted work for 100 ms.
        Pump.until(() -> false, 100);
        return main;
    }

    /** The online list of twelve tracks, the second locked: a native row comes after ten tracks. */
    private static ActivityList list() {
        List<AudioModels> tracks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Only index 1 passes true for the seventh argument, which makes the second track the
            // locked one.
            tracks.add(new AudioModels("Track " + i, "" + i, "T" + i, "1", "file:///android_asset/images/pl_01.png",
                    "file:///android_asset/audio/pl_01.wav", i == 1, false));
        }
        // list() reads the static playlist, so it is replaced before the screen is built; tearDown
        // resets it.
        ActivitySplash.onlinePlayList = tracks;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityList.class)
                .putExtra(ActivityList.EXTRA_LIST_STATUS, true);
        ActivityList screen = Robolectric.buildActivity(ActivityList.class, intent).setup().get();
        Pump.until(() -> false, 100);
        return screen;
    }

    private static View row(ActivityList screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recyclerView);
        // The holder exists only after the scroll has been laid out, hence the short run before
        // reading it.
        recycler.scrollToPosition(position);
        Pump.until(() -> false, 100);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Dialog openLockedDialog(ActivityList screen) {
        // Row 1 is the locked track, so the click opens the unlock dialog.
        row(screen, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Watching starts a rewarded load; the button hides and the loading view shows at once.
        dialog.findViewById(R.id.lnr_watch).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.lnr_watch).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lnr_loading).getVisibility());
        // Gives the network's answer 200 ms to come back before the caller checks the dialog.
        Pump.until(() -> false, 200);
        return dialog;
    }

    /** What the app handed a stand-in (its listener, or the ad itself), read from the report the stand-in has posted. */
    private static <T> T pending(Class<T> type) throws IllegalAccessException {
        // mMessages is the head of the queue's private linked list and next walks it in queue
        // order.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            // Only messages carrying a Runnable are inspected. Each of its declared fields, such
            // as captured variables, is tested, and the first match in queue order is returned.
            Runnable report = message.getCallback();
            for (Field field : report == null ? new Field[0] : report.getClass().getDeclaredFields()) {
                if (field.trySetAccessible() && type.isInstance(field.get(report))) {
                    return type.cast(field.get(report));
                }
            }
        }
        throw new AssertionError("nothing posted holds a " + type.getSimpleName());
    }

    /** A loaded interstitial whose show fails, as the ads SDK reports it: through the app's content callback. */
    private static class InterstitialFailingToShow extends InterstitialAd {
        /**
         * Stored because show reports failure through it; show before the app sets a callback
         * would throw.
         */
        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // The failure is reported during show itself, as the ads SDK does for a failed show.
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "show failed"));
        }
    }

    @Test
    public void bannerShowsShimmerAndHidesTheAdWhenNoneLoads() {
        // A fresh ActivityMain per network, so each one reads the prefs that use() just wrote.
        for (String network : new String[]{admob, fan, applovin}) {
            use(network, 1);
            View root = home().getWindow().getDecorView();
            // The network name is the assertion message, so a failure names the network it came
            // from.
            assertEquals(network, View.VISIBLE, visibility(root, R.id.bodyBanner));
            assertEquals(network, View.VISIBLE, visibility(root, R.id.shimmerBanner));
            assertEquals(network, View.GONE, visibility(root, R.id.adView));
        }
    }

    @Test
    public void nativeShowsShimmerOnHomeAndKeepsItsListRowWhenNoneLoads() {
        for (String network : new String[]{admob, fan, applovin}) {
            use(network, 1);
            View root = home().getWindow().getDecorView();
            assertEquals(network, View.VISIBLE, visibility(root, R.id.bodyNative));
            assertEquals(network, View.VISIBLE, visibility(root, R.id.shimmerNative));
            assertEquals(network, View.GONE, visibility(root, R.id.native_view));
            assertEquals(network, View.GONE, visibility(root, R.id.native_ad_layout));

            // Position 10 is the ad row that follows the first ten tracks.
            View adRow = row(list(), 10);
            assertTrue(network, ((RecyclerView) adRow.getParent()).getChildViewHolder(adRow) instanceof HolderNative);
            assertEquals(network, View.VISIBLE, adRow.getVisibility());
            assertEquals(network, View.GONE, visibility(adRow, R.id.native_view));
            assertEquals(network, View.GONE, visibility(adRow, R.id.native_ad_layout));
        }
    }

    @Test
    public void interstitialAlwaysOpensTheScreenAndCountsClicks() {
        for (String network : new String[]{admob, fan, applovin, UNKNOWN}) {
            use(network, 3);
            AdManager.counterAdServing = 0;
            ActivityMain main = home();
            // The counter goes up once per click and drops to 0 at the interval: with 3, clicks
            // give 1, 2, then 0, then 1.
            int[] counter = {1, 2, 0, 1};
            for (int expected : counter) {
                main.findViewById(R.id.settings).performClick();
                // Every click opens Settings, whether the network is known or not.
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(network, ActivitySettings.class.getName(), next.getComponent().getClassName());
                assertEquals(network, expected, AdManager.counterAdServing);
            }
        }
        // Interval 0: an interstitial is asked for on every click and the counter stays put.
        use(admob, 0);
        AdManager.counterAdServing = 0;
        ActivityMain main = home();
        main.findViewById(R.id.settings).performClick();
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AdManager.counterAdServing);
    }

    @Test
    public void rewardedShowsLoadingThenFailureToastAndCloses() {
        for (String network : new String[]{admob, fan, applovin}) {
            use(network, 1);
            ShadowToast.reset();
            Dialog dialog = openLockedDialog(list());
            // Each network's failed rewarded load ends in this toast and closes the dialog.
            assertEquals(network, "Failed to load reward video, try again !", ShadowToast.getTextOfLatestToast());
            assertFalse(network, dialog.isShowing());
        }
    }

    @Test
    public void unknownNetworkHidesBannerAndNativeAndLeavesRewardToClose() {
        use(UNKNOWN, 1);
        View root = home().getWindow().getDecorView();
        assertEquals(View.GONE, visibility(root, R.id.bodyBanner));
        assertEquals(View.GONE, visibility(root, R.id.bodyNative));

        ActivityList screen = list();
        assertEquals(View.GONE, visibility(screen.getWindow().getDecorView(), R.id.bodyBanner));
        ShadowToast.reset();
        Dialog dialog = openLockedDialog(screen);
        // No network loads a reward: no answer comes, the dialog stays until closed.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        // A network the app cannot build adds no ad row to the twelve tracks.
        assertEquals(12, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void consentAndSdkStartLetTheAppGoOn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Read relative to the working directory. Every empty value of a key ending in Network is
        // set to admob's name, so the splash stores that name for each format.
        String json = new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8)
                .replaceAll("(\"\\w+Network\"): \"\"", "$1: \"" + admob + "\"");
        ConfigServer server = ConfigServer.start(0, json.getBytes(StandardCharsets.UTF_8), 200);
        try {
            // Points the splash's online fetch at the local server.
            Config.ONLINE_LINK = server.url();
            ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            // The active network gets a WIFI transport, so the app sees itself as online.
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);

            Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            // The splash may take up to 20 s to finish consent, SDK start and the fetch before it
            // opens the next screen.
            assertTrue(Pump.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
            assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // The banner network was stored from the served config.
            assertEquals(admob, prefs.getBannerNetwork());
        } finally {
            // The server is stopped even if an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void interstitialThatFailsToShowStillOpensTheScreen() throws Exception {
        use(admob, 1);
        // Only created: the interstitial load is posted during onCreate, and pending must read it
        // before the looper runs it.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).create();
        InterstitialAdLoadCallback load = pending(InterstitialAdLoadCallback.class);
        ActivityMain main = controller.start().resume().visible().get();
        Pump.until(() -> false, 100);
        // Hands the app an interstitial whose show fails, through the app's own load callback.
        load.onAdLoaded(new InterstitialFailingToShow());

        main.findViewById(R.id.settings).performClick();
        // Runs 3 s of looper time, so any delayed screen start has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the screen waits for an interstitial that failed to show", next);
        assertEquals(ActivitySettings.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void facebookListRowBoundAgainHoldsOneAd() throws Exception {
        use(fan, 1);
        View adRow = row(list(), 10);
        RecyclerView recycler = (RecyclerView) adRow.getParent();
        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(adRow);
        // The row is bound once more, as a recycled holder is, and each load fills it.
        for (int i = 0; i < 2; i++) {
            // Binding the same holder at position 10 again starts a new load for it.
            recycler.getAdapter().bindViewHolder(holder, 10);
            // The listener and the ad are both read from the queue before the pump runs what holds
            // them.
            NativeAdListener listener = pending(NativeAdListener.class);
            NativeAd ad = pending(NativeAd.class);
            Pump.until(() -> false, 100);
            listener.onAdLoaded(ad);
        }
        assertEquals(View.VISIBLE, visibility(adRow, R.id.native_ad_layout));
        // Two loads leave one child, so a later load replaces the earlier ad rather than adding
        // one.
        assertEquals(1, ((ViewGroup) adRow.findViewById(R.id.native_ad_layout)).getChildCount());
    }
}
