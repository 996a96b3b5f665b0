/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. On creation it either builds the
 * playlist from string-array resources or asks Audio99631_PlaylistManager to load a saved copy;
 * the manager's answers come back as local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the playback service and registers three local receivers, and onStop unregisters
 * them, so the controls follow the service's state only while the activity is visible. Shuffle and
 * repeat modes are stored in shared preferences and copied into both this activity's playlist and
 * the service's playlist. A per-track context menu offers track-info dialogs, sharing, download
 * and cache actions, and setting a track as ringtone, notification or alarm sound after the needed
 * permission checks.
 */
package com.mivorio.dev540689.app540152;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which is why refreshPlaylistView passes this same instance to the adapter three
 * times.
 */
public class Audio99631
        extends MivorioActivity
        implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener
{
    private static boolean showRingtoneByDefault = true;

    /**
     * Static, so a single checker instance is shared by every instance of this activity within the
     * process.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate matches each entry of this array, prefixed with the package name, against this
        // class's full name to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio99631_activity_title);
    }

    // The zero-based index into R.array.activity_000_classes.
    int activityIndex = -1;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences, so the STREAM default lasts
     * only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by onToolbarSwatchReady when it receives a background color other than -1; until
     * then it holds the int default of 0.
     */
    private int controlsBackgroundColor;

    /**
     * Mirrors the last text passed to setTrackTitle. It is saved with the instance state, and the
     * receiver and updatePlaybackUi compare it with the no_track string to tell whether a real
     * title is showing.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and status state from a saved bundle, then
     * either asks the playlist manager for the saved playlist or builds one from resources.
     * Playback itself waits for the service binding started in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio99631_activity_title);

        View view;
        // The controls come from a stub; setInflatedId(View.NO_ID) keeps the inflated root's own
        // id from its layout instead of assigning a new one.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            // If inflation yields no view, the stub is hidden rather than left as an empty
            // placeholder.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only while their fields are null, the same lazy pattern
        // setPlayPauseVisibility uses, so both paths share one reference.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each control is optional in the layout; a missing one is simply not wired. Every wired
        // control routes to onClick below.
        ImageButton button;

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler. setHasFixedSize tells it that item changes do not alter the list view's
        // own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Lookup the Audio activity number
        if (activityIndex == -1) {
            // Looks for this activity's position in the class-name array. For example, with
            // entries ["Main", "Audio99631"] and the class in the application package, index
            // becomes 1; with no match activityIndex stays -1, which AppInfo.getTitle then
            // receives.
            String[] activityClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String classNameNow = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0, len = activityClassNames.length; i < len; i++) {
                // checkName is the class name on a match and null otherwise; the loop stops at the
                // first match, so a duplicated entry resolves to its earlier position.
                String checkName = classNameNow.equals(packagePrefix + activityClassNames[i]) ? classNameNow : null;
                if (checkName != null) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // True when a track-info lookup was pending at save time; it makes the saved playlist
        // reload with a maximum age of 0 instead of one day.
        boolean needDialog = false;

        // Restoring after recreation: every key read here must match the one written in
        // onSaveInstanceState, or the value silently falls back to its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored lookup item means the progress dialog was open; onPrepareDialog starts
            // the lookup again from this field when the dialog is re-shown.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applies the saved title text so the title view shows it before the service
            // reconnects and sends its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady lets onCreateOptionsMenu restart the refresh spinner once the
            // menu exists again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra names a row to start once both the service and the playlist are
        // available; -1 means no automatic start.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Load Audio99631_playlist.json or expand the playlist

        pendingAutoPlay = false;

        // While the manager is still loading or expanding, no new request is sent; the result will
        // arrive later through PlaylistManagerReceiver. On a fresh start the flags follow whether
        // a saved playlist exists, while after recreation the restored values are kept.
        if (Audio99631_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Audio99631_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: one day.
                long maxAge = 24 * 60 * 60 * 1000;
                // 24*60*60*1000 is 86,400,000 ms. When the info dialog is showing or a lookup is
                // pending, 0 is sent instead as the maximum age.
                if (showingTrackInfo || needDialog) {
                    maxAge = 0;
                }
                // The playlist arrives asynchronously; playlist stays null until PLAYLIST_LOADED
                // arrives, or until the expansion that PLAYLIST_NOT_LOADED triggers completes.
                loadPlaylist(maxAge);
            } else {

                // Create initial playlist

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The base name is the same one expandPlaylist uses, so a playlist built here and
                // one rebuilt by the manager share it.
                builder.baseName = "Audio99631/playlist_0";
                builder.flag = Playlist.PlaylistBuilder.BuilderFlag.RESOURCES;

                Resources res = getResources();
                // The four arrays are passed together in file, title, description and type order;
                // expandPlaylist sends the manager the same four resource ids for a rebuild.
                builder.addTracks(
                        res.getStringArray(R.array.Audio99631_track_files)
                        , res.getStringArray(R.array.Audio99631_track_titles)
                        , res.getStringArray(R.array.Audio99631_track_descriptions)
                        , res.getStringArray(R.array.Audio99631_track_types)
                );
                // Shuffle and repeat modes come from preferences first (see getShuffleMode), so a
                // new playlist starts in the user's last chosen mode. ownerClassName is one of the
                // fields syncServicePlaylist compares.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // No service is bound yet here, so refreshPlaylistView only sets the adapter and
                // scroll position; auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display ad banner.
        new AdManager(this).buildBanner();

        // Lookup the default display rotation on this device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set colors into the controls.
        applyColors(-1);
    }

    /**
     * Passing -1 takes the primary color from the toolbar theme; any other value is used as given.
     * The secondary color starts equal to the primary and is replaced by the theme's secondary
     * color when the theme resolves. Play, pause, previous, next and the text views use the
     * primary color, while the shuffle and repeat indicators use the secondary one.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute did not resolve, and toolbarColor keeps
            // its previous value.
            if (themeResId != 0) {
                ThemeUtils.ThemeColors themeColors = ThemeUtils.getThemeColors(this, themeResId);
                toolbarColor = ThemeUtils.getPrimaryColor(themeColors);
            }
        } else {
            toolbarColor = primaryColor;
        }

        // Defaulting the secondary color to the primary gives the indicators a color even when the
        // theme lookup below fails.
        toolbarSecondaryColor = toolbarColor;

        int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            ThemeUtils.ThemeColors themeColors = ThemeUtils.getThemeColors(this, themeResId);
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(themeColors, toolbarColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's color with the tint while keeping the icon's alpha shape.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators take the secondary color here, but updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the primary color.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bkPrimaryColor, int topPrimaryColor) {
        // A background color of -1 leaves the controls background unchanged. The top color goes to
        // applyColors, where -1 again falls back to the toolbar theme.
        if (bkPrimaryColor != -1) {
            controlsBackgroundColor = bkPrimaryColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(topPrimaryColor);
    }

    // PLAYBACK

    private AudioService audioService;

    // This is lazy initialized when needed
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Like audioServiceReceiver, this field is non-null exactly while the receiver is registered;
     * onStart creates it and onStop clears it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks a bind request in
     * flight so onStart does not issue a second one before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Filled by cacheConnection. Many cache actions test cacheService for null and, when it is
     * missing, start AudioCacheService with an intent instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Cleared together with cacheServiceBound when the cache service disconnects.
     */
    private AudioCacheApi pendingConnectionState;

