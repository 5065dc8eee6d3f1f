/*
 * Tests the playlist jobs of Audio624035_PlaylistManager: loading the saved JSON file, expanding
 * the list when no fresh file exists, saving, refreshing and cancelling. The jobs are mostly
 * started by the activity itself. Each manager broadcast is recorded as its short name plus an
 * optional status, so a test can assert the exact order of jobs. Helpers read and write the
 * playlist file in the app's files directory directly, to check what was saved or to plant a
 * fresh, stale or broken one before launch. The cancel test builds its own manager and pauses its
 * worker looper so that three jobs queue before any runs.
 */
package com.pelrelio.sounds.watercock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs as the app runs them: the activity and Audio624035_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * The file name in the app's files directory; the manager's load intent is built with it and
     * savedFile reads it back.
     */
    private static final String FILE = "Audio624035_playlist.json";
    /**
     * Action and broadcast names are this prefix followed by "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Audio624035_PlaylistManager.getActionPrefix();
    private Host host;
    /** The manager's broadcasts, as "PLAYLIST_NOT_LOADED:NOT_FOUND" and the like. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.pelrelio.sounds.watercock.PlaylistManager.extra.STATUS");
            // Cutting the prefix plus the 10 characters of "broadcast." leaves the bare name, e.g.
            // PLAYLIST_SAVED; a STATUS extra is appended after a colon.
            events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        host = Host.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // As with any intent filter, broadcasts carrying CATEGORY_DEFAULT only match if the filter
        // lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.close();
    }

    private static RecyclerView recycler(Audio624035 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static TextView title(Audio624035 activity, int row) {
        return (TextView) recycler(activity).getChildAt(row).findViewById(R.id.item_title);
    }

    private static boolean bold(Audio624035 activity, int row) {
        Typeface typeface = title(activity, row).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** The rows shown, as "title|description". */
    private static List<String> rows(Audio624035 activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView description = (TextView) recycler.getChildAt(i).findViewById(R.id.item_description);
            // Laid-out rows only, in view order.
            rows.add(title(activity, i).getText() + "|" + description.getText());
        }
        return rows;
    }

    private static Menu menu(Audio624035 activity) {
        // The refresh item lives on the toolbar's menu; findItem returns null when that item is
        // not in the menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private JSONObject savedFile() throws Exception {
        try (Scanner scanner = new Scanner(new File(host.app.getFilesDir(), FILE), "UTF-8")) {
            // The \A delimiter makes the whole file one token; an empty file throws instead of
            // giving an empty object.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    private void writeFile(String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A saved playlist of two tracks that are not in the arrays; the second is current. */
    private JSONObject savedList() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio624035/playlist_0";
        builder.addTracks(new String[]{"x.wav", "y.wav"}, new String[]{"Saved X", "Saved Y"},
                new String[]{"dx", "dy"}, new String[]{"file", "file"});
        Playlist playlist = builder.build();
        // Index 1 and the order [1, 0] differ from a fresh list's, so a load that keeps them can
        // be told apart from an expand.
        playlist.setCurrentIndex(1);
        playlist.shuffleOrder = Arrays.asList(1, 0);
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        // Returns the parsed file so a test can alter a field and write it back.
        return savedFile();
    }

    /**
     * The rows expected whenever the list is built from the arrays.
     */
    private static final List<String> ARRAY_ROWS = Arrays.asList(
            "Watercock Call|The booming call of the watercock",
            "Marsh Morning|Birds waking over the marsh",
            "Reed Splash|A splash in the reeds");

    @Test
    public void offlineLaunchBuildsTheListFromTheArrays() {
        Host.offline();
        Audio624035 activity = host.launch();
        assertEquals("Watercock Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ARRAY_ROWS, rows(activity));
        // Offline, the manager is never started, so it broadcasts nothing and no refresh item
        // exists.
        assertTrue(events.isEmpty());
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void firstOnlineLaunchExpandsAndSavesTheList() throws Exception {
        Audio624035 activity = host.launch();
        // No file yet: the load reports NOT_FOUND, then the expand and the save follow in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ARRAY_ROWS, rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio624035_PlaylistManager.readStatus(activity));
        JSONObject saved = savedFile();
        assertEquals("Audio624035/playlist_0", saved.getString("id"));
        assertEquals("Reed Splash", saved.getJSONArray("items").getJSONObject(2).getString("title"));
        // The refresh spinner is collapsed once the jobs have finished.
        assertFalse(MenuItemCompat.isActionViewExpanded(menu(activity).findItem(R.id.refresh)));
    }

    @Test
    public void freshSavedListLoadsWithItsIndexAndOrder() throws Exception {
        savedList();
        Audio624035 activity = host.launch();
        // Only the first event is checked; the assertions below show that index and order came
        // from the file.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertEquals(Arrays.asList("Saved X|dx", "Saved Y|dy"), rows(activity));
        Playlist shown = Audio624035_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, shown.getCurrentIndex());
        assertEquals(Arrays.asList(1, 0), shown.shuffleOrder);
        // the current track stands out
        assertTrue(bold(activity, 1));
        assertFalse(bold(activity, 0));
    }

    @Test
    public void staleSavedListIsExpandedAgain() throws Exception {
        JSONObject saved = savedList();
        // A timestamp 25 hours old makes the file stale, so it is expanded again.
        saved.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        writeFile(saved.toString());
        Audio624035 activity = host.launch();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", events.get(0));
        assertEquals(ARRAY_ROWS, rows(activity));
        // The expand rewrote the file with the three array tracks in place of the two saved ones.
        assertEquals(3, savedFile().getJSONArray("items").length());
    }

    @Test
    public void fileThatIsNoPlaylistIsExpandedAgain() throws Exception {
        writeFile("not a playlist");
        Audio624035 activity = host.launch();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", events.get(0));
        assertEquals(ARRAY_ROWS, rows(activity));
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerRuns() {
        Audio624035 activity = host.launch();
        events.clear();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // The refresh action runs at once, so its spinner is expanded before settle runs the jobs.
        assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void stopSavesTheTappedTrackAndRestartReloads() throws Exception {
        Audio624035 activity = host.launch();
        recycler(activity).getChildAt(2).performClick();
        host.settle();
        events.clear();
        // Stopping the activity saves the tapped index; restarting loads that file and saves
        // again, as the event list shows.
        host.controller.pause().stop();
        host.settle();
        assertEquals(2, savedFile().getInt("currentIndex"));
        host.controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertTrue(bold(activity, 2));
    }

    @Test
    public void cancelStopsALoadAndAQueuedExpand() throws Exception {
        savedList();
        Playlist.Builder seed = new Playlist.Builder(host.app);
        seed.path = "Audio624035/playlist_0";
        // A current playlist with the same path as the saved file is set before the manager
        // starts.
        Audio624035_PlaylistManager.setCurrentPlaylist(seed.build());
        // Built directly rather than through Host, so the test decides when its worker runs.
        Audio624035_PlaylistManager manager = Robolectric.buildService(Audio624035_PlaylistManager.class).create().get();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
        // With the worker paused, the load, the expand and the cancel all queue before any of them
        // runs.
        worker.pause();
        manager.onStartCommand(Audio624035_PlaylistManager.createLoadIntent(host.app, FILE), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio624035_PlaylistManager.class), 0, 2);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio624035_PlaylistManager.class), 0, 3);
        worker.idle();
        // The broadcasts go through LocalBroadcastManager, which delivers on the main looper, so
        // it has to run before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        manager.onDestroy();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio624035_PlaylistManager.readStatus(manager));
        // Both queued jobs report cancellation, and the status left behind is that of the later
        // one.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
    }
}
