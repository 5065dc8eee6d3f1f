package com.pelrelio.sounds.watercock;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info in the background.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
