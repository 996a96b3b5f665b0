package com.mivorio.dev540689.app540152;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks a live stream's server for its name and bitrate (the icy-name and icy-br headers). */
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
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.streamInfoComplete(item, (StreamInfo) info);
    }
}
