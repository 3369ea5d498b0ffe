package com.ixlelix.lagunellakharismaoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html beside the stream's address) and hands the parsed
 * metadata to the listener, on the task's background thread. A cancelled task reports nothing.
 */
public class AudioInfoFetchTask extends AsyncTask<String, Void, Void> implements PendingTask {

    public interface OnDownloadListener {
        void onDownloadComplete(String mediaUrl, StreamMetadata metadata);

        void onError(String mediaUrl);
    }

    private final OnDownloadListener listener;

    public AudioInfoFetchTask(OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        String mediaUrl = uris[0];
        StreamMetadata metadata = null;
        try {
            URL streamUrl = new URL(mediaUrl);
            // getPort returns -1 when the address names no port, and the URL then uses the
            // protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast v1 servers answer 7.html only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads the whole body before parsing, 4096 bytes at a time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                metadata = StreamMetadata.parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network failure leaves metadata null, which becomes onError below.
            e.printStackTrace();
        }

        if (!isCancelled()) {
            // A parse that yields null is reported as an error in the same way as a failed fetch.
            if (metadata != null) {
                listener.onDownloadComplete(mediaUrl, metadata);
            } else {
                listener.onError(mediaUrl);
            }
        }
        return null;
    }
}
