/*
 * Tests the track-info dialog opened through menu group 6 of a row's long-press menu. It covers an
 * asset track whose tags come from Robolectric's metadata retriever and live streams whose status
 * page is fetched over HTTP. The serve helper starts a local HttpServer whose handler counts hits
 * and blocks on the answers semaphore, so each test decides when a reply is sent. stopServer
 * releases permits so blocked handlers can finish before the server stops. startWith and choose
 * are shared with RingtoneTest, and StreamMetadata.parse is checked directly on raw status lines.
 */
package com.ixlelix.lagunellakharismaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    private final Device device = new Device();
    /**
     * Counts requests that reached the status handler.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Starts with no permits, so each reply waits until a test releases one.
     */
    private final Semaphore answers = new Semaphore(0);
    private HttpServer server;

    @After
    public void stopServer() {
        // Frees any handler still blocked in acquire before the server is stopped.
        answers.release(10);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleDescriptionAndTags() throws Exception {
        // Keys each file descriptor by its offset, so metadata can be attached to the asset's
        // position within the packaged assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Builds the same key the transform produces for track1.wav.
        String source = "asset@" + device.app.getAssets().openFd("track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagunella");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        device.start();
        Dialog info = trackInfo(0);
        assertEquals("First track", text(info, R.id.title_text));
        assertEquals("One second of silence", text(info, R.id.description_text));
        assertEquals("Lagunella", text(info, R.id.artist_text));
        // Null means the view is hidden because no album tag was supplied.
        assertNull(text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        StreamServer stream = new StreamServer(new File("src/main/assets"), 0, 5);
        stream.start();
        try {
            String uri = "http://127.0.0.1:" + stream.port() + "/track1.wav";
            // Reads the whole stream once, so the server has a finished listener to report.
            try (InputStream in = new URL(uri).openStream()) {
                in.readAllBytes();
            }
            startWith(device, uri);
            Dialog info = trackInfo(1);
            // The title is the track title, a blank line, then the song the server reports.
            assertEquals("Radio" + NL + NL + "track1.wav", text(info, R.id.title_text));
            assertEquals("Live", text(info, R.id.description_text));
            // The stand-in may still count the finished listener as current.
            assertTrue(text(info, R.id.shoutcast_text).matches("Stream is online" + NL + "Listeners: [01] \\(1 unique\\)"
                    + NL + "Peak listeners: 1" + NL + "Maximum listeners: 5" + NL + "Bitrate: 64 kbps"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            stream.stop();
        }
    }

    @Test
    public void failingStatusPageShowsTitleAndIsNotFetchedAgain() throws Exception {
        // Ten permits keep the handler from ever blocking in this test.
        answers.release(10);
        startWith(device, serve(500));
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(1);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("Live", text(info, R.id.description_text));
            assertNull(text(info, R.id.shoutcast_text));
            // Hits stays 1 on the second opening, so a failed status fetch is not repeated.
            assertEquals(1, hits.get());
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void cancelDropsTheFetchAndRecreateKeepsTheRequest() throws Exception {
        Audio485432 screen = startWith(device, serve(200));
        // Group 6 opens the info and starts the status fetch.
        choose(device, 1, 6);
        // Waits until the request reaches the handler, where it blocks with no permit.
        assertTrue(device.until(() -> hits.get() == 1));
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.trackInfoTask;
        // Cancels the dialog shown while the fetch is running.
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        assertTrue(task.isCancelled());
        // One permit lets the blocked reply finish, so the cancelled task can complete.
        answers.release();
        assertTrue(device.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        device.settle();
        // A cancelled fetch must not show its result.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        choose(device, 1, 6);
        // The second request now sits blocked in the handler while the screen is recreated.
        assertTrue(device.until(() -> hits.get() == 2));
        device.controller.recreate();
        Audio485432 turned = device.controller.get();
        // The requested track survives recreation in pendingTrack.
        assertEquals("Radio", turned.pendingTrack.title);
        // A device restores the progress dialog, preparing it again; Robolectric's showDialog keeps none to restore.
        turned.showDialog(3);
        // Two permits answer the blocked request and any later request.
        answers.release(2);
        assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The song keeps its comma, as served in the status body.
        assertEquals("Radio" + NL + NL + "Song, live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statusLineParsing() {
        // Fields map in order to currentListeners, status, peakListeners, maxListeners,
        // uniqueListeners and bitrate; the rest, "Song, live", is the song title, and the HTML
        // tags are dropped.
        StreamMetadata metadata = StreamMetadata.parse("<html><body>3,1,7,50,4,128,Song, live</body></html>");
        assertEquals("3 1 7 50 4 128 Song, live", metadata.currentListeners + " " + metadata.status + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
                + metadata.bitrate + " " + metadata.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", StreamMetadata.parse("0,0,0,32,0,128,").getSongTitle());
        // Fewer than seven fields, a non-numeric count or no field list at all each yield null.
        assertNull(StreamMetadata.parse("3,1,7,50,4,128"));
        assertNull(StreamMetadata.parse("3,1,many,50,4,128,Song"));
        assertNull(StreamMetadata.parse("<html>Not found</html>"));
    }

    /** Saves the screen's playlist with the first asset track and a live stream at uri, then starts it. */
    static Audio485432 startWith(Device device, String uri) throws IOException {
        // The id and activity class match the screen's own playlist, so the saved file replaces
        // what it loads.
        Playlist.Builder builder = new Playlist.Builder(device.app);
        builder.id = "Audio485432/playlist_917158_636870_485432";
        builder.activityClassName = Audio485432.class.getName();
        builder.setTracks(new String[]{"track1.wav", uri}, new String[]{"First track", "Radio"},
                new String[]{"One second of silence", "Live"}, new String[]{"asset", "stream"});
        // Written before device.start, so the screen reads this playlist when it opens.
        try (DataOutputStream out = new DataOutputStream(
                device.app.openFileOutput("Audio485432_playlist.json", 0))) {
            new Playlist.Store(builder.build()).write(out);
        }
        return device.start();
    }

    /** Long-presses row and picks the menu item of group. */
    static void choose(Device device, int row, int group) {
        // Reads the controller's current activity, so it still works after a recreate.
        RecyclerView list = device.controller.get().findViewById(R.id.recycler);
        // Waits until the row is bound before long-pressing it.
        assertTrue(device.until(() -> list.findViewHolderForAdapterPosition(row) != null));
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are picked by group id rather than position.
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only if no menu item has the requested group.
        fail("No menu item of group " + group);
    }

    private Dialog trackInfo(int row) {
        choose(device, row, 6);
        // Waits for the result AlertDialog, not an earlier progress dialog, and requires it to be
        // showing.
        assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views return null, so tests can assert that a field was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves a status page with code, each answer waiting for a permit; returns a stream address beside it. */
    private String serve(int code) throws IOException {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Blocks until a test releases a permit.
            answers.acquireUninterruptibly();
            // The same body is sent whatever the status code.
            byte[] body = "<body>2,1,3,50,2,128,Song, live</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The context at / answers every path on this server, so a request for the status page
        // near this address also reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }
}
