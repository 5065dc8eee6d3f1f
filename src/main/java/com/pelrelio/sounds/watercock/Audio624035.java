/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService that plays
 * them, alongside an AudioCacheService that records which tracks have downloaded copies. onCreate
 * either builds the playlist directly from resource arrays or asks Audio624035_PlaylistManager to
 * load or expand it; PlaylistManagerReceiver installs each result, points the service at it and
 * redraws the list. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes each of those steps. AudioServiceReceiver turns the service's state, position and
 * text broadcasts into seek bar, time, title and play/pause updates. Context-menu actions set a
 * track as a system sound, share it, show track info or manage its download. Shuffle and repeat
 * modes are persisted in shared preferences and pushed to both the activity's playlist and the
 * service's.
 */
package com.pelrelio.sounds.watercock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity passes itself to PlaylistAdapter three times (as the activity, as the item click
 * listener and as the context menu listener), so row taps arrive in onTrackSelected and long
 * presses in onItemContextMenu, while the playback bar buttons route to onClick.
 */
public class Audio624035 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Cache file name that the cache service is switched to when it connects; if another file was
     * current, that file's map is stored and saved before the switch so its entries are kept.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Playlist file name sent with every load, save and expand request to the playlist manager, so
     * all three operations read and write the same saved playlist.
     */
    private static final String FILENAME = "Audio624035_playlist.json";
    /**
     * 60 * 60 * 1000 * 24 = 86,400,000 ms, one day, which still fits in an int; passed as the
     * maximum age when loading the playlist in onCreate and onRestart.
     */
    private static final int DAY_MILLISECS = 60 * 60 * 1000 * 24;

    /**
     * These three values serve as context-menu group ids, as the sound type held while permission
     * is pending, and as permission request codes; they equal REQUEST_PERMISSION_RINGTONE,
     * _NOTIFICATION and _ALARM, which is how onRequestPermissionsResult maps a result back to a
     * sound type.
     */
    private static final int SOUND_ALARM = 3;
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_RINGTONE = 1;

    /** index of this activity within the activity class list */
    int activityIndex = -1;

    /** AudioCacheService. */
    private AudioCacheService cacheService;
    /**
     * Uri of the last live stream whose statistics came back as the shared empty instance;
     * onPrepareDialog does not fetch statistics again for that same uri. It is saved and restored
     * across recreation, and volatile because it is written from a posted runnable and read from
     * dialog code.
     */
    volatile String lastBadHtml;

    /** the theme helper object */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean initialFlag = true;

    /**
     * Format a description of the track to display in the share dialog.
     */
    private String describeTrack(AudioItem audioItem) {
        // Example with title T, album A, artist R and year Y: "T (A, R, Y)". Without the album: "T
        // (R, Y)". Year only: "T (Y)". None of the three: just "T". A URL item then gets a space
        // and its uri appended. With no title, the uri alone is used, unwrapped. With no title and
        // no uri, or a null item, the result is empty, so callers can fall back.
        String description = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = name;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += (", " + artist);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            description += year;
                        }
                    } else {
                        description += artist;
                        if (hasYear) {
                            description += (", " + year);
                        }
                    }
                    description += ")";
                }
                if (audioItem.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String mediaUri = audioItem.uri;
                if (mediaUri != null && mediaUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // A non-empty description is formatted into the listening_to string, while an empty one is
        // returned as the empty string itself; onContextItemSelected and the share menu test for
        // that empty result to substitute the activity title.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Records the sound type and track as pending before anything else, because the rationale
     * dialog and the permission result arrive later through callbacks that read only these fields.
     */
    private void setSoundWithPermission(int sound, int track) {
        pendingSoundType = sound;
        pendingTrackIndex = track;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission there are two routes: when the system says a rationale should
        // be shown, a confirm dialog explains first and requests only on OK; otherwise the request
        // is made immediately.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirmMessage = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener alertListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                                pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The pending sound type (1, 2 or 3) is the request code, so
                                // onRequestPermissionsResult knows which RingtoneManager type to
                                // apply once the grant arrives.
                                ActivityCompat.requestPermissions(Audio624035.this, permissions,
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                                pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog without a button is treated like Cancel and
                // clears both pending values, so a later settings result cannot act on a stale
                // request.
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                        pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
                    }
                };
                showConfirmDialog(confirmMessage, alertListener, cancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Same request-code convention as the rationale branch: the sound constant itself
                // identifies the request.
                ActivityCompat.requestPermissions(this, permissions, sound);
            }
        } else {
            // Permission already held: the sound is applied at once and the pending pair is
            // cleared right after, since no callback will come to consume it. An unknown sound
            // value does nothing but still clears the pair.
            switch (sound) {
                case SOUND_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_NOTIFICATION:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_ALARM:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = PENDING_SOUND_TYPE_FALSE;
            pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
        }
    }

    private CacheSession cacheSession;
    /**
     * Background pass that reconciles cache entries with the playlist; a new one is created each
     * time the cache service connects and it is cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * True from the cache connection until onStop unbinds; onStart binds the cache service only
     * while this is false, so reconnecting after a stop binds again.
     */
    private boolean cacheBound;

    /**
     * On connect this takes the service instance out of the binder, makes CACHE_FILENAME the
     * service's current cache file, asks AudioCacheLoader to merge this activity's own cache file
     * in, and then starts a CacheSyncTask; the sync must come last because it reads cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            String filename = CACHE_FILENAME;
            if (filename.length() > 0) {
                // With a map already loaded, a switch is needed only when a different file is
                // current: with no current file the name is set directly (passing true), otherwise
                // the outgoing map is stored under its own file name and saved before switching
                // (passing false).
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentCacheFile)) {
                        if (cacheService.currentCacheFile == null || cacheService.currentCacheFile.length() <= 0) {
                            // There is no current cache file
                            cacheService.setCurrentCacheFile(filename, true);
                        } else {
                            // Swap the current cache map with the one being switched out
                            AudioCacheService.putCacheMap(cacheService.currentCacheFile, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentCacheFile);
                            cacheService.setCurrentCacheFile(filename, false);
                        }
                    }
                } else {
                    // No map loaded yet, so there is nothing to save; only the file name is set.
                    cacheService.setCurrentCacheFile(filename, false);
                }
            }

            // The second name is this activity's own cache file. Unless the service has marked it
            // not found or it is already the current file, AudioCacheLoader is started with
            // MERGE_AND_DELETE set so its entries are brought in.
            filename = "Audio624035_cache.dat";
            if (filename.length() > 0) {
                if (!AudioCacheService.isMarkedNotFound(cacheService, filename)
                        && !filename.equals(cacheService.currentCacheFile)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.pelrelio.sounds.watercock.extra.FILENAME", filename);
                    intent.putExtra("com.pelrelio.sounds.watercock.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // The sync task reads the activity's fields directly from its background thread, so
            // the activity reference must be set before execute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio624035.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and session are cleared here; cacheService keeps its last value.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** MetadataLoadTask. */
    MetadataLoadTask metadataTask;

    /** AudioItem whose track info we're getting. */
    AudioItem trackInfoItem;
    /** If true, the next dialog drawn will be the track info. */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is saved in onSaveInstanceState,
     * restored in onCreate and reapplied by onPrepareDialog, and showTrackInfo resets it to 0 so
     * each new dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are what onPrepareDialog places in the track info dialog; setTrackInfo
     * fills them, and they are saved and restored with the instance state so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Layout inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState
     * can find its child views.
     */
    private View trackInfoView;
    /**
     * The refresh menu item, kept only while needsRefresh is true; the spinner is shown by
     * expanding its action view and hidden by collapsing it.
     */
    private MenuItem refreshItem;
    /**
     * True while a spinner has been requested but no refresh menu item exists yet;
     * onCreateOptionsMenu starts the spinner when it finds this set. It is saved with the instance
     * state.
     */
    private boolean refreshProgressing;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable; decides whether onCreate goes through the playlist manager,
     * and whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * the list view
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager, also used to read the first fully visible row for saveListPosition
     * and to scroll back in restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Fills in the track info texts from the item and its stream statistics.
     */
    private void setTrackInfo(AudioItem audioItem, StreamStatistics stats) {
        String shoutcastText;
        // Statistics are used only when non-null and not the shared empty instance, compared by
        // reference; in both other cases the shoutcast text stays empty, so onPrepareDialog hides
        // that section.
        if (stats != null && stats != StreamStatistics.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a title, it goes under the item's title after a blank line:
            // item title A and stream title B give A, two line separators, then B.
            trackInfoTitle = stats.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + stats.getStreamTitle()
                    : audioItem.title;
            // Builds five lines: online or offline (any non-zero status counts as online), current
            // with unique listeners, peak listeners, maximum listeners and bitrate, separated by
            // the system line separator with none after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            stats.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // onPrepareDialog hides the artist, album and year sections that the item has no text for.
        trackInfoArtist = audioItem.artist;
        trackInfoAlbum = audioItem.album;
        trackInfoYear = audioItem.year;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatistics stats) {
        // Clearing the task and item first means the progress dialog's cancel listener does
        // nothing and onSaveInstanceState no longer records a fetch in progress.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // the activity's thread whichever thread the task callback used.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, stats);
                    // The progress dialog is removed before the track info dialog is shown, so
                    // only one of the two is visible at a time.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // a stream whose statistics could not be fetched is not asked again
                    if (stats == StreamStatistics.empty() && isNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and tints it with the icon color, SHUFFLE keeps
     * the current drawable and tints it with the accent color, and any other mode tints with the
     * icon color and returns before the shared tint at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        // The music controls come from an optional view stub, so when the view is absent the icon
        // update is simply skipped.
        if (imageButton == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, updates the icon,
     * stores the mode's name under PLAYLIST_MODE_KEY and shows the toast only when a non-empty
     * message is given (the options menu passes null).
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The activity's list is reshuffled first so that its fresh order is available to copy
            // to the service below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order if it fits the service's playlist
                boolean orderCopied = false;
                // The activity's order is copied only when the service list is empty or has the
                // same size, e.g. 10 items and an order of 10 entries; any other mismatch makes
                // the service list shuffle itself, so its order never refers to indices it does
                // not have.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode parses it back with valueOf. commit
                // writes synchronously, so the value is on disk before the method returns.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon color, ONE_TRACK shows the repeat-one icon in
     * the accent color and ALL_TRACKS shows the plain icon in the accent color; an unknown mode
     * gets the plain icon in the icon color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Keys in the getAppPreferences file. Both modes are stored by enum name and are read back
     * with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * The service gets the mode first, then the activity's playlist, then the icon and the stored
     * name; a toast appears only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getItemPath exists
     * on disk; the sync task uses it to decide whether pinned and downloaded entries still have
     * their files.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose statistics failed; a null uri never
     * counts as new, so no statistics fetch is started for it.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /** One of the dialog numbers */
    private static final int DIALOG_TRACK_INFO = 2;
    /** One of the dialog numbers */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Asks the playlist manager service to load FILENAME with the given maximum age; onCreate
     * passes one day (86,400,000 ms) normally and 0 when track info was showing or being fetched.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.LOAD",
                null, this, Audio624035_PlaylistManager.class);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * the callback function when an item on the list is clicked.
     *
     * @param position the clicked item index.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a tap on a
        // row that is being removed does nothing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * the callback function when the item on the list are long clicked.
     *
     * @param contextMenu the context menu.
     * @param position    the menu item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Only valid indices get a menu. Each entry's group id is the action code and its item id
        // is the track position, which onContextItemSelected reads back: 6 is track info, 1 to 3
        // the sound types and 4 share. An index whose item is null still gets the sound and share
        // entries under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {

            // get audio item at position
            AudioItem audioItem = playlist.getItem(position);

            // set context menu header title
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // add track info
                contextMenu.add(6, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add items for setting ringtone, notification and alarm, if each one is enabled.
            if (ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(SOUND_RINGTONE, position, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(SOUND_NOTIFICATION, position, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(SOUND_ALARM, position, 0, R.string
                        .audio_context_menu_alarm_sound);
            }

            // Add share action if enabled
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the pending sound once permission is granted.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the pending sound and track, then on OK opens the system write-settings page for this
     * package with startActivityForResult; the result comes back to onActivityResult, which
     * resumes through setSoundWithPermission. Cancel, any other button or dismissing the dialog
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int sound, int trackIndex) {
        // Show dialog, and if confirmed, try to get permission.
        pendingSoundType = sound;
        pendingTrackIndex = trackIndex;
        String confirmMessage = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener alertListener = new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this application's own entry in the write-settings screen.
                        intent.setData(Uri.parse("package:com.pelrelio.sounds.watercock"));
                        Audio624035.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                        pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
            }
        };
        showConfirmDialog(confirmMessage, alertListener, cancelListener);
    }

    /**
     * Display a confirmation dialog, using the given message string.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener
            alertListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the separate cancel listener covers dismissal
        // without a button.
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, alertListener)
                .setNegativeButton(android.R.string.cancel, alertListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Points the audio service at the given playlist, keeping the playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist of
        // its own, the comparison and index search are skipped and the new list is handed over
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                // see if the activity's playlist is the same as the service's
                boolean playlistsIdentical = true;
                // Compares the activity's playlist with the service's field by field; any
                // difference, or no activity playlist at all, marks them as not identical. When
                // identical, the index search is skipped.
                if (current != serviceList) {
                    if (current != null) {
                        if (!ObjectUtils.equal(serviceList.name, current.name)
                                || !ObjectUtils.equal(serviceList.id, current.id)
                                || !ObjectUtils.equal(serviceList.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(serviceList.folder, current.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(serviceList.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(serviceList.savedIndex, current.savedIndex)
                                || !ObjectUtils.equal(serviceList.items, current.items)
                                || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                            playlistsIdentical = false;
                        }
                    } else {
                        playlistsIdentical = false;
                    }
                }
                // A differing list that is not the same playlist as the service's is never handed
                // to the service: the method returns without setPlaylist, leaving the service on
                // whatever it was playing.
                if (!playlistsIdentical) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing; otherwise the playing item is searched for in the new list.
                    int serviceListTrackIndex = serviceList.getCurrentIndex();
                    if (serviceListTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceListTrackIndex),
                            audioService.getCurrentItem())) {
                        // find the playing track in the new list, first by item, then by uri
                        serviceListTrackIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.equals(newPlaylist.items.get(index))) {
                                        serviceListTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            // The uri fallback compares without case, so an item whose uri differs
                            // only in letter case still counts as the playing track.
                            if (serviceListTrackIndex == -1) {
                                String mediaUri = serviceItem.uri;
                                if (newPlaylist.items != null && mediaUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (mediaUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            serviceListTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If neither search found the track, the index stays -1, isValidIndex rejects
                    // it, and the new playlist keeps the current index it already had.
                    if (newPlaylist.isValidIndex(serviceListTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceListTrackIndex);
                    }
                }
                // Copies the service's playback state into the new list so the adapter can show
                // it.
                newPlaylist.state = audioService.getState();
            }

            // tell the service about the new playlist
            audioService.setPlaylist(newPlaylist);
            // Resets the service's startPosition to 0, as the other places that hand the service a
            // playlist also do.
            audioService.startPosition = 0;
        }
    }

    /**
     * TextView to say what we're playing.
     */
    private TextView titleView;
    /**
     * SeekBar that shows progress.
     */
    private SeekBar seekBar;
    /**
     * Display of current time in the progression of the song, in text form.
     */
    private TextView currentTimeView;
    /**
     * Display of total time for the currently playing song.
     */
    private TextView totalTimeView;
    /**
     * Flag to indicate that a service binding request was made so an extra one is not started.
     */
    private boolean serviceBindRequested;
    /**
     * Status text to display, to restore from orientation changes
     */
    private String statusText;

    /**
     * Handles the audio service's local broadcasts, but returns at once for every action while the
     * service holds a playlist other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pelrelio.sounds.watercock.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.STATE");
                intent.getIntExtra("com.pelrelio.sounds.watercock.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing (null) or is not a PlaybackState
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Preparing: takes the title from the service, shows the pause button, stops
                    // the blinking time and puts the progress back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows no_track, so the
                    // no-track text stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlaybackUi sets the maximum, the times and the title, and
                    // reposts the one-second progress runnable.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused: shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelrelio.sounds.watercock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent, and the same value
                    // drives both the bar and the formatted time.
                    int position = intent.getIntExtra("com.pelrelio.sounds.watercock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelrelio.sounds.watercock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track, so a stopped player does not
                // show the last track's name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pelrelio.sounds.watercock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelrelio.sounds.watercock.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.pelrelio.sounds.watercock.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelrelio.sounds.watercock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked against the old playlist, before it is replaced. The service counts as
                // matching when it has no playlist or holds the same one; a missing service never
                // matches, which also keeps the direct setPlaylist call below from running on a
                // null service.
                boolean audioServiceMatch = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioServiceMatch = false;
                }

                // Use the repeat and shuffle modes from the old playlist, unless it's missing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both getters read the saved preferences first and fall back to the old playlist
                // only when no preferences object is returned, so the stored modes override
                // whatever the loaded file holds.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio624035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The modes are set on the new playlist before it is synced, so the service
                    // and the icons see the chosen modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // now point the audio service at the new playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // After a load, the list is sent back to the manager with a SAVE request, with
                    // the playlist set as the manager's current one.
                    savePlaylistToService();

                    // Set up audio service with new playlist, if the
                    // currently playing list is the one we just loaded.
                    if (audioServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the playback bar against the newly installed playlist, since
                    // isCurrentPlaylistPlaying now compares a different object.
                    refreshPlaybackUi();

                    // if service is paused and we loaded a new playlist...
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service playing this list gets the blinking time again after
                        // the reload.
                        startBlinker();
                    }
                }

            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as a load, except that no SAVE is sent here (the expand
                // request already asked the manager to save afterwards) and the spinner is
                // stopped.
                boolean audioServiceMatch = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioServiceMatch = false;
                }

                // Use the repeat and shuffle modes from the old playlist, unless it's missing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio624035_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // now point the audio service at the new playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // Set up audio service with new playlist, if the
                    // currently playing list is the one we just loaded.
                    if (audioServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString
                        = intent.getStringExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sound type and track index waiting for a permission or settings result; -1 in both means
     * nothing is pending, and onActivityResult retries only when both are set.
     */
    private int pendingSoundType = PENDING_SOUND_TYPE_FALSE;
    private int pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
    /**
     * The type of player/audio service being used to play media
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Walks the playlist on a background thread and corrects cache entries: a pinned entry whose
     * file has gone is unpinned, a downloaded but unpinned entry is pinned or reset, queued items
     * may start downloading, and the track the service is playing gets PLAYING, STREAMING or
     * PAUSED while others lose those states. The result says whether anything changed, so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's playlist
         * and services through it.
         */
        Audio624035 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Both mounted and mounted read-only count as storage being present; otherwise
                // every cached file is treated as missing.
                boolean external = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once for the whole pass; when false, queued items are left queued.
                boolean autoDownload = AutoDownloadPolicy.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // A current item exists only when the activity's list is the service's list;
                    // otherwise items are compared against AudioItem.empty().
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = playlistIsCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = false;
                            // An item matches the playing track when their normalized uris are
                            // equal ignoring case; a null uri on either side means no match.
                            if (audioServiceItem != null && item.uri != null &&
                                    audioServiceItem.uri != null) {
                                itemIsCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(audioServiceItem.uri));
                            }
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                // found file in cache
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A pinned entry is unpinned when its file is missing or storage
                                // is unavailable. A downloaded entry that is not pinned is pinned
                                // if its file exists, otherwise its status is reset to NONE; both
                                // changes count as an update.
                                if (cacheItem.pinned) {
                                    // pinned - ensure the file is still there
                                    if (!(external && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded but not pinned
                                    if (external && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.status;
                                // A QUEUED item starts downloading only when the policy allows it,
                                // the item is downloadable and it is not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Starting new downloads is allowed only for tracks that
                                    // aren't live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !itemIsCurrent)) {
                                    // An item left in PLAYING or STREAMING that is not the
                                    // service's current track of the current list is set to
                                    // STOPPED, so only one row shows as active.
                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other service state leaves its
                            // status untouched and moves on.
                            if (playlistIsCurrent && itemIsCurrent) {
                                CacheItem.CacheState targetStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        targetStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUri, targetStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // no audio service
                    int numTracks = activity.playlist.size();
                    // Without the audio service only pinning is reconciled, with the same rules as
                    // above; play states and downloads are not touched.
                    updated = false;
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (external && activity.isCachedFile(cacheItem.fileName)) {
                                        // still pinned, still there
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (external && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Nothing is redrawn for a cancelled task or when nothing changed, and the recycler
            // view must still exist.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Initial colors until applyToolbarColors sets them from the toolbar theme or from the
     * swatch's text color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Flag to tell whether we are in the midst of a configuration change,
     * or just pausing to put something else on top.
     */
    private boolean configChanging;

    /**
     * the ServiceConnection to bind to the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceReference yields the AudioService; the bound flag is set right
            // away so playTrackAt does not bind a second time.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The playback bar is refreshed first, so it reflects the service before the playlist
            // reconciliation below.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one object and its current index, and the adapter is pointed at it
                    // too.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Same playlist - use the service's copy
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist - needs one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launching intent is played once the service is up.
                // refreshPlaylistView can consume the same request; both reset autoPlayTrack and
                // autoPlayPending, so whichever sees both the playlist and the service first uses
                // it, and only refreshPlaylistView checks whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * flag to mean that running the service should start playback if possible
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Current playlist
     */
    private Playlist playlist;
    /**
     * AudioService
     */
    private AudioService audioService;
    /**
     * AudioServiceReceiver. This receives broadcasts from the audioService
     * so we can update the UI when it changes.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it, so it must be set before either runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * If true, there is a bound player Service.
     */
    private boolean serviceBound;

    /**
     * Flag to hold the blink state of the current time display
     */
    private boolean blinkVisible = false;
    /**
     * BlinkTimer to flash the current time display
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Each run flips the current time's visibility, so successive runs alternate
                    // between showing and hiding it; resetTimeBlink stops the timer and forces the
                    // view visible.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Created with the activity on its thread, so runnables posted from task callbacks do their
     * dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * The device's current rotation.
     */
    private int rotation = -1;
    /**
     * Feature flags for the context menu and the share action; each menu entry and each handler
     * checks its own flag.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown permanently in the toolbar with its icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int p = audioService.getCurrentPosition();
                // A position of -1 means unknown: the bar is given -1, which SeekBar clamps to its
                // minimum, and the time shows 0:00.
                if (p != -1) {
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                } else {
                    seekBar.setProgress(p);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself every 1000 ms only while the service is playing, so the loop ends
                // on pause or stop until refreshPlaybackUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Scrolls the list back to the saved position.
     */
    private void restoreListPosition() {
        // Reads the index stored by saveListPosition in this activity's private preferences, 0 if
        // it was never saved.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), together
     * with the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file holding the shuffle and repeat mode names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pelrelio.sounds.watercock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, and loadSavedShuffleMode returns null only when no
     * preferences object exists; then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then returns progress and time to
     * zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android M); before that no runtime grant is
     * needed to write settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only a reported PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // NONE means it definitely is NOT a phone
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Posts the task once after the blinker's interval; the running flag stops a second post while
     * it is already scheduled.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * With a menu item the spinner starts now and refreshProgressing stays false; without one the
     * request is only remembered.
     */
    private void startRefreshSpinner() {
        // without a menu item yet, start the spinner once the menu is created
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        refreshProgressing = startWhenReady;
    }

    /**
     * Also clears refreshProgressing, so a later onCreateOptionsMenu does not start the spinner
     * again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressing = false;
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether that playlist is
     * playing, paused or stopped; false without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up every time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it holds another list, the bar shows idle values
            // (disabled seek bar, 0:00 times, no_track title, play button) and the list is
            // redrawn.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // no service connected/playback
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // Duration and position are read only after the service reports the track prepared;
            // before that the bar sits at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown yet or it reads no_track, so an
                // error message or the blank set by a stopped broadcast stays.
                if (titleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                progress = audioService.getDuration();
                if (progress != -1) {
                    setTotalTimeText(TimeFormatter.format(progress));
                } else {
                    setTotalTimeText("0:00");
                }

                // Restarts the one-second progress updates while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Reinstalled on each refresh. Only user drags seek, and only within the current
            // playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play or pause button according to the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the text for saving and restoring state even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time views are looked up lazily because the music controls come from a view stub.
     */
    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, its text replaced for
            // each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes RingtoneManager types, not the SOUND_ constants; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order for mounted storage, a playlist, an item at the index, a non-live-stream
     * track, and telephony for ringtones; each failure shows a long toast and stops. On success
     * the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream can't be used as a sound
                    if (item.type.isLiveStream()) {
                        String message
                                = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone makes no sense when there is no telephony service.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                .LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelrelio.sounds.watercock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelrelio.sounds.watercock.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing until the time view has been found, since there is nothing to make visible.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the pause button while the current playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible = false;
        // The pause button is shown only while playing and the service holds this playlist; a
        // service playing another list leaves the play button visible.
        if (playing && isCurrentPlaylistPlaying()) {
            pauseVisible = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means no color was given: the accent then comes from the toolbar theme's text color,
        // or keeps its previous value when the theme attribute is missing.
        if (color == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, themeResId));
            }
        } else {
            accentColor = color;
        }

        // The icon color starts equal to the accent and is replaced only when a toolbar theme
        // exists.
        iconColor = accentColor;

        // Play, pause, previous, next, the title and both times take the accent color; the shuffle
        // and repeat indicators take the icon color.
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeAttributes.getIconColor(ThemeAttributes.wrapTheme(this, themeResId),
                    accentColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Apply the accent tint to the previous and next.
        ImageView icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the icon tint to the playlist indicators.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the playback bar's color unchanged; the text color, including
        // -1, is always passed on to applyToolbarColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playbarLayout
                    = findViewById(R.id.music_controls);
            if (playbarLayout != null) {
                playbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The intent carries only the file name, so the playlist itself is handed over by setting it
     * as the manager's current playlist first.
     */
    private void savePlaylistToService() {
        Intent savePlaylistIntent
                = new Intent("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.SAVE", null,
                this, Audio624035_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", FILENAME);
        Audio624035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The icons follow getShuffleMode and getRepeatMode, so they show the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Expand the playlist from the resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio624035_PlaylistManager.class);
        // Create the initial playlist the expander will use
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Seeds the manager with a playlist built from the path and modes only, with no tracks
        // added here; the track data goes to the manager as resource array ids.
        playlistBuilder.path = "Audio624035/playlist_0";

        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Audio624035_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624035_track_files);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624035_track_titles);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624035_track_descriptions);
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624035_track_types);

        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver sends no SAVE.
        intent.putExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the request is sent; the EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop stops it.
        startRefreshSpinner();
    }

    /**
     * Use the current playlist to populate the RecyclerView adapter.
     */
    private void refreshPlaylistView() {
        // Without a recycler view there is nothing to show, and the autoplay below is also left
        // for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // Tell the adapter to use the new playlist
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its three listeners; later calls
            // only give it the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter has the new data.
        restoreListPosition();

        // Now that the playlist is here, maybe do the auto play if deferred last time
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; a playing
                // service, or one paused on this list, is left alone, but the request is cleared
                // either way. Tracks are given by index: AutoPlayTrack or 0 for the pending flag.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistIsCurrent) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistIsCurrent) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the current index, reads the item from the adapter, and, if there is one and a service
     * exists, hands the service the playlist and starts its play action with TRACK_INDEX. Without
     * an adapter item or a service nothing plays, though the index is still set.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Service needs to be reset for the new playlist
            audioService.setPlaylist(playlist);
            // Resets the start position and turns off auto-resume before the play request, so the
            // chosen track starts from the beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.pelrelio.sounds.watercock.extra.TRACK_INDEX", index);

            // Start playing
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * @return Event name for analytics
     */
    private static String getEventName() {
        // Returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onItemContextMenu; -1 means the item did not
        // come from that menu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action: 6 track info, 1 to 3 sound types, 4 share, 11 to 19
        // playback and cache actions.
        int group = item.getGroupId();

        // Track Info... context menu item
        if (group == 6) {
            // Only the item is recorded and the progress dialog shown; onPrepareDialog starts the
            // matching fetch.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // Each sound type first needs the system write-settings permission; with it,
        // setSoundWithPermission then handles storage permission, otherwise the settings request
        // runs first and resumes later.
        switch (group) {
            case SOUND_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(SOUND_RINGTONE, index);
                }
                break;
            case SOUND_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(SOUND_NOTIFICATION, index);
                }
                break;
            case SOUND_ALARM:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_ALARM, index);
                } else {
                    requestWriteSettingsPermission(SOUND_ALARM, index);
                }
                break;
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String shareSubject = describeTrack(audioItem);
                        // An empty description, from an item with neither title nor uri, falls
                        // back to listening to the activity's title.
                        if (shareSubject.length() == 0) {
                            shareSubject = getString(R.string.listening_to,
                                    ActivityNames.getTitle(this, activityIndex));
                        }

                        // Build Intent to launch share application.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                .LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Download and play: builds a PendingIntent for the service's play action carrying the
            // track, the playlist id, the manager's action prefix, the title and a pending load
            // intent, then asks the cache to download with it; without a bound cache service the
            // same goes through a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Starting new downloads is allowed only for tracks that aren't live streams
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from UniqueIds keep this PendingIntent and the
                        // load PendingIntent below from matching each other or earlier ones.
                        int requestCode = UniqueIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelrelio.sounds.watercock.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pelrelio.sounds.watercock.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio624035_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelrelio.sounds.watercock.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio624035_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelrelio.sounds.watercock.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same downloadable, non-live-stream check, with no play intent
            // attached and AUTOPLAY false on the intent route.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Starting new downloads is allowed only for tracks that aren't live streams
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pelrelio.sounds.watercock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.pelrelio.sounds.watercock.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel download: needs a bound cache service, and only entries whose status is
            // QUEUED or DOWNLOADING get a CANCEL intent to FileDownloader.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        // Only queued or running downloads can be cancelled
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheState.QUEUED
                                    || status == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.pelrelio.sounds.watercock.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI", uri);
                                // The cancel carries the current time and the cache service's
                                // current file name along with the uri.
                                cancelIntent.putExtra("com.pelrelio.sounds.watercock.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.pelrelio.sounds.watercock.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentCacheFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups simply play the track at this index.
            case 14:
            case 15: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only to the current track of the playlist the service holds; any other
            // row does nothing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Stop has the same guard as pause.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restart from the beginning: for the service's current track the player seeks to 0 as
            // well. In either case the cached progress for the item is set to 0 when the cache
            // service is bound, and the list is redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete the cached copy: directly through a bound cache service, otherwise through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.pelrelio.sounds.watercock.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelrelio.sounds.watercock.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to the superclass; every handled group returns true
            // below, even when its guard did nothing.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // we always play/pause the media for a playlist, never the individual track
        int itemId = view.getId();
        // Play hands the activity's playlist to the service first and plays its current index, or
        // 0 when there is no playlist.
        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pelrelio.sounds.watercock.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            // If the service holds this list it moves to the previous track; otherwise only the
            // activity's own selection moves back and the list is redrawn, with a toast when there
            // is no playlist.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the mode getShuffleMode reports, so the
            // saved preference decides the direction.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content ad layout that onCreate uses.
        AdManager.loadBanner(this, findViewById(
                R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata task with interruption and drops the references to the
        // pending item and the service.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Equal to SOUND_RINGTONE, SOUND_NOTIFICATION and SOUND_ALARM, which setSoundWithPermission
     * uses as request codes.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * -1 marks that no sound type or track is pending.
     */
    private static final int PENDING_SOUND_TYPE_FALSE = -1;
    private static final int PENDING_TRACKINDEX_FALSE = -1;

    /**
     * the listener called when the result of permission request is obtained.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant calls setTrackAsSound with the pending track; a denial or an empty result array
        // does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including requests passed to the
        // superclass.
        pendingSoundType = PENDING_SOUND_TYPE_FALSE;
        pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // Track info dialog: its layout is inflated here and kept in trackInfoView, while
            // filling happens in onPrepareDialog, which runs each time the managed dialog is
            // shown.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // An indeterminate progress dialog shown while track info is fetched.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task and removes the dialog; with no task
                // running, the cancel itself just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown permanently in the toolbar with its icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item exists.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressing) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Builds the share text from the best source available and always starts an
            // ACTION_SEND chooser with plain text.
            case R.id.share: {
                String shareSubject = "";
                // While the service has a prepared track, its now-playing text is used unless it
                // reads no_track, and a URL item's uri is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String subject = audioService.getNowPlayingText();
                    if (subject != null && subject.length() > 0
                            && !subject.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, subject);
                    }
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null && audioServiceItem.isUrl()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioServiceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the activity's current track is described through describeTrack.
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to listening to the activity title when neither source produced text.
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityIndex));
                }

                // Build Intent to launch share application.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass is also offered them after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Stop goes to the service's stop action when a service exists and is reported handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives leaving the screen.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Only shown while showingTrackInfo is set and the layout exists. Each of the artist,
        // album, year, shoutcast and description sections shows its heading, divider and text only
        // when its text is non-empty; otherwise all three are set to GONE.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new description text
                            // has been applied to the view, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_PROGRESS) {
            // Starts the fetch for the recorded item: live streams get statistics, assets are read
            // through an asset file descriptor, and everything else goes through RemoteInfoTask.
            // Each path stores its task in metadataTask so the dialog's cancel and onDestroy can
            // stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Statistics are fetched only when this stream's uri is not the one that
                    // failed last time.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new LiveStreamInfoTask.Callback() {
                            @Override
                            public void onStatisticsLoaded(StreamStatistics statistics) {
                                showTrackInfo(item, statistics);
                            }
                        });
                        metadataTask = liveTask;
                        liveTask.execute(item.uri);
                        return;
                    }
                    // A stream that failed before gets the dialog at once, with the empty
                    // statistics.
                    showTrackInfo(item, StreamStatistics.empty());
                    return;
                }
                trackInfoItem = item;
                // Album, artist and year found in the metadata overwrite the item's own values;
                // absent keys keep the existing values.
                MetadataCallback cb = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(Bundle metaBundle, String metadataText) {
                        // The dialog is filled from the item and the metadata found, with null
                        // statistics.
                        item.album = metaBundle.getString("album", item.album);
                        item.artist = metaBundle.getString("artist", item.artist);
                        item.year = metaBundle.getString("year", item.year);
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    LocalAssetInfoTask assetTask = new LocalAssetInfoTask(cb);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the folder, a slash and the uri when the playlist has
                        // a non-empty folder, e.g. folder sounds and uri a.mp3 give sounds/a.mp3;
                        // otherwise the uri alone.
                        String filePath = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(filePath));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and removes the
                        // progress dialog, so no track info appears.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                metadataTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no recorded item, e.g. after state was lost, the progress dialog is removed at
            // once.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Prepare the Options menu just before it appears
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle entry that matches the current mode: any mode other than SEQUENTIAL
        // ticks the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int sequentialItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    sequentialItemId = R.id.shuffle_mode_on;
                }
                item = shuffleSubmenu.findItem(sequentialItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;

                // ONE_TRACK and ALL_TRACKS map to their entries; every other mode ticks the off
                // entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubmenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        final PlaylistStatus status;
        // Only expandable playlists are refreshed: an EXPANDED status triggers a fresh expansion,
        // SAVED a load with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();

            status = Audio624035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch still in progress is saved as its item, so onCreate can see that track info was
        // being retrieved.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its ScrollView is found;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog texts are saved even when no dialog is open, so a restored dialog shows the
        // same content without a new fetch.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and the title text let onCreate rebuild the menu state and the title
        // label.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the AudioService only once; serviceBindRequested blocks a second request while the
        // first one is still waiting for its connection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.pelrelio.sounds.watercock.audio.action.START",
                    null, this,
                    AudioService.class);
            bindIntent.putExtra("com.pelrelio.sounds.watercock.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not bound, since onStop always unbinds it.
        if (!cacheBound) {
            bindService(new Intent("com.pelrelio.sounds.watercock.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for the five service broadcasts; it is created and registered
        // only when none is registered yet.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelrelio.sounds.watercock.broadcast.STATE_CHANGED");
            filter.addAction("com.pelrelio.sounds.watercock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelrelio.sounds.watercock.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelrelio.sounds.watercock.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelrelio.sounds.watercock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelrelio.sounds.watercock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before either service has connected, so after a fresh bind this first shows idle
        // values until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio624035_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        // The running sync task is cancelled so it stops partway through the playlist.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are cleared so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624035_activity_title);

        // Inflate the music controls, if the stub is present.
        ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // With the inflated id set to View.NO_ID, the inflated layout keeps its own id.
            // onToolbarSwatchReady looks it up as R.id.music_controls, a LinearLayout.
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null) {
                // Inflate failed
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
        // control buttons are only given this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager so we get a vertical list of items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's position in the activity class array by matching the package name, a
        // dot and each entry against the class name; it stays -1 when no entry matches. The share
        // fallback title is looked up with this index.
        if (activityIndex == -1) {
            String[] activityClassNames
                    = getResources().getStringArray(R.array.activity_000_classes);

            String clName = getClass().getName();
            String pName = getPackageName() + ".";
            int actIndex = -1;
            int count = activityClassNames.length;
            for (int i = 0; i < count; i++) {
                String name = pName + activityClassNames[i];
                if (clName.equals(name)) {
                    // Match
                    actIndex = i;
                    break;
                }
            }
            activityIndex = actIndex;
        }

        // Restore data
        boolean gettingInfo = false;
        // Restores the dialog, fetch and title state written by onSaveInstanceState; a saved fetch
        // item marks that track info was being retrieved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressing =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set an index for the track to autoplay once the service is up and playlist is loaded
        Intent intent = getIntent();
        // The autoplay index comes from the intent, and the pending flag always starts false.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If a load or expand is running try to reconnect, otherwise initiate one.
        if (Audio624035_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            // If the manager is already loading or expanding, e.g. after rotation, no new request
            // is made and the result arrives by broadcast; on a fresh start the flags come from
            // isExpandable, while on recreation they were already restored.
            if (Audio624035_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Otherwise an expandable playlist is loaded through the manager, with a maximum age
            // of 0 when track info was showing or being fetched and one day otherwise.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needsRefresh = true;
                // Start loading the playlist
                loadPlaylist(!showingTrackInfo && !gettingInfo ? DAY_MILLISECS : 0);
            } else {

                // A non-expandable playlist is built directly from the four resource arrays and
                // shown without any round trip to the manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.path = "Audio624035/playlist_0";

                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
                // _files, _titles, and _descriptions must have same number of elements
                Resources res = getResources();
                String track_files[] = res.getStringArray(R.array.Audio624035_track_files);
                String track_titles[] = res.getStringArray(R.array.Audio624035_track_titles);
                String track_descriptions[] =
                        res.getStringArray(R.array.Audio624035_track_descriptions);
                String track_types[] =
                        res.getStringArray(R.array.Audio624035_track_types);

                playlistBuilder.addTracks(track_files, track_titles, track_descriptions, track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(
                R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may later replace them.
        applyToolbarColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the write-settings request is handled here. If granted, the pending sound resumes
        // through setSoundWithPermission, which still checks storage permission; if not, the
        // pending pair is cleared. The superclass always sees the result as well.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // The user took an action on the system settings page.
            // Do we have permission now?
            if (canWriteSettings()) {
                if (pendingSoundType != PENDING_SOUND_TYPE_FALSE && pendingTrackIndex != PENDING_TRACKINDEX_FALSE) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = PENDING_SOUND_TYPE_FALSE;
                pendingTrackIndex = PENDING_TRACKINDEX_FALSE;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return true if the activity should show the parent in the Action Bar as reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper matches the material theme.
        return themeHelper.matchesTheme(this, "material");
    }

    /**
     * @return true if this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
