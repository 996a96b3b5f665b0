/*
 * Downloads one URL to a file on a background thread and reports progress, success or failure to
 * an optional listener on the UI thread. The constructor calls execute() itself, so a listener set
 * afterwards only sees the updates that arrive after it is attached, because the null checks drop
 * earlier ones. doInBackground reports the outcome as a string that starts with "done" or
 * "failed", and onPostExecute turns it into the matching listener call.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.app.NotificationChannel;
import android.os.AsyncTask;
import android.os.Build;

import com.mivorio.dev540689.app540152.Interfaces.OnDownloadListListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DownloadHelper extends AsyncTask<String, String, String> {
    private final String trackUrl;
    private final File fileOutput;
    private int sizeFile;
    private OnDownloadListListener onDownloadListListener;

    public DownloadHelper(String trackUrl, File fileOutPut) {
        this.trackUrl = trackUrl;
        this.fileOutput = fileOutPut;
        // Because the task starts here, callers must not call execute() again, since an AsyncTask
        // can run only once.
        execute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;

        try {
            URL url = new URL(trackUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // Kept in the field so that onProgressUpdate can also report the total size.
            sizeFile = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                output = Files.newOutputStream(Paths.get(fileOutput.getAbsolutePath()));
            }else {
                output = new FileOutputStream(fileOutput.getAbsolutePath());
            }

            byte[] data = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Percent of bytes read so far: with sizeFile 4096, after the first 1024-byte read
                // total is 1024, and 1024*100/4096 gives 25.
                publishProgress("" + (int) ((total * 100) / sizeFile));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            return "done";

        } catch (Exception e) {
            // Any exception, such as a bad URL or a write error, ends the task with this message
            // instead of being thrown.
            return "failed : " + e.getMessage();
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (onDownloadListListener != null) onDownloadListListener.onDownloadedStatus(Utils.convertFileSize(sizeFile), Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.startsWith("done")) {
            if (onDownloadListListener != null) onDownloadListListener.onDownloadedSuccessful(fileOutput.getName(), fileOutput.getAbsolutePath());
        } else {
            if (onDownloadListListener != null) onDownloadListListener.onDownloadedFailed(result);
        }
    }

    public void setOnDownloadListListener(OnDownloadListListener onDownloadListListener) {
        this.onDownloadListListener = onDownloadListListener;
    }

    public static void m() {
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
