/*
 * Records a finished download in a cache file, running as a foreground service: the entry KEY gets
 * PATH's file name, is marked cached, and the whole map is written back. If AudioCacheService has
 * registered a map for the file, that map is changed in place, so the live cache sees the change
 * too. Otherwise the file's entries are loaded first, so saving does not drop them.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED: marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's entries) and saves it, then broadcasts SAVED or ERROR with the
 * request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.ixlelix.lagunellakharismaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.KEY");
        String path = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file starts from an empty map, so the first finished download creates
                // the file with one entry.
                if (file.exists()) {
                    map.load(file);
                }
            }
            // setFilePath keeps only the last name segment, so PATH must lie in the cache
            // directory for getFilePath to find the file again.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.save(file);
        } catch (IOException e) {
            // A failed load skips the save, which leaves the file as it was.
            result = "ERROR";
        }
        Intent broadcast = new Intent(
                "com.ixlelix.lagunellakharismaoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras ride back, so a receiver can tell which KEY and PATH the result
        // belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
