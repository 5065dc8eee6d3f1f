/*
 * Receives a loaded metadata bundle together with its text, one value a line.
 */
package com.pelrelio.sounds.watercock;

import android.os.Bundle;

interface MetadataCallback {
    void onMetadataLoaded(Bundle metadata, String metadataText);
}
