/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it back, reporting each outcome through local broadcasts. Queued intents
 * run one at a time on the IntentService worker thread in onHandleIntent, while onStartCommand and
 * onDestroy run on the main thread and can cancel the active loader or builder. The latest
 * playlist lives in a static field that load and expand set and that expand and save read, so save
 * and expand act on whatever the last load or expand produced. Every status change is also written
 * to shared preferences, where the static helpers read it.
 */
package com.mivorio.dev540689.app540152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio99631_PlaylistManager extends IntentService
{
	/**
	 * Base for the action and broadcast names only; the EXTRA_* keys use a different prefix, so
	 * receivers must use these constants rather than build names from getPrefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev540689.app540152.Audio99631.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app540152.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app540152.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app540152.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app540152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app540152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app540152.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app540152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app540152.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app540152.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * actions that run in later intents.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;


	public Audio99631_PlaylistManager() {
		super("Audio99631_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers registered in the same
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a load or an expansion that is still pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderFlag.PENDING || loader.state == Playlist.PlaylistLoader.LoaderFlag.RUNNING)) {
			loader.state = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
		}
		if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuilderFlag.PENDING || builder.state == Playlist.PlaylistBuilder.BuilderFlag.RUNNING)) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here because onHandleIntent handles queued intents in order and would
		// reach a cancel only after the current job ended; the intent is still passed on below and
		// later hits the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderFlag.CANCELLED; }
			if (builder != null) { builder.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
			// passes 0, which turns the age check off.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist result = loadFromFile(fileName, maxAgeMilliSecs);
			// Checked after loading returns because a cancel can arrive from the main thread
			// meanwhile; the cancelled flag is never reset, so once set every later load in this
			// instance reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (result != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// The status sent here is whatever loadFromFile left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			int filesResId = 0, titlesResId = 0, descrResId = 0, trackTypesResId = 0;
			boolean saveAfter;
			String fileName;
			Playlist p = getCurrentPlaylist();
			if (p != null) {
				Resources resources = getResources();
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off; a null name still lets saveAfter be true,
				// and savePlaylist then reports ERROR_SAVING.
				saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (resources != null) {
					// The new builder keeps the current playlist's id and title, and the flags
					// copied below keep its play settings in the expanded result.
					builder = new Playlist.PlaylistBuilder(p.id, p.title);
					String[] files, titles, descriptions, trackTypes;
					// Each resource id must name an existing string array; the extras default to 0
					// when absent.
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descrResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					builder.shuffle = p.shuffle; builder.repeat = p.repeat; builder.autoPlay = p.autoPlay; builder.continuousPlay = p.continuousPlay;
					result = builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told of the expanded playlist before any receiver sees the
				// broadcast.
				AudioService.onPlaylistExpanded(result);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				// Saving runs on this same worker thread, so the status goes on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfter) { savePlaylist(result, fileName); }
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expand stored; with none stored,
			// savePlaylist reports ERROR_SAVING.
			Playlist p = Audio99631_PlaylistManager.getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

    /**
     * Returns null on every failure and leaves the reason in status; a fresh loader is kept in the
     * field so a cancel can reach it.
     */
    private Playlist loadFromFile(final String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before load, so the time spent reading the file does not count
			// toward the playlist's age.
			long loadingMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderFlag.FAILED) {
				return result;
			}
			// Example: loading starts at 10,000 and the stored timestamp is 4,000, so expired is
			// 6,000; with a max age of 5,000 the playlist is STALE, and with 0 it is accepted; a
			// timestamp later than the start also makes it STALE.
			long expired = loadingMillis - loader.timestamp;
			if (maxAgeMilliSecs > 0 && (expired < 0 || expired > maxAgeMilliSecs)) {
				// is old and has set a maximum age > 0: returns a null Playlist.
				setStatus(PlaylistStatus.STALE);
			} else {
				// no maximum age (0 or less) OR (expired >= 0 && expired <= maxAgeMilliSecs): playlist is valid.
				result = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before the caller decides on cancellation and
				// broadcasts.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so another component calling getStatus sees the new
				// value as soon as setStatus returns; blocking is acceptable because this runs on
				// the worker thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREFS_KEY_STATUS)) {
			// Values under this key are only ever written from PlaylistStatus.name(), so valueOf
			// gets a real constant name.
			result = PlaylistStatus.valueOf(sharedPref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * All three checks read the persisted status, so they work from any component that holds a
	 * context, even when no instance of this service exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component makes the intent start this service on a queue; the 0 max age
		// means a saved playlist of any age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio99631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed: loading, expanding or saving, and
		// whether it was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		localBroadcastManager.sendBroadcast(intent);
	}
}
