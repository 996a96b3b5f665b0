/*
 * Keeps an in-memory map of cached audio items keyed by URI, starts helper services that download
 * files and save or load the map, and turns their local broadcasts into its own AudioCache
 * broadcasts. A DOWNLOAD intent or bound call goes through enqueueDownload, which raises a
 * foreground notification and starts FileDownloader; FileDownloaderReceiver then updates item
 * states and releases the notification once no counted download remains. Saver and loader services
 * find a map by file name through the static cacheMaps registry, so startSaver registers the map
 * before starting them. Unsaved work is tracked by comparing lastChangeTime with lastSaveTime, and
 * the saving and loading names keep the same save or load from starting twice while one is
 * running.
 */
package com.mivorio.dev540689.app540152;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started intents through onStartCommand and bound clients through ServiceBinder, and
 * both paths act on the same current cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache file name to map, shared by every instance and by the saver and
     * loader services. It is created lazily in registerMap, so getMap returns null until the first
     * registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcaster;
    
    /**
     * Number of started downloads that hold the foreground notification.
     * showForegroundNotification adds one, and each finished, cancelled or failed download that
     * this service counts subtracts one. When it reaches zero it is clamped there, the cache is
     * saved if it changed, and the notification is removed.
     */
    private int activeDownloads;
    
    /**
     * Name of the file the current cacheMap belongs to. Empty until selectFile runs, it is the
     * default name for SAVE_CACHE and LOAD_CACHE and the tag put on each download so receivers can
     * tell whether an event belongs to the current file.
     */
    String currentFilename = "";
    /**
     * Only pendingFilename starts as ""; the other two stay null until onCreate sets them to "". A
     * non-empty savingFilename or loadingFilename means that save or load is in flight, so
     * startSaver and startLoader skip the same name again, and the completion receivers ignore
     * broadcasts for any other name.
     */
    private String savingFilename, loadingFilename, pendingFilename = "";
    /**
     * Wall-clock milliseconds. The cache counts as changed while lastChangeTime is later than
     * lastSaveTime, the start time of the last save that completed.
     */
    private long lastChangeTime, lastSaveTime, savingStartTime;
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Attached to every map this service makes current. The map calls it after it tries to delete
     * a file: success becomes a DELETED broadcast, failure an ERROR broadcast carrying a formatted
     * message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path,
                boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    private NotificationManager notificationManager;
    
    /**
     * Built before onCreate runs, without a status listener; onCreate attaches one, and replaces
     * the map only when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    
    /**
     * Set as statusListener on the current map, so every item state change lands here, marks the
     * cache as changed and is rebroadcast locally with the state name and URI.
     */
    private AudioCacheApi.StatusListener statusBroadcaster =
            new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            // Stamping the change time makes hasPendingChanges true until a save that started
            // after this moment completes. Example: a change at 1000 followed by a save started at
            // 1200 leaves nothing pending, while a new change at 1300 makes the cache pending
            // again.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.mivorio.dev540689.app540152.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev540689.app540152.extra.FILE", uri);
            
            localBroadcaster.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(uri, state);
        }
    };
    /**
     * Optional second listener; when non-null it gets each status change after the local broadcast
     * has been sent.
     */
    private AudioCacheApi.StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The same channel id is used by getNotificationBuilder. Low importance with no
            // lights, vibration, badge or lock screen display keeps download progress quiet.
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only if it is missing or is the shared EMPTY map, so a map already
        // selected on this instance is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attaching the listener here also covers the map made by the field initializer, so its
        // changes are broadcast and counted as unsaved.
        cacheMap.statusListener = statusBroadcaster;

        // Each of the four receivers is registered at most once, guarded by its null check, and
        // onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app540152.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Resetting to "" lets the equals checks in startSaver and the saver receiver compare
            // against an empty name rather than null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only makes sure the service exists; the work happened in onCreate.
        if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.SAVE_CACHE")) {
            // Save the cache (if needed).
            String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when a status change is newer than the
            // last completed save; otherwise it always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.LOAD_CACHE")) {
            // Load the cache (from a saved file).
            String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader does nothing for an empty name or a name that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        }
        else if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.DOWNLOAD")) {
            // Download a file and add it to the cache.
            String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
            // OVERWRITE is passed as enqueueDownload's forceDownload, which skips the
            // already-cached check.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev540689.app540152.AudioCache.action.DELETE")) {
            // Delete a file from the cache.
            String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // Not sticky: if the process is killed, the system does not restart the service unless new
        // intents arrive.
        return START_NOT_STICKY;
    }
    
    /**
     * Acts only when the broadcast names the file in savingFilename, so results of saves that were
     * replaced are ignored. Each of the three outcomes clears savingFilename and then starts any
     * load that was waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Send "saved" message.
                    lastSaveTime = savingStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load held back while saving starts now, and its slot is cleared.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE marks a background load of a file other than the current one, whose loaded
     * map is merged with the current map and whose stored file is then deleted. Other loads apply
     * only while their file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                // Broadcasts without a file name are ignored.
                if (filename == null || filename.length() <= 0) {
                }
                else if (intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.MERGE_AND_DELETE", false)) {
                    // Background load done, switch to the new cache map and delete the file.
                    if (loadFoundCache(filename)) {
                        // Broadcast "loaded" message.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                }
                else if (filename.equals(currentFilename)) {
                    // Load done, file is marked as current.
                    selectFile(filename, true);
                    
                    // If load done and this file is pending,
                    // reset pending to empty and send "loaded" message.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
                else {
                    // Load done, but current file has changed so don't mark the file as in memory.
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                // A missing background file is flagged in preferences, so isMarkedNotFound reports
                // it from now on.
                if (intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.MERGE_AND_DELETE", false)) {
                    // Background load not found, mark the file with a "no cache" flag.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
                // Background load errors send no broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.MERGE_AND_DELETE", false)) {
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater results. The updater is started by FileDownloaderReceiver for
     * downloads whose tagged cache file was no longer current. On SAVED it fires any autoplay
     * intent and, if this service counts the URI as downloading, releases it the same way a normal
     * completion does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled autoplay PendingIntent is ignored, and the update
                                // still counts as done.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URI marked downloading
                    // lowers the counter.
                    if (isDownloading(uri)) {
                        unmarkDownloading(uri);
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        // Example: with two downloads running the counter is 2. The first
                        // completion leaves 1 and the notification stays; the second reaches 0,
                        // saves any pending changes and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    unmarkDownloading(uri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    unmarkDownloading(uri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Events apply when the download was started for the
     * current file, or when the URI is already in the current map; a cancelled or failed download
     * this service marked is released in any case.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Carries the value currentFilename had when the download was queued, so a file switch
            // since then makes isCurrentFile false.
            String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            
            if ("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                // A start event is applied only for the current file or a URI the current map
                // already holds. markDownloading here also counts downloads not started by
                // enqueueDownload, so their end releases the counter too.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.hasItem(uri))) {
                    // Download started, update cache item state.
                    String path = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    markDownloading(uri);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }
            // Starts a new if chain rather than an else-if, which is harmless because each
            // broadcast has one action and only one branch can match.
            if ("com.mivorio.dev540689.app540152.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Both this block and the updater block below can run for one broadcast when
                    // the tagged file is not current but the current map still holds the URI.
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.TO_PATH");
                        cacheMap.setInCache(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev540689.app540152.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Downloaded successfully, process autoplay intent.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev540689.app540152.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {}
                            }
                        }
                        // Computed before unmarkDownloading, because that call clears the flag
                        // isDownloading reads.
                        boolean release = isCurrentFile || isDownloading(uri);
                        unmarkDownloading(uri);
                        broadcastDownloaded(uri, path);
                        if (release) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater gets the
                    // original extras plus the file name, key and path so it can record the result
                    // in that file. Its SAVED broadcast then reaches AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updater = new Intent(
                                    "com.mivorio.dev540689.app540152.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.mivorio.dev540689.app540152.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.mivorio.dev540689.app540152.extra.KEY", uri);
                            updater.putExtra("com.mivorio.dev540689.app540152.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        // Missing byte counts default to 0.
                        long downloaded = intent.getLongExtra("com.mivorio.dev540689.app540152.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev540689.app540152.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.TO_PATH");
                        String toFile = "";
                        if (toPath != null) {
                            // Keeps only the last path segment. Example: "/data/cache/a.mp3" gives
                            // "a.mp3", a path with only backslashes such as "x\b.ogg" gives
                            // "b.ogg", and a name without separators is used whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) slashPos = toPath.lastIndexOf('\\');
                            toFile = slashPos < 0 ? toPath : toPath.substring(slashPos + 1);
                        }
                        // Reuses the shared builder, so the title, icon and ongoing flag set once
                        // stay and only the text and progress change.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText(toFile)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        // Marks the item as cancelled only when the event belongs to the current
                        // map; the release below can still run when it does not.
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // Released even when the current file changed and its map lacks the URI.
                    if (isCurrentFile || isDownloading(uri)) {
                        unmarkDownloading(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app540152.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        // A downloader error text is sent in the FILE extra of the ERROR
                        // broadcast; without one, broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev540689.app540152.extra.FILE", message);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // Released even when the current file changed and its map lacks the URI.
                    if (isCurrentFile || isDownloading(uri)) {
                        unmarkDownloading(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call must be matched by exactly one release in a receiver, or the notification stays up
     * or comes down early.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Saves the current map under currentFilename only when a status change is newer than the
     * start of the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    
    /**
     * Ignores an empty name, a null map, and a name that is already being saved. The map is
     * registered before the saver starts so AudioCacheSaver can fetch it with getMap, and
     * savingStartTime becomes lastSaveTime once SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saver.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }
    
    /**
     * Passes only the file name; the result comes back through AudioCacheLoaderReceiver. A pending
     * load for the same name is cleared because it is starting now.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }
    
    /**
     * A null map removes the entry, and an empty or null name is ignored. Registering again under
     * the same name replaces the earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }
    
    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename == null || filename.length() <= 0 || cacheMaps == null)
                ? null : cacheMaps.get(filename);
    }
    
    /**
     * Makes the file current. If no map is registered under the name, a fresh empty map is
     * registered and a load started; otherwise the registered map gets this service's listeners
     * and, when connectLoader is true, the previous current map is passed to its merge.
     */
    final void selectFile(String filename, boolean connectLoader) {
        AudioCacheMap newCacheMap = getMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            // When this load finishes and the file is still current, the LOADED handler calls
            // selectFile(filename, true) again, and this time a map is registered under the name.
            startLoader(filename);
        }
        else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = statusBroadcaster;
            if (connectLoader && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }
    
    /**
     * Applies only to a file other than the current one with a registered map. That map gets the
     * listeners, receives the old current map in merge and becomes current under currentFilename.
     * The stored file is then deleted, flagged not found and dropped from the registry, so it is
     * not merged again. Returns true only in that case.
     */
    private boolean loadFoundCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap foundMap = getMap(filename);
            if (foundMap != null) {
                // Merge the current entries into the loaded map and make it current.
                foundMap.deleteListener = mapListener;
                foundMap.statusListener = statusBroadcaster;
                if (foundMap != cacheMap && cacheMap != null) {
                    foundMap.merge(cacheMap);
                }
                cacheMap = foundMap;
                // Keeps the registry entry for the current name pointing at the map now in use;
                // with an empty currentFilename registerMap does nothing.
                registerMap(currentFilename, cacheMap);

                // Resolves the name inside the app's private files directory, where the saved
                // cache file is kept.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // Nothing to do once the merged file is deleted.
                        }
                    }).execute(absolutePath);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * A strict comparison, so a change stamped at the same millisecond as the last save start
     * counts as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * URIs this service counts as downloading. Created lazily and set back to null when it
     * empties, so isDownloading first checks for null.
     */
    private Set<String> downloadingUris;
    
    private void markDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }
    
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }
    
    private void unmarkDownloading(String uri) {
        if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }
    
    /**
     * Queues a download without forcing, autoplay or an autoplay intent.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }
    
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds one builder lazily and reuses it for the start and progress notifications. The
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Returns true when the URI is already downloading, when its cached file exists on disk, or
     * when a download was started. Returns false for a null or empty URI, a null map, or no
     * connectivity, and nothing changes then.
     */
    public final boolean enqueueDownload(String uri,
            boolean forceDownload,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean accepted = false;
        if (isDownloading(uri)) {
            accepted = true;
        }
        else {
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // The in-cache flag alone is not enough: the file must also still exist. Example:
                // a flagged item whose file was removed is downloaded again, while one whose file
                // exists is just set READY and reported as ALREADY_IN_CACHE.
                if (!forceDownload && cacheMap.isInCache(uri) && new File(cacheMap.getFilePath(uri)).exists()) {
                    accepted = true;
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, cacheMap.getFilePath(uri));
                }
                else if (ConnectivityUtils.isAvailable()) {
                    accepted = true; // Will start a download.

                    // Only a download that starts counts, so that its end takes the notification down.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText("")
                            .build();
                    // The foreground notification is raised and counted before the downloader
                    // starts, so every counted download has one later release.
                    showForegroundNotification(notification);

                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                    // Make sure the cache directory exists.
                    File cacheDir = new File(cacheMap.getCacheDirectory());
                    // The mkdirs result is not checked; an existing directory is fine.
                    cacheDir.mkdirs();

                    // The new name is stored in the map first, so getFilePath below returns the
                    // target path for this download.
                    String toPath = cacheMap.createFileName(uri);
                    cacheMap.setFileName(uri, toPath);
                    
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", cacheMap.getFilePath(uri));
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file so receivers can detect a switch of
                    // cache file before it ends.
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev540689.app540152.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) intent.putExtra("com.mivorio.dev540689.app540152.extra.AUTOPLAY_INTENT", autoplayIntent);

                    intent.putExtra("com.mivorio.dev540689.app540152.extra.OVERWRITE", false);

                    // Besides asking for audio through the Accept header, the downloader is given
                    // text/html as the only unacceptable type.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev540689.app540152.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                    // Marked after the service is started, so DOWNLOADING and later events find
                    // the URI counted.
                    markDownloading(uri);
                }
            }
        }
        return accepted;
    }
    
    /**
     * Returns true whenever the item is flagged in cache, even if its path is empty; the deletion
     * result arrives later as a DELETED or ERROR broadcast. A file already gone just has its flag
     * cleared and its state set to READY.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean accepted = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isInCache(uri)) {
                accepted = true;
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setInCache(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // File doesn't exist, clean up state.
                        cacheMap.setInCache(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return accepted;
    }

    /**
     * These accessors fall back to an empty string, an empty item, false, or no action when
     * cacheMap is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    public final boolean hasCachedFile(String uri) {
        return cacheMap != null && cacheMap.isInCache(uri);
    }

    public final void setItemFlag(String uri, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setInCache(uri, inCache);
        }
    }

    public final void setItemProgress(String uri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setItemProgressStatus(String uri, int percent, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(uri, percent, state);
        }
    }

    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    public final String getTempPath(String uri) {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }
    
    /**
     * Receivers are unregistered first, so helper broadcasts no longer reach this instance. The
     * final save then starts with no saver receiver listening, and the map's listeners are
     * cleared, so a map still held in the static registry stops calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    
    /**
     * Sent for both direct completions and updater results, with the source URI and the target
     * path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", path);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", path);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", filename);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FILENAME", filename);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev540689.app540152.extra.TO_PATH", path);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.FILE", "");
        
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, which puts its text in FILE, this one sends the message in
     * ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app540152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev540689.app540152.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev540689.app540152.extra.FILE", uri);
        
        localBroadcaster.sendBroadcast(intent);
    }
    
    // Static helper methods.
    
    static private void markNotFound(Context context, String cacheFilename) {
        // Stores the flag under "notfound_" followed by the name in the private
        // "AudioCacheService" preferences, for example "notfound_cache1" for "cache1". apply
        // writes in the background, so a read in the same process sees it right away.
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences mapPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (mapPrefs != null) {
                SharedPreferences.Editor mapEditor = mapPrefs.edit();
                if (mapEditor != null) {
                    mapEditor.putBoolean("notfound_" + cacheFilename, true);
                    mapEditor.apply();
                }
            }
        }
    }
    
    /**
     * The cacheFilename must be non-null. An empty name is never flagged.
     */
    static boolean isMarkedNotFound(Context context, String cacheFilename) {
        boolean notFound = false;
        // An empty name returns false without touching preferences; an unflagged name also returns
        // false.
        if (cacheFilename.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                notFound = cachePrefs.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        return notFound;
    }

    static int getDefaultCacheSize() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }
}
