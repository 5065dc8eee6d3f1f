/*
 * Holds a list of audio items with a current index, an optional shuffle order and shuffle and
 * repeat modes, and moves through them with next and previous. Those two consult the shuffle order
 * only under SHUFFLE, and rebuild it when its size no longer matches the items. Builder and
 * PlaylistBuilder turn parallel string arrays into items. PlaylistLoader writes a playlist to a
 * JSON file in the app's private files and reads one back in the same form. The copy constructor
 * shares the items and shuffleOrder lists with its source, and a static Random, made lazily by
 * ensureInitialized, backs every shuffle.
 */
package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with the current index, the shuffle order and the play modes. The id is the
 * playlist's path, which is also its asset folder.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: a user's skip, or the end of the track.
     */
    public enum AdvanceCause {
        MANUAL, COMPLETED
    }

    /**
     * Shared by every shuffle; set up once by ensureInitialized.
     */
    private static Random random;

    /**
     * Playlists from either builder hold the same path in id and folder.
     */
    public String id;
    public String name;
    public String folder;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public ExpansionMode expansionMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    /**
     * The current index; -1 when no track is current.
     */
    public int savedIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes: shuffleOrder.get(p) is the item index played at position p.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Neither the copy constructor nor toJson carries this, so copied and loaded playlists start
     * Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Used by the builders and the loader, which fill the fields afterwards.
     */
    private Playlist() {
    }

    /**
     * Copies the scalar fields but shares the items and shuffleOrder lists with source, so a
     * change made through one playlist's list shows in the other's.
     */
    private Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        folder = source.folder;
        description = source.description;
        genre = source.genre;
        author = source.author;
        artwork = source.artwork;
        expansionMode = source.expansionMode;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        activityClassName = source.activityClassName;
        savedIndex = source.savedIndex;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
    }

    /**
     * The playlist the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Takes the playlist set by the loader; if that is still null, the copy constructor throws
        // NullPointerException on source.id.
        this(loader.playlist);
    }

    /**
     * Synchronized so that concurrent first calls create a single Random.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when the device has a connected network, so the playlist can be expanded.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not expandable.
        return info != null && info.isConnected();
    }

    public int size() {
        return items.size();
    }

    /**
     * Valid indexes run from 0 to size-1, so -1 and every index of an empty list are invalid.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an invalid index, as with getItem.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return savedIndex;
    }

    /**
     * Stores the value without a range check; getCurrentItem then returns null for an out-of-range
     * one.
     */
    public void setCurrentIndex(int index) {
        savedIndex = index;
    }

    /**
     * False when nothing is current, since -1 is never a valid index.
     */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == savedIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(savedIndex);
    }

    /**
     * @return true when both have the same id, which is not null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are null are not the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random order of all indexes.
     */
    public void shuffle() {
        // Makes sure the shared Random exists before Collections.shuffle uses it.
        ensureInitialized();
        // Builds 0..n-1 and permutes it; with 3 items the result might be [2, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order, random);
        // Replaces the list instead of shuffling it in place, so a playlist sharing the old list
        // through the copy constructor keeps its old order.
        shuffleOrder = order;
    }

    /**
     * The order tracks play in under SHUFFLE; a missing order, or one that does not fit the items,
     * is made anew. Null when sequential.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A stale order is detected only by its size; if items are swapped for a list of the same
        // length, the old order stays.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track. A manual move wraps at the end. On completion, ONE_TRACK stays on
     * the track, ALL_TRACKS wraps and OFF stops at the end.
     *
     * @return false when there is nothing to play next; the current index is then unchanged.
     */
    public boolean next(AdvanceCause cause) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // On completion under ONE_TRACK the index stays put and true tells the caller to play the
        // same track again; with no valid current track this falls through and advances as usual.
        if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(savedIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // Position is where the current track sits in play order; with savedIndex -1, or a current
        // index missing from the shuffle order, this gives 0, the first track.
        int position = (order != null ? order.indexOf(savedIndex) : savedIndex) + 1;
        // With 4 items in sequence and savedIndex 3, position is 4, past the end.
        if (position >= count) {
            // Only a COMPLETED advance with repeat OFF stops at the end; every other case wraps to
            // position 0.
            if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Under SHUFFLE the position maps back to an item index: order [2, 0, 1] at position 1
        // makes savedIndex 0.
        savedIndex = order != null ? order.get(position) : position;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     *
     * @return false when the playlist is empty.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With savedIndex -1, or from the first position, the position goes below 0 and wraps to
        // the last track.
        int position = (order != null ? order.indexOf(savedIndex) : savedIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        // With order [2, 0, 1] and savedIndex 2, position 0 wraps to 2, making savedIndex 1.
        savedIndex = order != null ? order.get(position) : position;
        return true;
    }

    private static AudioItem makeItem(String file, String title, String description, String type) {
        // Trimming and upper-casing let spaces and letter case vary, and Locale.US keeps the case
        // mapping independent of the device locale; a name with no matching constant throws
        // IllegalArgumentException.
        return new AudioItem(file, title, description, AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US)));
    }

    /**
     * Writes every field except state, with enums as their names; a null value leaves its key out,
     * and load's isNull checks treat a missing key as null.
     */
    private JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("description", description);
        json.put("genre", genre);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("expansionMode", expansionMode != null ? expansionMode.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("activityClassName", activityClassName);
        // Stored under currentIndex, which load reads back into savedIndex.
        json.put("currentIndex", savedIndex);
        JSONArray order = new JSONArray();
        // A null order is written as an empty array, which playOrder rebuilds under SHUFFLE once
        // there are items, because the sizes differ.
        if (shuffleOrder != null) {
            for (Integer index : shuffleOrder) {
                order.put(index.intValue());
            }
        }
        json.put("shuffleOrder", order);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            // Stores the enum name, which load passes unchanged to AudioItem.Type.valueOf.
            itemJson.put("type", item.type.name());
            array.put(itemJson);
        }
        json.put("items", array);
        return json;
    }

    private static String optString(JSONObject json, String key) {
        // Keeps a JSON null or a missing key as Java null, not the fallback text optString would
        // give.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from the arrays of resources.
     */
    public static class Builder {
        public enum Source {
            RESOURCES
        }

        /**
         * The playlist's id and its asset folder.
         */
        public String path;
        public Source source;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Adds one track per file; the four arrays have the same length.
         */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every array must be at least as long as files or an ArrayIndexOutOfBoundsException
            // is thrown; an unknown type throws IllegalArgumentException from makeItem.
            for (int index = 0; index < files.length; index++) {
                items.add(makeItem(files[index], titles[index], descriptions[index], types[index]));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The path serves as both id and folder; name, description, genre, author and artwork
            // stay null.
            playlist.id = path;
            playlist.folder = path;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Copied, so later addTracks calls leave a built playlist unchanged and each build
            // gets its own list.
            playlist.items = new ArrayList<>(items);
            // Only SHUFFLE builds get an order up front; otherwise shuffleOrder stays empty until
            // playOrder rebuilds it under SHUFFLE.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED value written from another thread is seen by load's item
         * loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor or by a successful load and left unchanged by a failed one; save
         * needs it to be non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Any earlier state, CANCELLED included, is overwritten with RUNNING when load starts.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(readFile(context, filename));
                Playlist loaded = new Playlist();
                loaded.id = optString(json, "id");
                loaded.name = optString(json, "name");
                loaded.folder = optString(json, "folder");
                loaded.description = optString(json, "description");
                loaded.genre = optString(json, "genre");
                loaded.author = optString(json, "author");
                loaded.artwork = optString(json, "artwork");
                if (!json.isNull("expansionMode")) {
                    loaded.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                }
                if (!json.isNull("shuffleMode")) {
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                }
                if (!json.isNull("repeatMode")) {
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
                loaded.activityClassName = optString(json, "activityClassName");
                // currentIndex, shuffleOrder, items, each type and timestamp are required: a
                // missing one throws JSONException, which is reported as an IOException.
                loaded.savedIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int index = 0; index < order.length(); index++) {
                    loaded.shuffleOrder.add(order.getInt(index));
                }
                JSONArray array = json.getJSONArray("items");
                // A cancel stops the loop between items; the playlist is still stored below,
                // holding only the items read so far.
                for (int index = 0; index < array.length() && !isCancelled(); index++) {
                    JSONObject itemJson = array.getJSONObject(index);
                    AudioItem item = new AudioItem(optString(itemJson, "uri"), optString(itemJson, "title"),
                            optString(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.album = optString(itemJson, "album");
                    item.artist = optString(itemJson, "artist");
                    item.year = optString(itemJson, "year");
                    loaded.items.add(item);
                }
                // Read last, so timestamp and playlist are set only once every other field has
                // parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Only RUNNING becomes DONE, so a cancel during the item loop leaves the state
            // CANCELLED.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The timestamp is taken before writing and is kept even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                // Serialized in full before the file is opened, so a JSON failure leaves any
                // existing file untouched.
                byte[] bytes = playlist.toJson(timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name with one only this app can
                // read.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        private static String readFile(Context context, String filename) throws IOException {
            // Throws FileNotFoundException when the file is absent; once opened, the stream is
            // closed whether or not reading succeeds.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the same encoding save writes.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Expands a playlist from the arrays of resources on a worker thread; cancel stops it between
     * tracks.
     */
    public static class PlaylistBuilder {
        public enum BuilderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Volatile so that cancel from another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The first call moves PENDING to RUNNING; a call made after cancel adds no tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // Checked before each track, so a cancel during a call stops after the current track
            // and keeps the tracks already added.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(makeItem(files[index], titles[index], descriptions[index], types[index]));
            }
            return this;
        }

        /**
         * @return the playlist, with the id as its folder, or null when cancelled.
         */
        public Playlist build() {
            // A cancelled builder returns null, even after an earlier successful build.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Unlike Builder, the mode fields keep their defaults: SEQUENTIAL, OFF and a null
            // expansion mode.
            playlist.folder = id;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            // Copied, so tracks added after build do not reach this playlist.
            playlist.items = new ArrayList<>(items);
            state = BuilderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
