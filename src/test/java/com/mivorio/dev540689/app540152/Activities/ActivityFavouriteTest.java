/*
 * Robolectric tests that reach the favourites screen through real clicks from ActivityMain. They
 * star tracks on the list, in the player or on mList, then check both tabs, their empty views, the
 * player each row opens, and deletion. Static player and ad state is reset before each test, so a
 * test does not start with values left over from an earlier one. Private helpers open the screen a
 * click started, wait for list rows, click inside one row and read a row's text.
 */
package com.mivorio.dev540689.app540152.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.Services.PlayerAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites screen: tab 1 lists DatabaseHelper's rows (starred on ActivityList rows and in Player),
 * tab 2 DatabaseHelperFav's (starred on mList rows); rows open their player, trash deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFavouriteTest {

    private static final String PL_02 = "file:///android_asset/audio/pl_02.wav";
    private Application app;

    /**
     * Static fields live for the whole test JVM, so they are put back to known values before any
     * activity is built.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Privacy is marked as accepted in the app preferences before ActivityMain starts.
        new ApplicationPrefs(app).setAcceptPrivacy(true);
        AdManager.counterAdServing = 0;
        PlayerAudioService.AUDIO_PATH = "";
        PlayerAudioService.isPlaying = false;
        PlayerAudioService.isPaused = false;
        PlayerAudioService.isRepeat = false;
        PlayerAudioService.isRandom = false;
    }

    @Test
    public void listFavouriteShowsInTabOneAndOpensPlayerThatPlays() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Stars row 1 (Tone B) of the track list, which stores it in DatabaseHelper's table behind
        // tab 1.
        click(list(open(main, R.id.ListOnline)), 1, R.id.trackFavourite);

        ActivityFavourite fav = (ActivityFavourite) open(main, R.id.favouriteList);
        // Waits until the tab 1 list has exactly one child, then takes that row.
        View row = rows(fav, R.id.listFavourite, 1).getChildAt(0);
        assertEquals("Tone B", text(row, R.id.trackTitle));
        assertEquals("Morning tone B", text(row, R.id.trackTitle2));
        // Glide's bitmap is cropped to the 56 px view; the layout's progress placeholder is 48 px.
        ImageView image = row.findViewById(R.id.trackTitle4);
        // The wait ends only when the placeholder has been replaced by the loaded image, which is
        // the point where their widths agree.
        assertTrue(Pump.until(() -> image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() == image.getWidth(), 5000));
        // With one favourite present, the tab 1 list shows and both the empty view and the tab 2
        // list stay hidden.
        assertEquals(View.GONE, fav.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, fav.findViewById(R.id.list1).getVisibility());

        row.performClick();
        Intent toPlayer = shadowOf(fav).getNextStartedActivity();
        assertEquals(Player.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals("Tone B", toPlayer.getStringExtra("EXTRA_AUDIO_TITLE"));
        assertEquals(PL_02, toPlayer.getStringExtra("EXTRA_AUDIO"));
        // EXTRA_JSON_NAME 1 is the value a row from tab 1 puts on the player intent.
        assertEquals(1, toPlayer.getIntExtra("EXTRA_JSON_NAME", -1));

        // ExoPlayer READY sends ACTION_LOADED, ENDED sends ACTION_NEXT: the short WAV plays through.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("ACTION_LOADED");
        filter.addAction("ACTION_NEXT");
        // The receiver is registered before the Player is built, so the earliest broadcast cannot
        // be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Robolectric.buildActivity(Player.class, toPlayer).setup();
        // Setting up the Player first starts the service with ACTION_STOP. ACTION_PLAY follows
        // later, so the test waits for the next started service.
        assertEquals("ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        assertTrue(Pump.until(() -> shadowOf(app).peekNextStartedService() != null, 3000));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_PLAY", play.getAction());
        // The service is driven by hand with the ACTION_PLAY intent; startCommand passes flags 0
        // and start id 1.
        ServiceController<PlayerAudioService> service =
                Robolectric.buildService(PlayerAudioService.class, play).create().startCommand(0, 1);
        // ACTION_NEXT marks the end of the track. The test allows 10 seconds for it, then checks
        // that ACTION_LOADED was heard first.
        assertTrue(Pump.until(() -> heard.contains("ACTION_NEXT"), 10000));
        assertEquals("ACTION_LOADED", heard.get(0));
        assertEquals(PL_02, PlayerAudioService.AUDIO_PATH);
        // Destroying the service ends its lifecycle before the next test begins.
        service.destroy();
    }

    @Test
    public void trashCancelKeepsAndYesDeletesOnlyThatRow() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Activity list = open(main, R.id.ListOnline);
        RecyclerView listRows = list(list);
        // Row 0 (Tone A) is starred from the list, and row 1 (Tone B) is opened in the Player and
        // starred there. Both writes go to the same DatabaseHelper table, which gives two
        // favourites.
        click(listRows, 0, R.id.trackFavourite);
        click(listRows, 1, R.id.trackPlay);
        Player player = Robolectric.buildActivity(Player.class, shadowOf(list).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.trackFavourite).performClick();
        assertEquals(2, new DatabaseHelper(app).getFavouriteList().size());

        ActivityFavourite fav = (ActivityFavourite) open(main, R.id.favouriteList);
        View panel = fav.findViewById(R.id.lyt_dialog_delete);
        RecyclerView tab1 = rows(fav, R.id.listFavourite, 2);
        // The trash icon on the second row only shows the delete panel; nothing is removed until
        // yes is clicked.
        tab1.getChildAt(1).findViewById(R.id.trash).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        fav.findViewById(R.id.cancel).performClick();
        assertTrue(Pump.until(() -> panel.getVisibility() == View.GONE, 2000));
        // Cancel hides the panel and leaves both rows in the database.
        assertEquals(2, new DatabaseHelper(app).getFavouriteList().size());

        tab1.getChildAt(1).findViewById(R.id.trash).performClick();
        fav.findViewById(R.id.yes).performClick();
        // The toast names the deleted track, which shows that the second row was Tone B.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tone B"));
        assertTrue(Pump.until(() -> panel.getVisibility() == View.GONE, 2000));
        List<AudioFavourite> left = new DatabaseHelper(app).getFavouriteList();
        assertEquals(1, left.size());
        assertEquals("Tone A", left.get(0).getTrackName());
        // The list is rebuilt with the one remaining row, and the empty view stays hidden because
        // the tab is not empty.
        assertEquals("Tone A", text(rows(fav, R.id.listFavourite, 1).getChildAt(0), R.id.trackTitle));
        assertEquals(View.GONE, fav.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void tabTwoListsMListFavouritesApartFromTabOne() {
        // The online config link points at port 1 on the loopback address. The splash still has to
        // start the next screen within 20 seconds, and the main screen is built from that intent.
        Config.ONLINE_LINK = "http://127.0.0.1:1/config.json";
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(Pump.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();

        // With nothing starred yet, both tabs show their empty views.
        ActivityFavourite none = (ActivityFavourite) open(main, R.id.favouriteList);
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty1).getVisibility());

        click(list(open(main, R.id.ListOnline)), 0, R.id.trackFavourite);
        // A star on mList goes to DatabaseHelperFav, the table behind tab 2. The saved entry is
        // read back so later checks compare against what was stored.
        click(list(Robolectric.buildActivity(mList.class).setup().get()), 0, R.id.trackFavourite);
        AudioFavourite saved = new DatabaseHelperFav(app).getFavouriteList().get(0);

        ActivityFavourite fav = (ActivityFavourite) open(main, R.id.favouriteList);
        assertEquals("Tone A", text(rows(fav, R.id.listFavourite, 1).getChildAt(0), R.id.trackTitle));
        // button_qorae switches to tab 2: its list shows, its button, text and image are lit, and
        // tab 1's are reset.
        fav.findViewById(R.id.button_qorae).performClick();
        assertTab(fav, R.id.list1, R.id.list, R.id.button_qorae, R.id.button_list, R.id.tt1, R.id.tt2, R.id.mg2, R.id.mg1);
        View row = rows(fav, R.id.listFavourite1, 1).getChildAt(0);
        assertEquals(saved.getTrackName(), text(row, R.id.trackTitle));

        row.performClick();
        Intent toPlayer = shadowOf(fav).getNextStartedActivity();
        // Rows in tab 2 open ActivityPlayer, not the Player used by tab 1.
        assertEquals(ActivityPlayer.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals(saved.getTrackName(), toPlayer.getStringExtra("EXTRA_AUDIO_TITLE"));
        assertEquals(saved.getTrackPath(), toPlayer.getStringExtra("EXTRA_AUDIO"));
        assertEquals(1, toPlayer.getIntExtra("EXTRA_JSON_NAME", -1));

        // Deleting in tab 2 empties only DatabaseHelperFav; tab 1's single DatabaseHelper row
        // survives.
        row.findViewById(R.id.trash).performClick();
        fav.findViewById(R.id.yes).performClick();
        assertTrue(new DatabaseHelperFav(app).getFavouriteList().isEmpty());
        assertEquals(1, new DatabaseHelper(app).getFavouriteList().size());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.empty1).getVisibility());
        fav.findViewById(R.id.button_list).performClick();
        assertTab(fav, R.id.list, R.id.list1, R.id.button_list, R.id.button_qorae, R.id.tt2, R.id.tt1, R.id.mg1, R.id.mg2);
        // After switching back, tab 1 must still show exactly one row.
        rows(fav, R.id.listFavourite, 1);
    }

    /** The chosen tab's list shows, its button and text are lit and its images tinted Star1. */
    private static void assertTab(Activity fav, int shown, int hidden, int button, int other,
                                  int text, int otherText, int image, int otherImage) {
        assertEquals(View.VISIBLE, fav.findViewById(shown).getVisibility());
        assertEquals(View.GONE, fav.findViewById(hidden).getVisibility());
        // The button backgrounds are compared by the drawable resource they were created from, as
        // the Robolectric shadow records it.
        assertEquals(R.drawable.btn, shadowOf(fav.findViewById(button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn1, shadowOf(fav.findViewById(other).getBackground()).getCreatedFromResId());
        assertEquals(fav.getColor(R.color.Star1), ((TextView) fav.findViewById(text)).getCurrentTextColor());
        assertEquals(fav.getColor(R.color.white), ((TextView) fav.findViewById(otherText)).getCurrentTextColor());
        // The image filters are compared with equals against filters that tint builds the same
        // way.
        assertEquals(tint(fav, R.color.Star1), ((ImageView) fav.findViewById(image)).getColorFilter());
        assertEquals(tint(fav, R.color.white), ((ImageView) fav.findViewById(otherImage)).getColorFilter());
    }

    /**
     * Builds the filter an image gets when it is tinted with the given colour in SRC_ATOP mode.
     */
    private static PorterDuffColorFilter tint(Activity screen, int colour) {
        return new PorterDuffColorFilter(screen.getColor(colour), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Waits for exactly count children in the given list. A different number at the time limit
     * fails the assertion.
     */
    private static RecyclerView rows(Activity screen, int listId, int count) {
        RecyclerView rows = screen.findViewById(listId);
        assertTrue(Pump.until(() -> rows.getChildCount() == count, 5000));
        return rows;
    }

    /**
     * Clicks a button, waits for an activity start, then loads the started class by name and sets
     * it up with the same intent. This gives the test the real next screen.
     */
    private Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        Pump.until(() -> shadowOf(from).peekNextStartedActivity() != null, 3000);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes an AssertionError, so the test fails instead of the
            // exception leaking out.
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for at least two bound rows, so positions 0 and 1 can be clicked.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        assertTrue(Pump.until(() -> rows.getChildCount() > 1, 10000));
        return rows;
    }

    private static void click(RecyclerView rows, int position, int id) {
        // findViewHolderForAdapterPosition returns a holder only for a row that is laid out, so
        // position must be on screen.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
