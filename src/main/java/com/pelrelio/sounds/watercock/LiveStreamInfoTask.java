package com.pelrelio.sounds.watercock;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's "/7.html" page in the background and hands
 * them to the callback on the main thread; StreamStatistics.empty() when they can't be had.
 */
class LiveStreamInfoTask extends MetadataLoadTask<String, StreamStatistics> {
    interface Callback {
        void onStatisticsLoaded(StreamStatistics statistics);
    }

    private final Callback callback;

    LiveStreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatistics doInBackground(String... uris) {
        try {
            // same scheme, host and port as the stream
            Uri stream = Uri.parse(uris[0]);
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // the server answers this page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamStatistics.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamStatistics statistics) {
        callback.onStatisticsLoaded(statistics);
    }

    /**
     * The page's text, tags stripped, is "current,status,peak,max,unique,bitrate,title"; the
     * title may hold commas.
     */
    private static StreamStatistics parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        StreamStatistics statistics = new StreamStatistics();
        statistics.currentListeners = Integer.parseInt(fields[0].trim());
        statistics.status = Integer.parseInt(fields[1].trim());
        statistics.peakListeners = Integer.parseInt(fields[2].trim());
        statistics.maxListeners = Integer.parseInt(fields[3].trim());
        statistics.uniqueListeners = Integer.parseInt(fields[4].trim());
        statistics.bitrate = Integer.parseInt(fields[5].trim());
        statistics.streamTitle = fields[6].trim();
        return statistics;
    }
}
