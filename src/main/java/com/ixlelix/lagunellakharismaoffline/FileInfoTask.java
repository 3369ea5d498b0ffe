package com.ixlelix.lagunellakharismaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads artist, album and year of a file or remote track with MediaMetadataRetriever and hands
 * them to the listener on the task's background thread. A cancelled task reports nothing.
 */
public class FileInfoTask extends AsyncTask<String, Void, Void> implements PendingTask {

    private final AssetInfoTask.OnDownloadListener listener;

    public FileInfoTask(AssetInfoTask.OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // Only the first uri is used.
        String mediaUrl = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path works on its own; an http(s) address needs the headers form.
            if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
                retriever.setDataSource(mediaUrl, new HashMap<String, String>());
            } else {
                retriever.setDataSource(mediaUrl);
            }
            // Checked after the slow setDataSource, so a task cancelled during it reports nothing.
            if (!isCancelled()) {
                AssetInfoTask.report(retriever, mediaUrl, listener);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (!isCancelled()) {
                listener.onError(mediaUrl);
            }
        } finally {
            // The retriever is released on every path, including cancel and error.
            AssetInfoTask.release(retriever);
        }
        return null;
    }
}
