/*
 * Shows a player screen for one audio track and drives a playback service by sending it action
 * strings, with the five title strings and the path, through PlayerAudioService.startAction.
 * Replies come back as local broadcasts to mBroadcastReceiver, which updates the play icon,
 * spinner, seek bar and time labels, and on next or previous steps extraPosition through audioModels
 * or favouriteList, depending on whereAudioFrom. Static fields on PlayerAudioService (isPlaying,
 * isPaused, isRepeat, isRandom, AUDIO_PATH, AUDIO_NAME*) are read and written directly as shared
 * state. A sleep-timer panel counts down and stops the service, and a reward-video dialog unlocks
 * locked tracks.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnRewardAdapter;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Helper.PrefSettings;
import com.mivorio.dev540689.app540152.Helper.Tools;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Models.AudioFavourite;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.Services.PlayerAudioService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class ActivityPlayer2 extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; EXTRA carries a boolean, EXTRA_POSITION an int index and
     * the title keys the strings shown in the header views.
     */
    public static final String EXTRA = "EXTRA";
    public static final String EXTRA_AUDIO_TITLE = "EXTRA_AUDIO_TITLE";
    public static final String EXTRA_AUDIO_TITLE1 = "EXTRA_AUDIO_TITLE1";
    public static final String EXTRA_AUDIO_TITLE2 = "EXTRA_AUDIO_TITLE2";
    public static final String EXTRA_AUDIO_TITLE3 = "EXTRA_AUDIO_TITLE3";
    public static final String EXTRA_AUDIO_TITLE4 = "EXTRA_AUDIO_TITLE4";
    public static final String EXTRA_AUDIO = "EXTRA_AUDIO";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    /**
     * Holds an int read into whereAudioFrom, so callers must pass an int under this key for the
     * source to be anything but 0.
     */
    public static final String EXTRA_WHERE_FROM = "EXTRA_JSON_NAME";
    private static final String TAG = "ActivityPlayer2";

    private String extraAudioTitle, extraAudioTitle1, extraAudioTitle2,extraAudioTitle3, extraAudioTitle4, extraAudioPath;
    private boolean isPlayerOnline;
    /**
     * Index of the current track in whichever list whereAudioFrom selects; next/previous rewrite
     * it and the locked dialog passes it on as the reward position.
     */
    private  int extraPosition;
    private boolean isTrackLocked;
    private ApplicationPrefs applicationPrefs;
    private DatabaseHelperFav databaseHelper;
    private PrefSettings prefSettings;
    /**
     * List source: 0 uses audioModels with a working favourite toggle, 1 steps favouriteList and
     * blocks the toggle, 2 uses audioModels and leaves the favourite icon without a click handler.
     */
    private int whereAudioFrom;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Starts empty and is replaced only by buildNextList when the source is 0; otherwise
     * next/previous work against this empty list.
     */
    private List<AudioModels> audioModels = new ArrayList<>();
    /**
     * Reloaded from DatabaseHelperFav in onCreate, onResume and every isFavourite call, so it
     * reflects the latest database state at each of those points.
     */
    private ArrayList<AudioFavourite> favouriteList;

    private TextView trackTitle,trackTitle1,trackTitle2, trackTitle3, timeTotal, timeCounter;
    private ImageView trackTitle4,trackFavourite, play,playLocked, repeat, random, sleepTime;
    private LinearLayout unlockText;
    private ProgressBar loadingProgress;
    private AppCompatSeekBar seekbar;
    private AdManager adManager;
    /**
     * Static, so the last chosen sleep duration is shared by every instance; written by the timer
     * seek bar and read when the set button is pressed.
     */
    public static long minutes = 1;
    /**
     * Replaced with a new timer by setCountDownTimer on every startTimer call; stopTimer cancels
     * whichever one was built last.
     */
    CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // The ad manager is built before anything else so it exists for the locked-track dialog
        // and for the banner calls in onResume and onDestroy.
        adManager = new AdManager(this);
        adManager.buildInterstitial();

        applicationPrefs = new ApplicationPrefs(getApplicationContext());

        // A missing extra defaults to 0, which selects the playlist source with the favourite
        // toggle.
        whereAudioFrom = getIntent().getIntExtra(EXTRA_WHERE_FROM, 0);
        extraAudioTitle = getIntent().getStringExtra(EXTRA_AUDIO_TITLE);
        extraAudioTitle1 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE1);
        extraAudioTitle2 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE2);
        extraAudioTitle3 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE3);
        extraAudioTitle4 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE4);
        extraAudioPath = getIntent().getStringExtra(EXTRA_AUDIO);
        extraPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        isPlayerOnline = getIntent().getBooleanExtra(EXTRA, false);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        databaseHelper = new DatabaseHelperFav(getApplicationContext());
        // Initial snapshot used by the favourite navigation; isFavourite reloads its own copy.
        favouriteList = databaseHelper.getFavouriteList();

        prefSettings = new PrefSettings(getApplicationContext());

        // Order matters: initializeViews fills the view fields that startPlayerAction reaches
        // through isPlayingViews, and initTimerDialog sets lytDialogTimer, which the sleep button
        // listener reads when tapped.
        initializeViews();
        buildNextList();
        startPlayerAction();
        initTimerDialog();

        RelativeLayout backBtn = findViewById(R.id.back);
        // The button animation is started on the clicked view after finish() has been requested.
        backBtn.setOnClickListener(v -> {
            finish();
            Utils.setAnimationViews(v);
        });

        TextView pageTitle = findViewById(R.id.toolbar_title1);
        pageTitle.setText(R.string.text2_Player);

        RelativeLayout lytFavorites = findViewById(R.id.Favourite);
        // These toolbar containers are only made visible here; their contents are laid out by the
        // activity layout.
        lytFavorites.setVisibility(View.VISIBLE);

        RelativeLayout sleepTimer = findViewById(R.id.Time);
        sleepTimer.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the receiver before any action is sent, so broadcasts that arrive afterwards reach
     * this screen. The play icon first mirrors the service's static isPlaying. If the requested
     * path already matches AUDIO_PATH, nothing is sent and current playback keeps running, so
     * reopening the screen for the playing track does not restart it; otherwise a stop is sent at
     * once and a play 500 ms later.
     */
    private void startPlayerAction(){
        setPlayerRegisterReceiver();
        isPlayingViews(PlayerAudioService.isPlaying);

        // extraAudioPath must be non-null, because equals is called on it.
        if (!extraAudioPath.equals(PlayerAudioService.AUDIO_PATH)) {
            setPlayerService("ACTION_STOP");
            //delay the player a little
            // The no-argument Handler binds to the calling thread's looper, so the play request is
            // posted back onto the UI thread after 500 ms.
            new Handler().postDelayed(() -> setPlayerService("ACTION_PLAY"),500);
        }
    }

    /**
     * Looks up every player view, fills the header from the intent values and wires each control
     * to a service action or a static flag.
     */
    private void initializeViews(){
        trackTitle = findViewById(R.id.trackTitle);
        trackTitle1 = findViewById(R.id.trackTitle1);
        trackTitle2 = findViewById(R.id.trackTitle2);
        trackTitle3 = findViewById(R.id.trackTitle3);
        trackTitle4 = findViewById(R.id.trackTitle4);
        random = findViewById(R.id.random);
        repeat = findViewById(R.id.repeat_btn);
        seekbar = findViewById(R.id.seekbar);
        timeTotal = findViewById(R.id.timeTotal);
        timeCounter = findViewById(R.id.timeCounter);
        play = findViewById(R.id.play);
        loadingProgress = findViewById(R.id.loadingProgress);
        playLocked = findViewById(R.id.playLocked);
        unlockText = findViewById(R.id.unlockText);
        ImageView previous = findViewById(R.id.previous);
        ImageView next = findViewById(R.id.next);
        trackFavourite = findViewById(R.id.trackFavourite);
        sleepTime = findViewById(R.id.sleep);

        trackTitle.setText(extraAudioTitle);
        trackTitle1.setText(extraAudioTitle1);
        trackTitle2.setText(extraAudioTitle2);
        // The third title gets the aya resource label with two spaces on each side.
        trackTitle3.setText("  "+getString(R.string.aya)+"  "+extraAudioTitle3);
        // extraAudioTitle4 is used as an image source for Glide; all cache variants are kept on
        // disk and the progress drawable is shown if loading fails.
        Glide.with(getApplicationContext())
                .load(extraAudioTitle4)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.progress)
                .into(trackTitle4);

        // Initial favourite icon comes from a fresh database read in isFavourite.
        if (isFavourite()) {
            trackFavourite.setImageResource(R.drawable.ic_favorite);
        } else {
            trackFavourite.setImageResource(R.drawable.ic_favorite_border);
        }

        // The repeat and random icons each follow their own flag.
        if (PlayerAudioService.isRepeat) {
            repeat.setImageResource(R.drawable.ic_repeat_on);
        }
        if (PlayerAudioService.isRandom) {
            random.setImageResource(R.drawable.ic_shuffle_on);
        }


        play.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            // The decision comes from the service's static isPaused flag, not the icon; the icon
            // itself changes later when the service broadcasts ACTION_PLAY or ACTION_PAUSE back.
            if (!PlayerAudioService.isPaused) {
                setPlayerService("ACTION_PAUSE");
            } else {
                setPlayerService("ACTION_PLAY");
            }
        });

        // Tapping the locked button opens the reward dialog for the currently shown track and
        // extraPosition.
        playLocked.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            buildLockedDialog(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraPosition);
        });

        // Next and previous only send actions here; the list stepping happens in
        // mBroadcastReceiver when an ACTION_NEXT or ACTION_PREVIOUS broadcast arrives.
        next.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            setPlayerService("ACTION_NEXT");
        });

        previous.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            setPlayerService("ACTION_PREVIOUS");
        });

        // The icon is chosen from the old flag value and then the static flag is flipped, so the
        // setting is global to PlayerAudioService and outlives this screen.
        random.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            if (PlayerAudioService.isRandom) {
                random.setImageResource(R.drawable.ic_shuffle);
            } else {
                random.setImageResource(R.drawable.ic_shuffle_on);
            }
            PlayerAudioService.isRandom = !PlayerAudioService.isRandom;
        });

        // Same pattern as shuffle: icon from the old value, then the static isRepeat flag is
        // inverted.
        repeat.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            if (PlayerAudioService.isRepeat) {
                repeat.setImageResource(R.drawable.ic_repeat_off);
            } else {
                repeat.setImageResource(R.drawable.ic_repeat_on);
            }
            PlayerAudioService.isRepeat = !PlayerAudioService.isRepeat;
        });

        // Favourite behaviour depends on the list source read from the intent.
        switch (whereAudioFrom) {
            case 0:
                trackFavourite.setOnClickListener(v -> {
                    Utils.setAnimationViews(v);
                    if (isFavourite()) {
                        trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                        // Delete and add take the same six fields; isFavourite later matches an
                        // entry by comparing getAllFavourite with title plus path.
                        databaseHelper.deleteFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                        Toast.makeText(getApplicationContext(),getString(R.string.remove_favourite) + " " + extraAudioTitle + " "
                                + getString(R.string.remove_favourite_from) , Toast.LENGTH_SHORT).show();
                    } else {
                        trackFavourite.setImageResource(R.drawable.ic_favorite);
                        databaseHelper.addFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.add_favourite) + " " + extraAudioTitle + " " + getString(R.string.add_favourite_to) , Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 1:
                // From the favourites source the toggle only shows a toast and leaves the database
                // untouched.
                trackFavourite.setOnClickListener(v -> {
                    Utils.setAnimationViews(v);
                    Toast.makeText(getApplicationContext(), getString(R.string.favourite_blocked), Toast.LENGTH_SHORT).show();
                });
                break;
            // Source 2 registers no listener, so taps on the favourite icon do nothing.
            case 2:

                break;
        }

        sleepTime.setOnClickListener(v -> {
            Utils.setAnimationViews(sleepTime);
            // Opening is skipped while the panel is already visible, so repeated taps do not
            // restart the slide and fade animations.
            if (lytDialogTimer.getVisibility() != View.VISIBLE)
                showTimerDialog(true);
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; the setProgress calls made for
                // ACTION_AUDIO_LENGTH also fire this callback with fromUser false and would
                // otherwise echo positions back to the service.
                if (fromUser) {
                    seekBarBroadcast(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Always sends the activity's current fields, which checkAndUpdateInfo refreshes 100 ms after
     * each track change.
     */
    private void setPlayerService(String action) {
        PlayerAudioService.startAction(getApplicationContext(), action, extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
    }

    /**
     * Re-reads the favourites and scans all of them for an entry whose getAllFavourite equals
     * title plus path concatenated, e.g. title "A" with path "b.mp3" matches "Ab.mp3". The loop
     * has no early exit; a null list gives false.
     */
    private boolean isFavourite() {
        boolean checkFavourite = false;
        favouriteList = databaseHelper.getFavouriteList();
        if (favouriteList != null) {
            for (int i = 0; i < favouriteList.size(); i++) {
                AudioFavourite audioFavourite = favouriteList.get(i);
                if (audioFavourite.getAllFavourite().equals(extraAudioTitle + extraAudioPath)) {
                    checkFavourite = true;
                }
            }
        }
        return checkFavourite;
    }

    /**
     * Builds a non-cancelable dialog, so it closes only through the close button, a reward, a
     * reward failure, or the missing-adManager branch. The reward callbacks capture the given
     * names and position, not the activity fields at callback time.
     */
    private void buildLockedDialog(final String trackName,final String trackName1,final String trackName2,final String trackName3,final String trackName4,final int position) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityPlayer2.this, R.style.popAlert);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_video, null);

        builder.setView(dialogView).setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        // The dialog is shown only while the activity is not finishing; each dismiss below repeats
        // that check.
        if (!ActivityPlayer2.this.isFinishing()) {
            alertDialog.show();
            //Set the background of dialog to transparent
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final LinearLayout lnrWatch = dialogView.findViewById(R.id.lnr_watch);
        final LinearLayout lnrLoading = dialogView.findViewById(R.id.lnr_loading);
        lnrWatch.setVisibility(View.VISIBLE);
        lnrLoading.setVisibility(View.GONE);
        lnrWatch.setClickable(true);
        // The watch button swaps to the loading row and stops taking clicks, so one tap requests
        // one reward video.
        lnrWatch.setOnClickListener(v -> {
            lnrWatch.setVisibility(View.GONE);
            lnrLoading.setVisibility(View.VISIBLE);
            lnrWatch.setClickable(false);

            // With no ad manager there is nothing to load, so the dialog is dismissed.
            if (adManager != null) {
                adManager.buildRewardVideo();
            } else {
                if (!ActivityPlayer2.this.isFinishing()) {
                    alertDialog.dismiss();
                }
            }
        });

        if (adManager != null) {
            // Callback order: loaded shows the video, earned records the unlock and plays the
            // track, failure toasts and closes the dialog.
            adManager.setOnRewardAdapter(new OnRewardAdapter() {
                @Override
                public void onAdapterRewardLoaded() {
                    adManager.showRewardVideo();
                }

                @Override
                public void onAdapterEarnedReward() {
                    // Stores the unlock under the five names and position; getNextTrack and
                    // getPreviousTrack treat a track as unlocked when the stored value equals its
                    // position.
                    prefSettings.setAudioRewardVideo(trackName, trackName1, trackName2, trackName3, trackName4, position);

                    // The track to play is read from audioModels at the captured position,
                    // whatever list source this screen was opened with.
                    String audioTitle = audioModels.get(position).getTrackName();
                    String audioTitle1 = audioModels.get(position).getTrackName1();
                    String audioTitle2 = audioModels.get(position).getTrackName2();
                    String audioTitle3 = audioModels.get(position).getTrackName3();
                    String audioTitle4 = audioModels.get(position).getTrackName4();
                    String audioPath = audioModels.get(position).getTrackPath();
                    isTrackLockedViews(false);
                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    if (!ActivityPlayer2.this.isFinishing()) {
                        alertDialog.dismiss();
                    }

                }

                @Override
                public void onAdapterVideoSkipped() {

                }

                @Override
                public void onAdapterRewardFailed(String msg) {
                    // After a failure the dialog closes; tapping the locked play button again
                    // opens a new one.
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();
                    if (!ActivityPlayer2.this.isFinishing()) {
                        alertDialog.dismiss();
                    }
                }
            });
        }

        // Dismissal is wrapped in try/catch, and any exception is only printed.
        dialogView.findViewById(R.id.close).setOnClickListener(v -> {
            try {
                if (!ActivityPlayer2.this.isFinishing()) {
                    alertDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Collects the service's status actions; ACTION_BUFFERING, ACTION_LOCKED and ACTION_STOP pass
     * the filter but have no case in the receiver, so they change nothing.
     */
    private void setPlayerRegisterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOADED");
        intentFilter.addAction("ACTION_ERROR");
        intentFilter.addAction("ACTION_BUFFERING");
        intentFilter.addAction("ACTION_AUDIO_LENGTH");
        intentFilter.addAction("ACTION_PLAY");
        intentFilter.addAction("ACTION_PAUSE");
        intentFilter.addAction("ACTION_LOCKED");
        intentFilter.addAction("ACTION_PREVIOUS");
        intentFilter.addAction("ACTION_NEXT");
        intentFilter.addAction("ACTION_STOP");

        // Registered with the local manager, so only broadcasts sent inside this app process
        // arrive; the matching unregister is in onDestroy.
        broadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so views are updated directly here.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // The payload extra is optional and only used by ACTION_AUDIO_LENGTH, where null means
            // position 0.
            String actionPayload = intent.getStringExtra("ACTION_PAYLOAD");
            if (actionName != null) {
                switch (actionName) {
                    case "ACTION_LOADED":
                        loadingProgress.setVisibility(View.GONE);
                        // Loaded shows the pause icon only if the service is also not paused, as
                        // decided in isPlayingViews.
                        isPlayingViews(true);
                        break;
                    case "ACTION_ERROR":
                        // An error leaves the spinner visible and the play icon shown.
                        loadingProgress.setVisibility(View.VISIBLE);
                        isPlayingViews(false);
                        break;
                    case "ACTION_PAUSE":
                        isPlayingViews(false);
                        // A pause also zeroes the seek bar and both time labels until the next
                        // length update.
                        resetSeekbarCount();
                        break;
                    case "ACTION_PLAY":
                        // The icon switches only when the service's static isPlaying flag already
                        // confirms playback.
                        if (PlayerAudioService.isPlaying) {
                            loadingProgress.setVisibility(View.GONE);
                            isPlayingViews(true);
                        }
                        break;
                    case "ACTION_PREVIOUS":
                        // Any exception from stepping the list is swallowed, leaving extraPosition
                        // as the step left it.
                        try {
                            // Sources 0 and 2 step audioModels; source 1 steps favouriteList.
                            switch (whereAudioFrom) {
                                case 0:
                                case 2:
                                    getPreviousTrack();
                                    break;
                                case 1:
                                    getPreviousTrackFavourite();
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case "ACTION_NEXT":
                        try {
                            switch (whereAudioFrom) {
                                case 0:
                                case 2:
                                    getNextTrack();
                                    break;
                                case 1:
                                    getNextTrackFavourite();
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case "ACTION_AUDIO_LENGTH":
                        try {
                            // Position comes from the payload and the total from the "total"
                            // extra; a missing total makes requireNonNull throw, which the catch
                            // turns into zeros. E.g. total "3725" and payload "65" give max 3725,
                            // "01:02:05" and "01:05".
                            int mediaPosition = 0;
                            if (actionPayload != null) {
                                mediaPosition = Integer.parseInt(actionPayload); //current player position
                            }
                            int mediaMax = Integer.parseInt(Objects.requireNonNull(intent.getStringExtra("total")));
                            seekbar.setMax(mediaMax);
                            seekbar.setProgress(mediaPosition);
                            timeTotal.setText(getTimeFromSec(mediaMax));
                            timeCounter.setText(getTimeFromSec(mediaPosition));
                        } catch (Exception e) {
                            seekbar.setProgress(0);
                            timeTotal.setText("00:00");
                            timeCounter.setText("00:00");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Sends the target position as a string; ACTION_SEEK_TO is not in this activity's own filter,
     * so only other local receivers get it.
     */
    private void seekBarBroadcast(String value) {
        Intent intent = new Intent("ACTION_SEEK_TO");
        intent.putExtra("ACTION_PAYLOAD", value);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The pause icon needs both the argument and a cleared static isPaused; any other combination
     * shows play.
     */
    private void isPlayingViews(boolean isPlaying) {
        if (isPlaying && !PlayerAudioService.isPaused) {
            play.setImageResource(R.drawable.ic_pause);
        } else {
            play.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Swaps the normal and locked play buttons; unlockText becomes INVISIBLE rather than GONE, so
     * it keeps its layout space.
     */
    private void isTrackLockedViews(boolean isLocked) {
        if (isLocked) {
            play.setVisibility(View.GONE);
            playLocked.setVisibility(View.VISIBLE);
            unlockText.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.VISIBLE);
            playLocked.setVisibility(View.GONE);
            unlockText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears progress and both labels to "00:00" and forces the play icon.
     */
    private void resetSeekbarCount() {
        seekbar.setProgress(0);
        timeTotal.setText("00:00");
        timeCounter.setText("00:00");
        isPlayingViews(false);
    }

    /**
     * Only source 0 gets a list; audioModels then refers to the same list object as
     * mList2.playList, not a copy.
     */
    private void buildNextList() {
        switch (whereAudioFrom) {
            case 0:
                audioModels = mList2.playList;
        }
    }

    /**
     * Moves one step forward, or to a random index from 0 to size-1 when shuffle is on, e.g. size
     * 5 at position 2 goes to 3. The new track then plays or, if locked, stops the service and
     * shows the locked button.
     */
    private void getNextTrack() {
        if (audioModels != null) {
            try {
                if (extraPosition < audioModels.size() - 1) {

                    if (PlayerAudioService.isRandom) {
                        extraPosition = getRandom(audioModels.size());
                    } else {
                        extraPosition = extraPosition + 1;
                    }

                    String audioTitle = audioModels.get(extraPosition).getTrackName();
                    String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                    String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                    String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                    String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                    String audioPath = audioModels.get(extraPosition).getTrackPath();
                    boolean lockedInList = audioModels.get(extraPosition).isLocked();

                    boolean isLocked;
                    //make sure the track is locked
                    isLocked = prefSettings.getAudioRewardVideo(audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, extraPosition) != extraPosition && lockedInList;

                    if (isLocked) {
                        isTrackLockedViews(true);
                        isTrackLocked = true;
                        // A locked track still sends a stop with the new track's data and swaps in
                        // the locked button.
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle, audioTitle1,
                                audioTitle2, audioTitle3, audioTitle4, audioPath);
                    } else {
                        isTrackLocked = false;
                        isTrackLockedViews(false);
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1,
                                audioTitle2, audioTitle3, audioTitle4, audioPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not a track was started, so the header re-syncs with the service
            // either way.
            checkAndUpdateInfo();
        }
    }

    /**
     * Same as getNextTrack but moves backward; at position 0 nothing is sent, though shuffle may
     * jump to any index when the position is above 0.
     */
    private void getPreviousTrack() {
        if (audioModels != null) {
            try {
                if (extraPosition > 0) {
                    if (PlayerAudioService.isRandom) {
                        extraPosition = getRandom(audioModels.size());
                    } else {
                        extraPosition = extraPosition - 1;
                    }

                    String audioTitle = audioModels.get(extraPosition).getTrackName();
                    String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                    String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                    String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                    String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                    String audioPath = audioModels.get(extraPosition).getTrackPath();
                    boolean lockedInList = audioModels.get(extraPosition).isLocked();

                    boolean isLocked;
                    //make sure the track is locked
                    isLocked = prefSettings.getAudioRewardVideo(audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, extraPosition) != extraPosition && lockedInList;

                    if (isLocked) {
                        isTrackLockedViews(true);
                        isTrackLocked = true;
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle, audioTitle1,
                                audioTitle2, audioTitle3, audioTitle4, audioPath);
                    } else {
                        isTrackLockedViews(false);
                        isTrackLocked = false;
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1,
                                audioTitle2, audioTitle3, audioTitle4, audioPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    /**
     * Favourite navigation has no lock check; every favourite is played directly.
     */
    private void getNextTrackFavourite() {
        if (favouriteList != null) {
            try {
                if (extraPosition < favouriteList.size() - 1) {

                    if (PlayerAudioService.isRandom) {
                        extraPosition = getRandom(favouriteList.size());
                    } else {
                        extraPosition = extraPosition + 1;
                    }

                    String audioTitle = favouriteList.get(extraPosition).getTrackName();
                    String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                    String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                    String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                    String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                    String audioPath = favouriteList.get(extraPosition).getTrackPath();

                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1,
                            audioTitle2, audioTitle3, audioTitle4, audioPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    /**
     * Backward favourite step; position 0 leaves everything as is.
     */
    private void getPreviousTrackFavourite() {
        if (favouriteList != null) {
            try {
                if (extraPosition > 0) {
                    if (PlayerAudioService.isRandom) {
                        extraPosition = getRandom(favouriteList.size());
                    } else {
                        extraPosition = extraPosition - 1;
                    }

                    String audioTitle = favouriteList.get(extraPosition).getTrackName();
                    String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                    String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                    String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                    String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                    String audioPath = favouriteList.get(extraPosition).getTrackPath();

                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1,
                            audioTitle2, audioTitle3, audioTitle4, audioPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    /**
     * After 100 ms, copies the service's static current-track fields back into this activity and
     * redraws the header and favourite icon, so later favourite toggles and setPlayerService calls
     * use the new track.
     */
    private void checkAndUpdateInfo() {
        //delay the status a little
        new Handler().postDelayed(() -> {
            extraAudioTitle = PlayerAudioService.AUDIO_NAME;
            extraAudioTitle1 = PlayerAudioService.AUDIO_NAME1;
            extraAudioTitle2 = PlayerAudioService.AUDIO_NAME2;
            extraAudioTitle3 = PlayerAudioService.AUDIO_NAME3;
            extraAudioTitle4 = PlayerAudioService.AUDIO_NAME4;
            extraAudioPath = PlayerAudioService.AUDIO_PATH;

            trackTitle.setText(extraAudioTitle);
            trackTitle1.setText(extraAudioTitle1);
            trackTitle2.setText(extraAudioTitle2);
            trackTitle3.setText("  "+getString(R.string.aya)+"  "+extraAudioTitle3);
            Glide.with(getApplicationContext())
                    .load(extraAudioTitle4)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.progress)
                    .into(trackTitle4);

            if (isFavourite()) {
                trackFavourite.setImageResource(R.drawable.ic_favorite);
            } else {
                trackFavourite.setImageResource(R.drawable.ic_favorite_border);
            }
        },100);
    }

    /**
     * Returns 0 to max-1; max must be positive, as Random.nextInt throws for zero or negative
     * bounds.
     */
    private int getRandom(int max) {
        return new Random().nextInt(max);
    }

    //// TIMER DIALOG VIEWS
    View lytDialogTimer;

    /**
     * Wires the sleep-timer overlay: the seek bar sets the static minutes, and the cancel, set and
     * stop buttons each act 300 ms after the tap through Utils.postDelayed.
     */
    public void initTimerDialog(){
        lytDialogTimer = findViewById(R.id.lyt_dialog_timer);
        ConstraintLayout lytPanelViewTimer = findViewById(R.id.lyt_panel_view_timer);
        LinearLayout lytPanelDialogTimer = findViewById(R.id.lyt_panel_dialog_timer);
        lytPanelViewTimer.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytPanelDialogTimer.setBackgroundResource(R.drawable.bouton_home);

        //swallow clicks on the backdrop
        lytPanelViewTimer.setOnClickListener(v -> {

        });

        // The progress value is taken as whole minutes, e.g. 15 shows "15" plus the minutes label
        // and later starts a 900-second countdown; progress 0 gives a zero-length timer.
        SeekBar seekBarTimer = findViewById(R.id.seek_bar_timer);
        final TextView txtMinutes = findViewById(R.id.txt_minutes);
        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtMinutes.setText(progress + " " + getString(R.string.dialogue_min));
                minutes = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView listText = findViewById(R.id.list_text);
        TextView listText1 = findViewById(R.id.list_text1);
        ImageView img = findViewById(R.id.img);

        ConstraintLayout btnCancelTimer = findViewById(R.id.btn_cancel_timer);
        // Cancel only hides the panel; a running countdown keeps going.
        btnCancelTimer.setOnClickListener(v -> Utils.postDelayed(() -> showTimerDialog(false), 300));

        LinearLayout lytSetTimer = findViewById(R.id.btn_set_timer);
        // Set hides the panel, switches the header row to the countdown text and icon, then starts
        // the timer with the current minutes.
        lytSetTimer.setOnClickListener(v -> Utils.postDelayed(() -> {
            showTimerDialog(false);
            listText.setVisibility(View.GONE);
            img.setBackgroundResource(R.drawable.ic_timelapse);
            listText1.setText(R.string.dialogue_alarm_countdown);
            startTimer(minutes);
        }, 300));

        LinearLayout lytStopTimer = findViewById(R.id.btn_stop_timer);
        // Stop restores the header row and cancels the countdown.
        lytStopTimer.setOnClickListener(v -> Utils.postDelayed(() -> {
            showTimerDialog(false);
            listText.setVisibility(View.VISIBLE);
            listText1.setText(R.string.dialogue_alarm_title);
            img.setBackgroundResource(R.drawable.ic_sleep_time);
            stopTimer();
        }, 300));

    }

    /**
     * Showing slides the card up and fades the overlay in over 300 ms. Hiding runs the reverse and
     * sets GONE only after the same 300 ms, so both animations finish before the view is removed.
     */
    private void showTimerDialog(boolean show) {
        if (show) {
            lytDialogTimer.setVisibility(View.VISIBLE);
            this.slideUp(findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 0.1f, 1.0f).setDuration(300).start();
        } else {
            slideDown(findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 1.0f, 0.1f).setDuration(300).start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogTimer.setVisibility(View.GONE), 300);
        }
    }

    /**
     * Minutes become seconds here and milliseconds in setCountDownTimer, e.g. 15 becomes 900 and
     * then 900000 ms with one tick per second. The set button shows first; onTick switches to the
     * stop button while time remains.
     */
    private void startTimer(long minutes) {
        long seconds = minutes * 60L;
        setCountDownTimer(seconds);
        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_on);
        mCountDownTimer.start();
    }

    /**
     * Cancels the last built timer and resets the panel and alarm icon to the idle state.
     */
    private void stopTimer() {
        TextView txt_timer = findViewById(R.id.txt_timer);
        mCountDownTimer.cancel();
        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_off);
        txt_timer.setText("00:00:00");
    }

    /**
     * Builds a new timer for the given seconds; each tick passes whole remaining seconds to
     * Tools.formatSeconds for display.
     */
    private void setCountDownTimer(long seconds) {
        TextView txt_timer = findViewById(R.id.txt_timer);
        mCountDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txt_timer.setText(Tools.formatSeconds(millisUntilFinished / 1000));
                if (millisUntilFinished > 0) {
                    showSetTimerButton(false);
                } else {
                    showSetTimerButton(true);
                }
                Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // On finish the panel returns to idle, and the service gets ACTION_STOP through
                // startService directly, only if it shows up as running.
                txt_timer.setText("00:00:00");
                showSetTimerButton(true);
                if (isServiceRunning()) {
                    Intent intent = new Intent(ActivityPlayer2.this, PlayerAudioService.class);
                    intent.setAction("ACTION_STOP");
                    startService(intent);
                }
            }
        };
    }

    /**
     * Two panel states: idle shows the set button and seek bar, counting shows the stop button and
     * the countdown text.
     */
    private void showSetTimerButton(boolean show) {
        LinearLayout btn_set_timer = findViewById(R.id.btn_set_timer);
        LinearLayout btn_stop_timer = findViewById(R.id.btn_stop_timer);
        TextView txt_timer = findViewById(R.id.txt_timer);
        LinearLayout lyt_seekbar_timer = findViewById(R.id.lyt_seekbar_timer);
        if (show) {
            btn_set_timer.setVisibility(View.VISIBLE);
            btn_stop_timer.setVisibility(View.GONE);
            txt_timer.setVisibility(View.GONE);
            lyt_seekbar_timer.setVisibility(View.VISIBLE);
        } else {
            btn_set_timer.setVisibility(View.GONE);
            btn_stop_timer.setVisibility(View.VISIBLE);
            txt_timer.setVisibility(View.VISIBLE);
            lyt_seekbar_timer.setVisibility(View.GONE);
        }
    }

    /**
     * Matches running services by class name against PlayerAudioService; on newer Android versions
     * getRunningServices only reports the caller's own services.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerAudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //// ANIMATE TIMER VIEWS
    public void slideUp(View view) {
        // Starts the card one main_content1 height below its place and moves it up; setFillAfter
        // keeps the end position after the 300 ms animation.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0,
                findViewById(R.id.main_content1).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public void slideDown(View view) {
        // Moves the card down by main_content1's height and keeps it there, which hides it from
        // view.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0,
                findViewById(R.id.main_content1).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Formats seconds as mm:ss, or hh:mm:ss once an hour is reached, e.g. 65 gives "01:05" and
     * 3725 gives "01:02:05".
     */
    public String getTimeFromSec(int sec) {
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;

        if (hours == 0) {
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        } else {
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity and is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new helper and a fresh favourites list pick up changes made while the screen was in
        // the background, which the favourite navigation then uses.
        databaseHelper = new DatabaseHelperFav(this);
        favouriteList = databaseHelper.getFavouriteList();

        try {
            // The banner is rebuilt on every resume; any exception is ignored.
            adManager.buildBanner();
        }catch (Exception ignored){

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastManager!= null) {
            broadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        try {
            // The banner is released after super.onDestroy, and any exception is ignored.
            adManager.onDestroyBanner();
        }catch (Exception ignored){

        }
    }
}
