package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.ixlelix.lagunellakharismaoffline.extra.FILENAME");
        String result;
        // FileNotFoundException is caught before IOException, its superclass, so a missing file is
        // told apart from a read error.
        try {
            // A fresh map, so a failed read registers nothing and any earlier map stays in place.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(getFileStreamPath(filename));
            // registered first: the LOADED receiver looks the map up
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(
                "com.ixlelix.lagunellakharismaoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel back, so the receiver can match the result to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
