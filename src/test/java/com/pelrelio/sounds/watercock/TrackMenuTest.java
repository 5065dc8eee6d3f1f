/*
 * Drives the track context menu of Audio624035 under Robolectric. Each test starts a Host offline
 * with storage granted and mounted, launches the activity, long-presses the first row and clicks a
 * menu item by its title. Track info is checked through the dialog the activity shows, with a
 * local HttpServer serving a live stream's statistics page. Setting a sound is checked through the
 * MediaStore row behind the default sound and through the SetRingtoneService broadcasts gathered
 * in results. hand swaps in other tracks the way a finished playlist load does, and until waits on
 * background work by settling the host in a loop.
 */
package com.pelrelio.sounds.watercock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track context menu of Audio624035: track info, ringtone, notification and alarm sounds,
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The action broadcast after a sound has been set; launch registers for it together with the
     * matching ERROR action.
     */
    private static final String SET = "com.pelrelio.sounds.watercock.SetRingtoneService.RINGTONE_SET";
    private Host host;
    private Audio624035 a;
    /**
     * Only serve creates it, so it stays null in tests that never call serve, and tearDown stops
     * it only when one exists.
     */
    private HttpServer server;
    /**
     * The actions of the received broadcasts, in order of arrival. Tests compare it with expected
     * lists and clear it between passes.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = Host.start();
        Host.offline();
        // Storage permission and a mounted state are the starting point for every test; the
        // refusal tests take them away explicitly.
        shadowOf(host.app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) returns without waiting for exchanges still in progress.
            server.stop(0);
        }
        host.close();
    }

    @Test
    public void contextMenuListsTheTrackActions() {
        launch();
        AlertDialog menu = longPress();
        // The menu is titled with the first row's track title.
        assertEquals("Watercock Call", shadowOf(menu).getTitle());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), items(menu));
        menu.dismiss();
        // Without a phone radio, the ringtone item is left out when the menu is built again.
        phone(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(items(longPress()).contains("Set as ringtone"));
    }

    @Test
    public void trackInfoOfAnAssetAndOfAUrl() {
        launch();
        pick("Track info");
        // The progress dialog appears first, while the metadata task runs in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The kind of task follows the track type: an asset, a url and a stream each get their own
        // task, as the cases below show.
        assertTrue(a.metadataTask instanceof LocalAssetInfoTask);
        // A null statistics argument means the statistics view must be hidden.
        assertInfo("Watercock Call", "The booming call of the watercock", null);

        // a url whose metadata can't be read still gets its dialog
        String url = "http://127.0.0.1:9/heron.mp3";
        // Robolectric's metadata retriever throws for this data source, so the remote task has to
        // fall back to the playlist's title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        hand("url", url, null);
        pick("Track info");
        assertTrue(a.metadataTask instanceof RemoteInfoTask);
        assertInfo("Heron Song", "A heron by the water", null);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatistics() throws IOException {
        // A one-element array lets the anonymous handler read a flag the test changes later.
        final boolean[] failing = {false};
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A comma-separated statistics line. Traced against the expected text: 12
                // listeners, peak 40, maximum 100, 9 unique, bitrate 128, and the 1 appears only
                // as "Online". Everything after the sixth comma, commas included, is the current
                // song.
                byte[] body = "<html><body>12,1,40,100,9,128,Dawn chorus, live</body></html>".getBytes("UTF-8");
                // In failing mode the server answers 500 with no body, which a length of -1
                // declares.
                exchange.sendResponseHeaders(failing[0] ? 500 : 200, failing[0] ? -1 : body.length);
                if (!failing[0]) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        launch();
        hand("stream", stream(), null);
        pick("Track info");
        assertTrue(a.metadataTask instanceof LiveStreamInfoTask);
        String n = System.lineSeparator();
        // The stream's current song is appended below the track title after a blank line.
        assertInfo("Heron Song" + n + n + "Dawn chorus, live", "A heron by the water",
                "Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                        + "Maximum listeners: 100" + n + "Bitrate: 128 kbps");

        failing[0] = true;
        // After a failed statistics request, the dialog falls back to the playlist title and hides
        // the statistics.
        pick("Track info");
        assertInfo("Heron Song", "A heron by the water", null);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        final CountDownLatch reached = new CountDownLatch(1);
        // reached tells the test that the request is in flight; release holds the handler open, so
        // the cancel happens in the middle of the request.
        final CountDownLatch release = new CountDownLatch(1);
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reached.countDown();
                try {
                    // The 10-second cap frees the server thread even if the test fails before it
                    // releases the latch.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        launch();
        hand("stream", stream(), null);
        pick("Track info");
        // Kept in a local because the activity clears metadataTask once the task has ended.
        final AsyncTask<?, ?, ?> task = a.metadataTask;
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().cancel();
        // Released only after the cancel, so the background call can return and the task can reach
        // FINISHED.
        release.countDown();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // The cancelled task's main-thread work runs here, after its background part has ended.
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(a.metadataTask);
        assertFalse(a.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        launch();
        String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Each pass runs one of the three actions and checks its own sound type, folder and
        // MediaStore flag, which share an index across the four arrays.
        for (int i = 0; i < 3; i++) {
            pick(labels[i]);
            host.settle();
            // the default of its type is the MediaStore row of the sound copied into its folder
            Cursor row = a.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(a, types[i]),
                    new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
            // Only the prefix is fixed, so the copy's name may carry more after watercock_call.
            assertTrue(file.getName().startsWith("watercock_call"));
            assertEquals(8044, file.length());
            assertEquals(1, row.getInt(1));
            row.close();
            // Each action yields exactly one SET broadcast. Clearing the list limits the next
            // pass's check to its own broadcast.
            assertEquals(Arrays.asList(SET), results);
            results.clear();
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToTheSettingsPage() {
        // MODE_ERRORED makes the write-settings check fail, so the activity explains first instead
        // of setting the sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        pick("Set as notification sound");
        assertEquals("Permission to change system settings is needed to set the sound.", message());
        confirm();
        // Confirming opens the system write-settings page for this package with
        // startActivityForResult.
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:com.pelrelio.sounds.watercock", page.intent.getDataString());
        // Allowed before the result comes back, so the activity's check on return passes and the
        // set goes ahead.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(Arrays.asList(SET), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStorageThePermissionRequestGoesOnOnlyWhenGranted() {
        shadowOf(host.app).denyPermissions(STORAGE);
        launch();
        pick("Set as alarm sound");
        // With no rationale to show, the storage request goes straight to the system, with request
        // code 3.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denial ends the action without any broadcast.
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(results.isEmpty());

        // With the rationale flag set, the activity explains first, and the request follows only
        // after confirm.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick("Set as alarm sound");
        assertEquals("Storage access is needed to save the sound.", message());
        confirm();
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granted before answering, so any check the activity makes after the result also passes.
        shadowOf(host.app).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(SET), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedSounds() {
        launch();
        phone(TelephonyManager.PHONE_TYPE_NONE);
        // A non-phone's menu has no ringtone item, so the item goes straight to
        // onContextItemSelected. The toast shows that group id 1 reaches the ringtone action.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        a.onContextItemSelected(ringtone);
        assertEquals("This device is not a phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // Removed storage is refused before any copy starts; the state is restored afterwards for
        // the remaining cases.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick("Set as alarm sound");
        assertEquals("No storage is mounted to keep the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        hand("stream", "http://127.0.0.1:9/live", null);
        pick("Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // The stream refusal starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // a url that was never downloaded has no sound to copy
        hand("url", "http://127.0.0.1:9/heron.mp3", null);
        pick("Set as notification sound");
        // The service's failure arrives as a broadcast only once the host settles.
        host.settle();
        assertEquals(Arrays.asList("com.pelrelio.sounds.watercock.SetRingtoneService.ERROR"), results);
    }

    @Test
    public void shareSendsTheDescribedTrack() {
        launch();
        // Album, artist and year appear in brackets after the title in the share text, followed by
        // the url.
        hand("url", "http://127.0.0.1:9/heron.mp3", new String[]{"Wetlands", "J. Reed", "1999"});
        pick("Share");
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Heron Song (Wetlands, J. Reed, 1999) http://127.0.0.1:9/heron.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Launches the activity and registers the result receiver at once, before any action can
     * broadcast. The filter takes both SetRingtoneService actions, and CATEGORY_DEFAULT lets it
     * match broadcasts that carry that category.
     */
    private void launch() {
        a = host.launch();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction("com.pelrelio.sounds.watercock.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Hands the activity a one-track playlist, as the playlist manager does after a load. */
    private void hand(String type, String uri, String[] albumArtistYear) {
        // The path matches the one the tests start from, and the playlist holds a single track of
        // the given type.
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.path = "Audio624035/playlist_0";
        builder.addTracks(new String[]{uri}, new String[]{"Heron Song"}, new String[]{"A heron by the water"},
                new String[]{type});
        Playlist playlist = builder.build();
        if (albumArtistYear != null) {
            playlist.getItem(0).album = albumArtistYear[0];
            playlist.getItem(0).artist = albumArtistYear[1];
            playlist.getItem(0).year = albumArtistYear[2];
        }
        // The manager's current playlist is set before the broadcast, so it is already in place
        // when PLAYLIST_LOADED arrives.
        Audio624035_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                "com.pelrelio.sounds.watercock.Audio624035.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // Settling delivers the broadcast and lets the list rebind before the next long press.
        host.settle();
    }

    private AlertDialog longPress() {
        // lets the pending layout pass place the rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = a.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press, so a row without
        // its context menu fails here.
        assertTrue(recycler.getChildAt(0).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each list entry is the MenuItem itself, so the title is read from the item.
            titles.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the first row and picks the item with that title from its context menu. */
    private void pick(String title) {
        AlertDialog menu = longPress();
        // A title not in the menu gives -1 and fails with that title as the message.
        int index = items(menu).indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf(menu).clickOnItem(index);
    }

    /**
     * Waits for showingTrackInfo, then checks the title, description and statistics of the latest
     * dialog. A null statistics argument means that view must be GONE. It then dismisses the
     * dialog and resets the state, so the next Track info in the same test starts fresh.
     */
    private void assertInfo(String title, String description, String statistics) {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.showingTrackInfo;
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        TextView stats = info.findViewById(R.id.shoutcast_text);
        assertEquals(statistics == null ? View.GONE : View.VISIBLE, stats.getVisibility());
        if (statistics != null) {
            assertEquals(statistics, stats.getText().toString());
        }
        info.dismiss();
        // Cleared here so that the next until waits for a new dialog, not for this one.
        a.showingTrackInfo = false;
        // Robolectric prepares a managed dialog only when it creates it
        a.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks the positive button of the latest prompt. These prompts are support-library
     * AlertDialogs, unlike the framework dialog of the menu, and settling afterwards lets the
     * follow-up run.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Answers the storage permission request as the system's dialog does. */
    private void answer(int result) {
        // Robolectric sends requestPermissions through startActivityForResult, so the answer goes
        // back as that activity's result, with the system's extras for the names and the grant
        // results.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        host.settle();
    }

    private void until(Callable<Boolean> condition) {
        // Polls for at most 10 seconds, settling the host between checks. A timeout or an
        // exception from the condition fails the test.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                host.settle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which stream reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler sits at /7.html, not at /stream. The live stream test shows statistics, so
        // the info task asks for that page on the stream's host and port.
        server.createContext("/7.html", handler);
        server.start();
    }

    /**
     * Valid only after serve, because it reads the server's bound port.
     */
    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void phone(int type) {
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to the given mode.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }
}
