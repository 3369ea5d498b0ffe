/*
 * Robolectric tests of the playlist manager service, which runs LOAD, SAVE, EXPAND and CANCEL jobs
 * sent as started-service Intents and reports each outcome by local broadcast. The receiver
 * collects those broadcasts in got. await runs the device until one matches, removes it and
 * reduces it to its action name followed by status, filename and playlist id, so consecutive
 * awaits use up broadcasts in arrival order. Some tests set the current playlist directly and run
 * jobs through run; others start the screen and watch the jobs it sends itself.
 */
package com.ixlelix.lagunellakharismaoffline;

import static com.ixlelix.lagunellakharismaoffline.Audio485432_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio485432_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Device device;

    @Before
    public void listen() {
        // The Device is built first because its constructor clears the LocalBroadcastManager
        // singleton; a receiver registered before that would sit on the discarded instance.
        device = new Device();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(getPackagePrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
        // Only tests that started the screen have a controller; it is taken down so the screen's
        // work ends with the test.
        if (device.controller != null) {
            device.controller.pause().stop().destroy();
        }
    }

    @Test
    public void screenShowsSavedPlaylist() throws Exception {
        // Saved now, so it passes the screen's age check. The row then shows the saved titles
        // rather than the app's own tracks, each TextView's text followed by " | ".
        write(FILE, System.currentTimeMillis());
        RecyclerView list = device.start().findViewById(R.id.recycler);
        assertEquals("PLAYLIST_LOADED " + FILE + " t/1", await("PLAYLIST_LOADED"));
        assertEquals("Saved B | B |", Device.row(list, 1));
    }

    @Test
    public void loadRejectsMissingStaleUnreadableAndNamelessFiles() throws Exception {
        // A missing file gives NOT_FOUND, and a file saved two days ago with a one-day limit gives
        // STALE. A limit of 0 loads that same file. A save time one day ahead of now is also
        // STALE, even with a two-day limit, and a file holding only "{" gives ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND none.json", load("none.json", DAY));
        write("old.json", System.currentTimeMillis() - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE old.json", load("old.json", DAY));
        assertEquals("PLAYLIST_LOADED old.json t/1", load("old.json", 0));
        write("old.json", System.currentTimeMillis() + DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE old.json", load("old.json", 2 * DAY));
        Files.write(device.app.getFileStreamPath("bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json", load("bad.json", DAY));
        assertEquals("ERROR ERROR_LOADING", load("", DAY));
    }

    @Test
    public void screenExpandsAndSavesWhenNothingIsSaved() {
        Audio485432 screen = device.start();
        // With no saved file, the screen's load reports NOT_FOUND; it then expands its built-in
        // playlist and saves it under the same name.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND " + FILE, await("PLAYLIST_NOT_LOADED"));
        assertEquals("PLAYLIST_EXPANDED Audio485432/playlist_917158_636870_485432", await("PLAYLIST_EXPANDED"));
        assertEquals("PLAYLIST_SAVED " + FILE, await("PLAYLIST_SAVED"));
        // The refresh action view is expected to be collapsed once that work is done.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Third track | One and a half seconds of silence |",
                Device.row(screen.findViewById(R.id.recycler), 2));
    }

    @Test
    public void expandKeepsModesTrackAndPosition() {
        // playlist(false) has no tracks, so expansion fills them from the four resource arrays. It
        // keeps the id, both modes, current index 2 and position 4200, and the shuffle order grows
        // to the three expanded tracks.
        setCurrentPlaylist(playlist(false));
        assertEquals("PLAYLIST_EXPANDED t/1", run(expand()));
        assertEquals(PlaylistStatus.EXPANDED, readStatus(device.app));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Third track SHUFFLE ALL_TRACKS 3 2 4200", expanded.getItem(2).title + " " + expanded.playMode
                + " " + expanded.repeatMode + " " + expanded.shuffleOrder.size() + " " + expanded.getCurrentIndex()
                + " " + expanded.position);
        // a play request that waits for the playlist plays its expanded track
        setCurrentPlaylist(playlist(false));
        // This PLAY request names track 2 of playlist t/1 and reaches the audio service before the
        // playlist has tracks; after expansion the service must play the expanded third track.
        device.app.startService(new Intent("com.ixlelix.lagunellakharismaoffline.audio.action.PLAY", null,
                device.app, AudioService.class).putExtra("com.ixlelix.lagunellakharismaoffline.extra.TRACK_INDEX", 2)
                .putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_ID", "t/1"));
        run(expand());
        // The audio service already exists because Device built it for binding, so the null Intent
        // is never used.
        AudioService player = device.service(AudioService.class, null);
        assertTrue(device.until(player::isPlaying));
        assertEquals("Third track", player.getCurrentItem().title);
        setCurrentPlaylist(null);
        // Expansion with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        // playlist(true) holds two tracks at index 1 and position 4200. Saving it and loading it
        // back must restore items, shuffle order, repeat mode, index and position, and mark the
        // status FRESH rather than EXPANDED.
        Playlist saved = playlist(true);
        setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED s.json", run(job("SAVE", "s.json")));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED s.json t/1", load("s.json", DAY));
        assertEquals(PlaylistStatus.FRESH, readStatus(device.app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals("ALL_TRACKS 1 4200", loaded.repeat + " " + loaded.getCurrentIndex() + " " + loaded.position);
        setCurrentPlaylist(null);
        // Saving with no current playlist fails with ERROR_SAVING and names the file.
        assertEquals("ERROR ERROR_SAVING s.json", run(job("SAVE", "s.json")));
    }

    @Test
    public void cancelEndsLoadAndExpansionButNotSave() throws Exception {
        write("c.json", System.currentTimeMillis());
        setCurrentPlaylist(playlist(false));
        // The manager's worker is held so that CANCEL comes while the jobs before it are under way
        ShadowLooper worker = shadowOf(ReflectionHelpers.<Looper>getField(device.service(
                Audio485432_PlaylistManager.class, new Intent()), "mServiceLooper"));
        // While the worker is paused the four jobs only queue; the until below delivers every
        // started Intent, so CANCEL reaches the service before the worker runs any of them.
        worker.pause();
        device.app.startService(job("LOAD", "c.json").putExtra(EXTRA_MAX_AGE_MILLISECS, DAY));
        device.app.startService(expand());
        device.app.startService(job("SAVE", "c2.json"));
        device.app.startService(job("CANCEL", null));
        device.until(() -> shadowOf(device.app).peekNextStartedService() == null);
        worker.unPause();
        // The save still completes, while the load and the expansion each end with a CANCELLED
        // error, the load first; CANCEL itself sends no broadcast, so nothing is left over.
        assertEquals("PLAYLIST_SAVED c2.json", await("PLAYLIST_SAVED"));
        assertEquals("ERROR CANCELLED_LOADING c.json", await(null));
        assertEquals("ERROR CANCELLED_EXPANDING t/1", await(null));
        assertTrue(got.isEmpty());
    }

    @Test
    public void nextAndPreviousWithoutPlayerMoveTheSelection() {
        // With the START action unbindable the screen has no player, so next and previous only
        // move the list's current row.
        shadowOf(device.app).declareActionUnbindable("com.ixlelix.lagunellakharismaoffline.audio.action.START");
        Audio485432 screen = device.start();
        await("PLAYLIST_EXPANDED");
        // With repeat off, four nexts stop on row 2 and three previouses stop on row 0.
        assertEquals("0 1 2 2 1 0 0", press(screen, "nnnnppp"));
        screen.findViewById(R.id.indicator_repeat).performClick();
        // After one tap of the repeat button, previous from row 0 wraps to row 2 and next wraps
        // back to row 0.
        assertEquals("2 0", press(screen, "pn"));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<Integer> order = ((PlaylistAdapter) list.getAdapter()).playlist.shuffleOrder;
        // With shuffle on, next from row 0 goes to the entry after 0 in the shuffle order,
        // wrapping past the end of the three.
        assertEquals(String.valueOf(order.get((order.indexOf(0) + 1) % 3)), press(screen, "n"));
    }

    // n presses next, p previous; gives the row shown as current after each press
    private String press(Audio485432 screen, String keys) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder current = new StringBuilder();
        for (char key : keys.toCharArray()) {
            screen.findViewById(key == 'n' ? R.id.next : R.id.prev).performClick();
            device.settle();
            // Every activated row is appended, so a press that leaves no row, or two rows, marked
            // current shows up in the string.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (list.findViewHolderForAdapterPosition(i).itemView.isActivated()) {
                    current.append(' ').append(i);
                }
            }
        }
        return current.toString().trim();
    }

    // Shuffled, repeating all, at the second track; without tracks it is a partial playlist to expand
    private static Playlist playlist(boolean tracks) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "t/1";
        builder.playMode = Playlist.PlayMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (tracks) {
            builder.setTracks(new String[] {"a.wav", "b.wav"}, new String[] {"Saved A", "Saved B"},
                    new String[] {"A", "B"}, new String[] {"asset", "asset"});
        }
        Playlist playlist = builder.build();
        // Set after build: index 1 of the two saved tracks, or 2 for the partial playlist, which
        // expansion must keep along with position 4200.
        playlist.currentTrack = tracks ? 1 : 2;
        playlist.position = 4200;
        return playlist;
    }

    // Saves playlist(true) as if at the given time
    private void write(String filename, long savedAtMillis) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.Store(playlist(true)).write(new DataOutputStream(bytes));
        // The stored JSON gets savedAtMillis set to the given time, so tests can fake a save time
        // without changing the clock.
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).put("savedAtMillis", savedAtMillis);
        Files.write(device.app.getFileStreamPath(filename).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent job(String action, String filename) {
        // An explicit Intent for the manager, with the action under the package prefix; the
        // filename is null for EXPAND and CANCEL.
        return new Intent(getPackagePrefix() + "action." + action, null, device.app, Audio485432_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand() {
        // The four extras are resource ids of the app's track arrays, which expansion fills tracks
        // from.
        return job("EXPAND", null)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio485432_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio485432_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485432_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485432_track_types);
    }

    private String load(String filename, long maxAgeMillis) {
        return run(job("LOAD", filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
    }

    private String run(Intent job) {
        device.app.startService(job);
        // Takes the first broadcast of any action in got, so a leftover from an earlier job would
        // be returned before this job's own.
        return await(null);
    }

    // Waits for the first broadcast of the action (any when null); gives it with its status, filename and id
    private String await(String action) {
        // A null action matches every broadcast; otherwise the action must end with "." plus the
        // given name.
        Predicate<Intent> match = intent -> action == null || intent.getAction().endsWith("." + action);
        // Fails with the awaited action as the message if none arrives within the ten seconds
        // Device.until allows.
        assertTrue(action, device.until(() -> got.stream().anyMatch(match)));
        Intent intent = got.stream().filter(match).findFirst().get();
        // Removed so that the next await for the same action finds a later broadcast.
        got.remove(intent);
        // Keeps the text after the last dot, the action's short name.
        StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        for (String key : new String[] {EXTRA_STATUS, EXTRA_FILENAME, EXTRA_PLAYLIST_ID}) {
            if (intent.getStringExtra(key) != null) {
                text.append(' ').append(intent.getStringExtra(key));
            }
        }
        return text.toString().trim();
    }
}
