/*
 * Shows the player screen for one audio track and controls PlayerAudioService through its static
 * startAction call and its shared static flags and fields (isPlaying, isPaused, isRandom,
 * isRepeat, AUDIO_NAME*, AUDIO_PATH). The track's titles, image source, path and list index arrive
 * as intent extras. Service events come back over a LocalBroadcastManager receiver, which updates
 * the play button, seekbar and time labels. That receiver also handles next/previous: it picks a
 * new index in the playlist or favourites list, applies the reward-video lock rule and requests
 * playback. About 100 ms later the screen reloads its titles from the service's static fields. A
 * sliding sleep-timer panel runs a CountDownTimer that stops the service when it finishes.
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

/**
 * Player activity that holds the current track's metadata in fields. Every service command it
 * sends carries those fields, so they must always describe the track on screen.
 */
public class ActivityPlayer1 extends AppCompatActivity {


    /**
     * Log tag used only by the sleep-timer tick logging.
     */
    private static final String TAG = "ActivityPlayer1";


    /**
     * Assigned in onCreate before startPlayerAction runs. It both receives service events and
     * sends ACTION_SEEK_TO; the receiver is removed in onDestroy.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Loaded in onCreate, reloaded on every isFavourite call and in onResume. It is the list that
     * next/previous walks when whereAudioFrom is 1.
     */
    private ArrayList<AudioFavourite> favouriteList;

    /**
     * The key string differs from the constant's name, so callers must use the constant. The int
     * extra selects the track source: 0 and 2 navigate audioModels, 1 navigates favouriteList.
     */
    public static final String EXTRA_WHERE_FROM = "EXTRA_JSON_NAME";
    public static final String EXTRA_AUDIO_TITLE = "EXTRA_AUDIO_TITLE";
    public static final String EXTRA_AUDIO_TITLE1 = "EXTRA_AUDIO_TITLE1";
    public static final String EXTRA_AUDIO_TITLE2 = "EXTRA_AUDIO_TITLE2";
    public static final String EXTRA_AUDIO_TITLE3 = "EXTRA_AUDIO_TITLE3";
    public static final String EXTRA_AUDIO_TITLE4 = "EXTRA_AUDIO_TITLE4";
    /**
     * The track path. startPlayerAction calls equals on it, so this extra must be present.
     */
    public static final String EXTRA_AUDIO = "EXTRA_AUDIO";
    /**
     * Index of the track in the list the caller passed; it seeds extraPosition.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA = "EXTRA";

    /**
     * Source selector read from EXTRA_WHERE_FROM, default 0. Only 0 fills audioModels and only 0
     * lets the favourite button add or remove entries.
     */
    private int whereAudioFrom;
    /**
     * Current track metadata. It starts from the intent and is overwritten from the service's
     * static fields by checkAndUpdateInfo after every next/previous.
     */
    private String extraAudioTitle;
    private String extraAudioTitle1;
    private String extraAudioTitle2;
    private String extraAudioTitle3;
    private String extraAudioTitle4;
    private String extraAudioPath;
    /**
     * Index of the current track inside audioModels or favouriteList. Navigation moves it, and it
     * is also the position stored when a reward video unlocks a track.
     */
    private int extraPosition;
    private boolean isPlayerOnline;

    /**
     * Set by getNextTrack and getPreviousTrack: true when they land on a locked track whose stored
     * reward position does not match the index.
     */
    private boolean isTrackLocked;
    /**
     * Starts as an empty list so that size checks work before buildNextList. For source 0 it is
     * replaced by the shared playlist.
     */
    private List<AudioModels> audioModels = new ArrayList<>();


    // ui
    private TextView trackTitle;
    private TextView trackTitle1;
    private TextView trackTitle2;
    private TextView trackTitle3;
    private ImageView random;
    private ImageView repeat;
    private AppCompatSeekBar seekbar;
    private ImageView trackFavourite;
    private ImageView sleepTime;
    private TextView timeTotal;
    private TextView timeCounter;
    private ImageView play;
    private ProgressBar loadingProgress;

    private ImageView playLocked;
    private LinearLayout unlockText;
    /**
     * Despite its name this is an ImageView; Glide loads extraAudioTitle4 into it as the track
     * picture.
     */
    private ImageView trackTitle4;

    private AdManager adManager;
    private DatabaseHelperFav databaseHelper;
    private ApplicationPrefs applicationPrefs;
    private PrefSettings mPrefsManager;


