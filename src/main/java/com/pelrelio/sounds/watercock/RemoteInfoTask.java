package com.pelrelio.sounds.watercock;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a remote sound in the background and hands them to
 * the callback on the main thread.
 */
class RemoteInfoTask extends MetadataLoadTask<String, Bundle> {
    private final MetadataCallback callback;

    RemoteInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bundle doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // an unreachable or unreadable sound has no metadata
            return new Bundle();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Bundle metadata) {
        callback.onMetadataLoaded(metadata, describe(metadata));
    }
}
