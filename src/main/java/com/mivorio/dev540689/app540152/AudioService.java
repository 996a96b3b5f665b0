/*
 * Plays a Playlist's tracks through one ExoPlayer, built on the first play and kept until the
 * service is destroyed. onStartCommand turns action strings into resume, play, pause, stop,
 * previous and next. play loads a track, enters Preparing, broadcasts and goes foreground. The
 * player listener moves Preparing to Playing or Paused when ready, and on a finished track calls
 * onTrackEnded, which either advances or stops. setState copies each state into the playlist and
 * broadcasts it. A static instance, set in onCreate and cleared in onDestroy, lets the static
 * hooks hand over a playlist.
 */
package com.mivorio.dev540689.app540152;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Plays the tracks of a Playlist with ExoPlayer, for Audio99631. Clients bind to it (action
 * START) to read its state and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it
 * reports through local broadcasts: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev540689.app540152.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 99631;
    /**
     * The running service, or null; the static hooks reach the service only through this field.
     */
    private static AudioService instance;

    /**
     * How many tracks this run has played; a client sets it to 0 when it starts a run. With
     * repeat OFF the run stops once every track of the playlist was played.
     */
    int queueIndex;

    /**
     * The hooks post through this main-looper handler, so the playlist field is written on the
     * main thread whatever thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private ExoPlayer player;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Set by a player error and cleared when a track starts or on reset; while set,
     * getNowPlayingText shows it instead of the title.
     */
    private String errorMessage;

    /** The playlist manager loaded a playlist: a service that has none takes it. */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /** The playlist manager expanded a playlist: a service that has none takes it. */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(final Playlist newPlaylist) {
        final AudioService service = instance;
        // With no running service or a null playlist the hook does nothing.
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs inside the posted task, so a playlist set after the post is
                    // not replaced.
                    if (service.playlist == null) {
                        service.playlist = newPlaylist;
                    }
                }
            });
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; NotificationCompat ignores the channel id
        // below that. Low importance keeps the playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.Audio99631_activity_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, and the service just returns.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Example: paused on track 2, PLAY without an index or with index 2 resumes; PLAY with
            // index 5 starts track 5 from the beginning.
            if (playbackState == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                player.play();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // An invalid or missing index falls back to the current track, or to track 0 when
                // the current index is negative; example: index -1 and current -1 play track 0.
                play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing while Preparing sets Paused, so the later READY callback, which only acts on
            // Preparing, leaves the state Paused.
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // play ignores an index whose item is null, so reaching the end without a next
                // track leaves playback unchanged.
                play(playlist.advance(Playlist.AdvanceType.MANUAL));
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and nulled, so a later play would build a new player.
        if (player != null) {
            player.release();
            player = null;
        }
        instance = null;
        super.onDestroy();
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is set before anything is loaded, so getCurrentItem and the now-playing text
        // already refer to the new track.
        playlist.setCurrentIndex(index);
        errorMessage = null;
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Only the step out of Preparing is reported; READY after rebuffering while
                    // Playing sends no new state.
                    if (state == Player.STATE_READY && playbackState == PlaybackState.Preparing) {
                        setState(player.getPlayWhenReady() ? PlaybackState.Playing : PlaybackState.Paused);
                    } else if (state == Player.STATE_ENDED && playbackState == PlaybackState.Playing) {
                        onTrackEnded();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    AudioItem failed = getCurrentItem();
                    stop();
                    // Example: a track titled "Intro" failing with "Source error" gives "Intro:
                    // Source error"; with no current item only the message remains.
                    errorMessage = (failed != null ? failed.title + ": " : "") + error.getMessage();
                    Intent intent = broadcast("ERROR");
                    intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
                    broadcastManager.sendBroadcast(intent);
                }
            });
        }
        String folder = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
        player.setMediaItem(MediaItem.fromUri(item.isAsset() ? "asset:///" + folder + item.url : item.url));
        player.prepare();
        player.setPlayWhenReady(true);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
        // Calling startForeground on every track with the same id replaces the notification, so
        // its title follows the current track.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .build());
    }

    private void onTrackEnded() {
        // Example: with 3 tracks, repeat OFF and the count reset to 0 at the start, the third end
        // makes it 3, which is at least 3, so playback stops.
        queueIndex++;
        // With continuousPlay off, playback stops after every track.
        if (!playlist.continuousPlay || (playlist.repeatMode == Playlist.RepeatMode.OFF && queueIndex >= playlist.size())) {
            stop();
        } else {
            play(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        }
    }

    private void stop() {
        if (player != null) {
            player.stop();
        }
        setState(PlaybackState.Stopped);
        // The notification is removed, and stopSelf ends the started state; clients still bound
        // keep the service alive.
        stopForeground(true);
        stopSelf();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // This service always reports player type 0.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    /** Forgets the error of the last track; with stop, playback stops as well. */
    void reset(boolean stop) {
        errorMessage = null;
        if (stop) {
            stop();
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Not holding a paused track: a client may start another one without losing a pause. */
    boolean isActive() {
        // Stopped, Preparing and Playing all count as active.
        return playbackState != PlaybackState.Paused;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && getCurrentItem() != null;
    }

    AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.playerType.isStream();
    }

    /** The current track's title, or the error that ended it. */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return errorMessage != null ? errorMessage : item == null ? "" : item.title;
    }

    /** In milliseconds, -1 when nothing is loaded. */
    int getCurrentPosition() {
        // The position is narrowed to int milliseconds, which holds about 24 days.
        return player == null || playbackState == PlaybackState.Stopped ? -1 : (int) player.getCurrentPosition();
    }

    /** In milliseconds, -1 while unknown. */
    int getDuration() {
        // ExoPlayer reports TIME_UNSET until the duration is known, for example before preparing.
        return player == null || player.getDuration() == C.TIME_UNSET ? -1 : (int) player.getDuration();
    }

    void seekTo(int millis) {
        if (player != null) {
            // The broadcast carries the requested position, not the position the player settles
            // on.
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode keeps returning OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
