/*
 * Each request runs on the IntentService worker thread, one after another. It reads the track, the
 * type and an optional asset folder from the extras, and adds an empty audio row to shared
 * storage. It then streams the track's bytes into that row and points the chosen system default at
 * it. An IOException or a runtime failure, such as a missing AUDIO_ITEM extra, still produces one
 * reply broadcast.
 */
package com.mivorio.dev540689.app540152;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm
 * sound (4): adds it to the media store in the Ringtones, Notifications or Alarms folder, writes
 * the track there and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev540689.app540152.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // If the intent has no type extra, the type falls back to TYPE_RINGTONE (1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // Any type other than alarm or notification, even an unexpected value, goes to the
            // Ringtones folder; type 4 picks DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The display name is the last path segment of item.url, so audio/pl_02.wav gives
            // pl_02.wav. A null item throws here, and that ends in an ERROR broadcast.
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag for the chosen type is true; an unknown type value leaves all three
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store places the row by RELATIVE_PATH. Earlier versions
            // need an absolute DATA path, so the public folder is created first; the result of
            // mkdirs is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                publicFolder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
            }
            // The row is inserted before any bytes exist, because its Uri is the target opened for
            // writing below.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The folder prefix only changes the asset path; URL and file sources use item.url as
            // it is. With folder "audio" and url "pl_02.wav" the asset read is audio/pl_02.wav,
            // and an empty folder counts as none.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            // The source is chosen in this order: bundled asset, then network URL, then local
            // file. Try-with-resources closes both streams even when the copy throws.
            try (InputStream in = item.isAsset() ? getAssets().open(path) : item.hasUrl() ? new URL(item.url).openStream() : new FileInputStream(item.url);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This line runs only after the whole copy has succeeded, so a failed read or write
            // leaves the current default as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // always present.
            broadcast.putExtra("com.mivorio.dev540689.app540152.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // LocalBroadcastManager delivers only to filters that contain every category of the
        // intent, so a receiver must list CATEGORY_DEFAULT in its filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
