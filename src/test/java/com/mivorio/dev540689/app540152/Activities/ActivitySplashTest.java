package com.mivorio.dev540689.app540152.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Pump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void startWithoutServerUsesBundledDataAndOpensMain() {
        // Nothing listens on port 1 of this machine: the download fails and data.json is used.
        Config.ONLINE_LINK = "http://127.0.0.1:1/config.json";
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        assertTrue(Pump.until(() -> shadow.peekNextStartedActivity() != null, 20000));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(ActivitySplash.playList.isEmpty());
        assertFalse(ActivitySplash.moreApps.isEmpty());
    }
}
