/*
 * Robolectric tests of the audio cache. Each test gets a fresh Device, an AudioCacheService
 * instance, and a loopback HttpServer whose answer depends on the requested file name, plus a
 * local receiver that stores every AudioCache broadcast. Tests drive the screen through start and
 * press, which long-presses a row and picks a menu item by group and row. They then check files on
 * disk, cache map state, the collected broadcasts and the service's foreground state. tearDown
 * settles pending work first, then releases slow responses and stops the server and the executor.
 */
package com.ixlelix.lagunellakharismaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the tests send or match.
     */
    private static final String X = "com.ixlelix.lagunellakharismaoffline.";
    /**
     * 20000 zero bytes, and completed downloads are checked against this length.
     */
    private static final byte[] BODY = new byte[20000];

    private Device device;
    private Audio485432 screen;
    private AudioCacheService cache;
    private HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile because the test thread sets it while server threads read it, and once it is true
     * every slow response ends.
     */
    private volatile boolean released;
    /**
     * Filled by receiver and filtered by sent and count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every source handed to a MediaPlayer, so a test can check which path was played.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Both map names are registered with null first, so no map from an earlier test carries
        // over.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio485432_cache.dat", null);
        device = new Device();
        cache = device.service(AudioCacheService.class, new Intent(device.app, AudioCacheService.class));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Every prepared source reports TRACK_MILLIS as its duration with no preparation
            // delay.
            return new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
        });
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so a slow response that holds its thread until released does not block
        // other requests.
        server.setExecutor(executor);
        server.createContext("/", this::answer);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // The cache's intents have to list only categories this filter also lists, so
        // CATEGORY_DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Settled before unregistering, so broadcasts from pending work are still collected.
        device.settle();
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
        if (screen != null) {
            device.controller.pause().stop().destroy();
        }
        cache.onDestroy();
        // Set before stopping the server so that slow handlers leave their loop.
        released = true;
        server.stop(0);
        executor.shutdownNow();
    }

    // err* answers 500, page* HTML, slow* trickles until released, anything else a WAV body
    private void answer(HttpExchange exchange) throws IOException {
        // The path "/slow.wav" gives the name "slow.wav".
        String name = exchange.getRequestURI().getPath().substring(1);
        boolean slow = name.startsWith("slow");
        exchange.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html" : "audio/wav");
        // A length of 0 makes HttpServer use chunked encoding with no declared length, and err
        // names still send a body after the 500 status.
        exchange.sendResponseHeaders(name.startsWith("err") ? 500 : 200, slow ? 0 : BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A slow answer sends 1000 bytes every 20 ms until released, then the whole BODY, so
            // it ends longer than BODY.length.
            while (slow && !released) {
                out.write(BODY, 0, 1000);
                out.flush();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // shutdownNow interrupts the sleep, and try-with-resources still closes the
                    // stream.
                    return;
                }
            }
            out.write(BODY);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the screen on a saved playlist of remote tracks with these names. */
    private void start(String... names) throws IOException {
        String[] uris = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = url(names[i]);
            // Each name becomes a remote track whose uri is url(name) and whose title is the name
            // itself.
            types[i] = "remote";
        }
        device.savePlaylist(uris, names, types);
        screen = device.start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // until has to report true for the last row's view holder, so every row of the playlist
        // exists before a press.
        assertTrue(device.until(() -> list.findViewHolderForAdapterPosition(names.length - 1) != null));
    }

    /** Long-presses row and taps the menu item of group; false when the menu lacks it. */
    private boolean press(int group, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // The menu items carry the row index as their item id, so both ids must match.
            if (item.getGroupId() == group && item.getItemId() == row) {
                shadowOf(menu).clickOnItem(i);
                device.settle();
                return true;
            }
        }
        // Dismissing the menu makes sure the next press reads its own dialog.
        menu.dismiss();
        return false;
    }

    private List<Intent> sent(String action, String link) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches by suffix, so "ERROR" matches X + "AudioCache.broadcast.ERROR", and a null
            // link accepts every intent of that action.
            if (intent.getAction().endsWith("." + action) && (link == null
                    || link.equals(intent.getStringExtra(X + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private int count(String action, String link) {
        return sent(action, link).size();
    }

    private void download(String link) {
        // The group 12 item of row 0 has to exist and has to leave the link cached.
        assertTrue(press(12, 0));
        assertTrue(device.until(() -> cache.isInCache(link)));
    }

    @Test
    public void downloadStoresTheFileMarksItCachedSavesTheMapAndTheNextStartLoadsIt() throws IOException {
        start("x.wav");
        String link = url("x.wav");
        download(link);
        assertTrue(device.until(() -> count("SAVED", null) == 1));
        String path = cache.getCachePath(link);
        assertEquals(new File(device.app.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertEquals(BODY.length, new File(path).length());
        assertFalse(new File(path + ".part").exists());
        assertEquals(1, count("DOWNLOADED", link));
        assertEquals(path, sent("DOWNLOADED", link).get(0).getStringExtra(X + "extra.TO_PATH"));
        assertTrue(device.app.getFileStreamPath("audio_cache.dat").exists());

        device.controller.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        device = new Device();
        cache = device.service(AudioCacheService.class, new Intent(device.app, AudioCacheService.class));
        screen = device.start();
        assertTrue(device.until(() -> cache.isInCache(link)));
        assertEquals(path, cache.getCachePath(link));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileWhichIsNotOfferedForDownloadAgain() throws IOException {
        start("x.wav");
        String link = url("x.wav");
        assertTrue(press(11, 0));
        assertTrue(device.until(() -> cache.isInCache(link)
                && sources.contains(DataSource.toDataSource(cache.getCachePath(link)))));
        AudioService player = device.service(AudioService.class, new Intent(device.app, AudioService.class));
        assertTrue(device.until(player::isPlaying));
        assertFalse(press(11, 0));
        assertFalse(press(12, 0));
    }

    @Test
    public void cancelCachingDuringADownloadEndsCancelledWithoutAFile() throws IOException {
        start("slow.wav");
        String link = url("slow.wav");
        // No group 13 item exists until a download is running.
        assertFalse(press(13, 0));
        assertTrue(press(12, 0));
        String path = cache.getCachePath(link);
        // A ".part" file without the final file shows that the download is in progress.
        assertTrue(device.until(() -> new File(path + ".part").exists()));
        assertFalse(new File(path).exists());
        assertTrue(press(13, 0));
        assertTrue(device.until(() -> cache.getItem(link).state == CacheItem.State.CANCELLED));
        assertFalse(cache.isInCache(link));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // Ending cancelled also ends the service's foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFromCacheRemovesTheFileAndTheFlagWithoutANetwork() throws IOException {
        start("x.wav");
        String link = url("x.wav");
        // No group 19 item exists before the track is cached.
        assertFalse(press(19, 0));
        download(link);
        String path = cache.getCachePath(link);
        // With no active network, deletion still removes the file and the flag and sends one
        // DELETED.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertTrue(press(19, 0));
        assertTrue(device.until(() -> count("DELETED", link) == 1));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(link));
    }

    @Test
    public void serverErrorHtmlAnswerOrNoNetworkCachesNothing() throws IOException {
        start("err.wav", "page.wav", "y.wav");
        assertTrue(press(12, 0));
        assertTrue(press(12, 1));
        // err.wav answers 500 and page.wav answers 200 with text/html, and both have to end in
        // ERROR broadcasts that name the cause, with no file left behind.
        assertTrue(device.until(() -> {
            String errors = sent("ERROR", null).stream()
                    .map(intent -> intent.getStringExtra(X + "extra.ERROR_MESSAGE")).collect(Collectors.joining("|"));
            return errors.contains("HTTP 500") && errors.contains("text/html");
        }));
        for (String name : new String[] {"err.wav", "page.wav"}) {
            assertEquals(CacheItem.State.ERROR, cache.getItem(url(name)).state);
            assertFalse(cache.isInCache(url(name)));
            assertFalse(new File(cache.getCachePath(url(name))).exists());
        }
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no network the third row yields exactly one more ERROR, and its link never enters
        // the map.
        int errors = sent("ERROR", null).size();
        assertTrue(press(12, 2));
        assertTrue(device.until(() -> sent("ERROR", null).size() == errors + 1));
        assertFalse(cache.containsItem(url("y.wav")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void olderScreenCacheFileIsMergedAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(url("y.wav"), "/elsewhere/y.wav");
        old.setCached(url("y.wav"), true);
        File file = device.app.getFileStreamPath("Audio485432_cache.dat");
        old.save(file);
        start("x.wav");
        assertTrue(device.until(() -> !file.exists()));
        assertTrue(cache.isInCache(url("y.wav")));
        assertEquals(AudioCacheMap.directory + "/y.wav", cache.getCachePath(url("y.wav")));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url("y.wav")));
        assertNull(AudioCacheService.getCacheMap("Audio485432_cache.dat"));
        assertTrue(AudioCacheService.isLoaded(device.app, "Audio485432_cache.dat"));
        assertEquals(1, count("LOADED", null));
    }

    @Test
    public void trackSyncDropsTheFlagOfAGoneFileAndRedrawsTheList() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap stored = new AudioCacheMap(null);
        for (String name : new String[] {"x.wav", "y.wav"}) {
            stored.setFilePath(url(name), name);
            stored.setCached(url(name), true);
            new File(AudioCacheMap.directory).mkdirs();
            // Writes real files for both tracks so that both cached flags hold at start.
            Files.write(new File(AudioCacheMap.directory, name).toPath(), BODY);
        }
        stored.save(device.app.getFileStreamPath("audio_cache.dat"));
        start("x.wav", "y.wav");
        assertTrue(device.until(() -> cache.isInCache(url("y.wav"))));
        boolean[] redrawn = new boolean[1];
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] |= !cache.isInCache(url("y.wav"));
                    }
                });
        device.controller.pause().stop();
        // Deleting y.wav while the screen is stopped, then starting it again, must trigger a
        // redraw seen after y.wav lost its flag, while x.wav stays cached.
        new File(AudioCacheMap.directory, "y.wav").delete();
        device.controller.start().resume();
        assertTrue(device.until(() -> redrawn[0]));
        assertTrue(cache.isInCache(url("x.wav")));
    }

    @Test
    public void mapMergeKeepsCachedEntriesAndNamesTempAndFinalPaths() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        mine.setFilePath("a", "/x/a1.mp3");
        mine.setCached("a", true);
        other.setFilePath("a", "/x/a2.mp3");
        mine.setFilePath("b", "/x/b1.mp3");
        other.setFilePath("b", "/x/b2.mp3");
        other.setCached("b", true);
        other.setCached("c", true);
        // In the merge, a is cached only in mine and keeps a1, and b is cached only in other and
        // takes b2. c comes only from other and is cached with an empty path. Every kept path is
        // rebased onto the cache directory, and an unknown link such as f.wav maps to
        // directory/f.wav.
        mine.mergeFrom(other);
        String dir = AudioCacheMap.directory;
        assertEquals(dir + "/a1.mp3", mine.getFilePath("a"));
        assertEquals(dir + "/b2.mp3", mine.getFilePath("b"));
        assertTrue(mine.isCached("b") && mine.isCached("c"));
        assertEquals("", mine.getFilePath("c"));
        assertEquals(dir + "/f.wav", mine.getFilePath("f.wav"));

        // The temporary path lies in the cache directory, keeps the extension, is stable for one
        // link and differs for two links that share a file name.
        String temp = mine.getTempPath("http://h/p/song.mp3");
        assertEquals(dir, new File(temp).getParent());
        assertTrue(temp.endsWith(".mp3"));
        assertEquals(temp, mine.getTempPath("http://h/p/song.mp3"));
        assertNotEquals(temp, mine.getTempPath("http://h/q/song.mp3"));
    }

    @Test
    public void pendingLinkCountsOnceAndForegroundLastsUntilTheLastDownloadEnds() {
        String x = url("x.wav");
        String slow = url("slow.wav");
        // Asking for x twice still gives one DOWNLOADED, and the foreground notification uses
        // channel audio_cache.
        assertTrue(cache.download(x, false, false, null));
        assertEquals("audio_cache", shadowOf(cache).getLastForegroundNotification().getChannelId());
        assertTrue(cache.download(x, false, false, null));
        assertTrue(cache.enqueueDownload(slow));
        assertTrue(device.until(() -> cache.isInCache(x)));
        device.settle();
        assertEquals(1, count("DOWNLOADED", x));
        // Foreground state lasts while the slow download runs and ends only after it is released
        // and finishes. A later request for the already cached x returns true without entering
        // foreground again.
        assertFalse(shadowOf(cache).isForegroundStopped());
        released = true;
        assertTrue(device.until(() -> shadowOf(cache).isForegroundStopped()));
        assertTrue(cache.isInCache(slow));
        assertTrue(cache.download(x, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saveCacheOnlyIfChangedWritesOnlyAfterAChange() throws IOException {
        start("x.wav");
        File file = device.app.getFileStreamPath("audio_cache.dat");
        // With onlyIfChanged and no change nothing is written, and a playback position counts as a
        // change. After a save, deleting the file and asking again only-if-changed writes nothing,
        // while a forced save writes it again.
        save(true);
        assertFalse(file.exists());
        cache.setPlaybackPosition(url("x.wav"), 5000);
        save(true);
        assertTrue(device.until(() -> count("SAVED", null) == 1));
        assertTrue(file.delete());
        save(true);
        assertFalse(file.exists());
        save(false);
        assertTrue(device.until(() -> count("SAVED", null) == 2));
        assertTrue(file.exists());
    }

    private void save(boolean onlyIfChanged) {
        // Sends SAVE_CACHE through startService, with the flag carried in the ONLY_IF_CHANGED
        // extra.
        device.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, device.app,
                AudioCacheService.class).putExtra(X + "extra.ONLY_IF_CHANGED", onlyIfChanged));
        device.settle();
    }
}
