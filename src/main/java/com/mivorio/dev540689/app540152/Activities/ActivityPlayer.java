/*
 * Runs the player screen for one audio track and drives the separate PlayerAudioService, with no
 * media player of its own. It reads the track and its list position from the launching Intent and
 * tells the service to play, pause, skip or stop through PlayerAudioService.startAction. It reads
 * shared static flags on that service (isPlaying, isPaused, isRandom, isRepeat and the AUDIO_*
 * fields) and writes isRandom and isRepeat. Progress, load and skip events come back as local
 * broadcasts, and seek requests go out the same way. Next and previous walk either the main play
 * list or the database favourites, chosen by the "where from" code. Locked tracks need a rewarded
 * ad to unlock, and a sleep timer panel can stop the service after a chosen number of minutes.
 */
package com.mivorio.dev540689.app540152.Activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
 * Setup order in onCreate matters: the extras must be read before initializeViews fills the
 * labels, and buildNextList must run before any next or previous request uses audioModels.
 */
public class ActivityPlayer extends AppCompatActivity {

    /**
     * Intent extra keys that callers use to start this screen; senders must use these exact string
     * values. EXTRA carries the online flag, EXTRA_POSITION the index into the source list, and
     * EXTRA_AUDIO the track path.
     */
    public static final String EXTRA = "EXTRA";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_AUDIO_TITLE = "EXTRA_AUDIO_TITLE";
    public static final String EXTRA_AUDIO_TITLE1 = "EXTRA_AUDIO_TITLE1";
    public static final String EXTRA_AUDIO_TITLE2 = "EXTRA_AUDIO_TITLE2";
    public static final String EXTRA_AUDIO_TITLE3 = "EXTRA_AUDIO_TITLE3";
    public static final String EXTRA_AUDIO_TITLE4 = "EXTRA_AUDIO_TITLE4";
    public static final String EXTRA_AUDIO = "EXTRA_AUDIO";
    /**
     * The key string differs from the constant name, so senders must use the constant and not a
     * hand-typed name. Its int value selects the source list: 0 and 2 navigate audioModels, 1
     * navigates favouriteList.
     */
    public static final String EXTRA_WHERE_FROM = "EXTRA_JSON_NAME";
    private static final String TAG = "ActivityPlayer";
    /**
     * Current track fields, first copied from the Intent and later replaced from the service's
     * static AUDIO_* fields by checkAndUpdateInfo. Every service command is built from these
     * values.
     */
    private String extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath;
    private TextView trackTitle, trackTitle1, trackTitle2, timeCounter, timeTotal, trackTitle3;
    private ImageView trackFavourite, random, repeat, play, trackTitle4, playLocked, sleepTime;
    private ProgressBar loadingProgress;
    private AppCompatSeekBar seekbar;
    /**
     * extraPosition is an index into audioModels or into favouriteList, depending on
     * whereAudioFrom. The next and previous methods move it before they read an entry.
     */
    private int extraPosition, whereAudioFrom;
    private DatabaseHelperFav databaseHelper;
    /**
     * Reloaded from the database by isFavourite and onResume, so favourite navigation always works
     * on the latest copy that was read.
     */
    private ArrayList<AudioFavourite> favouriteList;
    private boolean isPlayerOnline, isTrackLocked;
    private AdManager adManager;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Starts empty and is filled only when whereAudioFrom is 0. For the other sources, next and
     * previous on this list find no valid index.
     */
    private List<AudioModels> audioModels = new ArrayList<>();
    private LinearLayout unlockText;
    private PrefSettings prefSettings;
    private ApplicationPrefs applicationPrefs;
    /**
     * Registered in setPlayerRegisterReceiver and unregistered in onDestroy. ACTION_BUFFERING,
     * ACTION_LOCKED and ACTION_STOP pass the filter but have no case below, so they change nothing
     * on screen.
     */
    @SuppressLint("SetTextI18n")
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the ACTION_AUDIO_LENGTH case reads this payload, as the current position in
            // seconds.
            String payload = intent.getStringExtra("ACTION_PAYLOAD");
            if (action != null) {
                switch (action) {
                    case "ACTION_PLAY":
                        // A play broadcast hides the spinner only if the service's static flag
                        // already says it is playing; otherwise the spinner and icon stay as they
                        // are.
                        if (PlayerAudioService.isPlaying) {
                            loadingProgress.setVisibility(View.GONE);
                            isPlayingViews(true);
                        }
                        break;
                    case "ACTION_PAUSE":
                        isPlayingViews(false);
                        // Pausing resets the bar and both times to zero and shows the play icon
                        // until the next length broadcast arrives.
                        resetSeekbarCount();
                        break;
                    case "ACTION_AUDIO_LENGTH":
                        try {
                            int progress;
                            if (payload != null) {
                                // Example: payload "65" with total "200" sets the bar max to 200
                                // and progress to 65, and shows "03:20" and "01:05".
                                progress = Integer.parseInt(payload);
                            } else {
                                progress = 0;
                            }
                            // A missing "total" extra makes requireNonNull throw, and a
                            // non-numeric value makes parseInt throw; the catch below then shows
                            // zeros.
                            int total = Integer.parseInt(Objects.requireNonNull(intent.getStringExtra("total")));
                            seekbar.setMax(total);
                            seekbar.setProgress(progress);
                            timeTotal.setText(getTimeFromSec(total));
                            timeCounter.setText(getTimeFromSec(progress));
                        } catch (Exception e) {
                            seekbar.setProgress(0);
                            timeTotal.setText("00:00");
                            timeCounter.setText("00:00");
                        }
                        break;
                    case "ACTION_PREVIOUS":
                        try {
                            // The service sends skip requests back to the activity, which picks
                            // the track from its own list; errors are swallowed so a bad index
                            // cannot crash the receiver.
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
                    // Loaded and error broadcasts work as a pair: loaded hides the spinner and
                    // shows the pause icon, and error shows the spinner again with the play icon.
                    case "ACTION_LOADED":
                        loadingProgress.setVisibility(View.GONE);
                        isPlayingViews(true);
                        break;
                    case "ACTION_ERROR":
                        loadingProgress.setVisibility(View.VISIBLE);
                        isPlayingViews(false);
                        break;
                }
            }
        }
    };
    View lytDialogTimer;
    LinearLayout lytPanelDialogTimer;
    LinearLayout lytSeekbarTimer;
    TextView txtTimer;
    TextView txtMinutes;
    LinearLayout btnSetTimer;
    LinearLayout btnStopTimer;
    CountDownTimer mCountDownTimer;
    /**
     * Sleep timer length in minutes, set by the timer seek bar and used by startTimer. Being
     * static, it keeps its last value across player screens while the process lives; it defaults
     * to 1.
     */
    public static long minutes = 1;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        adManager = new AdManager(ActivityPlayer.this);
        adManager.buildInterstitial();
        applicationPrefs = new ApplicationPrefs(getApplicationContext());
        // When the extra is missing, the default 0 treats the track as coming from the main list.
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
        databaseHelper = new DatabaseHelperFav(getApplicationContext());
        favouriteList = databaseHelper.getFavouriteList();
        prefSettings = new PrefSettings(getApplicationContext());
        // initializeViews needs the extras and the favourites loaded above, and it must bind the
        // views before startPlayerAction updates the play icon.
        initializeViews();
        buildNextList();
        startPlayerAction();
        initTimerDialog();

        RelativeLayout back = findViewById(R.id.back);
        // The press animation runs on the view after finish() is called, while the activity is
        // closing.
        back.setOnClickListener(view -> {
            finish();
            Utils.setAnimationViews(view);
        });
        TextView title = findViewById(R.id.toolbar_title1);
        title.setText(R.string.text_Player222);
        RelativeLayout lytFavorites = findViewById(R.id.Favourite);
        lytFavorites.setVisibility(View.VISIBLE);
        RelativeLayout lytTimer = findViewById(R.id.Time);
        lytTimer.setVisibility(View.VISIBLE);
    }

    private void startPlayerAction() {
        setPlayerRegisterReceiver();
        isPlayingViews(PlayerAudioService.isPlaying);
        // If the service already holds this path, playback continues untouched and only the icon
        // is synced. Otherwise the old track is stopped, and play is sent 500 ms later.
        if (!extraAudioPath.equals(PlayerAudioService.AUDIO_PATH)) {
            setPlayerService("ACTION_STOP");
            new Handler().postDelayed(() -> setPlayerService("ACTION_PLAY"), 500);
        }
    }

    @SuppressLint("SetTextI18n")
    private void initializeViews() {
        trackTitle = findViewById(R.id.trackTitle);
        trackTitle1 = findViewById(R.id.trackTitle1);
        trackTitle2 = findViewById(R.id.trackTitle2);
        trackTitle3 = findViewById(R.id.trackTitle3);
        trackTitle4 = findViewById(R.id.trackTitle4);
        // trackTitle3 and trackTitle4 are filled below but kept hidden on this screen.
        trackTitle3.setVisibility(View.GONE);
        trackTitle4.setVisibility(View.GONE);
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
        trackTitle3.setText("  " + getString(R.string.aya) + "  " + extraAudioTitle3);
        // The fifth title field is loaded by Glide as an image into an ImageView, with
        // R.drawable.progress shown if the load fails.
        Glide.with(getApplicationContext()).load(extraAudioTitle4).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.progress).into(trackTitle4);

        // Only the favourite icon is checked against the database here; repeat and shuffle come
        // from the service flags just below.
        if (isFavourite()) trackFavourite.setImageResource(R.drawable.ic_favorite);
        else trackFavourite.setImageResource(R.drawable.ic_favorite_border);
        // Repeat and shuffle each get their startup icon from the service's flags.
        if (PlayerAudioService.isRepeat) repeat.setImageResource(R.drawable.ic_repeat_on);
        if (PlayerAudioService.isRandom)
            random.setImageResource(R.drawable.ic_shuffle_on);

        play.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            // The choice between pause and play comes from the service's isPaused flag, not from
            // the icon on screen.
            if (!PlayerAudioService.isPaused) setPlayerService("ACTION_PAUSE");
            else setPlayerService("ACTION_PLAY");
        });
        // The locked button opens the reward dialog for the current track and position; it is
        // shown only after a navigation step lands on a locked track.
        playLocked.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            buildLockedDialog(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraPosition);
        });
        next.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            setPlayerService("ACTION_NEXT");
        });
        previous.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            setPlayerService("ACTION_PREVIOUS");
        });
        random.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            if (PlayerAudioService.isRandom) random.setImageResource(R.drawable.ic_shuffle);
            else random.setImageResource(R.drawable.ic_shuffle_on);
            // The icon is set from the old value and then the shared flag is flipped, so icon and
            // flag stay in step. The service reads the same static flag.
            PlayerAudioService.isRandom = !PlayerAudioService.isRandom;
        });
        repeat.setOnClickListener(view -> {
            Utils.setAnimationViews(view);
            if (PlayerAudioService.isRepeat) repeat.setImageResource(R.drawable.ic_repeat_off);
            else repeat.setImageResource(R.drawable.ic_repeat_on);
            PlayerAudioService.isRepeat = !PlayerAudioService.isRepeat;
        });

        // Favourites can be toggled only for main list tracks (source 0). Source 1 shows a toast,
        // and source 2 gets no click handler.
        switch (whereAudioFrom) {
            case 0:
                trackFavourite.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    if (isFavourite()) {
                        trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                        databaseHelper.deleteFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                        Toast.makeText(getApplicationContext(), getString(R.string.remove_favourite) + " " + extraAudioTitle + " " + getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();
                    } else {
                        trackFavourite.setImageResource(R.drawable.ic_favorite);
                        databaseHelper.addFavourite(extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
                        Toast.makeText(getApplicationContext(), getString(R.string.add_favourite) + " " + extraAudioTitle + " " + getString(R.string.add_favourite_to), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            // Inside the favourites view the heart only explains that changing favourites is
            // blocked there.
            case 1:
                trackFavourite.setOnClickListener(view -> {
                    Utils.setAnimationViews(view);
                    Toast.makeText(getApplicationContext(), getString(R.string.favourite_blocked), Toast.LENGTH_SHORT).show();
                });
                break;
        }

        sleepTime.setOnClickListener(v -> {
            Utils.setAnimationViews(sleepTime);
            // A tap while the panel is already showing does nothing, so the slide-up animation
            // cannot restart mid-show.
            if (lytDialogTimer.getVisibility() != View.VISIBLE) {
                showTimerDialog(true);
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a seek. The receiver's own setProgress calls have fromUser
                // false, so they do not echo back as seeks.
                if (fromUser) seekBarBroadcast(String.valueOf(progress));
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
     * Each command sends all five title fields and the path, so the service always gets the full
     * current track data together with the action.
     */
    private void setPlayerService(String action) {
        PlayerAudioService.startAction(getApplicationContext(), action, extraAudioTitle, extraAudioTitle1, extraAudioTitle2, extraAudioTitle3, extraAudioTitle4, extraAudioPath);
    }

    /**
     * Returns true if any stored favourite matches; the loop has no early exit, so a duplicate
     * entry gives the same result. As a side effect it replaces favouriteList with a fresh read.
     */
    private boolean isFavourite() {
        boolean isFavourite = false;
        favouriteList = databaseHelper.getFavouriteList();
        if (favouriteList != null) {
            for (int j = 0; j < favouriteList.size(); j++) {
                String audio = favouriteList.get(j).getAllFavourite();
                // A favourite is matched on the title joined directly to the path, with no
                // separator. This must match how getAllFavourite builds its value.
                if (audio.equals(extraAudioTitle + extraAudioPath))
                    isFavourite = true;
            }
        }
        // When the database returns null, this reports false and the heart shows as empty.
        return isFavourite;
    }

    /**
     * The dialog is built each time the locked button is tapped, and each build installs a new
     * reward listener on the shared adManager, replacing the one before.
     */
    private void buildLockedDialog(String audioTitle, String audioTitle1, String audioTitle2, String audioTitle3, String audioTitle4, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayer.this, R.style.popAlert);
        View view = getLayoutInflater().inflate(R.layout.dialog_video, null);
        builder.setView(view).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        // The dialog is shown only while the activity is not finishing; its window background is
        // made transparent so the custom layout's own shape shows.
        if (!isFinishing()) {
            alertDialog.show();
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LinearLayout lnrWatch = view.findViewById(R.id.lnr_watch);
        LinearLayout lnrLoading = view.findViewById(R.id.lnr_loading);
        lnrWatch.setVisibility(View.VISIBLE);
        lnrLoading.setVisibility(View.GONE);
        lnrWatch.setClickable(true);
        // One tap switches the dialog to its loading state and disables the button, so a second
        // tap cannot request another ad.
        lnrWatch.setOnClickListener(v -> {
            lnrWatch.setVisibility(View.GONE);
            lnrLoading.setVisibility(View.VISIBLE);
            lnrWatch.setClickable(false);
            if (adManager != null) adManager.buildRewardVideo();
            else if (!isFinishing()) alertDialog.dismiss();
        });
        if (adManager != null) {
            // Reward flow: the watch button builds the ad, the loaded callback shows it, and the
            // earned callback unlocks and plays the track. A failure shows a toast and closes the
            // dialog.
            adManager.setOnRewardAdapter(new OnRewardAdapter() {
                @Override
                public void onAdapterRewardLoaded() {
                    adManager.showRewardVideo();
                }

                @Override
                public void onAdapterEarnedReward() {
                    // The unlock is saved before playback starts, so later navigation finds this
                    // position unlocked through getAudioRewardVideo.
                    prefSettings.setAudioRewardVideo(audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, position);
                    // The track to play is read from audioModels at the saved position, and these
                    // locals hide the method parameters of the same names.
                    String audioTitle = audioModels.get(position).getTrackName();
                    String audioTitle1 = audioModels.get(position).getTrackName1();
                    String audioTitle2 = audioModels.get(position).getTrackName2();
                    String audioTitle3 = audioModels.get(position).getTrackName3();
                    String audioTitle4 = audioModels.get(position).getTrackName4();
                    String audioPath = audioModels.get(position).getTrackPath();
                    isTrackLockedViews(false);
                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    if (!isFinishing()) alertDialog.dismiss();
                }

                @Override
                public void onAdapterRewardFailed(String message) {
                    // A load failure closes the dialog, so the user must tap the locked button
                    // again to retry.
                    Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();
                    if (!isFinishing()) alertDialog.dismiss();
                }

                @Override
                public void onAdapterVideoSkipped() {

                }
            });
        }
        // Close only dismisses the dialog and leaves the track locked.
        View close = view.findViewById(R.id.close);
        close.setOnClickListener(v -> {
            try {
                if (!isFinishing()) {
                    alertDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Any action not added here never reaches mBroadcastReceiver, even if it has a case in the
     * switch.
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
        // This is registered once per onCreate and unregistered in onDestroy.
        broadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Sends the new position in seconds as a string in the same "ACTION_PAYLOAD" extra the length
     * broadcast uses.
     */
    private void seekBarBroadcast(String progress) {
        Intent intent = new Intent("ACTION_SEEK_TO");
        intent.putExtra("ACTION_PAYLOAD", progress);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows pause only when the caller says playing and the service is not paused. Example: (true,
     * isPaused true) shows the play icon.
     */
    private void isPlayingViews(boolean isPlaying) {
        if (isPlaying && !PlayerAudioService.isPaused) play.setImageResource(R.drawable.ic_pause);
        else play.setImageResource(R.drawable.ic_play);
    }

    /**
     * Swaps the normal play button and the locked button. The unlock hint becomes INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    private void isTrackLockedViews(boolean isLocked) {
        if (isLocked) {
            play.setVisibility(View.GONE);
            playLocked.setVisibility(View.VISIBLE);
            unlockText.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.VISIBLE);
            playLocked.setVisibility(View.GONE);
            // INVISIBLE keeps the hint's space, so the controls do not shift when a track unlocks.
            unlockText.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void resetSeekbarCount() {
        seekbar.setProgress(0);
        timeTotal.setText("00:00");
        timeCounter.setText("00:00");
        isPlayingViews(false);
    }

    // Build next playing list only for audio from the main list
    private void buildNextList() {
        // Only the main list source gets a play list, read from mList.playList; sources 1 and 2
        // leave audioModels empty.
        if (whereAudioFrom == 0) {
            audioModels = mList.playList;
        }
    }

    /**
     * Moves extraPosition forward, or to a random index when shuffle is on, then either plays that
     * track or stops and shows the lock. Any list or index error is logged and swallowed.
     */
    private void getNextTrack() {
        if (audioModels != null) {
            try {
                // On the last item nothing moves; the info refresh below still runs.
                if (extraPosition < audioModels.size() - 1) {
                    // With shuffle the new index can be any position, including the current one or
                    // an earlier one. Example: size 10 gives a value from 0 to 9.
                    if (PlayerAudioService.isRandom) extraPosition = getRandom(audioModels.size());
                    else extraPosition++;
                    String audioTitle = audioModels.get(extraPosition).getTrackName();
                    String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                    String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                    String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                    String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                    String audioPath = audioModels.get(extraPosition).getTrackPath();
                    boolean isLocked = audioModels.get(extraPosition).isLocked();
                    // A track the list marks as locked is treated as unlocked when the saved
                    // reward lookup returns this same position.
                    if (prefSettings.getAudioRewardVideo(audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, extraPosition) == extraPosition) {
                        isLocked = false;
                    }
                    if (!isLocked) {
                        isTrackLocked = false;
                        isTrackLockedViews(false);
                        // The service is told to play the new entry's own fields. The screen's
                        // fields change only later, in checkAndUpdateInfo.
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    } else {
                        // For a locked track the service gets ACTION_STOP with that track's data
                        // and the locked button replaces play.
                        isTrackLockedViews(true);
                        isTrackLocked = true;
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    // Play previous track to start
    private void getPreviousTrack() {
        if (audioModels != null) {
            try {
                if (extraPosition > 0) {
                    // With shuffle, random can also jump forward, since any index from 0 to size
                    // minus 1 can come out.
                    if (PlayerAudioService.isRandom) extraPosition = getRandom(audioModels.size());
                    else extraPosition--;
                    String audioTitle = audioModels.get(extraPosition).getTrackName();
                    String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                    String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                    String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                    String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                    String audioPath = audioModels.get(extraPosition).getTrackPath();
                    boolean isLocked = audioModels.get(extraPosition).isLocked();
                    if (prefSettings.getAudioRewardVideo(audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, extraPosition) == extraPosition) {
                        isLocked = false;
                    }
                    if (!isLocked) {
                        isTrackLockedViews(false);
                        isTrackLocked = false;
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    } else {
                        isTrackLockedViews(true);
                        isTrackLocked = true;
                        PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    // Next track to last in favourite list
    private void getNextTrackFavourite() {
        if (favouriteList != null) {
            try {
                // This follows the same bounds rule as getNextTrack: the last favourite stays.
                if (extraPosition < favouriteList.size() - 1) {
                    // With shuffle the index is drawn from the whole favourites list, not only
                    // from the positions after the current one.
                    if (PlayerAudioService.isRandom) extraPosition = getRandom(favouriteList.size());
                    else extraPosition++;
                    String audioTitle = favouriteList.get(extraPosition).getTrackName();
                    String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                    String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                    String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                    String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                    String audioPath = favouriteList.get(extraPosition).getTrackPath();
                    // The index refers to favouriteList as last read; a list reloaded by
                    // isFavourite or onResume in between may hold different entries at that index.
                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    // Previous track to start in favourite list
    private void getPreviousTrackFavourite() {
        if (favouriteList != null) {
            try {
                // Position 0 in favourites does not move; for example, index 3 moves to 2 unless
                // shuffle is on.
                if (extraPosition > 0) {
                    if (PlayerAudioService.isRandom) extraPosition = getRandom(favouriteList.size());
                    else extraPosition--;
                    String audioTitle = favouriteList.get(extraPosition).getTrackName();
                    String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                    String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                    String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                    String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                    String audioPath = favouriteList.get(extraPosition).getTrackPath();
                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle, audioTitle1, audioTitle2, audioTitle3, audioTitle4, audioPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkAndUpdateInfo();
        }
    }

    @SuppressLint("SetTextI18n")
    private void checkAndUpdateInfo() {
        // The 100 ms delay comes before the read. The handler is bound to the looper of the
        // calling thread, which is the main thread for the broadcast callers.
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
            trackTitle3.setText("  " + getString(R.string.aya) + "  " + extraAudioTitle3);
            Glide.with(getApplicationContext()).load(extraAudioTitle4).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.progress).into(trackTitle4);
            if (isFavourite()) trackFavourite.setImageResource(R.drawable.ic_favorite);
            else trackFavourite.setImageResource(R.drawable.ic_favorite_border);
        }, 100);
    }

    /**
     * Returns a value from 0 to max minus 1. Random.nextInt throws for max 0 or below, and each
     * caller's try block catches that.
     */
    private int getRandom(int max) {
        return new Random().nextInt(max);
    }

    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 1 h, 2 min and 5 s,
     * shown as "01:02:05", while 125 gives "02:05".
     */
    public String getTimeFromSec(int seconds) {
        int hrs = seconds / 3600;
        int tmp = seconds % 3600;
        int mins = tmp / 60;
        tmp %= 60;
        int secs = tmp;
        // The hours field appears only for an hour or more, so short tracks show as mm:ss.
        if (hrs == 0) {
            return String.format("%02d", mins) + ":" + String.format("%02d", secs);
        }
        return String.format("%02d", hrs) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
    }

    /**
     * Binds the sleep timer panel once from onCreate. The set, stop and cancel buttons each close
     * the panel 300 ms after the tap through Utils.postDelayed.
     */
    public void initTimerDialog() {
        lytDialogTimer = findViewById(R.id.lyt_dialog_timer);
        ConstraintLayout lytPanelViewTimer = findViewById(R.id.lyt_panel_view_timer);
        lytPanelDialogTimer = findViewById(R.id.lyt_panel_dialog_timer);
        lytSeekbarTimer = findViewById(R.id.lyt_seekbar_timer);
        txtTimer = findViewById(R.id.txt_timer);
        txtMinutes = findViewById(R.id.txt_minutes);
        lytPanelViewTimer.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
        lytPanelDialogTimer.setBackgroundResource(R.drawable.bouton_home);
        // An empty click listener makes the dim backdrop clickable, so taps on it are consumed and
        // do not reach the player controls underneath.
        lytPanelViewTimer.setOnClickListener(v -> {
        });

        SeekBar seekBarTimer = findViewById(R.id.seek_bar_timer);
        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtMinutes.setText(progress + " " + getString(R.string.dialogue_min));
                // Every change, including programmatic ones, updates the shared minutes value. A
                // value of 0 gives a zero-length timer whose onFinish stops the service almost at
                // once.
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
        ImageView listImg = findViewById(R.id.img);
        ConstraintLayout btnCancelTimer = findViewById(R.id.btn_cancel_timer);
        btnSetTimer = findViewById(R.id.btn_set_timer);
        btnStopTimer = findViewById(R.id.btn_stop_timer);

        btnCancelTimer.setOnClickListener(v -> Utils.postDelayed(() -> showTimerDialog(false), 300));
        // Setting the timer switches the panel's header to the countdown text and icon before
        // starting the timer with the current minutes.
        btnSetTimer.setOnClickListener(v -> Utils.postDelayed(() -> {
            showTimerDialog(false);
            listText.setVisibility(View.GONE);
            listImg.setBackgroundResource(R.drawable.ic_timelapse);
            listText1.setText(R.string.dialogue_alarm_countdown);
            startTimer(minutes);
        }, 300));

        // Stopping restores the default header text and sleep icon, and cancels the running
        // countdown.
        btnStopTimer.setOnClickListener(v -> Utils.postDelayed(() -> {
            showTimerDialog(false);
            listText.setVisibility(View.VISIBLE);
            listText1.setText(R.string.dialogue_alarm_title);
            listImg.setBackgroundResource(R.drawable.ic_sleep_time);
            stopTimer();
        }, 300));
    }

    /**
     * Showing fades the backdrop in and slides the card up. Hiding reverses both, and the backdrop
     * is set to GONE only after the 300 ms animations end.
     */
    private void showTimerDialog(boolean show) {
        if (show) {
            lytDialogTimer.setVisibility(View.VISIBLE);
            View cardView = findViewById(R.id.dialog_card_view_timer);
            slideUp(cardView);
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 0.1f, 1.0f).setDuration(300).start();
        } else {
            View cardView = findViewById(R.id.dialog_card_view_timer);
            slideDown(cardView);
            ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 1.0f, 0.1f).setDuration(300).start();
            // Deferring GONE by the animation length lets the fade and slide finish where they can
            // be seen.
            new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogTimer.setVisibility(View.GONE), 300);
        }
    }

    /**
     * Converts minutes to seconds, so 5 minutes becomes 300 s and a 300000 ms countdown with one
     * tick per second. A new CountDownTimer is built on every start.
     */
    private void startTimer(long timerMinutes) {
        setCountDownTimer(timerMinutes * 60);
        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_on);
        mCountDownTimer.start();
    }

    private void stopTimer() {
        // Cancels the most recently built countdown and puts the panel back to its set state with
        // the alarm-off icon.
        mCountDownTimer.cancel();
        showSetTimerButton(true);
        sleepTime.setImageResource(R.drawable.ic_alarm_off);
        txtTimer.setText("00:00:00");
    }

    /**
     * Takes seconds and turns them into the milliseconds CountDownTimer needs. Each tick shows the
     * remaining whole seconds and keeps the stop layout showing.
     */
    private void setCountDownTimer(long seconds) {
        mCountDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                txtTimer.setText(Tools.formatSeconds(millisUntilFinished / 1000));
                // While time remains, the panel shows the stop button and countdown in place of
                // the set button and slider.
                if (millisUntilFinished > 0) showSetTimerButton(false);
                else showSetTimerButton(true);
                Log.d(TAG, "seconds remaining: " + (millisUntilFinished / 1000));
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onFinish() {
                txtTimer.setText("00:00:00");
                showSetTimerButton(true);
                if (isServiceRunning()) {
                    Intent playerIntent = new Intent(ActivityPlayer.this, PlayerAudioService.class);
                    playerIntent.setAction("ACTION_STOP");
                    startService(playerIntent);
                }
            }
        };
    }

    private void showSetTimerButton(boolean show) {
        if (show) {
            btnSetTimer.setVisibility(View.VISIBLE);
            btnStopTimer.setVisibility(View.GONE);
            txtTimer.setVisibility(View.GONE);
            lytSeekbarTimer.setVisibility(View.VISIBLE);
        } else {
            btnSetTimer.setVisibility(View.GONE);
            btnStopTimer.setVisibility(View.VISIBLE);
            txtTimer.setVisibility(View.VISIBLE);
            lytSeekbarTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the running services for PlayerAudioService by class name. Recent Android versions
     * report only the calling app's own services here, which is enough for this check.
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
     * Both slides move the card by the height of main_content1 over 300 ms. fillAfter keeps the
     * card at its end position after the animation.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, findViewById(R.id.main_content1).getHeight(), 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public void slideDown(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, findViewById(R.id.main_content1).getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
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
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database helper is rebuilt and favourites re-read on every resume, so changes made
        // on other screens are seen by favourite navigation.
        databaseHelper = new DatabaseHelperFav(this);
        favouriteList = databaseHelper.getFavouriteList();
        try {
            // Banner setup failures are swallowed, so an ad error cannot stop the screen from
            // resuming.
            adManager.buildBanner();
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that failed before the manager was assigned.
        // Unregistering stops broadcasts reaching views of a destroyed activity.
        if (broadcastManager!=null) broadcastManager.unregisterReceiver(mBroadcastReceiver);
        try {
            adManager.onDestroyBanner();
        } catch (Exception ignored) {

        }

    }

}
