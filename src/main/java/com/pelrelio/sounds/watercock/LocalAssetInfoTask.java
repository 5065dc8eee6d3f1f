package com.pelrelio.sounds.watercock;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of a sound asset in the background and hands them to
 * the callback on the main thread.
 */
class LocalAssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, Bundle> {
    private final MetadataCallback callback;

    LocalAssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bundle doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // an unreadable sound has no metadata
            return new Bundle();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Bundle metadata) {
        callback.onMetadataLoaded(metadata, describe(metadata));
    }
}
