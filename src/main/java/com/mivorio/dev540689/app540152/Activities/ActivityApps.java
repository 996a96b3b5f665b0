/*
 * Shows the entries of the static ActivitySplash.moreApps list in a RecyclerView through
 * AdapterAd, or shows an empty placeholder when that list has no entries; the back control and the
 * toolbar home item both close the screen.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Adapaters.AdapterAd;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.R;

public class ActivityApps extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        RelativeLayout back = findViewById(R.id.back);
        back.setOnClickListener(view -> {
            // finish only schedules the close, so the animation call after it still runs on the
            // tapped view.
            finish();
            Utils.setAnimationViews(view);
        });
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.more_apps);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayout empty = findViewById(R.id.empty);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is read once, when the screen is created; entries added later appear only after
        // the activity is recreated.
        if (!ActivitySplash.moreApps.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);

            // The adapter gets the application context rather than this activity.
            recyclerView.setAdapter(new AdapterAd(getApplicationContext(), ActivitySplash.moreApps));
        } else {
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item closes the screen, and the event is still passed on to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
