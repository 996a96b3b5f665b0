/*
 * Runs audio playback as a started service. Callers send an action and track details through
 * startAction, and onStartCommand stores the titles and stream link in public static fields. The
 * ExoPlayer listener reports buffering, ready, end and error as local broadcasts. A framework
 * MediaSession's controller routes play, pause, next and previous through its callback, which
 * rebuilds the foreground notification and rebroadcasts the action; a separate compat session only
 * supplies the token for the notification style. Notification buttons and audio focus changes come
 * back in as start commands, seeks arrive as a local broadcast, and progress goes out every half
 * second while isPlaying stays true.
 */
package com.mivorio.dev540689.app540152.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.mivorio.dev540689.app540152.Activities.mList;
import com.mivorio.dev540689.app540152.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Objects;

public class PlayerAudioService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Extra keys written by startAction and read back in onStartCommand.
     */
    private static final String STREAM_AUDIO_PATH = "STREAM_AUDIO";
    private static final String STREAM_AUDIO_NAME = "STREAM_NAME";
    private static final String STREAM_AUDIO_NAME1 = "STREAM_NAME1";
    private static final String STREAM_AUDIO_NAME2 = "STREAM_NAME2";
    private static final String STREAM_AUDIO_NAME3 = "STREAM_NAME3";
    private static final String STREAM_AUDIO_NAME4 = "STREAM_NAME4";
    public static final String CHANNEL_ID = "AudioChannel";
    /**
     * The ACTION_ names serve both as intent actions for this service and as local broadcast
     * actions sent to listeners.
     */
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_SEEK_TO = "ACTION_SEEK_TO";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_BUFFERING = "ACTION_BUFFERING";
    public static final String ACTION_LOADED = "ACTION_LOADED";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_LOCKED = "ACTION_LOCKED";
    public static final String ACTION_AUDIO_LENGTH = "ACTION_AUDIO_LENGTH";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String TAG = "PlayerAudioService";
    public static final String ACTION_PAYLOAD = "ACTION_PAYLOAD";
    public static final String FROM_RECORDING_PLAYER = "FROM_RECORDING_PLAYER";
    public static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static final String ACTION_NOTIFY_STOP = "ACTION_NOTIFY_STOP";
    /**
     * Set true at STATE_READY when AUDIO_PATH starts with "file:" or equals FROM_RECORDING_PLAYER,
     * and false for other links and on STOP. While it is true, a resumed PLAY starts another
     * progress loop.
     */
    public static boolean playingRecording;
    private ExoPlayer exoPlayer;
    /**
     * Records at focus loss whether the player was set to play, so a later focus gain resumes only
     * playback that the loss interrupted.
     */
    private boolean shouldResumeAfterInterruption;
    private AudioManager audioManager;
    private Handler handlerPlayerPosition;
    /**
     * isPlaying gates the repeating progress broadcast. isPaused is set by PAUSE and STOP and
     * cleared by PLAY, and it keeps STATE_READY from restarting a paused player.
     */
    public static boolean isPlaying, isPaused;
    /**
     * Each buildNotification call passes this id to startForeground, so the single notification is
     * replaced instead of stacked.
     */
    public static final int ONGOING_NOTIFICATION_ID = 19;
    /**
     * Current track state, overwritten only when a command carries both a first title and a link.
     * AUDIO_PATH is compared with the incoming link to decide whether a new source must be built.
     */
    public static String AUDIO_NAME = "", AUDIO_PATH = "";//to represent audio title, audio path and link
    public static String AUDIO_NAME1 = "";
    public static String AUDIO_NAME2 = "";
    public static String AUDIO_NAME3 = "";
    public static String AUDIO_NAME4 = "";
    /**
     * isRepeat is read when a track ends: true restarts it at 0 ms, and false broadcasts
     * ACTION_NEXT.
     */
    public static boolean isRepeat, isRandom;//to track repeat and random settings
    /**
     * Made lazily by mediaStyle and used only for its token in the notification style. Transport
     * commands go through mediaSession and mediaController instead.
     */
    private MediaSessionCompat mMediaSession;
    DefaultExtractorsFactory extractorsFactory;
    private LocalBroadcastManager broadcastManager;
    /**
     * mediaController drives mediaSession's callback. initMediaSessions makes both on the first
     * start command.
     */
    private MediaController mediaController;
    private MediaSession mediaSession;

    private WifiManager.WifiLock wifiLock;
    /**
     * Reset to -1 at STATE_READY for a non-recording link. This class assigns it no other value.
     */
    public static int currentPlayingRecording = -1;//position of the recording currently playing, -1 if none
    public DataSource.Factory dataSourceFactory;

    /**
     * Packs titles and the stream link into extras read back by onStartCommand; both the first
     * title and audioPath must be non-null there or the stored track is left unchanged.
     */
    public static void startAction(Context context, String action, String audioName, String audioName1, String audioName2, String audioName3, String audioName4, String audioPath) {
        // The service is started, not bound. Each call delivers one command to onStartCommand,
        // even when the service is already running.
        Intent intent = new Intent(context, PlayerAudioService.class);
        intent.setAction(action);
        intent.putExtra(STREAM_AUDIO_NAME, audioName);
        intent.putExtra(STREAM_AUDIO_NAME1, audioName1);
        intent.putExtra(STREAM_AUDIO_NAME2, audioName2);
        intent.putExtra(STREAM_AUDIO_NAME3, audioName3);
        intent.putExtra(STREAM_AUDIO_NAME4, audioName4);
        intent.putExtra(STREAM_AUDIO_PATH, audioPath);
        context.startService(intent);
    }

    /**
     * The broadcast carries no extras, so listeners react to the action string alone.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * action picks the middle button: "play" in any case shows Play wired to ACTION_PLAY, and any
     * other value shows Pause wired to ACTION_PAUSE. Callers pass "play" after a pause and "pause"
     * while playing.
     */
    private void buildNotification(String action) {

        // Tapping the notification opens mList with the current titles and link as extras.
        Intent notificationIntent = new Intent(getApplicationContext(), mList.class);
        notificationIntent.putExtra("EXTRA_AUDIO_TITLE", AUDIO_NAME);
        notificationIntent.putExtra("EXTRA_AUDIO_TITLE1", AUDIO_NAME1);
        notificationIntent.putExtra("EXTRA_AUDIO_TITLE2", AUDIO_NAME2);
        notificationIntent.putExtra("EXTRA_AUDIO_TITLE3", AUDIO_NAME3);
        notificationIntent.putExtra("EXTRA_AUDIO_TITLE4", AUDIO_NAME4);
        notificationIntent.putExtra("EXTRA_AUDIO", AUDIO_PATH);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Channels exist only from Android O. Creating a channel again with the same id updates
        // the existing one, so rebuilding on every call keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(getString(R.string.app_name));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        //color player
        builder.setStyle(mediaStyle())
                .setSmallIcon(R.drawable.ic_music)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.Star1))
                .setOnlyAlertOnce(true)
                .setLargeIcon(getLargeIcon())
                .setContentIntent(pendingIntent)
                .setContentTitle(AUDIO_NAME)
                .setColor(ContextCompat.getColor(this, R.color.Star1))
                .setContentText(getString(R.string.actor));

        // Actions are added in the order Previous, Play or Pause, Next, Stop. That makes them
        // indices 0 to 3, which mediaStyle shows in the compact view.
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_previous, "Previous", pendingAction(ACTION_PREVIOUS)).build());

        //adding play and pause button
        if (action.equalsIgnoreCase("play")) {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play, "Play", pendingAction(ACTION_PLAY)).build());
        } else {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pendingAction(ACTION_PAUSE)).build());
        }
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_next, "Next", pendingAction(ACTION_NEXT)).build());
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_close, "Stop", pendingAction(ACTION_NOTIFY_STOP)).build());
        // Promotes the service to the foreground, or swaps in the new notification if it is
        // already there.
        startForeground(ONGOING_NOTIFICATION_ID, builder.build());

    }

    /**
     * All actions share request code 0. PendingIntent matching compares the intent action, so each
     * action string yields its own PendingIntent, which starts onStartCommand with that action.
     */
    private PendingIntent pendingAction(String action) {
        Intent intent = new Intent(this, PlayerAudioService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private androidx.media.app.NotificationCompat.MediaStyle mediaStyle() {
        // One session serves every rebuild of the notification; onDestroy releases it.
        if (mMediaSession == null) {
            mMediaSession = new MediaSessionCompat(this, TAG);
        }
        // The cancel button sends a media-button ACTION_STOP through MediaButtonReceiver, separate
        // from the Stop action that buildNotification adds.
        return new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0, 1, 2, 3)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
    }

    public Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    /**
     * Handles ACTION_SEEK_TO broadcasts whose ACTION_PAYLOAD is a target in whole seconds; for
     * example, "90" seeks to 90000 ms in the current item. An empty payload is skipped. A missing
     * or non-numeric one throws inside the outer try and is only printed.
     */
    BroadcastReceiver seekbarBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!intent.getStringExtra(ACTION_PAYLOAD).equals("")) {
                    if (exoPlayer != null) {
                        long goto_time = Long.parseLong(Objects.requireNonNull(intent.getStringExtra(ACTION_PAYLOAD)));

                        try {

                            exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), goto_time * 1000L);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so clients control the service only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Publishes this instance for getInstance; onDestroy clears it.
        service = this;
        // Runs on every command, before the dispatch below uses mediaController. The media session
        // and controller are made only on the first call, while the seek receiver is registered on
        // each call.
        initializeBroadcast();
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                String audio_name = intent.getStringExtra(STREAM_AUDIO_NAME);
                String audio_name1 = intent.getStringExtra(STREAM_AUDIO_NAME1);
                String audio_name2 = intent.getStringExtra(STREAM_AUDIO_NAME2);
                String audio_name3 = intent.getStringExtra(STREAM_AUDIO_NAME3);
                String audio_name4 = intent.getStringExtra(STREAM_AUDIO_NAME4);
                String audio_path = intent.getStringExtra(STREAM_AUDIO_PATH);//this is actually audio link
                // A track is new when no player exists, or, as checked below, when the incoming
                // link differs from AUDIO_PATH. For example, stored "a.mp3" with incoming "b.mp3"
                // builds a fresh source, while the same link with a live player only resumes.
                boolean newAudio = exoPlayer == null;
                // Commands without a title or link, such as those from the notification buttons,
                // keep the stored track.
                if (audio_name != null && audio_path != null) {
                    AUDIO_NAME = audio_name;
                    AUDIO_NAME1 = audio_name1;
                    AUDIO_NAME2 = audio_name2;
                    AUDIO_NAME3 = audio_name3;
                    AUDIO_NAME4 = audio_name4;
                    if (!AUDIO_PATH.equals(audio_path)) {
                        // is a new audio
                        newAudio = true;
                    }
                    AUDIO_PATH = audio_path;
                }
                //start player
                if (intent.getAction().equals(ACTION_PLAY)) {
                    isPaused = false;
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // PLAY starts playback only after focus is granted. On denial nothing here
                    // plays, though the second dispatch below still rebuilds the notification.
                    int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                        // One lock is created for the service; each granted PLAY takes it if it
                        // is not held, and STOP or onDestroy releases it.
                        if (wifiLock == null) {
                            // WIFI_MODE_FULL keeps the Wi-Fi radio active so streaming continues
                            // with the screen off.
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
                        }
                        if (wifiLock != null && !wifiLock.isHeld()) {
                            wifiLock.acquire();
                        }


                        if (exoPlayer == null) {
                            initializeExoplayer();
                        }
                        // A new source replaces whatever the player held, and playback begins once
                        // it is ready. The listener then broadcasts ACTION_LOADED and starts
                        // progress updates.
                        if (newAudio) {
                            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getApplicationContext()).build();
                            // This factory, carrying the user agent and bandwidth meter, is the
                            // one buildMediaAsset hands to the media source for loading.
                            DataSource.Factory audioDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "Exo2"), bandwidthMeter);

                            MediaSource audioSource = buildMediaAsset(audioDataSourceFactory, Uri.parse(AUDIO_PATH));
                            exoPlayer.setMediaSource(audioSource);
                            exoPlayer.prepare();
                            exoPlayer.setPlayWhenReady(true);
                        } else {

                            // call to play/resume exoPlayer
                            exoPlayer.setPlayWhenReady(true);
                            // Resuming a recording starts another progress loop. For a stream, the
                            // loop is started only from STATE_READY.
                            if (PlayerAudioService.playingRecording) {
                                sendAudioLengthInfo();
                            }
                        }


                    }
                } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                    // Pausing keeps the player and its position. isPaused also stops a later
                    // STATE_READY, for example after a seek, from restarting playback.
                    if (exoPlayer != null) {
                        isPaused = true;
                        exoPlayer.setPlayWhenReady(false);
                    }
                } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                    // The released player is dropped, so a later PLAY in this instance builds a
                    // new one.
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                        isPlaying = false;
                        isPaused = true;
                        exoPlayer.release();
                        exoPlayer = null;
                        playingRecording = false;
                        // Listeners get ACTION_STOP only when a player existed. The Wi-Fi lock
                        // release and stopSelf below run in every case.
                        sendBroadcastAction(ACTION_STOP);
                    }
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    stopSelf();
                }

                // Second dispatch: the controller's transport calls reach the mediaSession
                // callback, which also rebuilds the notification and broadcasts the action to
                // local listeners.
                if (action.equalsIgnoreCase(ACTION_PLAY)) {
                    mediaController.getTransportControls().play();
                    buildNotification("play");
                } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                    mediaController.getTransportControls().pause();
                    buildNotification("play");
                } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(5354);
                } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                    mediaController.getTransportControls().skipToPrevious();
                    buildNotification("pause");
                } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                    mediaController.getTransportControls().skipToNext();
                    buildNotification("pause");
                } else if (action.equalsIgnoreCase(ACTION_NOTIFY_STOP)) {
                    // The notification's Stop button re-enters through startAction with
                    // ACTION_STOP and the stored titles, so the stop branch above runs on the next
                    // command.
                    PlayerAudioService.startAction(this, ACTION_STOP, AUDIO_NAME, AUDIO_NAME1, AUDIO_NAME2, AUDIO_NAME3, AUDIO_NAME4, AUDIO_PATH);

                }


            }
        }
        // The superclass default, START_STICKY on current targets, lets the system restart the
        // service with a null intent, which the null check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set by the running service in onStartCommand and cleared in onDestroy. SleepTimeReceiver
     * tests it through getInstance to see whether the service is live.
     */
    static PlayerAudioService service = null;

    private void initializeBroadcast() {
        if (mediaSession == null) {
            initMediaSessions();
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter seekFilter = new IntentFilter();
        seekFilter.addAction(ACTION_SEEK_TO);
        broadcastManager.registerReceiver(seekbarBroadcastReceiver, seekFilter);
    }

    public static PlayerAudioService getInstance() {
        return service;
    }

    public static PlayerAudioService createInstance() {
        if (service == null) {
            // An instance made with new here is not attached by the system, so it has no Context;
            // the running service sets this field in onStartCommand and clears it in onDestroy.
            service = new PlayerAudioService();
        }
        return service;
    }

    /**
     * Builds the player used until STOP or an error releases it. The listener below turns player
     * events into local broadcasts and static flags.
     */
    private void initializeExoplayer() {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext(), trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();

        exoPlayer = new ExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // Any timeline change, including the one after a new source is set, marks playback
                // stopped and broadcasts ACTION_STOP. STATE_READY later sets isPlaying back to
                // true.
                Player.Listener.super.onTimelineChanged(timeline, reason);
                PlayerAudioService.isPlaying = false;
                sendBroadcastAction(ACTION_STOP);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                if (playbackState == Player.STATE_ENDED) {
                    PlayerAudioService.isPlaying = false;
                    if (isRepeat) {
                        // Repeat seeks to 0 ms in the current item. The player stays set to play,
                        // so the track starts again.
                        exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), 0);
                    } else {
                        // Without repeat, the service only reports the end. Choosing what plays
                        // next is left to receivers of ACTION_NEXT.
                        sendBroadcastAction(ACTION_NEXT);
                    }
                } else if (playbackState == Player.STATE_BUFFERING) {
                    isPlaying = false;
                    sendBroadcastAction(ACTION_BUFFERING);
                } else if (playbackState == Player.STATE_READY) {
                    try {
                        if (!isPaused) {
                            startPlaying();
                        }
                        // Local files (links starting with "file:") and the FROM_RECORDING_PLAYER
                        // marker count as recordings. Any other link counts as a stream and clears
                        // currentPlayingRecording.
                        if (!AUDIO_PATH.startsWith("file:") && !AUDIO_PATH.equals(FROM_RECORDING_PLAYER)) {
                            PlayerAudioService.playingRecording = false;
                            PlayerAudioService.isPlaying = true;
                            PlayerAudioService.currentPlayingRecording = -1;
                        } else {
                            playingRecording = true;
                            PlayerAudioService.isPlaying = true;
                        }

                        // Each READY state starts a progress loop, which reposts every 500 ms
                        // while isPlaying is true.
                        sendAudioLengthInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ACTION_LOADED goes out even if the block above threw.
                    sendBroadcastAction(ACTION_LOADED);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                sendBroadcastAction(ACTION_ERROR);

                // The failed player is released and dropped, and the next PLAY builds a new one.
                exoPlayer.release();
                exoPlayer = null;
                PlayerAudioService.isPlaying = false;
                // stopSelf ends the service, and onDestroy then skips the player because the field
                // is already null.
                stopSelf();
            }
        });
    }

    private MediaSource buildMediaAsset(DataSource.Factory mediaDataSourceFactory, Uri assetUri) {
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        // Constant-bitrate seeking lets a progressive file with no seek index still be seeked, by
        // estimating byte offsets from its bitrate.
        extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

        // The passed data source factory is used for loading; the dataSourceFactory field set above
        // is not read here.
        return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(assetUri));
    }

    private void sendAudioLengthInfo() {
        Intent alintent = new Intent(ACTION_AUDIO_LENGTH);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);


        // The Handler binds to the calling thread's looper; here that is the main thread, where
        // service callbacks and player events run.
        handlerPlayerPosition = new Handler();
        try {
            handlerPlayerPosition.postDelayed(new Runnable() {
                public void run() {
                    // Duration and position are sent as whole seconds, e.g. 185400 ms becomes
                    // "185". An unknown duration is a large negative value, and integer division
                    // keeps it negative.
                    // A playback error or STOP drops the player; then only the reset below goes
                    // out.
                    if (exoPlayer != null) {
                        alintent.putExtra("total", String.valueOf(exoPlayer.getDuration() / 1000));
                        alintent.putExtra(ACTION_PAYLOAD, String.valueOf(exoPlayer.getCurrentPosition() / 1000));
                        broadcastManager.sendBroadcast(alintent);
                    }
                    // The loop ends on the first tick that finds isPlaying false, for example
                    // after STOP, buffering or a timeline change. That tick then sends one reset
                    // of both values to "0".
                    if (isPlaying & handlerPlayerPosition != null) {
                        handlerPlayerPosition.postDelayed(this, 500);
                    } else {
                        alintent.putExtra("total", "0");
                        alintent.putExtra(ACTION_PAYLOAD, "0");
                        broadcastManager.sendBroadcast(alintent);

                    }

                }
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startPlaying() {
        // Only sets the play flag. When the player is already ready, output resumes at once.
        exoPlayer.setPlayWhenReady(true);


    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus loss codes are zero or negative (permanent, transient and duck losses), while
        // gains are positive. Every loss, including a duck, pauses. A gain replays PLAY only when
        // shouldResumeAfterInterruption was recorded true.
        if (focusChange <= 0) {
            try {
                //Pause
                shouldResumeAfterInterruption = exoPlayer != null && exoPlayer.getPlayWhenReady();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Pausing goes through a start command, so the notification and listeners update just
            // as they do for a user pause.
            PlayerAudioService.startAction(this, ACTION_PAUSE, AUDIO_NAME, AUDIO_NAME1, AUDIO_NAME2, AUDIO_NAME3, AUDIO_NAME4, AUDIO_PATH);
        } else {
            //Resume
            if (shouldResumeAfterInterruption) {
                //continue from where it was paused
                PlayerAudioService.startAction(this, ACTION_PLAY, AUDIO_NAME, AUDIO_NAME1, AUDIO_NAME2, AUDIO_NAME3, AUDIO_NAME4, AUDIO_PATH);
            }
        }
    }

    //Audio session
    private void initMediaSessions() {
        // This framework session exists to give mediaController a target. Its callback turns
        // transport calls from onStartCommand into notification rebuilds and broadcasts.
        mediaSession = new MediaSession(getApplicationContext(), "PlayerSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                String intentAction = mediaButtonIntent.getAction();
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // onPlay shows the Pause button because playback is starting, while onPause shows
                // Play.
                buildNotification("pause");
                sendBroadcastAction(ACTION_PLAY);
            }

            @Override
            public void onPause() {
                super.onPause();
                buildNotification("play");
                sendBroadcastAction(ACTION_PAUSE);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                buildNotification("pause");

                // The player's position is not changed here; the broadcast is the only output of a
                // skip.
                sendBroadcastAction(ACTION_NEXT);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                buildNotification("pause");
                sendBroadcastAction(ACTION_PREVIOUS);

            }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onBind returns null, so the system never calls this for binds; onDestroy releases the
        // session.
        if (mediaSession != null) {
            mediaSession.release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        // Cleared first, so getInstance reports no running service while teardown proceeds.
        service = null;
        // A failure in any of these releases is swallowed, so the Wi-Fi lock and session releases
        // below still run.
        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            if (broadcastManager != null) {
                broadcastManager.unregisterReceiver(seekbarBroadcastReceiver);
            }
            if (exoPlayer != null) {
                this.exoPlayer.stop();
                this.exoPlayer.release();
            }
        } catch (Exception ignored) {
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }

        super.onDestroy();
    }

}
