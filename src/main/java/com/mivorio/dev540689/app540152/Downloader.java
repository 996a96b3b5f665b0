package com.mivorio.dev540689.app540152;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Copies what an HTTP GET answers into a file, telling a ProgressCallback how far it got. */
final class Downloader {
    interface ProgressCallback {
        /** How many bytes may pass between two progress reports. */
        int getBufferSize();

        /** The answer's length in bytes, -1 when the server does not say. */
        void setTotal(long total);

        /** Bytes written so far; returns true to stop the download. */
        boolean reportProgress(long current);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for an answer other than 200 or of a refused MIME type, without writing
     * the file. A download stopped by the callback leaves no file.
     */
    static void download(String from, File to, String accept, Collection<String> refusedMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (refusedMimeTypes != null && refusedMimeTypes.contains(type)) {
                throw new IOException("Refused MIME type " + type);
            }
            callback.setTotal(connection.getContentLengthLong());
            File folder = to.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                long nextReport = callback.getBufferSize();
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (current >= nextReport) {
                        stopped = callback.reportProgress(current);
                        nextReport = current + callback.getBufferSize();
                    }
                }
                stopped = stopped || callback.reportProgress(current);
            } catch (IOException e) {
                to.delete();
                throw e;
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
