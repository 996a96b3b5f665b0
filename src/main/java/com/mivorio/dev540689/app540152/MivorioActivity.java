package com.mivorio.dev540689.app540152;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The base of the app's other-version screens: the subclass gives its layout in setContentView(),
 * and with isToolbarEnabled() its R.id.toolbar becomes the action bar that shows the title and the
 * options menu, with an up button when isDetailActivity() or isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen in this app to go up to. */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent classes, other than the screen itself, is an
         * activity of this app. variant names the screen's look; this app has one.
         */
        public boolean isReachable(Activity activity, String variant) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    String className = activity.getPackageName() + "." + name;
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** True when the subclass colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's background and title colours once they are known. */
    protected void onToolbarSwatchReady(int bkPrimaryColor, int topPrimaryColor) {
    }

    /** Called when ads may load after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
