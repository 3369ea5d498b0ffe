/*
 * Runs on the IntentService worker thread, once for each intent. It reads the track, its asset
 * folder and the sound type from extras, picks the public ringtones, notifications or alarms
 * directory, and copies the track there under the last path segment of its uri. It then registers
 * the copy in the media store and makes it the default for that type. Any IOException or
 * RuntimeException along the way switches the action to ERROR, so exactly one local broadcast,
 * RINGTONE_SET or ERROR, goes out for each intent. openAudio chooses the source stream and copy
 * writes it to disk and closes both streams.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, registers it with
 * the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The string names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra this is TYPE_RINGTONE, so the directory and flags below are those
        // of a ringtone.
        int type = intent.getIntExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String action = "com.ixlelix.lagunellakharismaoffline.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than notification or alarm, including an unknown value, keeps the
            // ringtones directory.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored: if the folder can't be made, the FileOutputStream in copy
            // throws and the ERROR broadcast is sent.
            dir.mkdirs();
            // For example, the uri .../tracks/song.mp3 gives song.mp3 in the chosen folder, and a
            // later track with the same last segment overwrites that file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(openAudio(item, folder), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension alone and is null for an extension
            // the table lacks.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for the three known types, and all are false
            // for any other type value.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A copy set before keeps its path, so its old entry is replaced.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matching on the absolute path removes zero rows when the file was never registered.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // A refused insert joins the same ERROR path as a failed copy.
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            // Reached only after the copy and the insert succeeded, so the default always points
            // at a row that was just inserted.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for instance the NullPointerException raised when
            // the item extra is absent and item.uri is read.
            e.printStackTrace();
            action = "com.ixlelix.lagunellakharismaoffline.SetRingtoneService.ERROR";
        }

        Intent broadcast = new Intent(action);
        // An intent that carries CATEGORY_DEFAULT matches only filters that list that category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset relative to the folder when one is set, else a downloaded copy from the audio
     * cache, else a file.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3", while a null
        // or empty folder opens "a.mp3".
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // The shared map registered under audio_cache.dat, and when it is null the cache is
        // skipped.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        if (item.type == AudioItem.Type.FILE) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Covers a remote track that has no cached copy, and onHandleIntent turns it into ERROR.
        throw new IOException("No local copy of " + item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes in even when opening the output file throws, and the inner one
        // closes out after a failed write.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end. Only count bytes are written each time, because the
                // last read usually fills only part of the 8192-byte buffer.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
