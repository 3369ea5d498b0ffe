/*
 * Keeps a track list, its play and repeat modes, the current track and its saved position, and
 * steps through the tracks in index order or in the shuffleOrder permutation. Playlists come from
 * Builder (resource arrays), from Store.load reading a file Store.write produced and then copied
 * by the Store constructor, or from Expander, which fills a partial playlist's tracks while
 * keeping its modes and track. Every instance joins a weak set so that syncState can refresh the
 * shuffle and repeat mirrors of all of them. Store and Expander keep a volatile state that another
 * thread may set to CANCELLED, and they test it between steps.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list of tracks with its play and repeat modes, the current track and its saved position.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only OFF stops at either end of the play order; ONE_TRACK and ALL_TRACKS both wrap there,
     * and ONE_TRACK also holds the track on an automatic next.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Advance { AUTOMATIC, MANUAL }

    /**
     * Only AUTOMATIC lets ONE_TRACK keep the current track in next; a MANUAL next moves as in the
     * other modes.
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    // Every live playlist, for syncState
    private static final Set<Playlist> INSTANCES = Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>());

    /**
     * Compared by isSameAs, where two null ids count as the same playlist.
     */
    public String id;
    public String name;
    public String folder;
    public String activityClassName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE this is a permutation of the item indices built by shuffle(); prepareOrder
     * remakes it when its size no longer matches items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Advance advance = Advance.AUTOMATIC;
    public PlayerType playerType = PlayerType.STREAM;
    public Builder.Source sourceType;
    public AudioService.State playerState = AudioService.State.Stopped;
    // shuffle and repeat mirror playMode and repeatMode (see syncState)
    public boolean shuffle;
    public RepeatMode repeat = RepeatMode.OFF;
    /**
     * -1, or any out-of-range value, means no current track; move then starts at the first step of
     * the play order.
     */
    public int currentTrack = -1;
    // Play position of the current track in ms
    public int position;

    /**
     * Registers every new playlist; the WeakHashMap drops it once nothing else refers to it, and
     * the lock is the one syncState iterates under.
     */
    private Playlist() {
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    /**
     * Builds the playlist a completed {@link Store#load} read.
     */
    public Playlist(Store store, Context context) {
        this();
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        activityClassName = loaded.activityClassName;
        // The lists are taken over, not copied, so this playlist and the loaded one share them.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        setModes(loaded.playMode, loaded.repeatMode);
        advance = loaded.advance;
        playerType = loaded.playerType;
        sourceType = loaded.sourceType;
        playerState = loaded.playerState;
        currentTrack = loaded.currentTrack;
        position = loaded.position;
    }

    /**
     * Always true: the screen's list goes through the playlist manager (load, else expand and save).
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Sets shuffle and repeat of every live playlist from its playMode and repeatMode.
     */
    public static void syncState() {
        // Holding the lock stops constructors on other threads from adding to the set
        // mid-iteration, which would throw ConcurrentModificationException.
        synchronized (INSTANCES) {
            for (Playlist playlist : INSTANCES) {
                playlist.shuffle = playlist.playMode == PlayMode.SHUFFLE;
                playlist.repeat = playlist.repeatMode;
            }
        }
    }

    private void setModes(PlayMode playMode, RepeatMode repeatMode) {
        this.playMode = playMode;
        this.repeatMode = repeatMode;
        shuffle = playMode == PlayMode.SHUFFLE;
        repeat = repeatMode;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && EqualsUtil.equal(id, other.id);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * No range check: an invalid index later reads as no current track in getCurrentItem and move.
     */
    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * Makes a new random shuffleOrder over the item indices.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // A new list is assigned instead of reordering the old one, so a list shared with another
        // playlist is left as it was.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. Returns true when there is a current track to play.
     */
    public boolean next(Trigger trigger) {
        // With ONE_TRACK only an automatic advance keeps the current track; a manual next, or one
        // with no valid track, goes on to move.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC
                && isValidIndex(currentTrack)) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves to the previous track in play order. Returns true when there is a current track to play.
     */
    public boolean previous() {
        return move(-1);
    }

    // Steps through the play order; past either end only a repeat mode wraps round
    private boolean move(int delta) {
        // An empty list has nothing to play; currentTrack is left as it is.
        if (items.isEmpty()) {
            return false;
        }
        prepareOrder();
        // With no valid current track both directions land on play-order step 0, i.e. item 0 or
        // shuffleOrder.get(0).
        if (!isValidIndex(currentTrack)) {
            currentTrack = indexAt(0);
            return true;
        }
        // E.g. 5 sequential items, current 4, delta +1: step 5 is past the end, so OFF returns
        // false and keeps 4, while a repeat mode wraps to 0.
        int step = orderPosition(currentTrack) + delta;
        if (step < 0 || step >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Adding size first keeps a step of -1 from staying negative, as Java's % keeps the
            // sign: (-1 + 5) % 5 = 4, so previous from the first track wraps to the last.
            step = (step + items.size()) % items.size();
        }
        currentTrack = indexAt(step);
        return true;
    }

    // A shuffle order that doesn't cover the items (e.g. the mode was switched directly) is remade
    private void prepareOrder() {
        // Only the size is compared, so an order of the right length is kept as it is.
        if (playMode == PlayMode.SHUFFLE && shuffleOrder.size() != items.size()) {
            shuffle();
        }
    }

    private int indexAt(int step) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.get(step) : step;
    }

    private int orderPosition(int index) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * The other arrays are read at every index of files, so each must be at least as long as files
     * or an ArrayIndexOutOfBoundsException is thrown; Expander checks the lengths first, Builder
     * does not.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> tracks = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(trackTypes[i])));
        }
        return tracks;
    }

    /**
     * Builds a playlist from the resource arrays; without tracks it builds the partial playlist
     * (id, modes and class name) that the playlist manager expands.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public Source source = Source.RESOURCES;
        public Advance advance = Advance.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Builder(Context context) {
        }

        /**
         * The arrays are kept as given and read only when build runs.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.sourceType = source;
            playlist.advance = advance;
            playlist.setModes(playMode, repeatMode);
            playlist.activityClassName = activityClassName;
            // Without setTracks the playlist keeps an empty items list, the partial form the
            // playlist manager expands.
            if (files != null) {
                playlist.items = tracks(files, titles, descriptions, trackTypes);
            }
            // Shuffled after the items are set, so a partial playlist gets an empty order.
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file.
     */
    public static class Store {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        // Set from other threads to CANCELLED; load then stops
        public volatile State state = State.PENDING;
        // When the file was written
        public long savedAtMillis;
        /**
         * Set by Store(Playlist) for write, or by load once the whole file has parsed.
         */
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; throws FileNotFoundException when it is missing and IOException when it
         * can't be read or parsed (state FAILED).
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before starting: returns without reading or throwing, and playlist stays
            // as it was.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput reads from the app's private files directory and throws
                // FileNotFoundException when the file is absent; the catch below marks FAILED and
                // rethrows it.
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The read runs before the cancel test, so one more buffer may be read after a
                    // cancel; the check below discards it.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // Cancelled mid-read: stops before parsing, leaving state CANCELLED and playlist
                // unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.folder = string(json, "folder");
                loaded.activityClassName = string(json, "activityClassName");
                // A missing or null key gives null; an unknown name makes Enum.valueOf throw
                // IllegalArgumentException, which is reported below as an unreadable file.
                loaded.sourceType = value(Builder.Source.class, json, "sourceType");
                loaded.playerType = value(PlayerType.class, json, "playerType");
                loaded.setModes(value(PlayMode.class, json, "playMode"), value(RepeatMode.class, json, "repeatMode"));
                loaded.advance = value(Advance.class, json, "advance");
                // getInt throws JSONException when the key is missing, so these fields are
                // required.
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.position = json.getInt("position");
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    // The type is read by its enum name, as write stores it with name(), not
                    // through fromWord as the resource arrays are.
                    AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                            string(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    loaded.items.add(item);
                }
                savedAtMillis = json.getLong("savedAtMillis");
                // Assigned only after every field has parsed, so a failed load leaves the previous
                // playlist in place.
                playlist = loaded;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel arriving after parsing keeps state CANCELLED even though playlist was
            // already set.
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
        }

        /**
         * Writes the playlist as JSON and sets savedAtMillis to now.
         */
        public void write(DataOutputStream stream) throws IOException {
            // Taken before the JSON is built, and kept even if the write then fails.
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", savedAtMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("sourceType", name(playlist.sourceType));
                json.put("playerType", name(playlist.playerType));
                json.put("playMode", name(playlist.playMode));
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("advance", name(playlist.advance));
                json.put("currentTrack", playlist.currentTrack);
                json.put("position", playlist.position);
                json.put("playerState", playlist.playerState.name());
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                // No length or separator is written; load reads the whole file as one JSON object,
                // so the file must hold only this output.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // A null value is left out of the JSON, and a missing key reads back as null
        private static String name(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }

    /**
     * Fills a partial playlist's tracks from the resource arrays, keeping its modes, track and
     * position. Runs on the playlist manager's thread; cancel() may come from another.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * These four are read by build; the caller sets them beforehand from the partial playlist.
         */
        public boolean shuffle;
        public RepeatMode repeat = RepeatMode.OFF;
        public int currentTrack = -1;
        public int position;
        public volatile State state = State.PENDING;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the full playlist, or null when the arrays are missing or differ in length, or
         * when cancelled.
         */
        public Playlist build() {
            if (!moveTo(State.RUNNING)) {
                return null;
            }
            // E.g. three files with two titles fails here, before any AudioItem is made.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length
                    || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                moveTo(State.FAILED);
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceType = Builder.Source.RESOURCES;
            playlist.items = tracks(files, titles, descriptions, trackTypes);
            // Modes are rebuilt from the flags, and a shuffled playlist gets a fresh random order.
            playlist.setModes(shuffle ? PlayMode.SHUFFLE : PlayMode.SEQUENTIAL, repeat);
            if (shuffle) {
                playlist.shuffle();
            }
            // E.g. a saved currentTrack of 7 with only 5 items now is dropped: the track stays -1
            // and the position 0.
            if (playlist.isValidIndex(currentTrack)) {
                playlist.currentTrack = currentTrack;
                playlist.position = position;
            }
            // A cancel that came during the build wins: the finished playlist is discarded and
            // null returned.
            return moveTo(State.COMPLETED) ? playlist : null;
        }

        /**
         * synchronized with moveTo, so a cancel can't fall between moveTo's check and its write
         * and then be overwritten.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // A cancelled expander stays cancelled
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
