/*
 * Boots the app in Robolectric and follows the screens it opens, printing the visible text of
 * each. The config link comes from the config.link property or, when absent, from a local
 * ConfigServer serving stubs/config.json, whose request count is printed at the end. online()
 * fakes a Wi-Fi connection first; then ActivitySplash is built, and up to three times the next
 * started activity is waited for, built from its intent, given one second of looper time and
 * printed.
 */
package com.mivorio.dev540689.app540152;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev540689.app540152.Activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Paths;

import configserver.ConfigServer;

/**
 * Starts the app as Android does (MyApplication, then the launcher activity ActivitySplash) with
 * the config from the stand-in config server, and prints each screen that opens. Run it with
 * `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`; -Dconfig.link=URL points
 * Config.ONLINE_LINK at another server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConfigServer server = null;
        String link = System.getProperty("config.link");
        if (link == null) {
            // The path is relative to the working directory, so the test must run from the project
            // root.
            server = ConfigServer.start(0, Paths.get("stubs/config.json"));
            link = server.url();
        }
        // Set before the splash screen is built, so any config request the app makes during start
        // goes to this link.
        Config.ONLINE_LINK = link;
        System.out.println("config link: " + link);
        online();

        Activity screen = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        print(screen);
        // At most three hops after the splash screen, so no more than four screens are printed;
        // the loop ends early when none is started.
        for (int i = 0; i < 3 && screen != null; i++) {
            // Copied because the lambda below needs an effectively final variable while screen is
            // reassigned.
            Activity from = screen;
            Pump.until(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
            // Consumes the intent; null when nothing was started within the 20 second wait.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // The intent is passed on so the new activity sees the action and extras it was
            // started with.
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            // The condition is never true, so this always pumps the full 1000 ms, letting posted
            // work settle before printing.
            Pump.until(() -> false, 1000);
            print(screen);
        }
        if (server != null) {
            System.out.println("config requests served: " + server.requestCount());
            server.stop();
        }
    }

    /** An active Wi-Fi network, which ConnectionHelper needs before it downloads. */
    public static void online() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Ties the Wi-Fi capabilities to the shadow's current active network, which is what a
        // connectivity check reads.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Works only for explicit intents that name a component.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; Button is a TextView, so button labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
