/*
 * Downloads one file per request on the IntentService's single worker thread, while cancels are
 * handled on the main thread. onStartCommand gives each new request an AtomicBoolean in
 * cancelFlags keyed by its FROM_URI, or for CANCEL sets the flag already there, and then queues
 * the intent. onHandleIntent checks that flag before connecting and before every read, copies the
 * response into the .part file, and finally renames or deletes that file. Each outcome is sent as
 * a local broadcast built by result, which copies all of the request's extras so receivers can
 * tell which download it concerns.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH + ".part", which is
 * renamed when complete and deleted otherwise. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR with the request's extras. CANCEL with FROM_URI stops that download.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; onHandleIntent returns at once for it, as its only effect is the
     * flag set in onStartCommand.
     */
    private static final String CANCEL =
            "com.ixlelix.lagunellakharismaoffline.FileDownloader.action.CANCEL";

    // cancel flags of the requests not finished yet, by FROM_URI
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, not on the worker thread, which may be busy with that download.
        String uri = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            AtomicBoolean cancelled = cancelFlags.get(uri);
            // A CANCEL for a URI with no pending request changes nothing.
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else {
            // A new request gets a fresh, unset flag, replacing any flag already stored for the
            // same URI.
            cancelFlags.put(uri, new AtomicBoolean());
        }
        // a CANCEL goes through the queue too, so the service stops when the last request is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.TO_PATH");
        AtomicBoolean cancelled = cancelFlags.get(uri);
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        try {
            // Cancelled while still queued: no connection is opened and no .part file is made.
            if (cancelled.get()) {
                send(result(intent, "CANCELLED"));
                return;
            }
            // without OVERWRITE an existing file is kept; it is complete, as only whole
            // downloads are renamed to it
            if (!intent.getBooleanExtra("com.ixlelix.lagunellakharismaoffline.extra.OVERWRITE",
                    false) && target.exists()) {
                send(result(intent, "DOWNLOADED"));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request; any status outside 200 to 299 becomes an
                // ERROR, e.g. a 404 gives "HTTP 404 " followed by the server's reason text.
                int code = connection.getResponseCode();
                if ((code < 200) || (code > 299)) {
                    sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.ixlelix.lagunellakharismaoffline.extra.UNACCEPTABLE_MIME_TYPES");
                if ((type != null) && (refused != null)) {
                    // Parameters are cut off and the case is folded: "Audio/MPEG; charset=x"
                    // becomes "audio/mpeg", which is compared exactly with the refused entries, so
                    // those must be lower case.
                    int semicolon = type.indexOf(';');
                    String mimeType = ((semicolon >= 0) ? type.substring(0, semicolon) : type)
                            .trim().toLowerCase(Locale.US);
                    if (refused.contains(mimeType)) {
                        sendError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
                send(result(intent, "DOWNLOADING"));
                // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be
                // -1.
                long total = connection.getContentLength();
                long bytes = 0;
                // Starting at 0 makes the first chunk send PROGRESS, as elapsedRealtime counts
                // from boot.
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is tested before each read, so after a cancel at most one more
                    // 8192-byte chunk is written before the copy stops.
                    while (!cancelled.get() && ((n = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // at most two progress broadcasts a second
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            send(result(intent, "PROGRESS")
                                    .putExtra("com.ixlelix.lagunellakharismaoffline.extra.PROGRESS_BYTES",
                                            bytes)
                                    .putExtra("com.ixlelix.lagunellakharismaoffline.extra.TOTAL_BYTES",
                                            total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Both streams are closed by now, so the .part file is finished or abandoned before it
            // is renamed or deleted.
            if (cancelled.get()) {
                part.delete();
                send(result(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(result(intent, "DOWNLOADED"));
            } else {
                part.delete();
                sendError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.toString());
        } finally {
            // The two-argument remove drops the entry only while it still holds this request's
            // flag, leaving any flag that a later request for the same URI has put.
            cancelFlags.remove(uri, cancelled);
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(
                "com.ixlelix.lagunellakharismaoffline.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(
                "com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
