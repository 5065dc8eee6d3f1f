package com.pelrelio.sounds.watercock;

import android.os.Environment;

/**
 * Downloads go to the cache directory on external storage, so they need it mounted writable.
 */
final class AutoDownloadPolicy {
    private AutoDownloadPolicy() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAutoDownloadAllowed() {
        return isAllowed();
    }
}
