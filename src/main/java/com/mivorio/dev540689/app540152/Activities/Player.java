/*
 * Displays the current track and drives playback in PlayerAudioService. It controls the service
 * through PlayerAudioService.startAction and through the service's shared static flags isPlaying,
 * isPaused, isRandom and isRepeat. Track details arrive as intent extras. Status comes back as
 * local broadcasts, which mBroadcastReceiver turns into updates to the play icon, loading spinner,
 * seek bar and time texts; user seeks go out as ACTION_SEEK_TO broadcasts. Next and previous step
 * through either the shared ActivityList play list or the favourites table, and locked tracks can
 * only be opened by a rewarded video whose unlock is kept in PrefSettings. A sleep timer overlay
 * counts down and stops the service when it ends.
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
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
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
 * Lifecycle in brief: onCreate reads the extras, registers the receiver and starts or keeps
 * playback; onResume reloads favourites and the banner; onDestroy unregisters the receiver.
 * Closing the screen does not stop the service.
 */
public class Player extends AppCompatActivity {

      private static final String TAG = "Player";
      /**
       * Intent extra keys read in onCreate. Senders must use these exact string values, and some
       * differ from the constant names: EXTRA_AUDIO_PATH is "EXTRA_AUDIO" and EXTRA_WHERE_FROM is
       * "EXTRA_JSON_NAME".
       */
      public static final String EXTRA_AUDIO_PATH = "EXTRA_AUDIO";
      public static final String EXTRA_AUDIO_TITLE = "EXTRA_AUDIO_TITLE";
      public static final String EXTRA_AUDIO_TITLE1 = "EXTRA_AUDIO_TITLE1";
      public static final String EXTRA_AUDIO_TITLE2 = "EXTRA_AUDIO_TITLE2";
      public static final String EXTRA_AUDIO_TITLE3 = "EXTRA_AUDIO_TITLE3";
      public static final String EXTRA_AUDIO_TITLE4 = "EXTRA_AUDIO_TITLE4";
      public static final String EXTRA_WHERE_FROM = "EXTRA_JSON_NAME";
      public static final String EXTRA_POSITION = "EXTRA_POSITION";
      public static final String EXTRA_PLAYER_ONLINE_OFFLINE = "EXTRA_PLAYER_ONLINE_OFFLINE";

      /**
       * Assigned in onCreate before the receiver is registered. onDestroy checks it for null
       * before unregistering.
       */
      private LocalBroadcastManager broadcastManager = null;

      private TextView trackTitle;
      private TextView trackTitle1;
      private TextView trackTitle2;
      private TextView trackTitle3;
      private ImageView trackTitle4;
      private ImageView trackFavourite;
      private ImageView random;
      private ImageView repeat;
      private TextView timeCounter;
      private TextView timeTotal;
      private ImageView play;
      private ImageView playLocked;
      private AppCompatSeekBar seekbar;
      private ProgressBar loadingProgress;
      private LinearLayout unlockText;
      private ImageView sleepTime;
      private PrefSettings prefSettings;
      private AdManager adManager;
      private DatabaseHelper databaseHelper;
      /**
       * Re-read from the database in onCreate, onResume and every isFavourite call. When
       * whereAudioFrom is 1 it is also the list that next and previous walk through.
       */
      private ArrayList<AudioFavourite> favouriteList;
      /**
       * Starts as an empty list. buildNextList replaces it with ActivityList.totalPlayList only
       * when whereAudioFrom is 0, so for every other source it stays empty.
       */
      private List<AudioModels> audioModels = new ArrayList<>();

      private boolean isPlayerOnline;
      /**
       * Set to true when next or previous lands on a locked track that has no matching stored
       * reward, and to false when the chosen track may play.
       */
      private boolean isTrackLocked;
      /**
       * Source of the track. 0 uses the shared play list and lets the user toggle favourites; 1
       * uses the favourites list and blocks the toggle; 2 routes next and previous to audioModels
       * and attaches no favourite listener.
       */
      private int whereAudioFrom;
      private String extraAudioTitle;
      private String extraAudioTitle1;
      private String extraAudioTitle2;
      private String extraAudioTitle3;
      private String extraAudioTitle4;
      /**
       * Path of the current track. Together with extraAudioTitle it forms the key that isFavourite
       * compares, and startPlayerAction uses it to decide whether playback must restart.
       */
      private String extraAudioPath;
      /**
       * Index of the current track, in audioModels or in favouriteList depending on
       * whereAudioFrom. Next and previous change it, and the reward flow stores it as the unlock
       * id.
       */
      private int extraPosition;

      /**
       * Root of the timer overlay, assigned in initTimerDialog. The sleep button reads its
       * visibility to decide whether to open the dialog.
       */
      View lytDialogTimer;
      /**
       * Null until startTimer first calls setCountDownTimer. Each Set press builds a new timer.
       */
      CountDownTimer mCountDownTimer;
      /**
       * Static, so the chosen minutes persist across Player instances in the same process. The
       * timer seek bar updates it live, and Set reads it when pressed.
       */
      public static long minutes = 1;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            // The order of calls matters. Views must exist before startPlayerAction sets the play
            // icon and registers the receiver, and buildNextList must fill audioModels before any
            // next or previous broadcast is handled.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_player);

