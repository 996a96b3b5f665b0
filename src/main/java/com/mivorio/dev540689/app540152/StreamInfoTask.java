package com.mivorio.dev540689.app540152;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a live stream's server for its name and bitrate (the icy-name and icy-br headers), then for
 * the status line it gives at /7.html.
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    private final StreamInfoCallback callback;

    StreamInfoTask(AudioItem item, StreamInfoCallback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Icy-MetaData", "1");
                String name = connection.getHeaderField("icy-name");
                StreamInfo info = new StreamInfo(name == null ? "" : name);
                info.online = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 0;
                info.bitrate = connection.getHeaderFieldInt("icy-br", 0);
                readStatusLine(new URL(new URL(urls[0]), "/7.html"), info);
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fills in the figures of the line a SHOUTcast-style server gives at /7.html: current
     * listeners, status, peak, maximum and unique listeners, bitrate, song title. A server without
     * that line leaves the figures the headers gave.
     */
    private static void readStatusLine(URL page, StreamInfo info) {
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                String[] fields = (body.hasNext() ? body.next() : "").replaceAll("<[^>]*>", "").trim().split(",");
                if (fields.length >= 7) {
                    int[] figures = new int[6];
                    for (int i = 0; i < figures.length; i++) {
                        figures[i] = Integer.parseInt(fields[i].trim());
                    }
                    info.currentListeners = figures[0];
                    info.online = figures[1];
                    info.peakListeners = figures[2];
                    info.maxListeners = figures[3];
                    info.totalListeners = figures[4];
                    info.bitrate = figures[5];
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // No status line: the headers' figures stay.
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.streamInfoComplete(item, (StreamInfo) info);
    }
}
