/*
 * Models a list of AudioItems with a current index, shuffle and repeat modes, and the logic that
 * moves through them. next and previous both go through step, which walks item order or
 * shuffleOrder and then wraps or stops according to repeatMode. Builder makes a fresh playlist
 * from four parallel string arrays. FileStore writes a playlist to a private JSON file and reads
 * it back, keeping a volatile state that another thread can cancel; the Playlist(FileStore,
 * Context) constructor then adopts what the store holds.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks the activity lists and AudioService plays, with the current index and the play
 * modes. Fields are public, as the activity and the services read and set them directly.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /** MANUAL: the user pressed next; AUTOMATIC: the track ended, so ONE_TRACK repeats it. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * A fixed UTF-8 charset makes load and save encode the JSON text the same way whatever the
     * device's default charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Created lazily by ensureInitialized and shared by every playlist. shuffle calls
     * ensureInitialized first, so the field is never null when it is used there.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String author;
    public String category;
    public String coverImage;
    public String metadata;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indices in play order while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode;
    public long loadTime;
    public long expandTime;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex before indexing items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a FileStore has loaded; the file holds all of it, so no setting is read. */
    public Playlist(FileStore store, Context context) {
        // Takes every field by reference, so this playlist and the store's share the items and
        // shuffleOrder lists. store.playlist must already be set, by load or the
        // FileStore(Playlist) constructor; if it is null, reading saved.id throws
        // NullPointerException.
        Playlist saved = store.playlist;
        id = saved.id;
        name = saved.name;
        folder = saved.folder;
        author = saved.author;
        category = saved.category;
        coverImage = saved.coverImage;
        metadata = saved.metadata;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        updateMode = saved.updateMode;
        loadTime = saved.loadTime;
        expandTime = saved.expandTime;
        playerState = saved.playerState;
        currentIndex = saved.currentIndex;
    }

    /** Whether the playlist is kept in a file and refreshed by the playlist manager. */
    public static boolean isExpandable(Context context) {
        // Reads a boolean resource, so the answer is fixed by the build and resource
        // configuration.
        return context.getResources().getBoolean(R.bool.Audio616488_playlist_expandable);
    }

    /** Creates the shared Random that shuffle orders are drawn from. */
    public static synchronized void ensureInitialized() {
        // synchronized so two threads calling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public final int size() {
        return items != null ? items.size() : 0;
    }

    /** The same playlist, perhaps another copy or version of it: same id and name. */
    public final boolean matches(Playlist other) {
        // Compares id and name only, so two copies with different items or a different index still
        // match, and a null id equals a null id.
        return other != null && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(name, other.name);
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public final boolean isCurrentIndex(int index) {
        // Also checks validity, so after the items shrink a stale currentIndex matches no row.
        return index == currentIndex && isValidIndex(index);
    }

    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new play order; the current track comes first, so every other track follows it once. */
    public final void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Example: for items 0 to 4 with current index 2 and a shuffled [4,2,0,3,1], the steps
        // below give [2,4,0,3,1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to currentIndex, not the element
            // at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index, or -1 after the last one when repeat is OFF
     * (the current index then stays). ONE_TRACK repeats the track only when it ended by itself.
     */
    public final int next(AdvanceMode mode) {
        // AUTOMATIC with ONE_TRACK returns the same index without moving, while MANUAL skips
        // forward as usual even in ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous track, as next does backwards. */
    public final int previous() {
        // There is no repeat-one check here, so previous always moves, even in ONE_TRACK mode.
        return step(-1);
    }

    private int step(int delta) {
        int size = size();
        // An empty playlist has no next or previous track in any mode.
        if (size == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Regenerates a missing or stale order first, so indexOf and get below work on a list of
        // exactly size entries.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size)) {
            shuffle();
        }
        // position in play order; with no current track, next starts at the first, previous at
        // the last
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // This also catches an out-of-range currentIndex in sequential mode, such as 7 in a
        // 5-track list, and treats it as no current track.
        if (position < 0 || position >= size) {
            position = delta > 0 ? -1 : size;
        }
        position += delta;
        if (position < 0 || position >= size) {
            // OFF returns -1 and leaves currentIndex untouched, because the field is assigned only
            // below.
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // With repeat on, the position wraps: for size 5, position 5 becomes (5+5)%5 = 0 and
            // position -1 becomes (-1+5)%5 = 4.
            position = (position + size) % size;
        }
        // In shuffle mode the play-order position is mapped back to an item index through
        // shuffleOrder.
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** Builds a playlist, from the bundled track arrays for the playlist manager. */
    public static class Builder {
        public enum State {PENDING, RUNNING, LOADING, LOADED, CANCELLED}

        public String id;
        public String name;
        public String author;
        public String category;
        public String coverImage;
        public String metadata;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public UpdateMode updateMode;
        /** becomes the playlist's loadTime */
        public long timestamp;
        public long expandTime;
        /** volatile: cancel comes from the main thread while a worker fills the items */
        public volatile State state = State.PENDING;

        /** The caller sets id, name and modes from its own resources and settings. */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Fills the items from the four parallel arrays, as Audio616488.onCreate does: if any is
         * missing or their lengths differ, the playlist is built empty. A cancel stops the fill.
         */
        public final Builder setTracks(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // A builder cancelled before it starts stays untouched. A cancel between items returns
            // with the items added so far and state left CANCELLED, never LOADED.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Reset first, so a failed check leaves items null, which build turns into an empty
            // list.
            items = null;
            // For example, three files with two titles fail this check, and the playlist is built
            // empty.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (state == State.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a type string that names no
                    // AudioItem.Type, which ends the fill with state still RUNNING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // One clock read feeds both fields, so loadTime and expandTime of the built playlist
            // are equal.
            timestamp = expandTime = System.currentTimeMillis();
            state = State.LOADED;
            return this;
        }

        public final void cancel() {
            // This only sets the flag; setTracks checks it before each item, so a running fill
            // stops at the next item.
            state = State.CANCELLED;
        }

        public final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public final Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.metadata = metadata;
            // Copies the list, so later changes to the builder's items do not reach the playlist.
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            // Null modes fall back to the defaults, so a built playlist's shuffle and repeat modes
            // are never null.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.updateMode = updateMode;
            playlist.loadTime = timestamp;
            playlist.expandTime = expandTime;
            // a list with tracks starts on the first, so play has a track to start from
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * Keeps a whole playlist as a JSON file in the app's files dir. The playlist manager runs it
     * on its worker thread and may set state to CANCELLED from the main thread.
     */
    public static class FileStore {
        public enum State {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        /**
         * volatile, so a cancel written on the main thread is seen by the worker at its next
         * isCancelled check.
         */
        public volatile State state = State.PENDING;
        /** when the file was written, read back by load */
        public long savedAtMillis;
        /**
         * Package-private; set by load or the constructor, and read by save and by
         * Playlist(FileStore, Context).
         */
        Playlist playlist;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist from fileName. Throws FileNotFoundException when there is no file and
         * IOException when it cannot be read or parsed; a cancel between items ends it early.
         */
        public final void load(Context context, String fileName) throws IOException {
            // A store cancelled before load starts reads nothing and keeps its previous playlist.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json;
                // openFileInput reads from the app's private files dir. A missing file raises
                // FileNotFoundException, which is caught below and rethrown unwrapped, so callers
                // can tell "no file yet" from a damaged one.
                try (InputStream in = context.openFileInput(fileName)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory first, since JSONObject parses from
                    // complete text.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                }
                Playlist loaded = new Playlist();
                // save leaves null fields out of the file, so an absent key here restores null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.coverImage = json.optString("coverImage", null);
                loaded.metadata = json.optString("metadata", null);
                // Enum fields are stored by name. A name that matches no constant throws
                // IllegalArgumentException, which is reported as an unreadable file.
                loaded.shuffleMode = valueOf(ShuffleMode.class, json, "shuffleMode",
                        ShuffleMode.SEQUENTIAL);
                loaded.repeatMode = valueOf(RepeatMode.class, json, "repeatMode", RepeatMode.OFF);
                loaded.updateMode = valueOf(UpdateMode.class, json, "updateMode", null);
                loaded.playerState = valueOf(AudioService.State.class, json, "playerState",
                        AudioService.State.Stopped);
                loaded.loadTime = json.optLong("loadTime");
                loaded.expandTime = json.optLong("expandTime");
                // Defaults to -1 when the key is absent, meaning no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Unlike the opt calls, getJSONArray throws when items is missing, so such a file
                // counts as unreadable.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel here returns with state left CANCELLED, the partly read list
                    // dropped, and playlist not replaced.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.album = item.optString("album", null);
                    builder.artist = item.optString("artist", null);
                    builder.year = item.optString("year", null);
                    builder.type = valueOf(AudioItem.Type.class, item, "type", null);
                    loaded.items.add(builder.build());
                }
                // Read after the items, so a missing timestamp fails the load before playlist is
                // replaced.
                savedAtMillis = json.getLong("savedAtMillis");
                // Replaced only after every step succeeded, so a failed load keeps the earlier
                // playlist.
                playlist = loaded;
                state = State.DONE;
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /** Writes the playlist to fileName and records the time in savedAtMillis. */
        public final void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                // save needs playlist set, either by the FileStore(Playlist) constructor or by an
                // earlier load.
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                // JSONObject.put drops a key whose value is null, so null fields are absent from
                // the file and load restores them as null.
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("author", p.author);
                json.put("category", p.category);
                json.put("coverImage", p.coverImage);
                json.put("metadata", p.metadata);
                // Enums are written by name through nameOf, and the valueOf helper reverses this
                // on load.
                json.put("shuffleMode", nameOf(p.shuffleMode));
                json.put("repeatMode", nameOf(p.repeatMode));
                json.put("updateMode", nameOf(p.updateMode));
                json.put("playerState", nameOf(p.playerState));
                json.put("loadTime", p.loadTime);
                json.put("expandTime", p.expandTime);
                json.put("currentIndex", p.currentIndex);
                if (p.shuffleOrder != null) {
                    // The Integers are written as JSON numbers and read back with getInt.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem audioItem = p.items.get(i);
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("type", nameOf(audioItem.type));
                    items.put(item);
                }
                json.put("items", items);
                // The same time goes into the file and into savedAtMillis, so a later load of this
                // file sets savedAtMillis to this value.
                long now = System.currentTimeMillis();
                json.put("savedAtMillis", now);
                // MODE_PRIVATE replaces any existing file. The text is fully built before the file
                // is opened, so a JSONException never truncates the old file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(UTF_8));
                }
                // Set only after the write stream closed without error.
                savedAtMillis = now;
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // Wraps a JSONException so the method throws only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, JSONObject json, String key,
                                                     E fallback) {
            String name = json.optString(key, null);
            // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown
            // name, which load catches.
            return name != null ? Enum.valueOf(type, name) : fallback;
        }
    }
}
