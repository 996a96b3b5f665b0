/*
 * Update prompt screen. The toolbar back button is hidden, which leaves update or close as the
 * ways out. Update reads the deep link from ApplicationPrefs and opens it with ACTION_VIEW, but
 * only if some activity can handle it; otherwise a toast is shown.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.R;

import java.util.List;

public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.update_now_button);
        RelativeLayout back = findViewById(R.id.back);
        // With the toolbar back hidden, the close button and the system back are the only ways to
        // leave.
        back.setVisibility(View.GONE);

        ApplicationPrefs applicationPrefs = new ApplicationPrefs(getApplicationContext());
        LinearLayout update_now = findViewById(R.id.update);
        RelativeLayout close = findViewById(R.id.close);

        update_now.setOnClickListener(view -> {
            String link = applicationPrefs.getDeepLink();
            // When the stored link is empty, tapping update does nothing.
            if(!link.isEmpty()){
                openLink(applicationPrefs.getDeepLink());
            }
        });
        close.setOnClickListener(view -> finish());
    }

    private void openLink(String link){
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK together with CLEAR_TASK opens the target in a fresh task, with any existing
        // activities in that task cleared.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isIntentAvailable(open)) {
            startActivity(open);
        } else {
            Toast.makeText(getApplicationContext(), "There is no app available", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        // Only activities that accept the default category are counted. An empty result means
        // startActivity would have nothing to launch, so openLink shows a toast instead.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    private void hideUIFeature(){
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // The system bars are hidden again on every insets pass. Because of the behavior set
        // above, a swipe only shows them for a short time.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            return v.onApplyWindowInsets(insets);
        });
    }
}
