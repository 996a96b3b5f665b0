package com.mivorio.dev540689.app540152.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivorio.dev540689.app540152.Activities.UpdateActivity;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Interfaces.OnCompleteListener;
import com.mivorio.dev540689.app540152.R;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;

public class Utils {
    //GG variables
    public static String GG_VENDING = "com.android.vending";
    public static String GG_FEEDBACK = "com.google.android.feedback";
    public static String GG_DEV = "https://play.google.com/store/apps/developer?id=";
    public static String GG_APPS = "https://play.google.com/store/apps/details?id=";
    /**
     * Builds the share text: share_text, " : ", actor, a blank line, share_text2 with " : ",
     * another blank line, then the store details link for this app's own package.
     */
    public static String GG_TXT(Context context) {
        return context.getString(R.string.share_text) + " : " + context.getString(R.string.actor) + "\n\n" + context.getString(R.string.share_text2) + " : " + "\n\n" + GG_APPS + context.getPackageName();
    }
    public static String GGMarket = "market://details?id=";
    public static String NotAvailableMessage = "There is no app available";
    //Audio JSON Variables
    public static String JSON_AUDIO_NAME = "title";
    public static String JSON_AUDIO_NAME1 = "number";
    public static String JSON_AUDIO_NAME2 = "titleEn";
    public static String JSON_AUDIO_NAME3 = "Version";
    public static String JSON_AUDIO_NAME4 = "Ico";
    public static String JSON_AUDIO_TRACK = "track";
    public static String FILE_OFFLINE = "data.json";
    public static String AndroidAssets = "file:///android_asset/";
    public static String IBTISSAM = "List";
    public static String JSON_PLAY_QURAN ="playQuran";
    public static String JSON_PLAY_LIST ="playList";
    public static String JSON_AUDIO_LOCKED = "locked";
    //Play source
    public static final int FromPlayList = 0;
    /**
     * Play-source codes, 0 for the play list and 1 for favourites; callers compare ints against
     * these constants.
     */
    public static final int FromPlayFavourite = 1;
    //--------------------AD Handler---------------------------
    public static void adLogs(String message) {
        // Uses the same "devlog" debug tag as log(), so both show under one logcat filter.
        Log.d("devlog", message);
    }
    //-------------------Rate Application---------------------
    public static void setRateApplication(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GGMarket + context.getPackageName()));
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as an
            // application context; together with CLEAR_TASK it also clears the target's existing
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                intent.setPackage(GG_VENDING);
            }catch(Exception e) {
                e.printStackTrace();
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // The fallback https link is still bound to the store package. It opens only if that
            // package handles the web link; otherwise the toast is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GG_APPS + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                intent.setPackage(GG_VENDING);
            }catch(Exception e) {
                e.printStackTrace();
            }
            if (isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }
    //-------------------Share Application---------------------
    public static void setShareApplication(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The shared text comes from GG_TXT, so it always ends with this app's store link.
        intent.putExtra(Intent.EXTRA_TEXT, GG_TXT(context));
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
        }
    }
    //---------------PrivacyPolicy Application-----------------
    public static void setPrivacyPolicyApplication(Context context , String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens whatever URL the caller passes; no check is made on its scheme.
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
        }
    }
    //---------------------More Apps---------------------------
    public static void setMoreApps(Context context) {
        // Unlike the rating and install methods, no package is set here, so any app that handles
        // the https link, such as a browser, may open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GG_DEV + Config.DeveloperStore));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
        }
    }
    //-------------------Install Application By Package--------------------
    public static void installAppByPackage(Context context , String Package) {
        try {
            // Same two-step path as setRateApplication, but for the package passed in rather than
            // this app's own.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GGMarket + Package));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                intent.setPackage(GG_VENDING);
            }catch(Exception e) {
                e.printStackTrace();
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GG_APPS + Package));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                intent.setPackage(GG_VENDING);
            }catch(Exception e2) {
                e2.printStackTrace();
            }
            if (isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //---------------------Install Application By Link-----------------------
    public static void installAppByLink(Context context , String Link) {
            // The link is opened by any matching handler; only the isIntentAvailable check guards
            // the start.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, NotAvailableMessage, Toast.LENGTH_SHORT).show();
            }
    }
    //-------------------Send Report Bugs------------------------
    public static void setReportBugs(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Config.Mail});
        intent.putExtra(Intent.EXTRA_SUBJECT, " Report bugs" + " : " + context.getPackageName());
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PackageManager pm = context.getPackageManager();
        // Flag 0 returns every matching activity, not only those with CATEGORY_DEFAULT, so the
        // search below sees all mail-capable handlers.
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        ResolveInfo best = null;
        // Prefer a Gmail client when one is installed
        for (final ResolveInfo info : list) {
            // The loop does not break, so when several activities match, the last one in the list
            // wins.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        // With no match the intent stays implicit, and Android picks the handler or asks the user.
        if (best != null)
            intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        context.startActivity(intent);
    }
    //---------------------Check Intent---------------------------
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which implicit
        // startActivity calls require. A true result therefore means the start should resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    //-------------Native Connection Checker---------------------
    public static boolean connectionChecker(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // With no usable network the capabilities come back null, and result stays false.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null) {
                // Only cellular or Wi-Fi counts as connected. An active network using any other
                // transport, such as Ethernet, returns false.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = true;
                }
            }
        }
        return result;
    }
    //-------------Convert File Size---------------------
    public static String convertFileSize(long size) {
        // Zero or negative sizes return "0" with no unit.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // Finds the power of 1024 to divide by. For example, 1536 gives log10(1536)/log10(1024) ≈
        // 1.06, truncated to 1, which selects "kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern adds grouping commas and at most one decimal, so 1536 becomes "1.5 kB" and
        // 500 becomes "500 B".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    //---------------Decode Data String-------------------------
    public static String decodeBase64(String string) {
        // Base64.decode throws IllegalArgumentException if the input is not valid Base64.
        byte[] data = Base64.decode(string.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The decoded bytes are turned into text with the platform default charset.
        return new String(data);
    }
    //---------------Package Name Checker-------------------------
    public static boolean packageChecker(Activity activity) {
        // Compares the package name fixed in Config with the package that is actually running.
        if (!Config.PACKAGE_NAME.equals(activity.getPackageName())) {
            Intent intent = new Intent(activity, UpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // The current activity finishes after UpdateActivity starts. A false result tells the
            // caller the activity is already closing and setup should stop.
            activity.finish();
            return false;
        }
        return true;
    }
    //---------------AnimationViews-------------------------
    public static void setAnimationViews(View view) {
        // Shrinks the view to 96% so a tap gives visible feedback; the posted task restores full
        // size 50 ms later.
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(() -> {
            view.setScaleX(1f);
            view.setScaleY(1f);
        },50);
    }
    //---------------Full ScreenMode-------------------------
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LAYOUT_FULLSCREEN lets the content draw under the status bar, which the next line makes
        // transparent.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    //---------------Log-------------------------
    public static void log(String Message) {
        Log.d("devlog", Message);
    }
    //----------------Post Delayed------------------------
    public static void postDelayed(final OnCompleteListener onCompleteListener , int Delayed) {
        // Posting to the main Looper runs onComplete on the UI thread whatever thread calls this;
        // Delayed is in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(onCompleteListener::onComplete, Delayed);
    }

}
