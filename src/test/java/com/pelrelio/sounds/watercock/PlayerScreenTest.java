/*
 * Tests the player screen by driving Audio624035 the way a user would and checking both its views
 * and the live AudioService that Host keeps. Each test gets a fresh Host, which resets the shared
 * singletons, and records every STATE_CHANGED state into states. The test then launches the
 * activity and acts through row taps, button clicks, menu items and main-looper time. Each action
 * is followed by host.settle, so started services, IntentService work, AsyncTasks and main-looper
 * messages have all run before anything is asserted. Most tests launch offline so the list comes
 * from the arrays at once; one test launches online so that a saved playlist file exists.
 */
package com.pelrelio.sounds.watercock;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelrelio.sounds.watercock.AudioService.PlaybackState.Paused;
import static com.pelrelio.sounds.watercock.AudioService.PlaybackState.Playing;
import static com.pelrelio.sounds.watercock.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen's jobs: Audio624035 launched (offline: the list built from the arrays),
 * AudioService bound as the app binds it, ShadowMediaPlayer as the device's player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Made fresh in setUp and closed in tearDown, which runs onDestroy on every service it still
     * holds.
     */
    private Host host;
    /**
     * The activity of the latest launch; it must be read again from host.controller after a
     * recreate, since that builds a new instance.
     */
    private Audio624035 a;
    /** The STATE_CHANGED broadcasts' states. */
    private final List<String> states = new ArrayList<>();
    /**
     * Registered on the broadcast manager that Host.start has just reset, so it hears only this
     * test's broadcasts.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the STATE extra adds null, which would make the list comparisons
            // fail.
            states.add(intent.getStringExtra("com.pelrelio.sounds.watercock.extra.STATE"));
        }
    };

    @Before
    public void setUp() {
        // Host.start must come first: it drops the process-wide LocalBroadcastManager, so a
        // receiver registered before it would sit on the dropped instance.
        host = Host.start();
        IntentFilter filter = new IntentFilter("com.pelrelio.sounds.watercock.broadcast.STATE_CHANGED");
        // An intent filter rejects an intent that carries a category the filter lacks, so this
        // lets broadcasts sent with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistering before host.close keeps any broadcasts sent from the services' onDestroy
        // out of the list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.close();
    }

    /** Offline, so the list is built from the arrays at once. */
    private void launch() {
        // The network state has to be set before the activity is built, since the launch decides
        // then between the arrays and the playlist jobs.
        Host.offline();
        a = host.launch();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * getChildAt counts the views laid out, so with the three-track list unscrolled, row i is
     * track i.
     */
    private View row(int index) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(int row) {
        // The click only posts work; settle runs the service start and the resulting broadcasts so
        // the screen is up to date.
        row(row).performClick();
        host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean bold(int row) {
        TextView title = (TextView) row(row).findViewById(R.id.item_title);
        // A null typeface counts as not bold; the style is tested as a bit mask, so BOLD_ITALIC
        // also counts.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Lets the playing track run for the given time. */
    private void play(long millis) {
        // idleFor moves the main looper's clock, which is what advances ShadowMediaPlayer playback
        // and the screen's timers; settle then runs whatever that started, such as a
        // track-completion start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String shared() {
        menu(R.id.share);
        // getNextStartedActivity removes the intent it returns, so each call reads the share
        // started by this menu click.
        return shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch();
        tap(1);
        // With a 10000 ms MediaInfo from Host.start, the seek bar max is 10000 and the total reads
        // 0:10 in minutes and seconds.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Marsh Morning", text(R.id.track_title));
        assertEquals(10000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(bold(1) && !bold(0));
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        launch();
        // nothing selected: the play button plays the first track
        click(R.id.play);
        assertEquals("Watercock Call", text(R.id.track_title));
        play(2000);
        click(R.id.pause);
        assertEquals(Paused, service().getState());
        assertTrue(shown(R.id.play));
        View time = a.findViewById(R.id.time_current);
        // While paused the current-time view blinks: hidden after 500 ms, shown again after
        // another 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // play resumes where it paused
        click(R.id.play);
        assertEquals(Playing, service().getState());
        // A position of at least 2000 ms proves the track resumed rather than restarted from zero.
        assertTrue(service().getCurrentPosition() >= 2000);
        click(R.id.next);
        assertEquals("Marsh Morning", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Watercock Call", text(R.id.track_title));
        assertTrue(bold(0) && !bold(1));
        menu(R.id.stop);
        assertEquals(Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() {
        launch();
        // Giving the service a playlist that is not this screen's puts the buttons in their
        // selection-only mode.
        Playlist other = other();
        service().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // Two next presses, starting with nothing selected, leave row 1 selected.
        assertTrue(bold(1));
        click(R.id.prev);
        assertTrue(bold(0) && !bold(1));
        // No state broadcast means nothing was started or stopped on the other playlist.
        assertTrue(states.isEmpty());
        assertSame(other, service().getPlaylist());
    }

    /** A playlist of another screen. */
    private Playlist other() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "other";
        // The four arrays run in parallel, one entry per track; this builds a single track.
        builder.addTracks(new String[]{"o.wav"}, new String[]{"O"}, new String[]{""}, new String[]{"file"});
        return builder.build();
    }

    @Test
    public void playOfAPlaylistNotPlayingLoadsItThenPlays() {
        // Only an online launch writes the file that the load intent below reads back.
        a = host.launch(); // online: expands and saves the list
        service().setPlaylist(other());
        String extra = "com.pelrelio.sounds.watercock.extra.";
        Intent load = Audio624035_PlaylistManager.createLoadIntent(host.app, "Audio624035_playlist.json");
        // The play intent names track 2 of a playlist the service does not hold, plus a
        // PendingIntent that loads it, so the service must run the load before it can play.
        host.app.startService(new Intent(service().getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio624035/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.settle();
        assertEquals("Audio624035/playlist_0", service().getPlaylist().id);
        assertEquals("Reed Splash", service().getNowPlayingText());
        assertEquals(Playing, service().getState());
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        launch();
        tap(2);
        menu(R.id.repeat_mode_single);
        // 10500 ms passes the 10000 ms end of the track; with single repeat the index stays 2.
        play(10500);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(Playing, service().getState());
        menu(R.id.repeat_mode_all);
        // Row 2 is the last of three, so with repeat-all the end of the track wraps to row 0.
        play(10000);
        assertEquals("Watercock Call", text(R.id.track_title));
        assertEquals(Playing, service().getState());
        tap(2);
        menu(R.id.repeat_mode_off);
        play(10500);
        // With repeat off, finishing the last track stops playback.
        assertEquals(Stopped, service().getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tap(0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does: 7000 ms gives a position
        // of 7 s and a current time of 0:07.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        host.settle();
        assertEquals(7, service().getCurrentPosition() / 1000);
        assertEquals("0:07", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatApplyEverywhereAndAreKept() {
        launch();
        tap(0);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The tint is read before any toggle, so the comparison below shows that the repeat-one
        // state recolours the icon.
        ColorFilter offTint = repeat.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(offTint, repeat.getColorFilter());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Only the activity is destroyed; the modes must come back in the next launch.
        host.controller.pause().stop().destroy();
        launch();
        tap(1);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void shareTellsWhatPlaysAndGoToCurrentTrackShowsItsToast() {
        launch();
        // With no track played, the share text uses the app's title rather than a track's.
        assertEquals("Listening to Watercock Sounds", shared());
        tap(1);
        assertEquals("Listening to Marsh Morning", shared());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnce() {
        Host.offline();
        // The AutoPlayTrack extra plays row 2 as the activity starts.
        a = host.launch(new Intent(host.app, Audio624035.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Reed Splash", text(R.id.track_title));
        menu(R.id.stop);
        states.clear();
        // Restarting the same activity must not play the auto-play track again: the state stays
        // Stopped and no state is broadcast.
        host.controller.pause().stop();
        host.controller.restart().resume();
        host.settle();
        assertEquals(Stopped, service().getState());
        assertTrue(states.isEmpty());
    }

    @Test
    public void aPlaybackErrorShowsItsMessage() {
        // Replaces the provider that Host.start set, for this test only; every source reports an
        // error 50 ms into the track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
                info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            }
        });
        launch();
        tap(1);
        // 100 ms passes the 50 ms error offset.
        play(100);
        assertEquals("Unable to play Marsh Morning", text(R.id.track_title));
        assertEquals(Stopped, service().getState());
    }

    @Test
    public void recreatingKeepsTheStatusAndTheTrackInfo() {
        launch();
        tap(1);
        row(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The context menu item is found by its title, so its position in the list does not
        // matter.
        for (int i = 0; i < items.getCount(); i++) {
            if ("Track info".equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        host.settle();
        // Both the now-playing title and the open track-info dialog must be there after the
        // activity is rebuilt.
        host.controller.recreate();
        host.settle();
        a = host.controller.get();
        assertEquals("Marsh Morning", text(R.id.track_title));
        TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Marsh Morning", info.getText().toString());
    }

    @Test
    public void pausedTrackResumesUnlessTheScreenReconnected() {
        launch();
        tap(0);
        play(3000);
        click(R.id.pause);
        host.controller.recreate();
        host.settle();
        a = host.controller.get();
        click(R.id.play);
        assertEquals(Playing, service().getState());
        // Paused at 3000 ms; after the screen is recreated, play starts the track again instead of
        // resuming, so the position is below 3000.
        assertTrue(service().getCurrentPosition() < 3000);
    }

    @Test
    public void storeLinkOpensTheMarketElseTheWebElseToasts() {
        // With activity checking on, a start of an intent that nothing resolves fails instead of
        // being recorded, so the store link falls back from market to web to a toast.
        shadowOf(host.app).checkActivities(true);
        String market = "market://details?id=com.pelrelio.sounds.watercock";
        String web = "http://play.google.com/store/apps/details?id=com.pelrelio.sounds.watercock";
        new GooglePlayLink().runIntent(host.app);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        resolvable(web);
        new GooglePlayLink().runIntent(host.app);
        assertEquals(web, shadowOf(host.app).getNextStartedActivity().getDataString());
        // Once both are resolvable the market link is chosen.
        resolvable(market);
        new GooglePlayLink().runIntent(host.app);
        assertEquals(market, shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    private void resolvable(String uri) {
        // Any package and class name will do: the entry only has to make an ACTION_VIEW intent for
        // this uri resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
