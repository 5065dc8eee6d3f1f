/*
 * Loads, expands and saves a single shared playlist on the worker thread of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents. LOAD reads a file through a loader and
 * keeps the result only if it is recent enough. EXPAND builds a new playlist from the current one
 * plus four string-array resources and can save it afterwards. SAVE writes the current playlist
 * out. Each step updates a status that is also written to private preferences, so static helpers
 * can query progress without the service instance. Results and failures are reported as local
 * broadcasts.
 */
package com.pelrelio.sounds.watercock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624035_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is reachable from the static accessors;
     * a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The max age is 0, which loadPlaylist treats as no limit, so a saved playlist of any age is
     * accepted; without this extra the handler would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.LOAD", null, context, Audio624035_PlaylistManager.class);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio624035_PlaylistManager() {
        super("Audio624035_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the playlist being written, so it is not marked
        // cancelled. In every other status only a PENDING or RUNNING loader is marked, which
        // leaves FAILED and finished states as they are.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if ((expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING) || (expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.CANCEL".equals(action)) {
                // LOAD checks this flag after loadPlaylist returns, and EXPAND checks it before
                // building.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME");
                // The default 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) is used only when the
                // extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

                // A null name produces an error broadcast with no FILENAME extra, because
                // sendErrorBroadcast skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over a result: even a non-null playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot change which
                // playlist this expansion reads.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist.id;

                // These are resource ids of four string arrays that are passed together to
                // addTracks; a missing extra gives 0.
                final int filesResId = intent.getIntExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String savePlaylistFilename = intent.getStringExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME");
                // For example, FILENAME "out.pls" with SAVE_AFTER_EXPANDING true gives true. A
                // missing FILENAME also gives true when the flag is set, and savePlaylist then
                // rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in a field rather than a local so CANCEL or onDestroy can cancel it
                        // while addTracks and build are running. The original playlist's id, name
                        // and metadata carry over to the new playlist.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = originalPlaylist.description;
                            expander.genre = originalPlaylist.genre;
                            expander.author = originalPlaylist.author;
                            expander.artwork = originalPlaylist.artwork;
                            newPlaylist = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // As with LOAD, a cancelled builder is reported as cancelled even if build
                // returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the original playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving happens after the expanded broadcast, so status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylistId);
                }
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The field and the preference are updated together, so static readers in other components see
     * each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Returns a playlist only when the load is not cancelled, not FAILED and fresh enough. Every
     * other path returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The clock is read before loading, so the age is measured from when this load
            // started.
            final long timeNow = System.currentTimeMillis();
            Playlist playlist = null;

            loader.load(this, filename);
            if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
                // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // timeNow, the age exceeds the limit and the result is STALE. A timestamp later
                // than timeNow gives a negative age, which is also STALE.
                final long ageMillis = timeNow - loader.timestamp;
                // a non-positive max age accepts a playlist of any age
                if ((maxAgeMillis > 0) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {//too old
                    setStatus(PlaylistStatus.STALE);
                } else {//just right
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist here, before the caller decides
                    // whether to drop it because of a cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader stored in the shared field; the SAVING status set here is
     * what makes onDestroy leave that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Carries the status name so receivers can tell the cause apart; the filename and playlist id
     * are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously; here it runs on the thread that called setStatus, usually the
     * worker.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key; otherwise it maps the stored
     * name back to the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWr)
    {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = ctxWr.getSharedPreferences("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            newStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    /**
     * Lets other code install a playlist directly, which a later EXPAND or SAVE will then use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return  currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call, not a live check
     * of the service.
     */
    static boolean isExpanding(ContextWrapper ctxWr)
    {
        return readStatus(ctxWr) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true for either of the two in-progress states, LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWr)
    {
        final PlaylistStatus status = readStatus(ctxWr);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true for SAVING or EXPANDING, the two states that end up writing or replacing the
     * current playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWr)
    {
        final PlaylistStatus status = readStatus(ctxWr);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * This prefix begins the action and broadcast strings used in this class; the extra keys use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.";
    }
}
