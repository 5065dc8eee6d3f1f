/*
 * Checks Playlist's navigation and persistence rules: how next and previous move the current index
 * under each repeat and shuffle mode, when two playlists count as the same one, and whether a JSON
 * save and load through PlaylistLoader keeps the fields. Each test builds its playlists with list
 * and drives them with walk. walk turns a string of step letters into the indexes reached, so one
 * expected string covers a whole run of moves. The only thing the tests share is the Robolectric
 * application context.
 */
package com.pelrelio.sounds.watercock;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * The Robolectric application context; the builders use it, and it is the private file store
     * that the loader saves to and loads from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of the given length with tracks named t0.wav, t1.wav and so on, all of
     * type file. Every playlist it makes gets the same path, and samePlaylistMeansSameId counts on
     * that to start from two playlists that match.
     */
    private Playlist list(int tracks, Playlist.RepeatMode repeatMode) {
        String[] names = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            names[i] = "t" + i + ".wav";
            types[i] = "file";
        }
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio624035/playlist_0";
        builder.repeatMode = repeatMode;
        // The same names serve as the uri, the title and the description of each track.
        builder.addTracks(names, names, names, types);
        return builder.build();
    }

    /** Runs the steps ('n' manual next, 'c' completed, 'p' previous) and lists the indexes. */
    private static String walk(Playlist playlist, String steps) {
        StringBuilder out = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // A step that moves appends the new current index; a refused step appends a dash. So
            // "012-" means three moves and then a refused fourth.
            boolean moved = step == 'p' ? playlist.previous()
                    : playlist.next(step == 'n' ? Playlist.AdvanceCause.MANUAL : Playlist.AdvanceCause.COMPLETED);
            out.append(moved ? String.valueOf(playlist.getCurrentIndex()) : "-");
        }
        return out.toString();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A fresh playlist has no current track. From -1 the first next lands on 0 and the first
        // previous lands on the last track, as the "210" walk below shows.
        assertEquals(-1, list(3, Playlist.RepeatMode.OFF).getCurrentIndex());
        // manual moves wrap both ways under every mode
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Five manual nexts on three tracks go 0, 1, 2 and then wrap to 0 and 1, whatever the
            // repeat mode.
            assertEquals(mode.name(), "01201", walk(list(3, mode), "nnnnn"));
            assertEquals(mode.name(), "210", walk(list(3, mode), "ppp"));
        }
        // on completion OFF stops at the end, keeping the last track; ONE_TRACK repeats it
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        // Completion at the last track under OFF returns false, shown as '-', and the index stays
        // at 2.
        assertEquals("012-", walk(off, "cccc"));
        assertEquals(2, off.getCurrentIndex());
        assertEquals("01201", walk(list(3, Playlist.RepeatMode.ALL_TRACKS), "ccccc"));
        // ONE_TRACK stays on 0 for each completion, yet a manual next still moves to 1 and
        // previous returns to 0. Only completion repeats the track.
        assertEquals("00010", walk(list(3, Playlist.RepeatMode.ONE_TRACK), "cccnp"));
        // With no tracks, neither direction moves, even under ALL_TRACKS.
        assertEquals("--", walk(list(0, Playlist.RepeatMode.ALL_TRACKS), "np"));
    }

    @Test
    public void shuffleOrdersAllTracksAndLeadsNextAndPrevious() {
        // With twenty tracks, a shuffle that leaves the order unchanged has a chance of 1 in 20!,
        // so the inequality check below does not fail by luck.
        Playlist big = list(20, Playlist.RepeatMode.OFF);
        big.shuffle();
        // The sorted copy must be exactly 0..19, so the order is a permutation that holds each
        // index once.
        List<Integer> sorted = new ArrayList<>(big.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(20, sorted.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) sorted.get(i));
        }
        assertNotEquals(sorted, big.shuffleOrder);

        Playlist playlist = list(3, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is set by hand so the walk is predictable: moves follow the positions 2, 0, 1
        // of this order, not the track indexes.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // From no track, next goes to the first entry of the order, 2. Completions then reach 0
        // and 1, and under OFF the end of the order refuses with '-'.
        assertEquals("201-", walk(playlist, "nccc"));
        // From 1 at the last position, previous goes back to 0 and then 2. It then wraps to the
        // last entry, 1, and a manual next wraps forward to 2.
        assertEquals("0212", walk(playlist, "pppn"));
        // an order that does not fit the tracks is made anew
        playlist.items.remove(2);
        playlist.next(Playlist.AdvanceCause.MANUAL);
        assertEquals(2, playlist.shuffleOrder.size());
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist a = list(1, Playlist.RepeatMode.OFF);
        // The playlists have different lengths and still match, so sameness does not depend on the
        // tracks.
        Playlist b = list(2, Playlist.RepeatMode.OFF);
        assertTrue(a.isSamePlaylist(b));
        b.id = "Audio624035/playlist_1";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        a.id = null;
        b.id = null;
        // Two null ids do not count as the same playlist.
        assertFalse(a.isSamePlaylist(b));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws IOException {
        // Every optional field gets a value, so the comparison below catches any field the JSON
        // drops or confuses.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Audio624035/playlist_0", "Marsh");
        expander.description = "Sounds";
        expander.genre = "Nature";
        expander.author = "Pelrelio";
        expander.artwork = "art.png";
        // The three tracks cover the file, url and stream types, so each type must survive the
        // round trip.
        Playlist saved = expander.addTracks(new String[]{"a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"A", "B", "C"}, new String[]{"da", "db", "dc"}, new String[]{"file", "url", "stream"}).build();
        // Only the second item gets album, artist and year, so both filled and empty item fields
        // are written.
        saved.items.get(1).album = "Album";
        saved.items.get(1).artist = "Artist";
        saved.items.get(1).year = "2001";
        saved.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.activityClassName = Audio624035.class.getName();
        saved.setCurrentIndex(2);
        saved.shuffleOrder = Arrays.asList(1, 2, 0);
        // Taken before the save, so the timestamp read back can be checked to lie between this
        // moment and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // The loaded fields reach a Playlist only through this constructor, so the test covers it
        // together with the loader.
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        // All fields go into one list, so a failure shows every mismatch at once. The items are
        // compared element by element with their equals.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.folder, "Sounds", "Nature", "Pelrelio", "art.png",
                        Playlist.ExpansionMode.AUTOMATIC, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK,
                        saved.activityClassName, 2, saved.shuffleOrder, saved.items),
                Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.description, loaded.genre, loaded.author,
                        loaded.artwork, loaded.expansionMode, loaded.shuffleMode, loaded.repeatMode,
                        loaded.activityClassName, loaded.getCurrentIndex(), loaded.shuffleOrder, loaded.items));
        assertEquals(AudioItem.Type.STREAM, loaded.items.get(2).type);
    }

    @Test
    public void loaderTellsAMissingFileFromOneThatIsNoPlaylist() throws IOException {
        try {
            // A missing file must surface as FileNotFoundException, the case kept apart from other
            // read errors.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        // Neither text that is not JSON nor a JSON object without the playlist fields may look
        // like a missing file. Each must raise some other IOException and leave the loader FAILED.
        for (String text : new String[]{"not a playlist", "{\"id\": \"x\"}"}) {
            // Each pass overwrites bad.json in the app's private files, the same store that load
            // read p.json from.
            OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
            out.write(text.getBytes("UTF-8"));
            out.close();
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            try {
                loader.load(context, "bad.json");
                fail(text);
            } catch (FileNotFoundException e) {
                fail(text);
            } catch (IOException expected) {
                assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
            }
        }
    }
}
