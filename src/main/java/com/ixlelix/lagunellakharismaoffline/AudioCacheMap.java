package com.ixlelix.lagunellakharismaoffline;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by link. Methods are synchronized: the map is read and changed from the main
 * thread, from tasks and from the loader, saver and updater threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String link, String path, boolean success);
    }

    /** Stands for "no map"; AudioCacheService.onCreate replaces it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the downloaded files; set by AudioCacheService.onCreate. */
    static String directory;

    /**
     * Read once into a local before use, so another thread clearing it cannot lead to a call on
     * null.
     */
    public StatusListener changeListener;
    public DeleteCallback deleteCallback;
    /**
     * Keyed by the exact link string; touched only under the map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // the item of link, made when missing; the caller holds the lock
    private CacheItem item(String link) {
        CacheItem item = items.get(link);
        if (item == null) {
            item = new CacheItem();
            items.put(link, item);
        }
        return item;
    }

    public synchronized boolean isCached(String link) {
        CacheItem item = items.get(link);
        return (item != null) && item.cached;
    }

    public synchronized boolean hasItem(String link) {
        return items.containsKey(link);
    }

    public synchronized CacheItem getItem(String link) {
        CacheItem item = items.get(link);
        // Never null: an unknown link gets CacheItem.empty() and no entry is made.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String link) {
        // Not synchronized itself; the lock is taken inside getItem.
        return getItem(link).state;
    }

    public void setState(String link, CacheItem.State state) {
        synchronized (this) {
            item(link).state = state;
        }
        // The listener runs after the lock is released, so it may call back into the map; it is
        // told even when the state did not change.
        StatusListener listener = changeListener;
        if (listener != null) {
            listener.onStatusChanged(link, state);
        }
    }

    public synchronized void setCached(String link, boolean cached) {
        item(link).cached = cached;
    }

    public synchronized void setPosition(String link, int ms) {
        item(link).position = ms;
    }

    /** Moves the item's recorded position on by progress ms. */
    public synchronized void addProgress(String link, int progress) {
        // Adds to the stored position rather than replacing it; the entry is made when missing.
        item(link).position += progress;
    }

    /**
     * A held link gives its item's file ("" when it has none); any other name gives that name's
     * path in the cache directory.
     */
    public synchronized String getFilePath(String link) {
        CacheItem item = items.get(link);
        // An unknown link is taken as a file name: "a.mp3" gives directory + "/a.mp3".
        String name = (item != null) ? item.filename : link;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return directory + "/" + name;
    }

    /** The item keeps the file's name; the path is in the cache directory. */
    public synchronized void setFilePath(String link, String path) {
        // Only the last name part is kept: "/x/y/song.mp3" stores "song.mp3", so the file must lie
        // in directory to be found again.
        item(link).filename = new File(path).getName();
    }

    /**
     * The download target for link: a name made from the link, with the link's extension. The
     * downloader writes through a ".part" file, so a file at this path is complete.
     */
    public String getTempPath(String link) {
        String last = Uri.parse(link).getLastPathSegment();
        int dot = (last != null) ? last.lastIndexOf('.') : -1;
        String extension = (dot > 0) ? last.substring(dot) : "";
        // A name-based UUID of the link's UTF-8 bytes, so the same link always maps to the same
        // path.
        return directory + "/"
                + UUID.nameUUIDFromBytes(link.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public String getDirectory() {
        return directory;
    }

    /** Adds the entries of other missing here; an entry cached there replaces one not cached here. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The copy is taken under other's lock, which is let go before this one is taken, so
            // two maps merging into each other cannot deadlock.
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (!mine.cached && entry.getValue().cached)) {
                    // The item object itself goes in, so both maps then share it and a change
                    // through one shows in the other.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Adds the entries of a cache file; FileNotFoundException when it is missing. */
    synchronized void load(File file) throws IOException {
        // Layout: an int count, then per entry the link, cached, file name, state name and
        // position; entries join those already here, replacing equal links.
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String link = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.filename = in.readUTF();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.position = in.readInt();
                items.put(link, item);
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            // Written in the order load reads it; the two must change together.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.filename);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
    }
}
