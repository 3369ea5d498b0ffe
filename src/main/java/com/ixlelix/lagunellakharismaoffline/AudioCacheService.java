/*
 * Runs as an Android service that keeps a map of cached audio files keyed by link, hands the
 * actual work to separate downloader, loader, saver and updater services, and tracks their results
 * through local broadcasts. A download request raises `activeDownloads`, puts the service in the
 * foreground and either answers from the cache or starts a `FileDownloader` and records the link
 * in `pendingDownloads`. The receivers later remove the link and lower the count; at zero they
 * save the map if it changed and leave the foreground. Cache maps are shared across instances
 * through a static registry keyed by cache filename. `loadingFilename` and `savingFilename` keep a
 * second load or save of the same name from starting. Comparing `lastChangeTime` with
 * `lastSaveTime` decides whether a save is needed.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service and as a started service: `onBind` hands out a `LocalBinder`
 * wrapping this instance, so in-process clients call the `AudioCacheApi` methods directly, while
 * `onStartCommand` maps intent actions onto the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the private `SharedPreferences` file that holds the not-found flags of cache files.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * The flag key is this prefix plus the cache filename; for example, the file "list1" is stored
     * under "notfound_list1".
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * Name of the cache file the current map belongs to, set by `selectCache`. Each download is
     * tagged with it, and the downloader receiver compares the tag against it to tell whether a
     * broadcast belongs to this cache.
     */
    String currentFilename = "";
    /**
     * Links whose download this service started or saw begin. The set is created lazily and set
     * back to null whenever it empties, so every reader checks for null first; being a set, adding
     * a duplicate link keeps one entry.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once by each `download` call that is not already pending and lowered on each
     * completion, cancellation or failure handled here. It is clamped at 0, and reaching 0 is what
     * takes the service out of the foreground.
     */
    private int activeDownloads;
    /**
     * Only `queuedFilename` is initialised here; the other two start as null until `onCreate` sets
     * them to "". An empty value means no load or save is running, and a non-empty
     * `queuedFilename` is loaded as soon as a save finishes.
     */
    private String loadingFilename, savingFilename, queuedFilename = "";
    /**
     * Wall-clock milliseconds. For example, a change at 1000 after a save at 900 makes
     * `hasChanged` true, while a save at 1200 makes it false again.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * The four receivers are created and registered in `onCreate` and unregistered and nulled in
     * `onDestroy`, so callbacks arrive only while `cacheMap` is non-null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives a single service instance and is shared by every instance.
     * `ConcurrentHashMap` accepts no null keys or values, which is why `registerCacheMap` filters
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in `onCreate`; every broadcast of this service goes through it, so they reach
     * receivers in this process only.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress updates replace the content of the same foreground
     * notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    // reports the result of deleting a cached file
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String link, String path, boolean success) {
            // On success, a DELETED broadcast carries the link and path. Otherwise an ERROR
            // broadcast carries the link with a message that formats the path into the string
            // resource.
            if (success) {
                broadcastDeleted(link, path);
                return;
            }
            broadcastErrorMessage(link,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * `deleteCallback` is declared above, so it is already set when this initializer runs; the
     * change listener, declared below, is attached in `onCreate`.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    // optional listener that receives status changes
    private StatusListener statusListener;

    // records the change time, broadcasts the status change and passes it on
    private StatusListener changeListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String from_uri, final CacheItem.State status) {
            // Stamping the change time marks the map as unsaved, so the next `saveIfChanged`
            // writes it out.
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, for example "DOWNLOADING", together
            // with the link under the FILE extra.
            intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.STATUS",
                    status.name());
            intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILE", from_uri);
            localBroadcastManager.sendBroadcast(intent);
            // The optional listener is called after the broadcast has been sent, and only when one
            // is set.
            if (statusListener != null) {
                statusListener.onStatusChanged(from_uri, status);
            }
        }
    };


    /**
     * A null or empty filename is ignored entirely. A null map removes the entry for that name,
     * and otherwise the map replaces any earlier one registered under the name. For example,
     * `registerCacheMap("a", m)` followed by `registerCacheMap("a", null)` leaves no map for "a".
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * no map is registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * The filename must not be null. An empty name returns false without touching preferences, and
     * a name that was never flagged reads the default false.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }
        return false;
    }

    /**
     * True when a map is registered for filename, or the file was marked not found (after a merge
     * deleted it, or a merge load missed it).
     */
    static boolean isLoaded(final Context context, final String filename) {
        // At first start, a name that is neither registered nor flagged gives false.
        return (getCacheMap(filename) != null) || isNotFound(context, filename);
    }

    /**
     * Uses `apply()`, so the flag is visible to `getBoolean` at once while the disk write happens
     * in the background. Null or empty names are skipped.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Equal stamps count as unchanged; only a change recorded after the last completed save makes
     * this true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id "audio_cache" matches the channel created in `onCreate` on Android 8 and
     * later. Setting it ongoing and alert-once keeps the repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, because the receivers drop it to null once it empties.
     */
    private void addPendingDownload(final String link) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(link);
    }

    /**
     * Sends the generic error, with an empty FILE extra and no message, for failures that have no
     * text of their own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cached file: FROM_URI holds the link and TO_PATH holds the file that was
     * removed.
     */
    final void broadcastDeleted(final String from_uri, final String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with the source link and the local path it was written to.
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike `broadcastError`, this names the affected link or file and carries a readable
     * message.
     */
    final void broadcastErrorMessage(final String file, final String msg) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that the map for this cache filename is now current, or has absorbed a merged
     * cache.
     */
    final void broadcastLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action serves cancelled loads and cancelled saves, told apart only by the
     * filename.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under `filename` current. If none is registered, a fresh map is
     * created, registered and filled by starting the loader. If one exists, it takes over this
     * service's listeners and, when `merge` is true and it is a different object, first absorbs
     * the entries of the map being left. For example, a later LOADED broadcast for the current
     * name calls this with `merge` true, so any entries gathered meanwhile are folded into
     * whatever map is then registered.
     */
    final void selectCache(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        // the map left behind keeps no listener of this service
        if ((cacheMap != null) && (newCache != cacheMap)) {
            cacheMap.changeListener = null;
            cacheMap.deleteCallback = null;
        }
        // The empty map is registered before `loadFile` runs, so `getCacheMap` already finds it
        // while the load is in progress.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.changeListener = changeListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.changeListener = changeListener;
            if (merge) {
                if ((cacheMap != null) && (newCache != cacheMap)) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // The name is updated in both branches, so later downloads are tagged with it and saves
        // fall back to it.
        currentFilename = filename;
    }

    /**
     * False for a null link and whenever no set exists, which is the state after the last pending
     * link is removed.
     */
    final boolean isPending(final String link) {
        return ((pendingDownloads != null) && (link != null) && pendingDownloads
                .contains(link));
    }

    /**
     * Skips null and empty names and the name whose load is already running. For example, two
     * quick calls with "a" start the loader once. `loadingFilename` is set before the start and
     * cleared again by the loader receiver.
     */
    final void loadFile(final String filename) {
        if (filename != null) {
            if ((filename.length() > 0)) {
                if (!filename.equals(loadingFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME",
                            filename);
                    loadingFilename = filename;
                    startService(intent);
                    // A name that has just started loading no longer needs to wait in the queue.
                    if (filename.equals(queuedFilename)) {
                        // remove from queue
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from `currentFilename`;
     * `startSaver` ignores a null or empty name.
     */
    final void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts a save of the current map under `currentFilename` only when a change came after the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The intent carries only the filename, so the map is registered under that name before the
     * saver starts. A second request for the name being saved is dropped until the saver receiver
     * clears `savingFilename`. It uses `startForegroundService`, which on Android 8 and later
     * requires the started service to enter the foreground itself.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME",
                        filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A link that is already pending returns true at once without raising the count. For example,
     * a second call for the same link while its download runs starts nothing. Otherwise the result
     * is true for a cache hit or a started download, and false after an ERROR broadcast.
     */
    @Override
    public final boolean download(String link, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        if(isPending(link)) {
            return true;
        }

        // start foreground with minimal notification
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised and the service made foreground before the link or the map is
        // checked; a request that starts no download releases both.
        activeDownloads++;
        // The same notification id is reused by the progress updates, so they replace this minimal
        // notification. On Android 8 and later the "audio_cache" channel from `onCreate` must
        // already exist.
        startForeground(R.id.audio_download_notification, notification);

        // A null map, or a null or empty link, falls through to the failure path at the end, which
        // releases the count.
        if (cacheMap != null) {
            if ((link != null) && (link.length() > 0)) {
                // already downloaded?
                if ((!overwrite) && cacheMap.isCached(link)) {
                    // does the file still exist?
                    String file = cacheMap.getFilePath(link);
                    File existing =  new File(file);
                    if (existing.exists()) {
                        // set status to ready and return to avoid download
                        cacheMap.setState(link, CacheItem.State.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", link);
                        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(intent);
                        // ready: release the count raised above, return true
                        activeDownloads--;
                        // The foreground ends only when no other download is still counted. For
                        // example, with one download already running the count returns to 1 and
                        // the notification stays.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }

                // Without network the request fails.
                if (NetworkPolicy.isAvailable()) {
                    // set as queued
                    cacheMap.setState(link, CacheItem.State.QUEUED);

                    // make sure the directory exists
                    (new File(cacheMap.getDirectory())).mkdirs();

                    // The temporary path becomes the item's stored file path, and TO_PATH reads it
                    // back from the map, so both hold the same value.
                    String tempPath = cacheMap.getTempPath(link);
                    // store the target path in the cache map
                    cacheMap.setFilePath(link, tempPath);

                    // start downloader
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", link);
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH",
                            cacheMap.getFilePath(link));
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache name; the downloader broadcasts
                    // carry it back so the receiver can tell whether they belong to this cache.
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // do not overwrite existing files
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.OVERWRITE", false);
                    // reject responses with these mime types
                    ArrayList<String> extra_mime_types = new ArrayList<String>();
                    extra_mime_types.add("text/html");
                    intent.putStringArrayListExtra("com.ixlelix.lagunellakharismaoffline.extra.UNACCEPTABLE_MIME_TYPES",
                            extra_mime_types);
                    // A plain `startService` is used because this service is already in the
                    // foreground at this point.
                    startService(intent);

                    // add to pending list
                    addPendingDownload(link);
                    // The count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast for
                    // the link is handled.
                    return true;
                }
            }
        }
        // request failed: release the count raised above and report it
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        broadcastError();
        return false;
    }

    @Override
    public final boolean enqueueDownload(String link) {
        // Same as `download` without overwrite, without autoplay and with no autoplay intent.
        return download(link, false, false, null);
    }

    @Override
    public final boolean deleteCached(final String link) {
        if (cacheMap != null) {
            if ((link != null) && (link.length() > 0)) {
                if (cacheMap.isCached(link)) {
                    final String path = cacheMap.getFilePath(link);
                    if ((path != null) && (path.length() > 0)) {
                        File existing = new File(path);
                        if (existing.exists()) {
                            // The listener reads the `cacheMap` field when the result arrives, so
                            // it updates whichever map is current at that moment. A failure leaves
                            // the item cached and sends an ERROR with a message.
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                cacheMap.setCached(link, false);
                                                cacheMap.setState(link, CacheItem.State.READY);
                                                broadcastDeleted(link, path);
                                                return;
                                            }
                                            broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
                                        }
                                    });
                            // Deletion runs inside the task; this method returns before its result
                            // is known.
                            task.execute(path);
                            return true;
                        }
                        // set to deleted in cache
                        cacheMap.setCached(link, false);
                        cacheMap.setState(link, CacheItem.State.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String link) {
        // With no map, callers still get a `CacheItem` instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(link);
        }
        // return empty item in case cache map is not available
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String link) {
        // These queries answer false, and `getCachePath` answers "", whenever no map is present,
        // for example after `onDestroy` has cleared it.
        if (cacheMap != null) {
            return cacheMap.hasItem(link);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String link) {
        if (cacheMap != null) {
            return cacheMap.isCached(link);
        }
        return false;
    }

    @Override
    public final String getCachePath(String link) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(link);
        }
        // return empty path in case cache map is not available
        return "";
    }

    @Override
    public final void setItemState(String link, CacheItem.State state) {
        // The state change goes through the map, whose change listener then broadcasts
        // STATUS_CHANGE while this service is attached to it.
        if (cacheMap != null) {
            cacheMap.setState(link, state);
        }
    }

    /**
     * Unlike `setPlaybackPosition`, this method sets no change time itself.
     */
    public final void setCached(String link, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(link, isCached);
        }
    }

    /**
     * A recorded play position counts as a change, so the map is saved with it.
     */
    public final void setPlaybackPosition(String link, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(link, ms);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns 0 when no map is present.
     */
    public final int getPlaybackPosition(String link) {
        if (cacheMap != null) {
            return cacheMap.getItem(link).position;
        }
        return 0;
    }

    /**
     * Passes the progress on to the current map and does nothing when there is none.
     */
    public final void addProgress(String link, int progress) {
        if (cacheMap != null) {
            cacheMap.addProgress(link, progress);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this very instance, so the binding works only within the same
        // process.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The static `NetworkPolicy` context and the cache directory are set here. `download`
        // depends on both, so no download may run before `onCreate`.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        NetworkPolicy.context = getApplicationContext();
        // Cached audio files live in "audio_cache" under the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        // Set up the notification manager
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        // Set up the notification channel for Android 8 and higher versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(id, name,
                    importance);
            // Keeps the notification hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            // turn off lights and vibration
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Creating the channel on every start is harmless: creating an existing channel again
            // leaves its settings in place and updates only its name.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // create a cache map if there is none or only the empty placeholder
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // always attach the change listener
        cacheMap.changeListener = changeListener;


        // listen to downloader broadcasts
        if (downloaderReceiver == null) {
            // use intent filter to register for specific broadcast messages
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // broadcast receiver for messages from the FileDownloader
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // register receiver for AudioCacheSaver
        if (saverReceiver == null) {
            // use intent filter to register for specific broadcast messages
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // `savingFilename` starts as null; setting it to "" here marks that no save is
                // running yet.
                savingFilename = "";
            }
        }

        // register receiver for AudioCacheLoader
        if (loaderReceiver == null) {
            // use intent filter to register for specific broadcast messages
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // register receiver for AudioCacheUpdater
        if (updaterReceiver == null) {
            // use intent filter to register for specific broadcast messages
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so the save started by `saveIfChanged` reports to no
     * receiver of this instance. The save must start before `cacheMap` is nulled, because it reads
     * that field. The map itself stays in the static registry, so a later instance can pick it up
     * again through `selectCache`.
     */
    @Override
    public void onDestroy() {
        // disable broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map is detached from this instance's listeners, so later changes to it no longer
            // broadcast through this service.
            cacheMap.changeListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Adds nothing beyond the platform behaviour; the cache maps stay in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call `onRebind` when clients bind again later.
        return true;
    }

    /**
     * Each action is matched to one public method. `START_NOT_STICKY` means the system does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(
                "com.ixlelix.lagunellakharismaoffline.AudioCache.action.START")) {
            // do nothing at this time.
        } else if (action.equals(
                "com.ixlelix.lagunellakharismaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
            // With no FILENAME extra, the current name is used; with no current name either,
            // `saveFile` gets null and `startSaver` ignores it.
            if ((filename == null) || (filename.length() == 0)) {
                // filename not provided, use name of current file
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                } else {
                    filename = null;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only if
            // `hasChanged` is true.
            if (!intent.getBooleanExtra(
                    "com.ixlelix.lagunellakharismaoffline.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(
                "com.ixlelix.lagunellakharismaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // filename not provided, use name of current file
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                } else {
                    filename = null;
                }
            }
            // The same fallback applies to loading; `loadFile` ignores a null name.
            loadFile(filename);
        } else if (action.equals(
                "com.ixlelix.lagunellakharismaoffline.AudioCache.action.SET_ITEM")) {
            // do nothing at this time.
        } else if (action
                .equals("com.ixlelix.lagunellakharismaoffline.AudioCache.action.DOWNLOAD")) {
            String link = intent
                    .getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.ixlelix.lagunellakharismaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY_INTENT");
            // The result is not used here; a failed request has already been reported by
            // `download` as an ERROR broadcast.
            download(link, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(
                "com.ixlelix.lagunellakharismaoffline.AudioCache.action.DELETE")) {
            String link = intent
                    .getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
            // The result is not used; a deletion failure reaches clients through the ERROR
            // broadcast.
            deleteCached(link);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receives broadcasts from every `FileDownloader`. A broadcast is handled locally when its
     * cache tag matches `currentFilename` or the current map already holds the link.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the cache filename, so we can distinguish broadcasts for different caches
            String action = intent.getAction();
            String filename = intent
                    .getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.AUDIO_CACHE_FILENAME");
            // For example, a tag "a" with current "b" is not current, so it is handled only if the
            // current map knows the link.
            boolean isCurrentDownloader = (filename != null) && (filename.equals(currentFilename));

            // download started
            if ("com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String link = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    // `cacheMap` is used without a null check because this receiver is registered
                    // only between `onCreate`, which guarantees a map, and the start of
                    // `onDestroy`.
                    if (isCurrentDownloader || (cacheMap.hasItem(link))) {
                        // update UI
                        final String to_path = intent
                                .getStringExtra(
                                        "com.ixlelix.lagunellakharismaoffline.extra.TO_PATH");
                        // The link is also added to the pending set, so a download started
                        // elsewhere is tracked here from now on.
                        cacheMap.setState(link, CacheItem.State.DOWNLOADING);
                        // update pending downloads
                        addPendingDownload(link);
                        // broadcast pending download message for interested clients
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(
                                "com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI",
                                link);
                        statusIntent
                                .putExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH",
                                        to_path);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            // download finished
            if ("com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                final String link = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    if (isCurrentDownloader || (cacheMap.hasItem(link))) {
                        final String to_path = intent
                                .getStringExtra(
                                        "com.ixlelix.lagunellakharismaoffline.extra.TO_PATH");
                        // update the map
                        cacheMap.setCached(link, true);
                        cacheMap.setState(link, CacheItem.State.DOWNLOADED);
                        // autoplay
                        if (intent.getBooleanExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled `PendingIntent` is ignored and the download
                                    // still counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // only count down active downloads for downloads of this cache
                        // or downloads that are pending here
                        boolean ready = isCurrentDownloader || isPending(link);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(link);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clients hear about the download even when it was not counted here.
                        broadcastDownloaded(link, to_path);
                        if (ready) {
                            // set inactive and try to stop
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save changes and leave the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // download belongs to another cache
                    if (!isCurrentDownloader) {
                        // let the updater mark it as downloaded in that cache
                        final String to_path = intent
                                .getStringExtra(
                                        "com.ixlelix.lagunellakharismaoffline.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0)
                                && (link != null) && (link.length() > 0)
                                && (to_path != null) && (to_path.length() > 0)) {
                            Intent bubbleUp = new Intent("com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The downloader's extras are copied, including any autoplay ones, and
                            // KEY and PATH are added under the names the updater reads.
                            bubbleUp.putExtras(intent.getExtras());
                            bubbleUp.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            bubbleUp.putExtra("com.ixlelix.lagunellakharismaoffline.extra.KEY", link);
                            bubbleUp.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, bubbleUp);
                        }
                    }
                }
            }

            // update progress notification
            if ("com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                final String link = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    // Progress comes from downloads of this cache or of links the current map
                    // knows.
                    if (isCurrentDownloader || (cacheMap.hasItem(link))) {
                        long bytes = intent.getLongExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.PROGRESS_BYTES",
                                0);
                        long total = intent
                                .getLongExtra(
                                        "com.ixlelix.lagunellakharismaoffline.extra.TOTAL_BYTES",
                                        0);
                        String text = intent.getStringExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.TO_PATH");
                        // file name only, path is not interesting for the user
                        String to_path = "";
                        if (text != null) {
                            to_path = text;
                            // Only the last path segment is shown. For example,
                            // "/files/audio_cache/song.mp3" becomes "song.mp3"; when no '/' is
                            // present the last '\\' is used instead.
                            int pos_slash = to_path.lastIndexOf('/');
                            if (pos_slash < 0) {
                                pos_slash = to_path.lastIndexOf('\\');
                            }
                            if (pos_slash >= 0) {
                                to_path = to_path.substring(pos_slash + 1);
                            }
                        }

                        // update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(to_path)
                                .setProgress((int) total, (int) bytes, false).build();
                        // Notifying with the foreground notification's id updates that
                        // notification in place.
                        notificationManager
                                .notify(R.id.audio_download_notification,
                                        notification);
                    }
                }
            }

            // download cancelled
            if ("com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String link = intent
                        .getStringExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    if (isCurrentDownloader || (cacheMap.hasItem(link))) {
                        // The state is set for every handled link; the count is released only when
                        // the link was current or pending here.
                        cacheMap.setState(link, CacheItem.State.CANCELLED);

                        // Same release rule as for a finished download: drop the link from the
                        // pending set, lower the count and, at zero, save and leave the
                        // foreground.
                        if (isCurrentDownloader || isPending(link)) {
                            // remove from pending downloads and stop service
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(link);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save changes and leave the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // download failed
            if ("com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String link = intent
                        .getStringExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
                if ((link != null) && (link.length() > 0)) {
                    if (isCurrentDownloader || (cacheMap.hasItem(link))) {
                        // The item is marked ERROR. The downloader's message is forwarded with the
                        // link when present; otherwise the generic error without a file is sent.
                        cacheMap.setState(link, CacheItem.State.ERROR);
                        final String error = intent.getStringExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(
                                    "com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(
                                    "com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra(
                                    "com.ixlelix.lagunellakharismaoffline.extra.FILE", link);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // The count is released only for downloads this service counted: ones
                        // tagged with the current cache or still in the pending set.
                        if (isCurrentDownloader || isPending(link)) {
                            // remove from pending downloads and stop service
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(link);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save changes and leave the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads passed on to the updater because they belong to another cache
     * file. Only a key still pending here releases the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // download was stored in another cache
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String to_path = intent.getStringExtra(
                            "com.ixlelix.lagunellakharismaoffline.extra.PATH");
                    // autoplay
                    if (intent.getBooleanExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A pending key is released exactly like a finished local download. A key that
                    // is not pending is only reported to clients.
                    if (isPending(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, to_path);
                        // set inactive and try to stop
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save changes and leave the foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, to_path);
                    }
                }
                return;
            }

            // update was cancelled, release pending download
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // set inactive and try to stop
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save changes and leave the foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // update failed, release pending download
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // set inactive and try to stop
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save changes and leave the foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load only counts when it is for `currentFilename` or the
     * name still loading. A merge-and-delete load instead folds another cache file into the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // For example, with current "b" and a merge load of "a", the map registered
                    // under "a" absorbs the current entries, becomes current and is registered
                    // under "b". The file "a" is then deleted, flagged as not found and removed
                    // from the registry. A merge for the current name itself, or for a name with
                    // no registered map, does nothing and broadcasts nothing.
                    if (intent.getBooleanExtra(
                            "com.ixlelix.lagunellakharismaoffline.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with the current one and delete its file
                        boolean merged = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                // a cache is available
                                AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {
                                    // merge the current cache into this cache
                                    if (otherCache != null) {
                                        otherCache.deleteCallback = deleteCallback;
                                        otherCache.changeListener = changeListener;

                                        if ((otherCache != cacheMap) && (cacheMap != null)) {
                                            otherCache.mergeFrom(cacheMap);
                                        }
                                        cacheMap = otherCache;
                                        // The adopted map is registered under the current name, so
                                        // later saves and lookups by that name find the merged
                                        // data.
                                        registerCacheMap(currentFilename, cacheMap);
                                    }
                                    // delete this cache from disk
                                    File audioFile = getFileStreamPath(filename);
                                    final String audioFilePath = audioFile.getAbsolutePath();
                                    if (audioFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteListener() {
                                                    @Override
                                                    public void onResult(boolean success) {

                                                    }
                                                });
                                        // The deletion result is ignored; the not-found flag below
                                        // is set regardless.
                                        task.execute(audioFilePath);
                                    }
                                    // mark the merged cache file as not found
                                    markNotFound(AudioCacheService.this,
                                            filename);
                                    // drop the merged map from the registry
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    // OK, merged
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Marking the merged map as changed makes the next `saveIfChanged`
                            // write it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // Only a load for the current filename selects the map and clears
                    // loadingFilename. A load for another name only ends its own loading.
                    if (filename.equals(currentFilename)) {

                    // (re)select cache for current filename and load, if not already done
                    selectCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        // remove from queue
                        queuedFilename = "";
                    }
                    // The freshly selected map counts as changed, so the next `saveIfChanged`
                    // writes it back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // The current name's load has completed, so loading is cleared whatever name
                    // it held.
                    loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A finished load for a name that is no longer current only frees the
                        // loading slot; it does not select its map.
                        loadingFilename = "";
                    }
                }
                return;
            }

            // loading cancelled
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                if (filename != null) {
                    // Only a cancel for the load in progress is reported; others are ignored.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // cache file not found
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                // During a merge, a missing file is only flagged so that `isLoaded` reports it. No
                // error is sent, and `loadingFilename` is left alone.
                if (intent.getBooleanExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null) {
                    // A missing file for the running load is reported as the generic error and
                    // ends that load.
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // handle errors
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging are not reported
                    return;
                }
                if (filename != null) {
                    // Only the load in progress is reported and ended; errors for other names are
                    // dropped.
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks results for the save started by `startSaver`. A result counts only when its name
     * equals `savingFilename`, and each counted result clears that slot and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // update last save timestamp if this save was of the current map
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                // A SAVED broadcast for another name is ignored and does not update
                // `lastSaveTime`.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // set stamp
                    lastSaveTime = System.currentTimeMillis();
                    // and bubble up broadcast
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.ixlelix.lagunellakharismaoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.ixlelix.lagunellakharismaoffline.extra.FILENAME",
                            filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // reset
                    savingFilename = "";
                    // load cache map if we have one queued
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // The queued load starts only once the save slot is free.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            // saving cancelled
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save leaves `lastSaveTime` unchanged, so `hasChanged` still
                        // reports the unsaved changes.
                        broadcastCancelled(filename);
                        // reset
                        savingFilename = "";
                        // load cache map if we have one queued
                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
                return;
            }

            // handle errors
            if ("com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast.ERROR".equals(
                    action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // A failed save also leaves `lastSaveTime` unchanged, so the next
                    // `saveIfChanged` tries again.
                    broadcastError();
                    // reset
                    savingFilename = "";
                    // load cache map if we have one queued
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