            // Created first so the interstitial can start loading early. The same instance later
            // serves banners and rewarded videos.
            adManager = new AdManager(Player.this);
            adManager.buildInterstitial();

            // Missing extras fall back to 0, false or null, so an intent without EXTRA_WHERE_FROM
            // is treated as source 0.
            whereAudioFrom = getIntent().getIntExtra(EXTRA_WHERE_FROM, 0);
            extraAudioTitle = getIntent().getStringExtra(EXTRA_AUDIO_TITLE);
            extraAudioTitle1 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE1);
            extraAudioTitle2 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE2);
            extraAudioTitle3 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE3);
            extraAudioTitle4 = getIntent().getStringExtra(EXTRA_AUDIO_TITLE4);
            extraAudioPath = getIntent().getStringExtra(EXTRA_AUDIO_PATH);
            extraPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
            isPlayerOnline = getIntent().getBooleanExtra(EXTRA_PLAYER_ONLINE_OFFLINE, false);
            broadcastManager = LocalBroadcastManager.getInstance(this);
            databaseHelper = new DatabaseHelper(getApplicationContext());
            favouriteList = databaseHelper.getFavouriteList();
            prefSettings = new PrefSettings(getApplicationContext());

            // lytDialogTimer is assigned later, in initTimerDialog, even though the sleep click
            // listener attached here reads it. Clicks only arrive after onCreate returns, so it is
            // set by then.
            initializeViews();
            buildNextList();
            startPlayerAction();
            initTimerDialog();

            RelativeLayout backPlay = findViewById(R.id.back);
            // Only finishes the activity. The service keeps whatever playback state it has.
            backPlay.setOnClickListener(v -> {
                finish();
                Utils.setAnimationViews(v);
            });

            TextView mTitle = findViewById(R.id.toolbar_title1);
            mTitle.setText(R.string.text_Player);

            // The favourite and timer buttons of the toolbar layout are made visible for this
            // screen.
            RelativeLayout lytFavorites = findViewById(R.id.Favourite);
            lytFavorites.setVisibility(View.VISIBLE);

            RelativeLayout lytTimer = findViewById(R.id.Time);
            lytTimer.setVisibility(View.VISIBLE);

      }


      /**
       * Registers for status broadcasts and sets the play icon from the service's current state.
       * Only when the requested path differs from the one the service holds does it send STOP and
       * then, 500 ms later, PLAY. Reopening the player on the track already loaded leaves playback
       * untouched. extraAudioPath must be non-null, because equals is called on it.
       */
      private void startPlayerAction() {
            setPlayerRegisterReceiver();
            isPlayingViews(PlayerAudioService.isPlaying);
            if (!extraAudioPath.equals(PlayerAudioService.AUDIO_PATH)) {
                  setPlayerService("ACTION_STOP");
                  // PLAY is posted 500 ms after STOP so the stop is handled before the new track's
                  // play request arrives.
                  new Handler().postDelayed(() -> setPlayerService("ACTION_PLAY"),500);
            }

      }

      /**
       * Looks up the views, fills the title texts and artwork from the extras, and attaches the
       * click and seek listeners. Which favourite listener is attached depends on whereAudioFrom.
       */
      private void initializeViews() {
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
            // The fourth text is shown after two spaces, a string resource and two more spaces.
            // checkAndUpdateInfo rebuilds it the same way after a track change.
            trackTitle3.setText("  "+ getString(R.string.aya) +"  "+extraAudioTitle3);

            // extraAudioTitle4 is loaded as an image source, and the progress drawable is shown if
            // loading fails. DiskCacheStrategy.ALL caches both the fetched data and the decoded
            // result.
            Glide.with(getApplicationContext())
                  .load(extraAudioTitle4)
                  .diskCacheStrategy(DiskCacheStrategy.ALL)
                  .error(R.drawable.progress).into(trackTitle4);

            // isFavourite re-reads the database, so the icon reflects the stored state when the
            // screen opens.
            if (isFavourite()) trackFavourite.setImageResource(R.drawable.ic_favorite);
            else trackFavourite.setImageResource(R.drawable.ic_favorite_border);

            // The repeat and random icons each follow their own flag.
            if (PlayerAudioService.isRepeat)
                  repeat.setImageResource(R.drawable.ic_repeat_on);
            if (PlayerAudioService.isRandom)
                  random.setImageResource(R.drawable.ic_shuffle_on);


            play.setOnClickListener(v -> {
                  Utils.setAnimationViews(v);
                  // Chooses by the service's isPaused flag alone: not paused sends PAUSE, paused
                  // sends PLAY. The icon changes later, when the resulting broadcast reaches
                  // mBroadcastReceiver.
                  if (!PlayerAudioService.isPaused)
                        setPlayerService("ACTION_PAUSE");
                  else
                        setPlayerService("ACTION_PLAY");


            });

            // This button replaces play while the current track is locked. It opens the
            // rewarded-video dialog for the current track and extraPosition.
            playLocked.setOnClickListener(v -> {
                  Utils.setAnimationViews(v);
                  buildLockedDialog(extraAudioTitle,extraAudioTitle1,extraAudioTitle2,extraAudioTitle3,extraAudioTitle4,extraPosition);

            });

            next.setOnClickListener(v -> {
                  Utils.setAnimationViews(v);
                  // Only asks the service. The index moves when an ACTION_NEXT broadcast reaches
                  // mBroadcastReceiver, which then calls getNextTrack or getNextTrackFavourite.
                  setPlayerService("ACTION_NEXT");

            });

            previous.setOnClickListener(v -> {
                  Utils.setAnimationViews(v);
                  setPlayerService("ACTION_PREVIOUS");

            });

            random.setOnClickListener(v -> {
                  Utils.setAnimationViews(v);
                  // The icon is chosen from the old value before the static flag is flipped, so
                  // the icon and the flag stay in step. getNextTrack and getPreviousTrack read the
                  // same flag when picking an index.
                  if (PlayerAudioService.isRandom)
                        random.setImageResource(R.drawable.ic_shuffle);
                  else
                        random.setImageResource(R.drawable.ic_shuffle_on);

                  PlayerAudioService.isRandom = !PlayerAudioService.isRandom;

            });

            repeat.setOnClickListener(v -> {

                  Utils.setAnimationViews(v);
                  // Same pattern as shuffle: the icon comes from the old
                  // PlayerAudioService.isRepeat, and then the flag is flipped.
                  if (PlayerAudioService.isRepeat)
                        repeat.setImageResource(R.drawable.ic_repeat_off);
                  else
                        repeat.setImageResource(R.drawable.ic_repeat_on);

                  PlayerAudioService.isRepeat = !PlayerAudioService.isRepeat;

            });

            // Case 0 toggles the stored favourite using the current six track values. Case 1 only
            // shows a blocked message. Source 2 and any other value get no favourite listener.
            switch (whereAudioFrom) {
                  case 0:
                        trackFavourite.setOnClickListener(v -> {
                              Utils.setAnimationViews(v);
                              // The state is read fresh from the database on each click rather
                              // than taken from the icon, so repeated taps alternate between
                              // delete and add.
                              if (isFavourite()) {
                                    trackFavourite.setImageResource(R.drawable.ic_favorite_border);
                                    // Delete and add both receive the current six values.
                                    // checkAndUpdateInfo keeps these in step with the playing
                                    // track after next or previous.
                                    databaseHelper.deleteFavourite(extraAudioTitle, extraAudioTitle1,extraAudioTitle2,extraAudioTitle3,extraAudioTitle4, extraAudioPath);
                                    Toast.makeText(getApplicationContext(), getString(R.string.remove_favourite) + " " + extraAudioTitle + " " + getString(R.string.remove_favourite_from), Toast.LENGTH_SHORT).show();

                              } else {
                                    trackFavourite.setImageResource(R.drawable.ic_favorite);
                                    databaseHelper.addFavourite(extraAudioTitle, extraAudioTitle1,extraAudioTitle2,extraAudioTitle3,extraAudioTitle4,extraAudioPath);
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
                  default:
                        break;
            }

            sleepTime.setOnClickListener(v -> {
                  Utils.setAnimationViews(sleepTime);
                  // Ignored while the overlay is already visible, so the slide-up and fade-in
                  // animations do not restart.
                  if(lytDialogTimer.getVisibility() != View.VISIBLE) {
                        showTimerDialog(true);
                  }

            });

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent. The setProgress calls made for
                        // ACTION_AUDIO_LENGTH also fire this callback, with fromUser false, and
                        // would otherwise echo the position back to the service as a seek.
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

      private void setPlayerService(String action) {
            // Each control action carries the six values currently held in the extraAudio fields,
            // which checkAndUpdateInfo refreshes after every track change.
            PlayerAudioService.startAction(getApplicationContext(), action, extraAudioTitle,extraAudioTitle1,extraAudioTitle2,extraAudioTitle3,extraAudioTitle4, extraAudioPath);
      }

      private boolean isFavourite() {
            // Reloads favourites and returns true when any stored entry's getAllFavourite equals
            // the title and path joined with no separator. For example, title "Intro" and path
            // "a/1.mp3" match "Introa/1.mp3". A null list gives false, and the loop keeps scanning
            // after a match.
            favouriteList = databaseHelper.getFavouriteList();
            boolean isFav = false;
            if (favouriteList != null) {
                  for (int i = 0; i < favouriteList.size(); i++) {
                        if (favouriteList.get(i).getAllFavourite().equals(extraAudioTitle + extraAudioPath)) {
                              isFav = true;
                        }
                  }
            }
            return isFav;
      }


      private void buildLockedDialog(String audioName,String audioName1, String audioName2, String audioName3, String audioName4, int position) {

            // Shows a non-cancelable dialog offering a rewarded video. Earning the reward records
            // the unlock in PrefSettings and plays the track at position from audioModels. The
            // dialog closes on the close button, on load failure or on reward.
            AlertDialog.Builder builder = new AlertDialog.Builder(Player.this, R.style.popAlert);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_video, null);
            builder.setView(view).setCancelable(false);

            final AlertDialog rewardAlert = builder.create();
            // Showing is skipped while the activity is finishing. The window background is made
            // transparent so only the inflated layout's own background is visible.
            if (!isFinishing()) {
                  rewardAlert.show();
                  Objects.requireNonNull(rewardAlert.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            LinearLayout lytWatch = view.findViewById(R.id.lnr_watch);
            LinearLayout lytLoading = view.findViewById(R.id.lnr_loading);

            lytWatch.setVisibility(View.VISIBLE);
            lytLoading.setVisibility(View.GONE);

            lytWatch.setClickable(true);

            // Switches to the loading view and disables the button so a second tap cannot request
            // another video. Without an AdManager the dialog simply closes.
            lytWatch.setOnClickListener(v -> {
                  lytWatch.setVisibility(View.GONE);
                  lytLoading.setVisibility(View.VISIBLE);
                  lytWatch.setClickable(false);
                  if (adManager != null) adManager.buildRewardVideo();
                  else {
                        if (!isFinishing()) rewardAlert.dismiss();
                  }
            });

            if (adManager != null) {
                  // Each dialog installs its own adapter, which captures this rewardAlert and
                  // these arguments for the callbacks below.
                  adManager.setOnRewardAdapter(new OnRewardAdapter() {
                        @Override
                        public void onAdapterRewardLoaded() {
                              // The video is shown as soon as it has loaded, with no further tap.
                              adManager.showRewardVideo();
                        }

                        @Override
                        public void onAdapterEarnedReward() {
                              // Stores position as the reward id. getNextTrack and
                              // getPreviousTrack treat a locked track as open when the stored id
                              // equals its index. For example, if a later lookup for the same
                              // names returns 4 while extraPosition is 4, the lock is skipped.
                              prefSettings.setAudioRewardVideo(audioName, audioName1,audioName2,audioName3,audioName4, position);
                              // Reads the unlocked track from audioModels at the same index that
                              // was passed in, then shows the normal play button and starts that
                              // track.
                              String audioTitle = audioModels.get(position).getTrackName();
                              String audioTitle1 = audioModels.get(position).getTrackName1();
                              String audioTitle2 = audioModels.get(position).getTrackName2();
                              String audioTitle3 = audioModels.get(position).getTrackName3();
                              String audioTitle4 = audioModels.get(position).getTrackName4();
                              String audioPath = audioModels.get(position).getTrackPath();
                              isTrackLockedViews(false);
                              PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle,audioTitle1, audioTitle2,audioTitle3,audioTitle4, audioPath);
                              if (!isFinishing()) rewardAlert.dismiss();

                        }

                        @Override
                        public void onAdapterRewardFailed(String message) {
                              Toast.makeText(getApplicationContext(), "Failed to load reward video, try again !", Toast.LENGTH_SHORT).show();
                              if (!isFinishing()) rewardAlert.dismiss();
                        }

                        @Override
                        public void onAdapterVideoSkipped() {

                        }
                  });

            }

            View close = view.findViewById(R.id.close);
            close.setOnClickListener(v -> {
                  try {
                        // The dialog is dismissed only while the activity is not finishing. Any
                        // exception from dismiss is printed and ignored.
                        if (!isFinishing()) rewardAlert.dismiss();
                  } catch (Exception e) {
                        e.printStackTrace();
                  }


            });

      }


      private void setPlayerRegisterReceiver() {

            // These action names must match the ones the sender uses. Only the actions listed here
            // reach mBroadcastReceiver.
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
            // Registered once from onCreate, on the local broadcast manager. It is unregistered
            // in onDestroy.
            broadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

      }

      /**
       * LocalBroadcastManager delivers on the main thread, so the receiver updates views directly.
       */
      private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                  final String action = intent.getAction();
                  // Read before the null check. Only ACTION_AUDIO_LENGTH uses it, as the current
                  // position.
                  String actionPayload = intent.getStringExtra("ACTION_PAYLOAD");
                  if (action == null) return;
                  switch (action) {

                        case "ACTION_ERROR":
                              // An error leaves the loading spinner visible and shows the play
                              // icon.
                              loadingProgress.setVisibility(View.VISIBLE);
                              isPlayingViews(false);
                              break;

                        case "ACTION_PLAY":
                              // Acts only when the service reports that it is actually playing.
                              // Otherwise the spinner stays until ACTION_LOADED hides it.
                              if (PlayerAudioService.isPlaying) {
                                    loadingProgress.setVisibility(View.GONE);
                                    isPlayingViews(true);
                              }
                              break;

                        case "ACTION_LOADED":
                              loadingProgress.setVisibility(View.GONE);
                              isPlayingViews(true);
                              break;

                        case "ACTION_PAUSE":
                              isPlayingViews(false);
                              break;

                        case "ACTION_PREVIOUS":
                              // Sources 0 and 2 step through audioModels, and source 1 steps
                              // through favouriteList. Any exception is swallowed, so a bad index
                              // cannot crash the receiver.
                              try {
                                    switch (whereAudioFrom) {
                                          case 0:
                                          case 2:
                                                getPreviousTrack();
                                                break;
                                          case 1:
                                                getPreviousTrackFavourite();
                                                break;
                                          default:
                                                break;
                                    }
                              }catch (Exception e){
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
                                                break;
                                    }
                              }catch (Exception e){
                              }

                              break;

                        case "ACTION_AUDIO_LENGTH":
                              try {
                                    // A missing payload means position 0. The "total" extra is
                                    // required, and a missing or non-numeric value lands in the
                                    // catch, which resets the bar and both times to 00:00. Both
                                    // numbers are formatted by getTimeFromSec, so they are treated
                                    // as seconds.
                                    int current_position = 0;
                                    if (actionPayload != null) {
                                          current_position = Integer.parseInt(actionPayload);
                                    }
                                    int total_duration = Integer.parseInt(Objects.requireNonNull(intent.getStringExtra("total")));
                                    // Max is set before progress so the new position is not
                                    // clamped to an older, smaller max.
                                    seekbar.setMax(total_duration);
                                    seekbar.setProgress(current_position);
                                    timeTotal.setText(getTimeFromSec(total_duration));
                                    timeCounter.setText(getTimeFromSec(current_position));
                              } catch (Exception e) {
                                    seekbar.setProgress(0);
                                    timeTotal.setText("00:00");
                                    timeCounter.setText("00:00");
                              }


                              break;
                  }

            }
      };

      private void seekBarBroadcast(String seekBarProgress) {
            // Sends the dragged position as a string, under the same ACTION_PAYLOAD key that the
            // receiver reads for positions.
            Intent intent = new Intent("ACTION_SEEK_TO");
            intent.putExtra("ACTION_PAYLOAD", seekBarProgress);
            broadcastManager.sendBroadcast(intent);
      }


      //Start of sleep timer
      public void initTimerDialog() {

            // The overlay is part of this activity's layout rather than a separate dialog. The
            // seek bar sets minutes, Set starts a countdown, Stop cancels it and Cancel hides the
            // overlay, each after a 300 ms delay.
            lytDialogTimer = findViewById(R.id.lyt_dialog_timer);

            ConstraintLayout lyt_view = findViewById(R.id.lyt_panel_view_timer);
            LinearLayout lyt_back = findViewById(R.id.lyt_panel_dialog_timer);
            final TextView txtMinute = findViewById(R.id.txt_minutes);

            lyt_view.setBackgroundColor(getResources().getColor(R.color.semiTransparentColor));
            lyt_back.setBackgroundResource(R.drawable.bouton_home);

            // Giving the backdrop a listener makes it clickable, so taps on it are consumed and do
            // not reach the player controls beneath.
            lyt_view.setOnClickListener(v -> {
                  // disabled on click
            });

            final SeekBar seekBar = findViewById(R.id.seek_bar_timer);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress counts whole minutes. A progress of 0 starts a countdown of 0
                        // ms, which finishes at once and stops the service if it is running.
                        txtMinute.setText(progress + " " + getString(R.string.dialogue_min));
                        minutes   = progress;

                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                  }
            });

            TextView txtTitle = findViewById(R.id.list_text);
            TextView txtTitleStart = findViewById(R.id.list_text1);
            ImageView img = findViewById(R.id.img);

            ConstraintLayout btn_cancel = findViewById(R.id.btn_cancel_timer);
            LinearLayout btn_set = findViewById(R.id.btn_set_timer);
            LinearLayout btn_stop = findViewById(R.id.btn_stop_timer);

            btn_cancel.setOnClickListener(v -> {
                  Utils.postDelayed(() -> showTimerDialog(false), 300);
            });

            // After 300 ms the overlay hides, the header switches to the countdown title and icon,
            // and the timer starts with the current static minutes.
            btn_set.setOnClickListener(v -> {
                  Utils.postDelayed(() -> {
                        showTimerDialog(false);
                        txtTitle.setVisibility(View.GONE);
                        img.setBackgroundResource(R.drawable.ic_timelapse);
                        txtTitleStart.setText(R.string.dialogue_alarm_countdown);
                        startTimer(minutes);
                  }, 300);
            });

            // Restores the idle header and icon, then cancels the countdown. stopTimer needs
            // mCountDownTimer to have been created by an earlier Set.
            btn_stop.setOnClickListener(v -> {
                  Utils.postDelayed(() -> {
                        showTimerDialog(false);
                        txtTitle.setVisibility(View.VISIBLE);
                        txtTitleStart.setText(R.string.dialogue_alarm_title);
                        img.setBackgroundResource(R.drawable.ic_sleep_time);
                        stopTimer();
                  }, 300);
            });
      }


      /**
       * true makes the overlay visible, slides the card up and fades alpha from 0.1 to 1 over 300
       * ms. false runs the reverse and sets GONE only after 300 ms, once both animations have
       * finished, so the fade-out can be seen.
       */
      private void showTimerDialog(boolean state) {
            if (state) {
                  lytDialogTimer.setVisibility(View.VISIBLE);
                  slideUp(findViewById(R.id.dialog_card_view_timer));
                  ObjectAnimator fadeIn = ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 0.1f, 1.0f);
                  fadeIn.setDuration(300);
                  fadeIn.start();
            } else {
                  slideDown(findViewById(R.id.dialog_card_view_timer));
                  ObjectAnimator fadeOut = ObjectAnimator.ofFloat(lytDialogTimer, View.ALPHA, 1.0f, 0.1f);
                  fadeOut.setDuration(300);
                  fadeOut.start();
                  new Handler(Looper.getMainLooper()).postDelayed(() -> lytDialogTimer.setVisibility(View.GONE), 300);
            }
      }

      private void startTimer(long minute) {
            // Converts minutes to seconds. For example, 15 gives 900, and setCountDownTimer then
            // counts 900000 ms in 1000 ms ticks. The button row is reset to Set here, and the
            // first onTick switches it to Stop.
            long seconds = minute * 60;

            setCountDownTimer(seconds);
            showSetTimerButton(true);

            sleepTime.setImageResource(R.drawable.ic_alarm_on);
            mCountDownTimer.start();
      }

      private void stopTimer() {
            // Cancels the countdown, shows Set again, turns the alarm icon off and zeroes the
            // display. Playback is not touched.
            TextView txtTimer = findViewById(R.id.txt_timer);
            mCountDownTimer.cancel();
            showSetTimerButton(true);
            sleepTime.setImageResource(R.drawable.ic_alarm_off);
            txtTimer.setText("00:00:00");
      }

      private void setCountDownTimer(final long seconds) {
            final TextView txtTimer = findViewById(R.id.txt_timer);
            // Builds a fresh timer each time. Inside onTick, the parameter name seconds is
            // shadowed by the remaining whole seconds; for example, 4500 ms left gives 4.
            mCountDownTimer = new CountDownTimer(seconds * 1000, 1000) {
                  public void onTick(long millisUntilFinished) {
                        long seconds = millisUntilFinished / 1000;
                        txtTimer.setText(Tools.formatSeconds(seconds));

                        // CountDownTimer calls onTick only while time remains and calls onFinish
                        // otherwise, so this branch keeps Stop and the remaining time showing.
                        if (millisUntilFinished > 0) {
                              showSetTimerButton(false);
                        } else {
                              showSetTimerButton(true);
                        }

                        Log.d(TAG, "seconds remaining: " + seconds);
                  }

                  public void onFinish() {
                        txtTimer.setText("00:00:00");
                        showSetTimerButton(true);

                        // Playback stops only if a PlayerAudioService is found running.
                        // ACTION_STOP is then sent to it directly with startService, not through
                        // startAction.
                        if (isServiceRunning()) {
                              Intent serviceIntent = new Intent(Player.this, PlayerAudioService.class);
                              serviceIntent.setAction("ACTION_STOP");
                              startService(serviceIntent);
                        }
                  }
            };
      }

      /**
       * true shows Set and the minute seek bar; false shows Stop and the countdown text. The views
       * are looked up again on each call.
       */
      private void showSetTimerButton(boolean show) {
            LinearLayout btn_set = findViewById(R.id.btn_set_timer);
            LinearLayout btn_stop = findViewById(R.id.btn_stop_timer);
            TextView txtTimer = findViewById(R.id.txt_timer);
            LinearLayout lyt_seekbar = findViewById(R.id.lyt_seekbar_timer);

            if (show) {
                  btn_set.setVisibility(View.VISIBLE);
                  btn_stop.setVisibility(View.GONE);
                  txtTimer.setVisibility(View.GONE);
                  lyt_seekbar.setVisibility(View.VISIBLE);
            } else {
                  btn_set.setVisibility(View.GONE);
                  btn_stop.setVisibility(View.VISIBLE);
                  txtTimer.setVisibility(View.VISIBLE);
                  lyt_seekbar.setVisibility(View.GONE);
            }

      }

      private boolean isServiceRunning() {
            boolean isRunning = false;
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans the running services for PlayerAudioService's class name and stops at the
            // first match.
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : list) {
                  if (PlayerAudioService.class.getName().equals(info.service.getClassName())) {
                        isRunning = true;
                        break;
                  }
            }
            return isRunning;
      }

      public void slideUp(View view) {
            // Starts the card one main_content1 height below its place and moves it up over 300
            // ms, and fillAfter keeps the end position. If main_content1 has not been laid out,
            // its height is 0 and nothing moves.
            view.setVisibility(View.VISIBLE);
            TranslateAnimation animate = new TranslateAnimation(
                  0,
                  0,
                  findViewById(R.id.main_content1).getHeight(),
                  0);
            animate.setDuration(300);
            animate.setFillAfter(true);
            view.startAnimation(animate);
      }


      public void slideDown(View view) {
            // Moves the card down by main_content1's height. fillAfter holds it there until
            // slideUp runs again.
            TranslateAnimation animate = new TranslateAnimation(
                  0,
                  0,
                  0,
                  findViewById(R.id.main_content1).getHeight());
            animate.setDuration(300);
            animate.setFillAfter(true);
            view.startAnimation(animate);
      }
      // End of sleep timer

      private void isPlayingViews(boolean isPlaying) {
            // Shows the pause icon only when the argument says playing and the service is not
            // paused. Every other combination shows the play icon.
            if (isPlaying && !PlayerAudioService.isPaused)
                  play.setImageResource(R.drawable.ic_pause);
            else
                  play.setImageResource(R.drawable.ic_play);

      }

      private void isTrackLockedViews(boolean isTrackLocked) {
            // Locked shows the locked button and the unlock text and hides play. Unlocked makes
            // the text INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (isTrackLocked) {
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

      private void buildNextList() {
            // Only source 0 gets a list here. Sources 1, 2 and any other value keep the empty
            // audioModels, and source 1 navigates favouriteList instead. The assignment shares the
            // ActivityList.totalPlayList object rather than copying it.
            switch (whereAudioFrom) {
                  case 0:
                        audioModels = ActivityList.totalPlayList;
                        break;
                  case 1:
                  default:
                  case 2:
                        break;
            }


      }


      /**
       * A track marked locked stays locked unless the stored reward id equals its index. A locked
       * track stops the service on that track and shows the unlock button; an open track plays.
       * For example, at index 2 of 5 without shuffle the index becomes 3; if item 3 is locked, a
       * stored id of 3 plays it and any other value stops it. The titles are refreshed from the
       * service 100 ms later.
       */
      private void getNextTrack() {
            if (audioModels != null) {
                  try {
                        // At the last position nothing happens, even in random mode, because the
                        // check runs before the index changes. In random mode the index is replaced
                        // by a value from 0 to size-1; otherwise it moves up by one.
                        if (extraPosition < audioModels.size() - 1) {
                              if (PlayerAudioService.isRandom) {
                                    extraPosition = getRandom(audioModels.size());
                              } else {
                                    extraPosition++;
                              }
                              String audioTitle = audioModels.get(extraPosition).getTrackName();
                              String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                              String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                              String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                              String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                              String audioPath = audioModels.get(extraPosition).getTrackPath();
                              boolean isTrackNeedToUnlock = audioModels.get(extraPosition).isLocked();
                              int rewardId = prefSettings.getAudioRewardVideo(audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4,extraPosition);
                              isTrackNeedToUnlock = rewardId != extraPosition && isTrackNeedToUnlock;
                              if (isTrackNeedToUnlock) {
                                    isTrackLockedViews(true);
                                    isTrackLocked = true;
                                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4, audioPath);
                              } else {
                                    isTrackLocked = false;
                                    isTrackLockedViews(false);
                                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4, audioPath);

                              }
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
                  checkAndUpdateInfo();
            }

      }

      /**
       * Mirrors getNextTrack. Nothing happens at index 0. Otherwise the index moves down by one,
       * or, in shuffle mode, jumps to any index from 0 to size-1, which may be higher than before.
       */
      private void getPreviousTrack() {
            if (audioModels != null) {
                  try {
                        if (extraPosition > 0) {
                              if (PlayerAudioService.isRandom) {
                                    extraPosition = getRandom(audioModels.size());
                              } else {
                                    extraPosition--;
                              }
                              String audioTitle = audioModels.get(extraPosition).getTrackName();
                              String audioTitle1 = audioModels.get(extraPosition).getTrackName1();
                              String audioTitle2 = audioModels.get(extraPosition).getTrackName2();
                              String audioTitle3 = audioModels.get(extraPosition).getTrackName3();
                              String audioTitle4 = audioModels.get(extraPosition).getTrackName4();
                              String audioPath = audioModels.get(extraPosition).getTrackPath();
                              boolean isTrackNeedToUnlock = audioModels.get(extraPosition).isLocked();
                              int rewardId = prefSettings.getAudioRewardVideo(audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4,extraPosition);
                              isTrackNeedToUnlock = rewardId != extraPosition && isTrackNeedToUnlock;
                              if (isTrackNeedToUnlock) {
                                    isTrackLockedViews(true);
                                    isTrackLocked = true;
                                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_STOP", audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4, audioPath);
                              } else {
                                    isTrackLockedViews(false);
                                    isTrackLocked = false;
                                    PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle,audioTitle1,audioTitle2,audioTitle3,audioTitle4, audioPath);
                              }
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
                  checkAndUpdateInfo();
            }

      }

      /**
       * The guard and shuffle rule match getNextTrack, but favourites have no lock check and
       * always send PLAY for the chosen entry.
       */
      private void getNextTrackFavourite() {
            if (favouriteList != null) {
                  try {
                        if (extraPosition < favouriteList.size() - 1) {
                              if (PlayerAudioService.isRandom) {
                                    extraPosition = getRandom(favouriteList.size());
                              } else {
                                    extraPosition++;
                              }
                              String audioTitle = favouriteList.get(extraPosition).getTrackName();
                              String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                              String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                              String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                              String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                              String audioPath = favouriteList.get(extraPosition).getTrackPath();

                              PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle,audioTitle1,audioTitle2,audioTitle3, audioTitle4,audioPath);
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
                  checkAndUpdateInfo();
            }

      }

      /**
       * Favourite counterpart of getPreviousTrack. Nothing happens at index 0, and there is no
       * lock check before PLAY.
       */
      private void getPreviousTrackFavourite() {
            if (favouriteList != null) {
                  try {
                        if (extraPosition > 0) {
                              if (PlayerAudioService.isRandom) {
                                    extraPosition = getRandom(favouriteList.size());
                              } else {
                                    extraPosition--;
                              }
                              String audioTitle = favouriteList.get(extraPosition).getTrackName();
                              String audioTitle1 = favouriteList.get(extraPosition).getTrackName1();
                              String audioTitle2 = favouriteList.get(extraPosition).getTrackName2();
                              String audioTitle3 = favouriteList.get(extraPosition).getTrackName3();
                              String audioTitle4 = favouriteList.get(extraPosition).getTrackName4();
                              String audioPath = favouriteList.get(extraPosition).getTrackPath();
                              PlayerAudioService.startAction(getApplicationContext(), "ACTION_PLAY", audioTitle,audioTitle1,audioTitle2,audioTitle3, audioTitle4, audioPath);
                        }

                  } catch (Exception e) {
                        e.printStackTrace();
                  }
                  checkAndUpdateInfo();
            }

      }

      /**
       * Waits 100 ms, then copies the track the service now reports into the extraAudio fields and
       * refreshes the titles, artwork and favourite icon. Because it reads the service's static
       * fields, it shows whatever track the service holds at that moment, including one that was
       * just stopped as locked. Later play, pause, favourite and unlock actions send these
       * refreshed values.
       */
      private void checkAndUpdateInfo() {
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
                  trackTitle3.setText( "  "+ getString(R.string.aya) +"  "+extraAudioTitle3);

                  Glide.with(getApplicationContext())
                        .load(extraAudioTitle4)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.progress).into(trackTitle4);

                  if (isFavourite()) trackFavourite.setImageResource(R.drawable.ic_favorite);
                  else trackFavourite.setImageResource(R.drawable.ic_favorite_border);

            }, 100);

      }

      private int getRandom(int limit) {
            // Returns a uniform index from 0 to limit-1 using a new Random on each call. limit
            // must be positive or nextInt throws, and the callers' catch blocks absorb that.
            return new Random().nextInt(limit);
      }

      public String getTimeFromSec(int sec) {
            // Splits a count of seconds into hours, minutes and seconds, and shows hours only when
            // they are non-zero. For example, 125 gives 02:05 and 3725 gives 01:02:05.
            int hr = sec / 3600;
            int rem = sec % 3600;
            int min = rem / 60;
            int seconds = rem % 60;
            if (hr == 0) {
                  return String.format("%02d", min) + ":" + String.format("%02d", seconds);
            } else {
                  return String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", seconds);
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
            // The toolbar home item closes the screen, and the default handling still runs
            // afterwards.
            if (item.getItemId() == android.R.id.home) {
                  finish();
            }
            return super.onOptionsItemSelected(item);
      }

      @Override
      public void onResume() {
            super.onResume();
            // Reloads favourites so favourite navigation and the favourite checks see changes made
            // while the screen was paused. A fresh DatabaseHelper replaces the one from onCreate.
            databaseHelper = new DatabaseHelper(this);
            favouriteList = databaseHelper.getFavouriteList();
            try {
                  // The banner is rebuilt on every resume, and any failure is ignored.
                  adManager.buildBanner();
            } catch (Exception e) {
            }

      }

      @Override
      protected void onDestroy() {
            super.onDestroy();
            // Unregisters the receiver that setPlayerRegisterReceiver registered, so broadcasts no
            // longer reach this destroyed screen. The banner is then released, with failures
            // ignored; playback is not stopped here.
            if (broadcastManager != null)
                  broadcastManager.unregisterReceiver(mBroadcastReceiver);
            try {
                  adManager.onDestroyBanner();
            } catch (Exception e) {
            }
      }

}
