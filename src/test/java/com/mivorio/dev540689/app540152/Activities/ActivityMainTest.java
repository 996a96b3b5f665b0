/*
 * Robolectric tests for ActivityMain: the privacy dialog that shows until acceptance is stored,
 * the menu entries that open each screen, the share and rate intents, and the exit panel that back
 * brings up. Each test presets or reads values through prefs, which is built on the same
 * Application the activity runs in. Started activities are read through the shadows, and each
 * getNextStartedActivity call takes the oldest start not yet read. handles and idle are static and
 * package-visible because InfoScreensTest imports them. handles makes an implicit intent
 * resolvable, and idle runs main-looper work that was posted with a delay.
 */
package com.mivorio.dev540689.app540152.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ApplicationPrefs prefs = new ApplicationPrefs(app);
    private final String pkg = app.getPackageName();

    @Before
    public void setUp() {
        // The interstitial counter is static, so it is zeroed before each test; otherwise one
        // test's ad serving could change another test's navigation.
        AdManager.counterAdServing = 0;
    }

    /** Installs an app that answers action (with the given scheme or mime type) under pkg. */
    static void handles(String pkg, String action, String scheme, String mime) throws Exception {
        // The handler is registered under the class pkg + ".Main". addActivityIfNotPresent lets a
        // second filter be added for the same package without registering the activity twice.
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // Android resolves an implicit startActivity intent only to activities whose filter has
        // CATEGORY_DEFAULT, so without this line the registered app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // VIEW callers pass a scheme such as "https" and SEND callers pass a mime type such as
        // "text/plain"; the argument left null adds no data constraint.
        if (scheme != null) filter.addDataScheme(scheme);
        if (mime != null) filter.addDataType(mime);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time,
        // so tests wait out animations and postDelayed steps without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String opened(Intent intent) {
        // Only for explicit intents: an implicit one has no component, and this line then throws a
        // NullPointerException.
        return intent.getComponent().getClassName();
    }

    /**
     * With nothing stored, the privacy dialog is up at launch and both ad blocks are visible.
     * Accepting must store the flag, close the dialog and run the ad build that hides both blocks.
     */
    @Test
    public void firstRunPrivacyAcceptIsSavedBuildsAdsAndIsNotAskedAgain() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        View banner = main.findViewById(R.id.bodyBanner);
        View nativeAd = main.findViewById(R.id.bodyNative);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, nativeAd.getVisibility());

        dialog.findViewById(R.id.accepts).performClick();
        // The click's follow-up work is posted, so 100 ms of looper time runs it before the
        // checks.
        idle(100);
        assertTrue(prefs.isAcceptPrivacy());
        assertFalse(dialog.isShowing());
        // buildBanner and buildNative ran: with no network configured they hide their blocks.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, nativeAd.getVisibility());

        // A second launch after acceptance must not show a dialog, so the latest dialog is still
        // the first one.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The privacy link leaves the dialog without accepting. Acceptance therefore stays false, and
     * the next launch builds a new dialog (assertNotSame) that is showing.
     */
    @Test
    public void privacyLinkOpensPolicyAndDialogComesBackNextLaunch() throws Exception {
        // Without an https handler, the ACTION_VIEW for the policy URL would not resolve.
        handles("org.browser", Intent.ACTION_VIEW, "https", null);
        Robolectric.buildActivity(ActivityMain.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.privacy).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Config.PRIVACY_POLICY_URL, web.getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(prefs.isAcceptPrivacy());

        Robolectric.buildActivity(ActivityMain.class).setup();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Privacy is accepted so that no dialog intercepts the clicks. A fan interstitial and ad
     * interval 1 are configured, but no interstitial has loaded, so each click must still go
     * straight to its screen.
     */
    @Test
    public void menuOpensEachScreenWhenNoInterstitialIsLoaded() {
        prefs.setAcceptPrivacy(true);
        prefs.setInterstitialNetwork("fan");
        prefs.setFacebookInterstitial("placeholder-fan-interstitial");
        prefs.setAdInterval(1);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(100);

        // items and screens are parallel arrays: clicking items[i] must start screens[i].
        int[] items = {R.id.ListOnline, R.id.favouriteList, R.id.settings, R.id.moreApps, R.id.button6_home, R.id.policy};
        Class<?>[] screens = {ActivityList.class, ActivityFavourite.class, ActivitySettings.class,
                ActivityApps.class, ActivityWebsite.class, ActivityPrivacy.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            idle(100);
            // The start is read from the activity's shadow and consumed, so each pass sees only
            // the start caused by its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened(next));
            // ListOnline must send EXTRA_LIST_STATUS as false. Reading it with default true makes
            // a missing extra fail instead of passing.
            if (i == 0) {
                assertTrue(next.hasExtra(ActivityList.EXTRA_LIST_STATUS));
                assertFalse(next.getBooleanExtra(ActivityList.EXTRA_LIST_STATUS, true));
            }
        }
    }

    @Test
    public void shareSendsTextAndRateOpensStoreOrWebPage() throws Exception {
        prefs.setAcceptPrivacy(true);
        // Two handler apps are registered: one takes the shared plain text, and
        // com.android.vending answers only https VIEW links.
        handles("org.share", Intent.ACTION_SEND, null, "text/plain");
        handles("com.android.vending", Intent.ACTION_VIEW, "https", null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        main.findViewById(R.id.share_app).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listen to recordings by : Various artists\n\nGet the app on Google Play : \n\n"
                + "https://play.google.com/store/apps/details?id=" + pkg, share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.rate_us).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + pkg, market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // The store answers only web links: market:// fails and the web page opens instead.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.rate_us).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, web.getDataString());
    }

    /**
     * The exit panel starts hidden and back shows it. Cancel hides it after 700 ms of looper time.
     * Minimize opens the store link and hides the panel without finishing. Exit finishes the
     * activity.
     */
    @Test
    public void backShowsExitPanelWhoseButtonsCancelRateAndExit() {
        prefs.setAcceptPrivacy(true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View panel = main.findViewById(R.id.lyt_dialog_exit);
        assertEquals(View.GONE, panel.getVisibility());

        main.onBackPressed();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.btn_cancel).performClick();
        idle(700);
        assertEquals(View.GONE, panel.getVisibility());

        // Each button is tried from a freshly shown panel, so back is pressed again before each
        // one.
        main.onBackPressed();
        main.findViewById(R.id.btn_minimize).performClick();
        assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());
        idle(400);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        main.findViewById(R.id.btn_exit).performClick();
        idle(400);
        assertTrue(main.isFinishing());
    }
}
