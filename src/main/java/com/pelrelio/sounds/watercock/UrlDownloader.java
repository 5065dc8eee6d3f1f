package com.pelrelio.sounds.watercock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file with an HTTP GET.
 */
final class UrlDownloader {
    interface Callback {
        void setContentLength(long length);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long totalRead);

        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * A refused content type or an answer outside 2xx throws IOException. onProgress is called
     * every getProgressInterval() bytes and at the end; when it returns true the download stops
     * and the partial file is removed, as it is after a failed read.
     */
    static void download(String from, File dest, String accept, Collection<String> refusedTypes,
                         Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if (type != null && refusedTypes != null
                    && refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type + ": " + from);
            }
            callback.setContentLength(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean keep = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long next = callback.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= next) {
                        next = total + callback.getProgressInterval();
                        if (callback.onProgress(total)) {
                            return;
                        }
                    }
                }
                keep = !callback.onProgress(total);
            } finally {
                out.close();
                in.close();
                if (!keep) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