    /**
     * Static, so the chosen minute count outlives this activity instance. The timer slider writes
     * it and the Set button reads it; it starts at 1.
     */
    public static long minutes = 1;
    /**
     * Built fresh by setCountDownTimer on each Set press; stopTimer cancels the current instance.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Root of the sleep-timer overlay. Its visibility tells the sleep button whether the panel is
     * already open.
     */
    View lytDialogTimer;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the extras, broadcastManager, databaseHelper and mPrefsManager must
        // all be ready before initializeViews and startPlayerAction use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);


        // The interstitial is prepared at once. Reward videos are requested later, from the
        // locked-track dialog.
        adManager = new AdManager(this);
        adManager.buildInterstitial();
        applicationPrefs = new ApplicationPrefs(getApplicationContext());


        // Read every extra before initializeViews, which writes these values into the views and
        // listeners.
        whereAudioFrom = getIntent().getIntExtra(EXTRA_WHERE_FROM, 0);
        extraAudioTitle = getIntent().getStringExtra(EXTRA_AUDIO_TITLE);
        extraAudioTitle1 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE1);
        extraAudioTitle2 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE2);
        extraAudioTitle3 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE3);
        extraAudioTitle4 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE4);
        extraAudioPath = getIntent().getStringExtra(EXTRA_AUDIO);
        extraPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        isPlayerOnline = getIntent().getBooleanExtra(EXTRA, false);


        // Must be set before startPlayerAction, which registers the receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        // isFavourite, called inside initializeViews, needs this helper, so it must be created
        // first.
        databaseHelper = new DatabaseHelperFav(getApplicationContext());
        favouriteList = databaseHelper.getFavouriteList();

        mPrefsManager = new PrefSettings(getApplicationContext());


        // Views come first, then the playlist the navigation uses, and only then the service
        // command and receiver that react to both.
        initializeViews();
        buildNextList();
        startPlayerAction();


        // Assigns lytDialogTimer, which the sleep button's listener reads when it is tapped.
        initTimerDialog();



        // The custom toolbar back button finishes the activity, then runs the shared click
        // animation on the tapped view.
        RelativeLayout back = findViewById(R.id.back);
        back.setOnClickListener(v -> {
            finish();
            Utils.setAnimationViews(v);
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title1);
        toolbarTitle.setText(R.string.text1_Player);

        // The shared toolbar layout has favourite and timer slots; they are turned on for this
        // screen.
        RelativeLayout lytFavorites = findViewById(R.id.Favourite);
        lytFavorites.setVisibility(View.VISIBLE);

        RelativeLayout lytTimer = findViewById(R.id.Time);
        lytTimer.setVisibility(View.VISIBLE);


    }



    /**
     * Registers for service events and sets the play icon from the service's current state. It
     * restarts playback only when the requested track differs from the one the service holds.
     * Example: reopening the screen for the track already playing sends nothing, so audio goes on
     * without a gap.
     */
    private void startPlayerAction(){

        setPlayerRegisterReceiver();

        isPlayingViews(PlayerAudioService.isPlaying);


        if (!extraAudioPath.equals(PlayerAudioService.AUDIO_PATH)) {
                setPlayerService("ACTION_STOP");
            // The play request is posted 500 ms later on this thread's handler, so it reaches the
            // service after the stop request rather than with it.
            new Handler().postDelayed(() -> setPlayerService("ACTION_PLAY"), 500);
        }
    }



    /**
     * Binds the views, fills them from the extras, and wires every control. The controls send
     * actions to the service; none of them changes the track list directly.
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
        // The third title is shown after the aya string, with two spaces on each side.
        trackTitle3.setText("  " + getString(R.string.aya) + "  " + extraAudioTitle3);



        // The fourth title value is used as an image source. Glide caches both original and
        // transformed data on disk and shows the progress drawable if loading fails.
        Glide.with(getApplicationContext()).load(extraAudioTitle4).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.progress).into(trackTitle4);


        // The favourite icon starts from the database state for this title and path pair.
        if (isFavourite()) {
            trackFavourite.setImageResource(R.drawable.ic_favorite);
        } else {
            trackFavourite.setImageResource(R.drawable.ic_favorite_border);
        }

        // The starting icons come from the service's static flags.
        if (PlayerAudioService.isRepeat) {
            repeat.setImageResource(R.drawable.ic_repeat_on);
        }
        if (PlayerAudioService.isRandom) {
            random.setImageResource(R.drawable.ic_shuffle_on);
        } 




        // The toggle is based on isPaused, not isPlaying: any state other than paused sends a
        // pause.
        play.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            if (!PlayerAudioService.isPaused) {
                setPlayerService("ACTION_PAUSE");
            } else {
                setPlayerService("ACTION_PLAY");
            }
        });

        // Tapping the locked play button opens the reward-video dialog for the current track and
        // index.
        playLocked.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            buildLockedDialog(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraPosition);
        });

        // Only the service is told. This activity picks the following track in the receiver's
        // ACTION_NEXT case.
        next.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            setPlayerService("ACTION_NEXT");
        });
        previous.setOnClickListener(v -> {
            Utils.setAnimationViews(v);
            setPlayerService("ACTION_PREVIOUS");
        });
        // The icon is chosen from the old flag value and then the flag is flipped. The flag is
        // static, so the service and later screens see the change.
        random.setOnClickListener(v -> {
            Utils.setAnimationViews(v);

            if (PlayerAudioService.isRandom) {
                random.setImageResource(R.drawable.ic_shuffle);
            } else {
                random.setImageResource(R.drawable.ic_shuffle_on);
            }

            PlayerAudioService.isRandom = !PlayerAudioService.isRandom;
        });

        // Same pattern as random: the icon follows the old value, then the static flag is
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

        // Only source 0 can edit favourites. Source 1 only shows a blocked message, and any other
        // value leaves the button without a listener.
        switch (whereAudioFrom) {
            case 0:
                trackFavourite.setOnClickListener(v -> {
                        Utils.setAnimationViews(v);
                        if (isFavourite()) {
                            trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                            // The entry is removed by all six fields. The icon changes first, with
                            // no check of the database result.
                            databaseHelper.deleteFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                            Toast.makeText(getApplicationContext(), getString(R.string.remove_favourite) + " " + extraAudioTitle + " " + getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
                        } else {
                            trackFavourite.setImageResource(R.drawable.ic_favorite);
                            databaseHelper.addFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                            Toast.makeText(getApplicationContext(), getString(R.string.add_favourite) + " " + extraAudioTitle + " " + getString(R.string.add_favourite_to), Toast.LENGTH_SHORT).show();

                        }
                    });
                    break;

            case 1:
                trackFavourite.setOnClickListener(v -> {
                        Utils.setAnimationViews(v);
                        Toast.makeText(getApplicationContext(), getString(R.string.favourite_blocked), Toast.LENGTH_SHORT).show();

                    });
                break;
        }

        // Opening is skipped while the overlay is already visible, so the slide-up animation
        // cannot restart over an open panel.
        sleepTime.setOnClickListener(v -> {
            Utils.setAnimationViews(sleepTime);
            if (lytDialogTimer.getVisibility() != View.VISIBLE) {
                showTimerDialog(true);
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. The setProgress calls made by the
                // ACTION_AUDIO_LENGTH handler therefore never send a seek back to the service.
                if (fromUser) {
                    seekBarBroadcast(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }



    /**
     * Every action carries the current metadata fields, so it targets whatever checkAndUpdateInfo
     * last stored. The action name is passed to the service unchanged.
     */
    private void setPlayerService(String action) {
        PlayerAudioService.startAction(getApplicationContext(), action, extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
    }




    /**
     * Reads the favourites table again on each call and compares each entry's combined key with
     * title plus path. Example: title "A" and path "/x.mp3" match an entry whose key is "A/x.mp3".
     * A null list gives false. Calling it also replaces favouriteList, the list that source 1
     * navigates.
     */
    private boolean isFavourite() {

        boolean isFavourite = false;

        favouriteList = databaseHelper.getFavouriteList();

        if(favouriteList != null){

            for (int t = 0; t < favouriteList.size(); t++) {

                if (favouriteList.get(t).getAllFavourite().equals(extraAudioTitle + extraAudioPath)) {

                    isFavourite = true;
                }
            }
        }

        return isFavourite;
    }



    /**
     * Builds the non-cancelable reward dialog. Watching a full reward video saves the unlock for
     * this index and then plays the track at position in audioModels, so position must be a valid
     * index there.
     */
    private void buildLockedDialog(final String extraAudioTitle, final String extraAudioTitle1, final String extraAudioTitle2, final String extraAudioTitle3, final String extraAudioTitle4,  final int position){

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.popAlert);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_video, null);
        builder.setView(dialogView).setCancelable(false);

        final AlertDialog rewardAlert = builder.create();
        if (!isFinishing()){
            rewardAlert.show();
            // A fully transparent background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            Objects.requireNonNull(rewardAlert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final LinearLayout lnr_watch = dialogView.findViewById(R.id.lnr_watch);
        final LinearLayout lnr_loading = dialogView.findViewById(R.id.lnr_loading);

        lnr_watch.setVisibility(View.VISIBLE);
        lnr_loading.setVisibility(View.GONE);

        lnr_watch.setClickable(true);
        // After the first tap the watch row is hidden and made unclickable, so one dialog cannot
        // request several reward videos. With no ad manager the dialog just closes.
        lnr_watch.setOnClickListener(v -> {
            lnr_watch.setVisibility(View.GONE);
            lnr_loading.setVisibility(View.VISIBLE);
            lnr_watch.setClickable(false);

            if (adManager != null){
                adManager.buildRewardVideo();
            } else {
                if (!isFinishing()){
                    rewardAlert.dismiss();
                }
            }
        });


        if (adManager != null){
            // This replaces any reward adapter set by an earlier dialog, so the callbacks always
            // close the newest dialog.
            adManager.setOnRewardAdapter(new OnRewardAdapter() {
                @Override
                public void onAdapterRewardLoaded() {
                    // The video is shown as soon as it loads, without a second tap.
                    adManager.showRewardVideo();
                }

                @Override
                public void onAdapterEarnedReward() {

                    // Saves the unlock record for these titles and index. Later navigation
                    // compares getAudioRewardVideo's result with the index, and a match lets a
                    // locked track play.
                    mPrefsManager.setAudioRewardVideo( extraAudioTitle,  extraAudioTitle1,  extraAudioTitle2,  extraAudioTitle3,  extraAudioTitle4, position);

                    // Playback metadata is taken from audioModels at position, not from the
                    // dialog's title arguments.
                    final String autoExtraAudioTitle = audioModels.get(position).getTrackName();
                    final String autoExtraAudioTitle1 = audioModels.get(position).getTrackName1();
                    final String autoExtraAudioTitle2 = audioModels.get(position).getTrackName2();
                    final String autoExtraAudioTitle3 = audioModels.get(position).getTrackName3();
                    final String autoExtraAudioTitle4 = audioModels.get(position).getTrackName4();
                    final String autoExtraAudioPath = audioModels.get(position).getTrackPath();


                    // The locked controls are swapped for the normal play button before playback
                    // is requested.
                    isTrackLockedViews(false);
                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);

                    if (!isFinishing()){
                        rewardAlert.dismiss();


                    }
                }

                @Override
                public void onAdapterRewardFailed(String errorMessage) {

                    // On a load failure the user gets a toast and the dialog closes, so a new
                    // attempt starts with a fresh dialog.
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();

                    if (!isFinishing()){
                        rewardAlert.dismiss();
                    }
                }

                @Override
                public void onAdapterVideoSkipped() {

                }
            });
        }

        View close = dialogView.findViewById(R.id.close);
        // Closing is wrapped in try/catch and checks isFinishing, because dismissing a dialog on a
        // finishing activity can throw.
        close.setOnClickListener(v -> {

            try {
                if (!isFinishing()) {
                    rewardAlert.dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }




    /**
     * Subscribes mBroadcastReceiver to the service's event names on the local manager. It must be
     * called after broadcastManager is assigned.
     */
    private void setPlayerRegisterReceiver() {

        final IntentFilter intentFilter = new IntentFilter();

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

        broadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }


    /**
     * Takes service events and turns them into UI updates. The optional "ACTION_PAYLOAD" string
     * carries a position for ACTION_AUDIO_LENGTH. ACTION_NEXT and ACTION_PREVIOUS are where this
     * screen picks the new track.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String broadcastAction = intent.getAction();
            final String extraString = intent.getStringExtra("ACTION_PAYLOAD");

            if (broadcastAction != null) {
                switch (broadcastAction) {

                    case "ACTION_LOADED":
                        // Loading finished: hide the spinner. The play icon then still shows play
                        // if the service reports paused.
                        loadingProgress.setVisibility(View.GONE);
                        isPlayingViews(true);

                        break;

                    // The payload is the current position and "total" is the length, both in the
                    // unit getTimeFromSec treats as seconds. Example: total 3725 and payload 65
                    // give max 3725 with labels "01:02:05" and "01:05".
                    case "ACTION_AUDIO_LENGTH":

                        try {

                            // A missing payload counts as position 0.
                            int audio_position = 0;

                            if (extraString != null) {
                                audio_position = Integer.parseInt(extraString);
                            }
                            // A missing or non-numeric total throws here, and the catch block
                            // resets the bar and both labels to zero.
                            final int total = Integer.parseInt(Objects.requireNonNull(intent.getStringExtra("total")));

                            seekbar.setMax(total);
                            seekbar.setProgress(audio_position);


                            timeTotal.setText(getTimeFromSec(total));
                            timeCounter.setText(getTimeFromSec(audio_position));

                        } catch (Exception e) {

                            seekbar.setProgress(0);
                            timeTotal.setText("00:00");
                            timeCounter.setText("00:00");
                        }


                        break;
                    case "ACTION_PLAY":
                        // The broadcast alone is not trusted; the UI switches to playing only when
                        // the service's static flag agrees.
                        if (PlayerAudioService.isPlaying) {
                            loadingProgress.setVisibility(View.GONE);
                            isPlayingViews(true);
                        }
                        break;

                    case "ACTION_PAUSE":
                        isPlayingViews(false);
                        // A pause clears the seekbar and both time labels until the next length
                        // update.
                        resetSeekbarCount();

                        break;
                    case "ACTION_ERROR":

                        // On an error the spinner is shown again and the button returns to the
                        // play icon.
                        loadingProgress.setVisibility(View.VISIBLE);
                        isPlayingViews(false);

                        break;
                    case "ACTION_PREVIOUS":
                            try {
                                // Sources 0 and 2 step through audioModels and source 1 through
                                // favourites. Exceptions and unknown sources are ignored, so the
                                // broadcast then changes nothing.
                                switch (whereAudioFrom) {
                                    case 0:
                                    case 2:

                                        getPreviousTrack();

                                        break;

                                    case 1:
                                          getPreviousTrackFavourite();

                                        break;

                                    default:

                                }
                            } catch (Exception e) {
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

                                    default:

                                }
                            } catch (Exception e) {
                                }

                        break;

                }
            }
        }
    };


    /**
     * Sends the dragged progress as a string on the local manager. This activity's filter has no
     * ACTION_SEEK_TO, so only other registered receivers get it.
     */
    private void seekBarBroadcast(String seekPosition) {

        final Intent intent = new Intent("ACTION_SEEK_TO");
        intent.putExtra("ACTION_PAYLOAD", seekPosition);
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * The pause icon needs both the caller's flag and a service that is not paused. Any other
     * combination shows play.
     */
    private void isPlayingViews(boolean isPlaying) {
        if (isPlaying && !PlayerAudioService.isPaused) {
            play.setImageResource(R.drawable.ic_pause);
        } else {
            play.setImageResource(R.drawable.ic_play);
        }
    }


    /**
     * The hidden unlock hint becomes INVISIBLE rather than GONE, so it keeps its layout space and
     * the controls do not shift.
     */
    private void isTrackLockedViews (boolean locked) {
        if (locked) {
            play.setVisibility(View.GONE);
            playLocked.setVisibility(View.VISIBLE);
            unlockText.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.VISIBLE);
            playLocked.setVisibility(View.GONE);
            unlockText.setVisibility(View.INVISIBLE);
        }
    }


    private void resetSeekbarCount() {
        seekbar.setProgress(0);
        timeTotal.setText("00:00");
        timeCounter.setText("00:00");
        isPlayingViews(false);
    }







    /**
     * Only source 0 points audioModels at mList1.playList. Other sources keep the empty list from
     * the field initializer.
     */
    private void buildNextList() {
        if (whereAudioFrom == 0) {
            audioModels = mList1.playList;
        }

    }




    /**
     * Moves forward one index, or to a random index when shuffle is on, then plays, or stops at a
     * locked track. Example: with 5 tracks and extraPosition 2, shuffle off, index 3 is loaded. Any
     * exception is printed and skipped. checkAndUpdateInfo runs even if no track changed.
     */
    private void getNextTrack() {
            if (this.audioModels != null) {

                try {

                    if (extraPosition  < this.audioModels.size() - 1) {

                        if (PlayerAudioService.isRandom) {
                            extraPosition = getRandom(this.audioModels.size());
                        } else {
                            extraPosition = extraPosition + 1;
                        }

                        String autoExtraAudioTitle = this.audioModels.get(extraPosition ).getTrackName();
                        String autoExtraAudioTitle1 = this.audioModels.get(extraPosition ).getTrackName1();
                        String autoExtraAudioTitle2 = this.audioModels.get(extraPosition ).getTrackName2();
                        String autoExtraAudioTitle3 = this.audioModels.get(extraPosition ).getTrackName3();
                        String autoExtraAudioTitle4 = this.audioModels.get(extraPosition ).getTrackName4();
                        String autoExtraAudioPath = this.audioModels.get(extraPosition ).getTrackPath();
                        boolean autoLocked = this.audioModels.get(extraPosition ).isLocked();
                        // Looks up the reward index saved for these titles; it is compared with
                        // the new index just below.
                        int rewardPos = mPrefsManager.getAudioRewardVideo(autoExtraAudioTitle,autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, extraPosition);

                        // a locked track stays locked unless its reward video was watched
                        if (autoLocked) {
                            if (rewardPos != extraPosition) {
                                isTrackLockedViews(true);

                                isTrackLocked = true;
                                // The stop carries the locked track's metadata, so the service's
                                // static fields, which checkAndUpdateInfo reads back, describe the
                                // locked track.
                                PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);
                            } else {
                                isTrackLocked = false;
                                isTrackLockedViews(false);
                                PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);
                            }
                        } else {
                            isTrackLocked = false;
                            isTrackLockedViews(false);
                            PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                checkAndUpdateInfo();
            }
    }

    /**
     * Mirror of getNextTrack: nothing moves at index 0. Shuffle may still jump to any index, even
     * a higher one. The same lock rule chooses between stop and play.
     */
    private void getPreviousTrack() {
            if (audioModels != null) {

                try {
                    
                    if (extraPosition  > 0) {

                        if (PlayerAudioService.isRandom) {
                            extraPosition = getRandom(this.audioModels.size());
                        } else {
                            extraPosition = extraPosition - 1;
                        }

                        String autoExtraAudioTitle = audioModels.get(extraPosition).getTrackName();
                        String autoExtraAudioTitle1 = audioModels.get(extraPosition).getTrackName1();
                        String autoExtraAudioTitle2 = audioModels.get(extraPosition).getTrackName2();
                        String autoExtraAudioTitle3 = audioModels.get(extraPosition).getTrackName3();
                        String autoExtraAudioTitle4 = audioModels.get(extraPosition).getTrackName4();
                        String autoExtraAudioPath = audioModels.get(extraPosition).getTrackPath();
                        boolean autoLocked = audioModels.get(extraPosition).isLocked();
                        int rewardPos = mPrefsManager.getAudioRewardVideo(autoExtraAudioTitle,autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, extraPosition);


                        if (autoLocked) {
                            if (rewardPos != extraPosition) {
                                isTrackLockedViews(true);

                                isTrackLocked = true;
                                PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);

                            } else {
                                isTrackLockedViews(false);
                                isTrackLocked = false;
                                PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);

                            }
                        } else {
                            isTrackLockedViews(false);
                            isTrackLocked = false;
                            PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkAndUpdateInfo();
            }
    }

    /**
     * Steps through favouriteList with the same index rules as getNextTrack. Favourites have no
     * lock check, so the chosen entry is always played.
     */
    private void getNextTrackFavourite() {
        if (favouriteList != null) {

            try {

                if (extraPosition  < favouriteList.size() - 1) {

                    if (PlayerAudioService.isRandom) {
                        extraPosition = getRandom(favouriteList.size());
                    } else {
                        extraPosition = extraPosition + 1;
                    }

                    String autoExtraAudioTitle = favouriteList.get(extraPosition ).getTrackName();
                    String autoExtraAudioTitle1 = favouriteList.get(extraPosition ).getTrackName1();
                    String autoExtraAudioTitle2 = favouriteList.get(extraPosition ).getTrackName2();
                    String autoExtraAudioTitle3 = favouriteList.get(extraPosition ).getTrackName3();
                    String autoExtraAudioTitle4 = favouriteList.get(extraPosition ).getTrackName4();
                    String autoExtraAudioPath = favouriteList.get(extraPosition ).getTrackPath();


                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    /**
     * Backward version of getNextTrackFavourite. At index 0 only the display refresh runs.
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

                    String autoExtraAudioTitle = favouriteList.get(extraPosition).getTrackName();
                    String autoExtraAudioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                    String autoExtraAudioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                    String autoExtraAudioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                    String autoExtraAudioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                    String autoExtraAudioPath = favouriteList.get(extraPosition).getTrackPath();

                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", autoExtraAudioTitle, autoExtraAudioTitle1, autoExtraAudioTitle2, autoExtraAudioTitle3, autoExtraAudioTitle4, autoExtraAudioPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            checkAndUpdateInfo();
        }
    }


    /**
     * After a 100 ms delay, copies the service's current names and path into the fields and
     * redraws the titles, image and favourite icon. From then on play/pause and favourites act on
     * the track the service now reports.
     */
    private void checkAndUpdateInfo() {
        new Handler().postDelayed(() -> {

            extraAudioTitle  = PlayerAudioService.AUDIO_NAME;
            extraAudioTitle1 = PlayerAudioService.AUDIO_NAME1;
            extraAudioTitle2 = PlayerAudioService.AUDIO_NAME2;
            extraAudioTitle3 = PlayerAudioService.AUDIO_NAME3;
            extraAudioTitle4 = PlayerAudioService.AUDIO_NAME4;
            extraAudioPath   = PlayerAudioService.AUDIO_PATH;

            trackTitle.setText(extraAudioTitle);
            trackTitle1.setText(extraAudioTitle1);
            trackTitle2.setText(extraAudioTitle2);
            trackTitle3.setText("  " + getString(R.string.aya) + "  " + extraAudioTitle3);

            Glide.with(getApplicationContext()).load(extraAudioTitle4).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.progress).into(trackTitle4);




            if (isFavourite()) {
                trackFavourite.setImageResource(R.drawable.ic_favorite);
            } else {
                trackFavourite.setImageResource(R.drawable.ic_favorite_border);
            }



        }, 100);


    }


    /**
     * Returns 0 up to max - 1 from a new Random each call. A max of 0 throws
     * IllegalArgumentException, which the navigation callers catch.
     */
    private int getRandom(int max) {
        return new Random().nextInt(max);
    }


    /**
     * Wires the sleep-timer overlay that lives in the activity layout. The slider picks minutes,
     * Set starts the countdown, Stop cancels it, and Cancel only closes the panel.
     */
    public void initTimerDialog() {
        lytDialogTimer = findViewById(R.id.lyt_dialog_timer);
        ConstraintLayout lytPanelView = findViewById(R.id.lyt_panel_view_timer);

        LinearLayout lytPanelDialog = findViewById(R.id.lyt_panel_dialog_timer);


        final ConstraintLayout btnCancel = findViewById(R.id.btn_cancel_timer);
        final LinearLayout btnSet = findViewById(R.id.btn_set_timer);
        final LinearLayout btnStop = findViewById(R.id.btn_stop_timer);



        // The backdrop is tinted and the panel gets its drawable in code, not in the layout.
        lytPanelView.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytPanelDialog.setBackgroundResource(R.drawable.bouton_home);



        // The empty listener makes the backdrop clickable, so taps on it are consumed and do not
        // reach the player controls underneath.
        lytPanelView.setOnClickListener(v -> {

        });



        SeekBar seekBar = findViewById(R.id.seek_bar_timer);
 
        final TextView txtMinutes = findViewById(R.id.txt_minutes);



        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The slider value is used directly as minutes: progress 20 shows "20" plus the
                // minute label and stores 20.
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


        final TextView listText = findViewById(R.id.list_text);
        final TextView listText1 = findViewById(R.id.list_text1);
        final ImageView img = findViewById(R.id.img);
      



        // Each panel button acts after a 300 ms delay through Utils.postDelayed.
        btnCancel.setOnClickListener(view -> Utils.postDelayed(() -> showTimerDialog(false), 300));

        // Closes the panel, switches its header to countdown mode, and starts a timer for the last
        // slider value.
        btnSet.setOnClickListener(view -> Utils.postDelayed(() -> {
            showTimerDialog(false);

            listText.setVisibility(View.GONE);

            img.setBackgroundResource(R.drawable.ic_timelapse);
            listText1.setText(R.string.dialogue_alarm_countdown);
            
            startTimer(minutes);

        }, 300));

        // Closes the panel, restores the idle header and icon, and cancels the running countdown.
        btnStop.setOnClickListener(view -> Utils.postDelayed(() -> {
            showTimerDialog(false);

            listText.setVisibility(View.VISIBLE);
            listText1.setText(R.string.dialogue_alarm_title);

            img.setBackgroundResource(R.drawable.ic_sleep_time);

            stopTimer();
            
        }, 300));

    }

    /**
     * Showing makes the overlay visible before animating, so the slide is seen. Hiding sets GONE
     * only after 300 ms, the length of both animations, so the fade-out can finish first.
     */
    private void showTimerDialog(boolean show) {
        if (show) {
            lytDialogTimer.setVisibility(View.VISIBLE);
            slideUp(findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 0.1f, 1.0f).setDuration(300).start();
        } else {
            slideDown(findViewById(R.id.dialog_card_view_timer));
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 1.0f, 0.1f).setDuration(300).start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogTimer.setVisibility(View.GONE), 300);
        }
    }

    /**
     * Converts minutes to seconds for setCountDownTimer: 15 minutes gives 900 s, which is a 900000
     * ms timer. The panel switches to the Set layout and the toolbar icon to alarm-on.
     */
    private void startTimer(long minutes) {
        long second = minutes * 60;
        setCountDownTimer(second);

        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_on);
        mCountDownTimer.start();
    }


    /**
     * Cancels the current countdown and returns the panel, icon and timer text to the idle state.
     */
    private void stopTimer() {
        final TextView txtTimer = findViewById(R.id.txt_timer);

    
        mCountDownTimer.cancel();

        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_off);
        txtTimer.setText("00:00:00");
    }


    /**
     * Ticks once per second and shows the remaining whole seconds through Tools.formatSeconds.
     * Example: 900000 ms left gives 900. Each tick keeps the running layout shown.
     */
    private void setCountDownTimer(long second) {
        final TextView txtTimer = findViewById(R.id.txt_timer);
        mCountDownTimer = new CountDownTimer(second * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                txtTimer.setText(Tools.formatSeconds(millisUntilFinished / 1000));
                if (millisUntilFinished > 0) {
                    showSetTimerButton(false);
                } else {
                    showSetTimerButton(true);
                }
                Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {

                txtTimer.setText("00:00:00");
                showSetTimerButton(true);

                // At zero the service is stopped only when the system lists it as running. The
                // stop goes through startService directly, so no track metadata is attached.
                if (isServiceRunning()){
                    Intent toStopPlayer = new Intent(ActivityPlayer1.this, PlayerAudioService.class);
                    toStopPlayer.setAction("ACTION_STOP");
                    startService(toStopPlayer);
                }

            }
        };
    }

    /**
     * true gives the idle layout (Set button and minute slider); false gives the running layout
     * (Stop button and countdown text). The local seekbar here is the timer's row, not the
     * playback field.
     */
    private void showSetTimerButton(boolean isShow) {
        LinearLayout btnSet = findViewById(R.id.btn_set_timer);
        LinearLayout btnStop = findViewById(R.id.btn_stop_timer);
        TextView timer = findViewById(R.id.txt_timer);
        LinearLayout seekbar = findViewById(R.id.lyt_seekbar_timer);
        if (isShow) {
            btnSet.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
            seekbar.setVisibility(View.VISIBLE);
        } else {
            btnSet.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            seekbar.setVisibility(View.GONE);
        }
    }


    /**
     * Scans the running services for a class name equal to PlayerAudioService's. Integer.MAX_VALUE
     * asks for the whole list.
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

    /**
     * Starts the view one main_content1 height below its place and slides it back over 300 ms.
     * fillAfter keeps the final position.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, findViewById(R.id.main_content1).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }


    /**
     * Slides the view down by the main_content1 height. fillAfter holds it there until the next
     * slideUp.
     */
    public void slideDown(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, findViewById(R.id.main_content1).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }


    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives "01:02:05" and 125 gives
     * "02:05"; the hours part appears only when it is non-zero.
     */
    public String getTimeFromSec(int durationInSec) {
        int hours = durationInSec / 3600;
        int minutes = (durationInSec % 3600) / 60;
        int sec = durationInSec % 60;

        final String formattedTime;
        if (hours == 0) {
            formattedTime = String.format("%02d", minutes) + ":" +
                    String.format("%02d", sec);
        } else {
            formattedTime = String.format("%02d", hours) + ":" +
                    String.format("%02d", minutes) + ":" +
                    String.format("%02d", sec);
        }
        return formattedTime;
    }




    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity.
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button just finishes; all other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Favourites are reloaded on each return, so changes made on other screens appear in the
        // favourites navigation.
        databaseHelper = new DatabaseHelperFav(this);
        favouriteList = databaseHelper.getFavouriteList();

        // A banner failure is ignored so that it cannot stop the screen from resuming.
        try {
            adManager.buildBanner();
        } catch (Exception e) {
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(mBroadcastReceiver);
        }

        // Banner teardown errors are ignored during destruction.
        try {
            adManager.onDestroyBanner();
        } catch (Exception e) {
        }

    }
}
