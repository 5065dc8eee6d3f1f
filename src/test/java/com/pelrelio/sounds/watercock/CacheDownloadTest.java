/*
 * Robolectric tests that launch Audio624035 through Host, with a local HttpServer serving each
 * track url so every download outcome can be forced: a normal file, an HTML page, a 404 and a
 * response that stalls until released. setUp saves a playlist of five url tracks and registers a
 * receiver that records each cache broadcast by its short name, along with the last progress byte
 * count seen. Most tests pick a track menu entry, let Host settle so the started services and
 * broadcasts finish, then check the cache service's item states, the files on disk and the
 * requests the server saw. A few tests drive FileDownloader or AudioCacheSaver by hand to control
 * exactly when their work runs.
 */
package com.pelrelio.sounds.watercock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelrelio.sounds.watercock.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track menu's cache jobs (groups 11 to 19) against a local server on 127.0.0.1, and the
 * cache files, downloads and map as AudioCacheService joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    /**
     * Package prefix of every action and extra name used here; the receiver strips it, so actions
     * holds names such as "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String X = "com.pelrelio.sounds.watercock.";
    /**
     * Index i is both the playlist row and the path of url(i); serve treats page.mp3, gone.mp3 and
     * slow.mp3 specially and serves the others normally.
     */
    private static final String[] NAMES = {"a.mp3", "page.mp3", "gone.mp3", "slow.mp3", "b.mp3"};
    /**
     * Every served file is this 3000-byte body; setUp gives it one non-zero byte, so a zero-filled
     * file of the right length fails assertArrayEquals.
     */
    private static final byte[] BODY = new byte[3000];

    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> actions = new ArrayList<>();
    /**
     * Counted down once slow.mp3 has sent its first 10 bytes, so a test knows the download is in
     * flight.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * The slow.mp3 handler waits on this for up to 10 seconds before sending the rest of the body.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Volatile because it is written on a server thread and read on the test thread.
     */
    private volatile String accept;
    /**
     * Keeps its previous value when a broadcast has no PROGRESS_BYTES extra, so it ends as the
     * last count reported.
     */
    private long progressBytes;
    private Host host;
    private HttpServer server;
    private Audio624035 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        BODY[7] = 42;
        // Storage must count as mounted for downloads to be accepted; one test unmounts it to see
        // a download refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.start();
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio624035/playlist_0";
        String[] files = new String[NAMES.length];
        String[] types = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            files[i] = url(i);
            types[i] = "url";
        }
        builder.addTracks(files, NAMES, NAMES, types);
        // saved as the app saves it, so the screen's LOAD path reads it
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio624035_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        // An intent that carries a category matches only a filter listing it, so the category is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(X.length()));
                progressBytes = intent.getLongExtra(X + "extra.PROGRESS_BYTES", progressBytes);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked in slow.mp3 so stopping the server does not wait on
        // it.
        slowRelease.countDown();
        host.close();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so "/a.mp3" becomes "a.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        requests.add(name);
        accept = exchange.getRequestHeaders().getFirst("Accept");
        if (name.equals("gone.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", name.equals("page.mp3") ? "text/html" : "audio/mpeg");
            // The full length is declared, but the body goes out as 10 bytes, a flush, an optional
            // wait for slow.mp3, then the other 2990 bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 10);
            out.flush();
            if (name.equals("slow.mp3")) {
                slowRequested.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(BODY, 10, BODY.length - 10);
        }
        exchange.close();
    }

    private String url(int i) {
        // For example url(2) is the gone.mp3 url on the server's bound port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[i];
    }

    private void launch() {
        activity = host.launch();
        // Settling lets startup and service binding finish before the cache service is fetched.
        host.settle();
        cache = host.service(AudioCacheService.class);
        // Cleared so assertions see only broadcasts caused by the test's own steps.
        actions.clear();
    }

    /** Picks a track menu entry as a long press on row index would. */
    private void select(int group, int index) {
        // The item id is the row index and the group picks the job, which is how the activity
        // reads a long-press menu choice.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void menu(int group, int index) {
        select(group, index);
        // Without settling, the started services and their broadcasts would not have run before
        // the assertions.
        host.settle();
    }

    private File path(int i) {
        // The cache's path for the url, whether or not the file exists there.
        return new File(cache.getItemPath(url(i)));
    }

    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(BODY);
        out.close();
        return file;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheWithProgress() throws Exception {
        launch();
        menu(12, 0);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url(0)).status);
        assertTrue(cache.isCached(url(0)));
        assertEquals(new File(cache.getCurrentCachePath()), path(0).getParentFile());
        // The file must hold the whole body, including the part sent after the first 10 bytes.
        assertArrayEquals(BODY, Files.readAllBytes(path(0).toPath()));
        // The downloader asks the server for audio only.
        assertEquals("audio/*", accept);
        // The last progress report equals the full body length, 3000 bytes.
        assertEquals(BODY.length, progressBytes);
        assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        launch();
        menu(12, 1);
        menu(12, 2);
        for (int i = 1; i <= 2; i++) {
            assertEquals(CacheState.ERROR, cache.getItem(url(i)).status);
            assertFalse(cache.isCached(url(i)));
            assertFalse(path(i).exists());
        }
        assertEquals(2, Collections.frequency(actions, "AudioCache.broadcast.ERROR"));
        assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadThenPlayStartsTheTrackOnceFetched() {
        launch();
        // The entry picked on row 4 both downloads b.mp3 and starts it once fetched.
        menu(11, 4);
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isCached(url(4)));
        assertTrue(player.isPlaying());
        assertEquals(url(4), player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        launch();
        // Selected without settling, so the downloader's start intent is still waiting to be taken
        // and run by hand.
        select(12, 3);
        // the downloader is run by hand so the menu can be used while it waits on the server
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Sent while the slow.mp3 handler is blocked mid-body, so the cancel reaches a running
        // download.
        select(13, 3);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // Robolectric does not destroy the service after stopSelf, so it is done here.
        downloader.onDestroy(); // what the system does after stopSelf
        slowRelease.countDown();
        ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).getThread().join(10000);
        host.settle();
        // The partial file of the cancelled download must be gone as well.
        assertEquals(CacheState.CANCELLED, cache.getItem(url(3)).status);
        assertFalse(cache.isCached(url(3)));
        assertFalse(path(3).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadIsNotTakenForADownload() throws Exception {
        launch();
        select(12, 3);
        select(12, 4);
        Intent first = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, first).create().get();
        downloader.onStartCommand(first, 0, 1);
        // The second start queues b.mp3 behind slow.mp3 on the same worker thread.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // the cancel names the queued download, not the running one, so both go on
        select(13, 4);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        slowRelease.countDown();
        // Running the worker looper to idle finishes both queued downloads on this thread.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.settle();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url(4)).status);
        // No ERROR means the cancel for the queued row neither failed nor stopped the running
        // download.
        assertFalse(actions.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        launch();
        menu(12, 0);
        File file = path(0);
        assertTrue(file.exists());
        menu(19, 0);
        assertFalse(file.exists());
        // After a delete the item returns to READY, not to NONE.
        assertEquals(CacheState.READY, cache.getItem(url(0)).status);
        assertFalse(cache.isCached(url(0)));
        assertTrue(actions.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void withoutBoundCacheServiceTheIntentsDownloadAndDelete() {
        // With binding refused, the activity's menu must still download and delete, and the test
        // expects the same outcome as when bound.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        launch();
        menu(12, 0);
        File file = path(0);
        assertTrue(cache.isCached(url(0)) && file.exists());
        menu(19, 0);
        assertFalse(file.exists());
        assertEquals(CacheState.READY, cache.getItem(url(0)).status);
        assertFalse(cache.isCached(url(0)));
    }

    @Test
    public void repeatDownloadReusesTheFileOrFetchesAMissingOne() {
        launch();
        menu(12, 0);
        menu(12, 0);
        // The second download of a cached file makes no new request and leaves the item READY.
        assertEquals(1, Collections.frequency(requests, NAMES[0]));
        assertEquals(CacheState.READY, cache.getItem(url(0)).status);
        assertTrue(actions.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // no download ran, so the service is out of the foreground again; so too when refused
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With storage unmounted the download is refused and the item stays NONE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(12, 4);
        assertEquals(CacheState.NONE, cache.getItem(url(4)).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The file is removed behind the cache's back; deleting it through the menu then sends no
        // DELETED broadcast, and the next download fetches it again.
        assertTrue(path(0).delete());
        menu(19, 0);
        assertFalse(cache.isCached(url(0)));
        assertFalse(actions.contains("AudioCache.broadcast.DELETED"));
        menu(12, 0);
        assertEquals(2, Collections.frequency(requests, NAMES[0]));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url(0)).status);
        assertTrue(path(0).exists());
    }

    @Test
    public void trackMenuPlaysPausesRestartsAndStops() {
        launch();
        AudioService player = host.service(AudioService.class);
        menu(14, 0);
        assertTrue(player.isPlaying());
        menu(16, 0);
        assertTrue(player.isPaused());
        menu(15, 0);
        assertTrue(player.isPlaying());
        // Progress is set for rows 0 and 1 so the entry picked next can be seen to reset it to 0
        // on both rows.
        player.seekTo(4000);
        cache.setItemProgress(url(0), 4000);
        cache.setItemProgress(url(1), 3000);
        menu(18, 0);
        menu(18, 1);
        // Under 1000 ms means playback went back to the start after the seek to 4000.
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(url(0)).progress);
        assertEquals(0, cache.getItem(url(1)).progress);
        menu(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void bindingLoadsTheCacheFileAndMergesTheOldOne() throws Exception {
        // The old per-screen cache file lists b.mp3 as pinned and cached, while the shared
        // audio_cache.dat only records an error for gone.mp3.
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setItemPath(url(4), write(new File(old.getCacheDirectory(), "b.mp3")).getPath());
        old.setItemPinned(url(4), true);
        old.save(host.app, "Audio624035_cache.dat");
        AudioCacheMap current = new AudioCacheMap(9, null);
        current.setItemStatus(url(2), CacheState.ERROR);
        current.save(host.app, "audio_cache.dat");
        launch();
        assertEquals(CacheState.ERROR, cache.getItem(url(2)).status);
        assertTrue(cache.isCached(url(4)));
        // After the merge the old file is removed and recorded as not found, and the merged map
        // keeps entries from both files.
        assertFalse(host.app.getFileStreamPath("Audio624035_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio624035_cache.dat"));
    }

    @Test
    public void changesAreSavedAndLoadCacheReloads() throws Exception {
        launch();
        menu(12, 0);
        // The menu download has already been saved to the file without an explicit save request.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(url(0)));
        cache.setItemStatus(url(1), CacheState.QUEUED);
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(CacheState.QUEUED, AudioCacheMap.load(host.app, "audio_cache.dat").getStatus(url(1)));

        AudioCacheMap edited = new AudioCacheMap(9, null);
        edited.setItemStatus(url(3), CacheState.CANCELLED);
        // The file on disk is replaced by one that lists only url(3); after the reload url(0)
        // still counts as cached.
        edited.save(host.app, "audio_cache.dat");
        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(CacheState.CANCELLED, cache.getItem(url(3)).status);
        assertTrue(cache.isCached(url(0)));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillReports() {
        launch();
        menu(12, 0);
        File file = path(0);
        // Selected without settling, so the delete is still pending when the service is destroyed.
        select(19, 0);
        cache.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertTrue(actions.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void loadsWaitForASaveOfTheirFileAndCanBeRepeated() throws Exception {
        launch();
        cache.setItemStatus(url(3), CacheState.QUEUED);
        AudioCacheMap before = cache.cacheMap;
        // Calling onStartCommand directly queues the save and the load back to back without
        // running either.
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 0);
        cache.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 0);
        // only the saver runs: the load starts once the save has ended
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        // The load replaces the map object, and the reloaded map still holds the QUEUED state the
        // save wrote.
        assertNotSame(before, cache.cacheMap);
        assertEquals(CacheState.QUEUED, cache.getItem(url(3)).status);

        // a file that is not the current one loads each time it is asked for
        AudioCacheMap other = new AudioCacheMap(9, null);
        // Each pass saves a different state for url(3), so a stale copy from the first pass would
        // fail the second assertion.
        for (CacheState state : new CacheState[]{CacheState.CANCELLED, CacheState.ERROR}) {
            other.setItemStatus(url(3), state);
            other.save(host.app, "other_cache.dat");
            host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(X + "extra.FILENAME", "other_cache.dat"));
            host.settle();
            assertEquals(state, AudioCacheService.getCacheMap("other_cache.dat").getStatus(url(3)));
        }
    }

    @Test
    public void changeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        launch();
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 0);
        // the saver is run by hand: the change comes after it wrote and before its SAVED is heard
        Intent save = shadowOf(host.app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onStartCommand(save, 0, 1);
        // Idling the saver's looper runs the write now, before its completion broadcast is
        // delivered by settling.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Sleeping makes the change below carry a later time than the save, so an only-if-changed
        // save can tell it apart.
        Thread.sleep(5); // a later millisecond
        cache.setItemStatus(url(1), CacheState.ERROR);
        host.settle();
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 0);
        host.settle();
        assertEquals(CacheState.ERROR, AudioCacheMap.load(host.app, "audio_cache.dat").getStatus(url(1)));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThroughTheUpdater() throws Exception {
        launch();
        File to = new File(cache.getCurrentCachePath(), "other.mp3");
        to.getParentFile().mkdirs();
        // Started directly with another cache file name, so the download is recorded in
        // other_cache.dat and not in the bound service's map.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url(4))
                .putExtra(X + "extra.TO_PATH", to.getPath())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();
        AudioCacheMap other = AudioCacheMap.load(host.app, "other_cache.dat");
        assertTrue(other.isCached(url(4)));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(url(4)));
        assertEquals(to.getPath(), other.getItemPath(url(4)));
        assertFalse(cache.isDownloaded(url(4)));
        assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void syncTaskBringsPinsAndStatusesInLineWithTheFiles() throws Exception {
        launch();
        // The map is edited directly, without broadcasts: a pinned entry with no file, a
        // downloaded entry with a real file and a downloaded entry with no file.
        AudioCacheMap map = cache.cacheMap;
        map.setItemPath(url(0), "missing0.mp3");
        map.setItemPinned(url(0), true);
        map.setItemPath(url(1), write(new File(cache.getCurrentCachePath(), "kept.mp3")).getPath());
        map.setItemStatus(url(1), CacheState.DOWNLOADED);
        map.setItemPath(url(2), "missing2.mp3");
        map.setItemStatus(url(2), CacheState.DOWNLOADED);
        // back to the screen: the cache service connects again and the sync task runs
        host.controller.stop();
        host.controller.start();
        host.settle();
        assertFalse(cache.isCached(url(0)));
        assertTrue(cache.isCached(url(1)));
        // A downloaded entry whose file is missing goes back to NONE.
        assertEquals(CacheState.NONE, cache.getItem(url(2)).status);
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedUnpinnedEntryAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each dropped url with the flag it is passed, which is true here for
        // c.mp3.
        AudioCacheMap map = new AudioCacheMap(3, (url, path, ok) -> deleted.add(url + " " + ok));
        File b = write(new File(map.getCacheDirectory(), "b.mp3"));
        File c = write(new File(map.getCacheDirectory(), "c.mp3"));
        map.setItemPinned("a", true);
        map.setItemPath("b", b.getPath());
        map.setItemPath("c", c.getPath());
        // Reading b marks it as used, which leaves c as the least recently used unpinned entry.
        map.getItem("b");
        // Adding d drops c and deletes its file, while pinned a and recently read b stay.
        map.setItemStatus("d", CacheState.QUEUED);
        assertTrue(map.isCached("a"));
        assertTrue(map.isDownloaded("b") && b.exists());
        assertFalse(map.isDownloaded("c") || c.exists());
        assertEquals(Collections.singletonList("c true"), deleted);
    }
}
