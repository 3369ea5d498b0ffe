/*
 * Saves one registered cache map to its file in the app's private files, running as a foreground
 * service, and tells local listeners how it went. Each request names the file in FILENAME, and the
 * map comes from AudioCacheService's registry rather than from disk. The SAVED or ERROR broadcast
 * carries back only FILENAME. The notification helper here is shared with AudioCacheUpdater.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered for FILENAME to that file, then broadcasts SAVED or
 * ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground before the queued work runs, as a service started with
        // startForegroundService has to; every request reuses the same id.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The plain notification on the audio_cache channel that a cache file service runs under. */
    static Notification notification(Context context) {
        // Also used by AudioCacheUpdater, so both file services show the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
        String result = "ERROR";
        // When no map is registered under this name, the file is left untouched and ERROR is
        // reported.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(
                "com.ixlelix.lagunellakharismaoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, whereas the loader and the updater copy all of the request's
        // extras.
        broadcast.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
