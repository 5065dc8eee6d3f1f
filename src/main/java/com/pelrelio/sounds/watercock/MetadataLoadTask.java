package com.pelrelio.sounds.watercock;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

/**
 * The base of the tasks that fetch a track's info in the background.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The title, album, artist and year the retriever finds, under those keys; absent ones are
     * left out.
     */
    static Bundle readMetadata(MediaMetadataRetriever retriever) {
        Bundle metadata = new Bundle();
        putIfPresent(metadata, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        putIfPresent(metadata, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        putIfPresent(metadata, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        putIfPresent(metadata, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }

    /**
     * The values of the bundle, title, album, artist and year, one a line.
     */
    static String describe(Bundle metadata) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "album", "artist", "year"}) {
            String value = metadata.getString(key);
            if (value != null) {
                if (text.length() > 0) {
                    text.append(System.getProperty("line.separator"));
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void putIfPresent(Bundle metadata, String key, String value) {
        if (value != null && value.length() > 0) {
            metadata.putString(key, value);
        }
    }
}
