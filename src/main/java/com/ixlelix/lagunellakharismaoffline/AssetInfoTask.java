package com.ixlelix.lagunellakharismaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset track with MediaMetadataRetriever and hands them to
 * the listener on the task's background thread. The task closes the descriptor. A cancelled task
 * reports nothing.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, Void> implements PendingTask {

    /** Also the listener of FileInfoTask. mediaUrl is null for an asset. */
    public interface OnDownloadListener {
        void onDownloadComplete(String mediaUrl, String artist, String album, String year);

        void onError(String mediaUrl);
    }

    private final OnDownloadListener listener;

    public AssetInfoTask(OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; executing with none throws here.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Checked after setDataSource, which can take a while, so a task cancelled meanwhile
            // stays silent.
            if (!isCancelled()) {
                report(retriever, null, listener);
            }
        } catch (RuntimeException e) {
            // setDataSource reports unreadable data with runtime exceptions; they end in onError
            // with a null url, as for any asset.
            e.printStackTrace();
            if (!isCancelled()) {
                listener.onError(null);
            }
        } finally {
            // Retriever and descriptor are freed on every path, cancelled runs included.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** Hands the retriever's artist, album and year ("" where a tag is missing) to the listener. */
    static void report(MediaMetadataRetriever retriever, String mediaUrl, OnDownloadListener listener) {
        listener.onDownloadComplete(mediaUrl,
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag gives "", so listeners never get null here.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release can throw IOException; it is printed, so freeing never hides the result
            // already reported.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