    /**
     * These flags decide which context-menu entries and whether the share option appear;
     * onContextItemSelected checks them again when an entry is chosen.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;

    /**
     * Created without a looper argument on the thread that constructs the activity, so runnables
     * posted from lookup-task callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors playback broadcasts from AudioService into the controls. It is registered in onStart
     * and unregistered in onStop, so nothing is updated while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            // Only broadcasts about this playlist update the user interface.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name as a string; Enum.valueOf throws
            // IllegalArgumentException for a name the enum lacks and NullPointerException when the
            // extra is missing.
            if ("com.mivorio.dev540689.app540152.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateArg = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.STATE");

                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateArg);
                switch (pbState) {
                    // Preparing shows the new track's title and the pause button, and resets the
                    // position to 0:00 until timing updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // seekBar may have been cleared in onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();

                        // A stop clears the title to an empty string unless it already shows the
                        // no_track text; the empty text then stays until the next now-playing or
                        // error broadcast.
                        boolean hasStatusText = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (hasStatusText) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through updatePlaybackUi, which also restarts progressUpdater,
                    // the only way the once-a-second position refresh resumes.
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the play button visible and makes the current-time text blink
                    // until another state arrives.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can reflect which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app540152.broadcast.POSITION_CHANGED".equals(actionName)) {
                // The same position value drives both the seek bar and the formatted time text; a
                // missing extra counts as 0. Without a seek bar the broadcast is ignored.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev540689.app540152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev540689.app540152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                // An empty or missing text becomes the no_track string. A real text while the
                // service is stopped becomes empty instead when a title other than no_track is
                // already showing.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        boolean keepNowPlaying = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (keepNowPlaying) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev540689.app540152.broadcast.TRACK_CHANGED".equals(actionName)) {
                // Nothing to do; STATE_CHANGED broadcasts are sent as well.
            } else if ("com.mivorio.dev540689.app540152.broadcast.ERROR".equals(actionName)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev540689.app540152.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            } else if ("com.mivorio.dev540689.app540152.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty, and a file exists at
     * the path the service resolves for it; a null service or an empty path gives false.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Callbacks for the AudioService binding. On connect it takes the service out of the binder,
     * reconciles the playlists, runs any pending auto-play and refreshes the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceReference; if get() yields null, the
            // later steps that require audioService are skipped and updatePlaybackUi shows the
            // no-track state.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Display "no track" or the current track name.
            updatePlaybackUi();

            // A service still paused on this playlist gets the blinking time again, so a rebind
            // shows the same paused look as before.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // If the service already holds a non-empty playlist that isSameAs this one, the
                // activity switches to the service's instance so both share one object; a
                // different non-empty playlist is left in the service untouched. A missing or
                // empty service playlist is replaced by this one.
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        // queueIndex is zeroed and reset(false) called whenever a playlist is
                        // handed to the service, the same pair used in playTrack and the pause,
                        // stop and restart menu actions.
                        audioService.queueIndex = 0;
                        audioService.reset(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.reset(false);
                }

                // If there is a track to play then do it immediately
                if (autoPlayTrackIndex >= 0) {
                    // An explicit index from the starting intent wins over pendingAutoPlay, and
                    // both are cleared so a later reconnect does not start playback again.
                    // Auto-play here needs a playlist, so a playlist still loading defers it to
                    // refreshPlaylistView.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are refreshed after the playlists settle because the mode getters can
            // fall back to the playlist and then to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service comes out of the binder the same way as the playback service,
            // through serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Make audio_cache.dat the cache file of the service.
            // This block makes audio_cache.dat the service's open cache. If another cache file is
            // open, it is saved and closed first so that its entries are not lost. An unnamed open
            // cache is replaced directly.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectFile("audio_cache.dat", true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one and delete it.
            // Merging runs only once per file, and never when this activity's file is
            // already the service's open cache. Merging a file into itself would delete it.
            if ("Audio99631_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio99631_cache.dat")
                    && !"Audio99631_cache.dat".equals(cacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the file name and a merge-and-delete flag as extras, so the shared cache
                // absorbs this activity's entries.
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", "Audio99631_cache.dat");
                loadIntent.putExtra("com.mivorio.dev540689.app540152.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingConnectionState is dropped together with the bound flag, while cacheService
            // itself keeps its last reference.
            cacheServiceBound = false;
            pendingConnectionState = null;
        }
    };

    /**
     * blinkPhase alternates on each run of the blink runnable: starting false, the first run hides
     * the current time, the next shows it, and so on, giving the paused blink. How often it runs
     * after startBlinking's first post is decided by BlinkTimer.
     */
    private boolean blinkPhase = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With no current-time view looked up yet the run does nothing, and the phase does not
            // flip.
            if (currentTimeView != null) {
                if (blinkPhase) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkPhase = !blinkPhase;
            }
        }
    });

    /**
     * Pulls the position from the service once a second while it plays, mirroring it into the seek
     * bar and the time text. It posts itself through seekBar and only while isPlaying() is true,
     * so after a pause the chain ends and updatePlaybackUi must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both checks are needed: onStop sets seekBar to null, which ends the chain on the
            // next run.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // The next run is scheduled 1000 ms later only while the service reports playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // PLAYLIST

    private LocalBroadcastManager broadcastManager;

    // This is lazy initialized when needed
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles replies from Audio99631_PlaylistManager: loaded, not loaded, expanded, and error.
     * The loaded and expanded cases install the manager's current playlist as this activity's
     * playlist, apply the preferred modes, push it to the service and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();
            if ("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

                // Computed before playlist is replaced. It is false when no service is bound or
                // the service holds a different playlist; a bound service holding no playlist
                // still counts as true.
                boolean wasPlayingCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlayingCurrentPlaylist = false;
                }

                // The modes are read before the playlist is replaced, so any fallback in the
                // getters uses the previous playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through its static current playlist rather
                // than the intent; a null result leaves everything unchanged.
                Playlist loadedPlaylist = Audio99631_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the new playlist to the service while carrying over the service's
                    // current track and playback state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // savePlaylist also sets the manager's current playlist to this one before
                    // starting the save request.
                    savePlaylist();

                    // wasPlayingCurrentPlaylist can be true only with a bound service, so
                    // audioService is non-null inside this block.
                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // The playlist could not be loaded, so expand it instead
                expandPlaylist();
                return;
            }

            // Same handling as the loaded case, except that no save is started here, since
            // expandPlaylist asks the manager to save after expanding, and the refresh spinner
            // stops even when no playlist came back.
            if ("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean wasPlayingCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlayingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio99631_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts carrying a STATUS extra are examined, and only ERROR_EXPANDING
            // changes anything visible by stopping the spinner. valueOf throws for a status name
            // PlaylistStatus does not define.
            if (!"com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                    && "com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String status = intent.getStringExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's
    // current track and playback state.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a non-null loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the loaded one is handed over directly, with
            // no index or state to carry over.
            if (currentPlaylist != null) {
                Playlist.checkInitialized();
                // identical is true when the activity's playlist is the service's own object or
                // matches it in name, id, owner class, folder, both modes, source, position, items
                // and shuffle order.
                Playlist ownPlaylist = playlist;
                boolean identical = true;
                if (ownPlaylist != currentPlaylist) {
                    if (ownPlaylist != null) {
                        if (!ObjectUtils.equal(currentPlaylist.name, ownPlaylist.name)
                                || !ObjectUtils.equal(currentPlaylist.id, ownPlaylist.id)
                                || !ObjectUtils.equal(currentPlaylist.ownerClassName, ownPlaylist.ownerClassName)
                                || !ObjectUtils.equal(currentPlaylist.folder, ownPlaylist.folder)
                                || !ObjectUtils.equal(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currentPlaylist.source, ownPlaylist.source)
                                || !ObjectUtils.equal(currentPlaylist.repeatMode, ownPlaylist.repeatMode)
                                || !ObjectUtils.equal(currentPlaylist.position, ownPlaylist.position)
                                || !ObjectUtils.equal(currentPlaylist.items, ownPlaylist.items)
                                || !ObjectUtils.equal(currentPlaylist.shuffleOrder, ownPlaylist.shuffleOrder)) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                // When they differ, the service's track is carried into the loaded playlist only
                // if the service playlist isSameAs the loaded one; otherwise the method returns
                // early and the service keeps its own playlist.
                if (!identical) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item there is
                    // the track the service is playing; otherwise the playing item is searched in
                    // the loaded playlist. Example: the service reports index 3 but the loaded
                    // list holds that track at row 5, so currentIndex becomes 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = currentItem != null
                                ? getIndexOfTrack(loadedPlaylist, currentItem)
                                : -1;
                    }

                    // An index of -1 or outside the loaded list leaves that playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied in both the identical and the differing case, so
                // the adapter can show the playing or paused row.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.queueIndex = 0;
        }
    }

    // LIST

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; the refresh-animation methods act
     * on it and fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Binds the playback service unless it is bound or a bind is in flight, registers the three
     * local receivers and refreshes the controls; onStop undoes each step. Each receiver field
     * doubles as its registered flag.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // If not yet bound to the AudioService then connect to it now.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel in the bound intent.
            Intent startIntent = new Intent("com.mivorio.dev540689.app540152.audio.action.START"
                    , null
                    , this
                    , AudioService.class);
            startIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app540152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app540152.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app540152.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app540152.broadcast.ERROR");
            // An intent without categories still matches this filter, since only the intent's
            // categories must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app540152.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Usually runs before the service connects, so it first shows the no-track state;
        // onServiceConnected refreshes the controls again.
        updatePlaybackUi();
    }

    /**
     * State of the track-info dialogs, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog waits for a lookup; after a restore its presence makes
     * onCreate reload the saved playlist with age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL whose lookup failed most recently; stream lookups and the metadata toast skip it.
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastFailedUrl;

    private boolean retainingInstance;
    /**
     * True when a saved playlist exists; it gates the save in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner should run once the menu item exists; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;

    /**
     * A request to start row 0 once both service and playlist are ready; consumed in
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * The playlist the adapter shows. It can be replaced by the service's instance on connect or
     * by the manager's on load, so other code should not keep its own reference to it.
     */
    private Playlist playlist;

    /**
     * Starting colors, used until applyColors runs at the end of onCreate.
     */
    private int toolbarColor = -536870913;
    private int toolbarSecondaryColor = -536870913;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state.
     */
    private boolean needRefreshAction;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On return from the background, a playlist with a saved copy follows the manager's last
     * status: EXPANDED rebuilds it from resources, SAVED reloads the file when it is at most one
     * day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            new AdManager(this).buildBanner();

            PlaylistStatus status = Audio99631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position and current track reach preferences on every pause, so
     * restoreScrollPosition has fresh values on the next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load and display ad banner.
        new AdManager(this).buildBanner();
    }

    /**
     * Saves the playlist when needed, cancels the cache scan, unbinds the service, unregisters the
     * receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is saving it or expanding it (which
        // saves it). This avoids repeated writes.
        if (playlistExpandable && !Audio99631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache scan is cancelled; its onPostExecute checks isCancelled and so leaves the list
        // alone afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a completed connection; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the setters look them up afresh; the Stopped handler and
        // progressUpdater test seekBar for null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its item and the service reference are dropped before
        // the parent's onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; both methods must keep the same key strings.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending lookup item is stored only when present, which onCreate turns into
        // needDialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the open info dialog; when no dialog is showing the
            // key is omitted and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Display the current playlist and start any pending auto-play.

    private void refreshPlaylistView() {
        // Without a list view nothing is shown and no auto-play starts.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls back to the first visible row stored by saveListState.
        restoreScrollPosition();

        // Auto-play needs both a playlist and a service. It starts if the service is active, or is
        // paused on a different playlist; a service paused on this playlist stays paused. The
        // requested index is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean wasServicePlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !wasServicePlayingOurPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no explicit index, row 0 plays only when pendingAutoPlay was requested.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean wasServicePlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !wasServicePlayingOurPlaylist) {
                    playTrack(0);
                }
            }
            // pendingAutoPlay is cleared even when the conditions above did not start playback.
            pendingAutoPlay = false;
        }
    }

    /**
     * A valid row click plays that row and logs a play event for analytics.
     */
    @Override
    public final void onItemClicked(int index) {
        // Ignore spurious click event on wrong view
        if (index < 0) {
            return;
        }

        playTrack(index);

        Analytics.trackEvent("Audio", "Play", "Audio99631");
    }

    /**
     * Menu group ids encode the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
     * 6 track info) and the item id carries the row index; onContextItemSelected decodes both. An
     * invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row has an item to look up.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction) {
                // The ringtone entry appears only on devices that report a phone type, or where no
                // telephony service is available.
                if (isCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationAction) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist row and the group id the action. Groups 11 to 19 handle
     * downloading, cancelling, playback and cached progress for the row; unknown groups go to the
     * parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 is not a row and goes straight to the parent.
        if (index != -1) {

            Intent shareIntent;
            switch (item.getGroupId()) {
                // Setting a system sound first needs permission to write system settings; without
                // it the user is sent to the system screen and the flow resumes in
                // onActivityResult.
                case 1: {
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            startSetSoundFlow(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            startSetSoundFlow(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            startSetSoundFlow(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // The share text comes from the row's title, album, artist, year and URL; an
                    // empty result falls back to the app's title. A missing playlist or item shows
                    // a toast instead of sharing.
                    if (showShareAction) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppInfo.getTitle(this, activityIndex);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this
                                        , R.string.error_could_not_get_selected_item
                                        , Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this
                                    , R.string.error_no_playlist
                                    , Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the row as trackInfoItem and shows progress dialog 3; onPrepareDialog
                // starts the lookup from that field.
                case 6: {
                    AudioItem infoItem;
                    if (playlist != null) {
                        infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download then play, only for downloadable non-stream items. A PLAY intent for
                // AudioService with the row, playlist id and manager prefix is wrapped in an
                // immutable PendingIntent, along with a second PendingIntent that reloads the
                // saved playlist file, and handed to the cache service to fire after the download.
                case 11: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.playerType.isStream()) {
                                // A fresh request code keeps this PendingIntent from matching an
                                // earlier one, since PendingIntent matching ignores extras and
                                // would otherwise reuse stale ones.
                                int requestCode = IdGenerator.nextId();

                                Playlist currentPlaylist = playlist;
                                String trackTitle = downloadItem.title;
                                Intent startIntent = new Intent("com.mivorio.dev540689.app540152.audio.action.PLAY"
                                        , null
                                        , this
                                        , AudioService.class);
                                startIntent.putExtra("com.mivorio.dev540689.app540152.extra.TRACK_INDEX", index);
                                startIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    startIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                startIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYLIST_MANAGER_PREFIX", Audio99631_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    startIntent.putExtra("com.mivorio.dev540689.app540152.extra.TITLE", trackTitle);
                                }

                                // The reload intent names the same playlist file that loadPlaylist
                                // and savePlaylist use.
                                Intent updatePlaylist = Audio99631_PlaylistManager.createLoadIntent(this, "Audio99631_playlist.json");
                                startIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), updatePlaylist, PendingIntent.FLAG_IMMUTABLE));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, startIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent == null) {
                                    Toast.makeText(this
                                            , R.string.error_unable_to_start_audio_service
                                            , Toast.LENGTH_LONG).show();
                                } else {
                                    // With a bound cache service the download is enqueued
                                    // directly; otherwise a DOWNLOAD intent starts
                                    // AudioCacheService with the autoplay PendingIntent as an
                                    // extra.
                                    if (cacheService != null) {
                                        // Enqueue the download and play action.
                                        cacheService.enqueueDownload(downloadItem.url, false, true, playPendingIntent);
                                    } else {
                                        // No cache service has been created yet. Start it by sending
                                        // an action to cache the file.

                                        Intent cacheIntent = new Intent("com.mivorio.dev540689.app540152.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", downloadItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(cacheIntent);
                                    }

                                    Analytics.trackEvent("Audio", "Play", "Audio99631");
                                }
                            }
                        }
                    }
                    break;
                }
                // Download without autoplay: the same eligibility rule as group 11, sending
                // AUTOPLAY false when the service has to be started.
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.playerType.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.url);
                                } else {
                                    // No cache service has been created yet. Start it by sending
                                    // an action to cache the file.

                                    Intent cacheIntent = new Intent("com.mivorio.dev540689.app540152.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", downloadItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }

                            }
                        }
                    }
                    break;
                }
                // Cancel: needs a bound cache service. Only a QUEUED or DOWNLOADING entry is
                // cancelled, through a CANCEL intent to FileDownloader carrying the URL, the
                // current time and the service's current cache file name.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            // Cancel a queued or running download of the item.
                            String url = downloadItem.url;
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev540689.app540152.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.mivorio.dev540689.app540152.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev540689.app540152.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row and log the event, like a plain row click.
                case 14: {
                    playTrack(index);

                    Analytics.trackEvent("Audio", "Play", "Audio99631");
                    break;
                }
                case 15: {
                    playTrack(index);

                    Analytics.trackEvent("Audio", "Play", "Audio99631");
                    break;
                }
                // Pause acts only when the service plays this playlist and the row can be played;
                // the service's queue is reset before the pause action is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playing = isPlayingThisPlaylist()
                                && playlist.canPlayItem(index);
                        if (playing) {
                            audioService.queueIndex = 0;
                            audioService.reset(false);

                            Intent playbackIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(playbackIntent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause but sends the service's stop action.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playing = isPlayingThisPlaylist()
                                && playlist.canPlayItem(index);
                        if (playing) {
                            audioService.queueIndex = 0;
                            audioService.reset(false);

                            Intent playbackIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(playbackIntent);
                        }
                    }
                    break;
                }
                // Restart from the beginning: when this playlist plays, the service seeks to 0 and
                // the cached progress for the row's URL is zeroed; otherwise only the cached
                // progress is zeroed, which needs the cache service. The list is redrawn whenever
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playing = isPlayingThisPlaylist()
                                && playlist.canPlayItem(index);
                        boolean updatedUi = true;
                        if (playing) {
                            audioService.queueIndex = 0;
                            audioService.reset(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                        } else {
                            updatedUi = false;
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                                updatedUi = true;
                            }
                        }
                        if (updatedUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly through the bound cache service or by
                // starting it with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.url);
                            } else {
                                // No cache service has been created yet. Start it by sending
                                // an action to delete the file.

                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app540152.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", deleteItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // default returns before the shared true below, so unhandled groups report the
                    // parent's result.
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the selection as consumed, even when its checks made it
            // do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // SET RINGTONE

    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The storage-permission request codes equal the context-menu group ids 1 to 3, so a group id
     * is passed straight through as a request code.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, read back in onActivityResult; it lies
     * outside the range 1 to 3 used for sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The sound type and row waiting for a permission answer; -1 in both means none pending. Each
     * cancel, denial or completion resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Second step after the write-settings check: verifies the external storage permission,
     * showing a rationale when the platform asks for one, and sets the sound at once when already
     * granted. Example: group 3 with permission held calls setAsSystemSound(index, TYPE_ALARM).
     */
    private void startSetSoundFlow(int soundType, int index) {
        this.pendingRingtoneType = soundType;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when shouldShowRequestPermissionRationale says the user
            // should be told why before the request is repeated.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the storage permission is needed
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code passed here is pendingRingtoneType (1,
                                        // 2 or 3). onRequestPermissionsResult maps it back through
                                        // REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND and
                                        // REQUEST_SET_ALARM_SOUND, so those constants must keep
                                        // matching the context-menu group ids.
                                        ActivityCompat.requestPermissions(
                                                Audio99631.this
                                                , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                                , pendingRingtoneType
                                        );
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(
                        this
                        , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                        , soundType);
            }
        } else {
            // Permission already granted
            switch (soundType) {
                // The request constants equal the group ids, so soundType maps straight onto a
                // RingtoneManager type.
                case REQUEST_SET_RINGTONE:
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared after the immediate set, as no permission answer will
            // follow.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showRationaleDialog(
            String message
            , DialogInterface.OnClickListener callback
            , DialogInterface.OnCancelListener onCancelListener
    ) {
        // Both buttons go to the same listener, which tells them apart by its which argument;
        // dismissing with back or a touch outside goes to the cancel listener instead.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = dialogBuilder
                .create();
        dialog.show();
    }

    /**
     * The request code tells which sound was being set, and the row comes from pendingItemIndex
     * since the callback carries no index. Empty result arrays mean the request was interrupted
     * and nothing is set. Other codes are passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode
            , String[] permissions
            , int[] grantResults
    ) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes the parent handled.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending sound, explains why the permission is needed, and on OK opens the system
     * screen where this package can be allowed to modify system settings; the answer comes back in
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int soundType, int index) {
        pendingRingtoneType = soundType;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app540152"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Completes a stream lookup: clears the task state at once, then on the handler's thread
     * closes progress dialog 3, fills the fields and shows info dialog 2. With stream info the
     * title gains the stream name and a status block is built; otherwise only the title and
     * description remain.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // The empty stream info is compared by identity with the object StreamInfo.empty()
                // returns, and counts as no info.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // Example: title "Station" and stream name "Jazz" give "Station", two line
                    // separators, then "Jazz".
                    if (streamInfo.getName().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + streamInfo.getName();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The status block is one line each for online state, current and total
                    // listeners, peak listeners and maximum listeners, with the bitrate last and
                    // no trailing separator.
                    trackInfoShoutcast = ((streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
                    trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners) + newLine;
                    trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
                    trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
                    trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // A stream has no artist, album or year, so those sections are emptied and hidden
                // when the dialog is prepared.
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                // A failed lookup gives no stream info; its URL is recorded so that it is not
                // queried again.
                if (streamInfo == null && isNewFailedUrl(item.url)) {
                    lastFailedUrl = item.url;
                }
            }
        });
    }

    /**
     * True for any non-null URL other than the last failed one, so only a single failed URL is
     * remembered; a null URL is never new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Builds dialog 2, the info dialog around audio_track_info, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and dialog 3, an indeterminate
     * progress dialog. Other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated without a parent because the dialog builder attaches it.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null
                );

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // Set the dialog title.
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo so a later recreation does
                            // not reopen the info dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;

            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes the dialog so
                    // onCreateDialog builds a fresh one next time; with no task running it does
                    // nothing more.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The info dialog's content view; onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;

    /**
     * Called each time a managed dialog is shown. For dialog 2 it copies the stored fields into
     * the view; for dialog 3 it starts the lookup that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Re-fill the texts into the now-visible dialog box.
            if (showingTrackInfo && trackInfoView != null) {
                TextView t;
                t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // A null or empty title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section is a heading, a divider line and a text; the three are
                // shown together when the field has text and hidden together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the lookup kind depends on the item: streams query stream info unless
            // their URL failed last time, others read tag metadata from an asset or a file. A
            // missing item removes the dialog with a toast.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.playerType.isStream()) {

                    // A URL that failed last time is not queried again; the empty stream info then
                    // produces a dialog with only title and description.
                    if (isNewFailedUrl(item.url)) {
                        trackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            public void streamInfoComplete(AudioItem item, final StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(item, callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    } else {
                        // Show a blank ShoutCast dialog.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // metadataComplete clears the task state and posts the rest to the handler so
                    // the views are touched on its thread.
                    trackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        public void metadataComplete(AudioItem item, Metadata metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // The empty metadata is compared by identity, like the stream
                                    // case.
                                    if (metadata != null && metadata != Metadata.empty()) {
                                        String newLine = System.getProperty("line.separator");
                                        String trackNumber = metadata.getTrackNumber();
                                        // A track number goes on its own line above the title, for
                                        // example "3", a line separator, then the title.
                                        if (trackNumber.length() > 0) {
                                            trackInfoTitle = trackNumber + newLine + item.title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoArtist = metadata.getArtist();
                                        trackInfoAlbum = metadata.getAlbum();
                                        trackInfoYear = metadata.getYear();
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                    }

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);

                                    // The failure toast is considered only when the URL is not the
                                    // last failed one. Success means any of artist, album or year
                                    // has text; a null result picks the HTTP-error message instead
                                    // of the generic one.
                                    if (isNewFailedUrl(item.url)) {
                                        // Issue a toast if the metadata could not be retrieved.
                                        boolean success = false;
                                        if (metadata != null) {
                                            if (metadata.getArtist().length() > 0) {
                                                success = true;
                                            } else if (metadata.getAlbum().length() > 0) {
                                                success = true;
                                            } else if (metadata.getYear().length() > 0) {
                                                success = true;
                                            }
                                        }
                                        if (!success) {
                                            int message = metadata != null ? R.string.unable_to_get_track_metadata : R.string.unable_to_get_track_metadata_http_error;
                                            Toast.makeText(Audio99631.this
                                                    , message
                                                    , Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // Assets are opened by path relative to the playlist folder: folder "audio"
                    // and URL "a.mp3" give "audio/a.mp3". The resulting descriptor is handed to
                    // the task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(item, callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio99631.this
                                            , R.string.unable_to_get_track_metadata
                                            , Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        // Any other item passes its URL to the file task.
                        FileMetadataTask fileTask = new FileMetadataTask(item, callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.url);
                    }
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio99631.this, R.string.unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Back from the write-settings screen, a granted permission with a pending request resumes
     * startSetSoundFlow with the saved type and row; otherwise the pending pair is cleared. All
     * results are then passed to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        startSetSoundFlow(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports any phone type other than none, and also when no telephony
     * service is available.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone device. Passing all, it starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type; each failure shows its own toast.
     */
    private void setAsSystemSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem downloadItem = null;
                if (playlist.isValidIndex(index)) {
                    downloadItem = playlist.getItem(index);
                }
                if (downloadItem != null) {
                    if (downloadItem.playerType.isStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(Audio99631.this
                                , getString(R.string.unable_to_set_live_stream, soundTypeName)
                                , Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are set on any device; only the ringtone
                        // depends on the phone check.
                        if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // A ringtone is only set on devices with a phone radio.

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app540152.SetRingtoneService.AUDIO_ITEM", downloadItem);
                            intent.putExtra("com.mivorio.dev540689.app540152.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app540152.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio99631.this
                                    , R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio99631.this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio99631.this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(Audio99631.this
                    , getString(R.string.unable_to_set_no_external_storage, soundTypeName)
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * MEDIA_MOUNTED means read and write access, so a read-only mount gives false here, unlike the
     * check inside CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // SHARE

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year) url" with missing parts dropped, then wraps it in
        // the listening_to string. Example: title "Song", artist "Band", no album or year, URL "u"
        // gives "Song (Band) u". Without a title only the URL is used.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;

                boolean hasAlbum = false;
                if (albumName != null) {
                    if (albumName.length() > 0) {
                        hasAlbum = true;
                    }
                }

                boolean hasArtist = false;
                if (artistName != null) {
                    if (artistName.length() > 0) {
                        hasArtist = true;
                    }
                }

                boolean hasYear = false;
                if (yearName != null) {
                    if (yearName.length() > 0) {
                        hasYear = true;
                    }
                }

                // The parentheses are added only when at least one of album, artist or year has
                // text, and commas separate just the parts present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += albumName;
                        if (hasArtist) {
                            title += ", " + artistName;
                        }
                        if (hasYear) {
                            title += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        title += artistName;
                        if (hasYear) {
                            title += ", " + yearName;
                        }
                    } else if (hasYear) {
                        title += yearName;
                    }
                    title += ")";
                }

                // hasUrl decides whether the URL is appended after a space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // The wrapping applies even when nothing was found, in which case an empty string is
        // formatted into listening_to.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Share is pinned to the action bar or removed; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset on each menu build, so the refresh-animation methods never act
        // on an item from an older menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                MenuItem checkItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(modeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; others, including the shuffle entries that leave handled
     * false, also reach the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when the playlist has no valid
            // current index.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this
                        , R.string.no_current_track
                        , Toast.LENGTH_LONG
                ).show();
                break;
            // The menu path passes no toast message, unlike the indicator button in onClick.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries need a playlist; without one nothing changes and the item goes to the
            // parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text uses the service's now-playing text, unless it is no_track, plus the
            // current item's URL when the service has a track; otherwise the playlist's current
            // item through buildNowPlayingText; failing both, the app's title.
            case R.id.share:

                // Compose the text to share about the current track.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else {
                    // With no service track the playlist's current row is used, provided one is
                    // set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // activityIndex from onCreate selects the app title; -1 is passed as is when no
                // match was found.
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getTitle(this, activityIndex);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio99631");
                handled = true;
                break;
            }

            // The stop item is handled even without a service, so it never reaches the parent.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts an EXPAND request: the manager's current playlist is set to a new playlist built
     * without tracks but with this activity's base name, source, modes and owner, and the intent
     * names the four track resource arrays, the file name and save-after-expanding. Completion
     * returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio99631_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.baseName = "Audio99631/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio99631_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio99631_track_files);
        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio99631_track_titles);
        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio99631_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio99631_track_types);
        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.FILENAME", "Audio99631_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, 0 when none, and with a playlist its playback state name
     * and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int selectedItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (selectedItemIndex == -1) {
            selectedItemIndex = 0;
        }

        // Save the list position so that it can be restored later.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", selectedItemIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selectedItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedItemIndex);
            }
        }
    }

    /**
     * A preferences file under a fixed name holding REPEAT_MODE and PLAYLIST_MODE; any code
     * opening the same name shares the values.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app540152.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then the playlist's mode, then the service's, then OFF. The stored
     * value defaults to OFF when the key is absent, so the later fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores it, and
     * shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Write the mode to the preferences.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A switch to SHUFFLE reshuffles this playlist, then gives the service's playlist the same
     * order when it has no items or the same number of items; otherwise the service playlist
     * reshuffles itself. Example: 10 rows here and 10 in the service copy the order; 10 and 12
     * reshuffle separately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be a different object from this one, so its mode is set
        // separately.
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            // Reuse this playlist's shuffle order when it fits the service's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {

                        if (activePlaylist.items == null || activePlaylist.items.size() == 0) {
                            // A copy is made so a later reshuffle of either playlist does not
                            // change the other's order.
                            activePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            reshuffled = true;
                        } else if (playlist.shuffleOrder.size() == activePlaylist.items.size()) {

                            activePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            reshuffled = true;
                        }
                    }
                }
                if (!reshuffled) {
                    activePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Write the mode to the preferences.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast so quick mode changes replace the text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Created on first use by showToast and kept for reuse.
     */
    private Toast toast = null;

    /**
     * A ProgressBar as action view replaces the refresh icon. Before the menu exists the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request as well, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    // PLAYER

    private ImageButton playButton;
    /**
     * Looked up lazily by onCreate and the setters below; onStop clears trackTitleView and seekBar
     * so they are found again.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the controls from the service. With no service or another playlist playing,
     * everything resets to the no-track look; otherwise the seek range, title, position and total
     * time come from the service and progressUpdater starts while playing.
     */
    private void updatePlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The reset also redraws the list so no row keeps a playing mark.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is taken only when no title is showing yet or the view
                    // was dropped, for example after playTrack clears trackTitleView.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormat.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }

                    // This is where progressUpdater resumes after a pause or a restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only
                // while this playlist plays; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // The play and pause buttons follow the service's playing flag, further limited in
                // setPlayPauseVisibility to this playlist.
                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    // PLAYLIST

    private void loadPlaylist(long maxFileAge) {
        // Asks the manager to load the playlist file if it is no older than maxFileAge
        // milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action.LOAD",
                null,
                this,
                Audio99631_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.FILENAME", "Audio99631_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(loadIntent);
    }

    /**
     * Starts a SAVE request to the manager for the same playlist file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action.SAVE",
                null,
                this,
                Audio99631_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app540152.PlaylistManager.extra.FILENAME", "Audio99631_playlist.json");
        // The manager takes the playlist from its static current playlist, so it is set before the
        // request starts.
        Audio99631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * First match by equals over the items, then by URL ignoring case; -1 when the list, its items
     * or the item is missing or nothing matches.
     */
    private int getIndexOfTrack(Playlist theList, AudioItem item) {
        int index = -1;

        if (theList != null && item != null) {
            if (theList.items != null) {
                int n = theList.items.size();
                for (int i = 0; i < n; i++) {
                    if (item.equals(theList.items.get(i))) {
                        index = i;
                        break;
                    }
                }
            }

            // Failing a match on the whole item, look for a match on the URL.

            if (index == -1 && item.url != null) {
                if (theList.items != null) {
                    int n = theList.items.size();
                    for (int i = 0; i < n; i++) {
                        // Example: item URL "A.mp3" matches a row whose URL is "a.mp3".
                        if (item.url.equalsIgnoreCase(theList.items.get(i).url)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Marks the row current, then, if the adapter has an item there and a service is bound, hands
     * the playlist to the service and sends a PLAY intent with the row index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is read without a null check on recyclerView, so this needs the list view
        // from onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.reset(false);

            Intent playbackIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playbackIntent.putExtra("com.mivorio.dev540689.app540152.extra.TRACK_INDEX", index);
            startService(playbackIntent);

            // Clearing trackTitleView makes updatePlaybackUi take the new title from the service.
            trackTitleView = null;
            // An unbound service is bound with the same PLAY intent; the connection callback then
            // refreshes the controls. A bound service gets the refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Dispatches the player buttons by view id; play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the playlist's current index, or 0 without a playlist; the service's
            // playlist is replaced but not reset here, unlike playTrack.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int start = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev540689.app540152.extra.TRACK_INDEX", start);
                    playIntent.putExtra("com.mivorio.dev540689.app540152.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Analytics.trackEvent("Audio", "Play", "Audio99631");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous goes through the service when it plays this playlist; otherwise it only
                // moves this playlist's current track and redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {

                        // The service is not playing this playlist, so move the
                        // current track here and refresh the list.

                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next follows the same rule, advancing the playlist with a manual advance when
                // the service is not playing it.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {

                        // The service is not playing this playlist, so move the
                        // current track here and refresh the list.

                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // its toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows play or pause, never both when both buttons exist. playing is forced false unless the
     * service plays this playlist, so playback of another playlist shows the play button.
     */
    private void setPlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the icon with the primary color; off or any other mode resets the icon and
     * uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon. Active
     * modes use the primary color and OFF uses the secondary one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so the primary toolbar
                    // color is what shows.
                    image.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The time view is looked up on first use and kept.
     */
    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still reflects the
     * last title.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Posts the blink runnable once after the timer's interval and marks it running, so repeated
     * pause broadcasts do not stack posts.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Stops the timer and makes the time visible again so a stop or play never leaves it hidden
     * mid-blink; without a looked-up time view it does nothing.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on storage and
     * with what the service is playing. It returns whether any entry changed, and onPostExecute
     * redraws the list if so. It reaches the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio99631 activity;

        @Override
        protected Object doInBackground(Object... paramsArray) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateUi = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Scan the playlist and update the cache metadata from the
                // presence of the files in the cache folder.

                String state = Environment.getExternalStorageState();
                // Read-only external storage still counts as available here, since the files only
                // need to be present.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Auto-download of queued entries depends on what ConnectivityUtils reports for
                // the current connection.
                boolean canAutoDownload = ConnectivityUtils.canAutoDownload();

                if (activity.audioService != null) {

                    boolean serviceHasOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in as current
                    // track, so no row matches it.
                    AudioItem currentTrack = serviceHasOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.createEmpty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean isServiceItemCurrent;
                            // URLs are normalized and compared ignoring case to decide whether a
                            // row is the service's current track.
                            if (currentTrack != null && item.url != null && currentTrack.url != null) {
                                String normalizedCompareUrl = AudioItem.normalizeUrl(item.url);
                                String normalizedCurrentUrl = AudioItem.normalizeUrl(currentTrack.url);
                                isServiceItemCurrent = normalizedCompareUrl.equalsIgnoreCase(normalizedCurrentUrl);
                            } else {
                                isServiceItemCurrent = false;
                            }

                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Pinned entries whose file is gone lose their flag; downloaded
                                // entries are flagged when the file is present and reset to NONE
                                // when it is missing.
                                if (cacheItem.pinned) {
                                    // Unpin files that are missing
                                    boolean ok = externalStorageAvailable && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (!ok) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify presence of the downloaded file.
                                    boolean ok = externalStorageAvailable && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (ok) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is allowed;
                                // PLAYING or STREAMING entries that are no longer current are set
                                // to STOPPED.
                                if (canAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasOurPlaylist || !isServiceItemCurrent)) {
                                    // The service is no longer playing this item.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // Synchronize the playing status of the active track.
                            if (serviceHasOurPlaylist && isServiceItemCurrent) {
                                // The current row's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; any other service
                                // state skips the row through continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updateUi = true;
                            }
                        }
                    }
                } else {

                    // Without a service only the pinned and downloaded checks run. A change is
                    // recorded for every cached row except a pinned one whose file is present and
                    // an unpinned one not in DOWNLOADED state.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Unpin files that are missing
                                    boolean ok = externalStorageAvailable && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (ok) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Verify presence of the downloaded file.
                                    boolean ok = externalStorageAvailable && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (ok) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }

            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The result is ignored after cancellation, such as the one onStop issues, and when
            // the list view is gone.
            Boolean updateUi = (Boolean) object;
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
