/*
 * Exercises Playlist navigation, shuffling and persistence through small scripted checks. The list
 * helper builds playlists of asset tracks through Playlist.Builder. The walk helper drives next
 * and previous from a step string and records the index after each step, marking refused moves
 * with '!'. The shuffle test copies the shuffleOrder the builder produced and predicts each walk
 * from it. The store test writes a Playlist.Store to an app file, loads it back and compares the
 * two playlists through describe.
 */
package com.ixlelix.lagunellakharismaoffline;

import static com.ixlelix.lagunellakharismaoffline.Playlist.PlayMode.*;
import static com.ixlelix.lagunellakharismaoffline.Playlist.RepeatMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Under OFF the first next moves from the unstarted index to 0, next refuses at index 2,
        // and the automatic step also refuses there; previous then walks back and refuses at 0.
        assertEquals("0 1 2 2! 2! 1 0 0!", walk(list(3, SEQUENTIAL, OFF), "nnnnappp"));
        // Under ALL_TRACKS the automatic step after index 2 wraps to 0, and previous from 0 wraps
        // back to 2.
        assertEquals("0 1 2 0 2 1", walk(list(3, SEQUENTIAL, ALL_TRACKS), "nnnapp"));
        // Under ONE_TRACK an automatic next stays on 0 yet still returns true, while manual next
        // moves on and wraps from 2 to 0.
        assertEquals("0 0 1 2 0 2", walk(list(3, SEQUENTIAL, ONE_TRACK), "nannnp"));
        // Previous on a playlist that has not started lands on index 0 and reports a move.
        assertEquals("0", walk(list(3, SEQUENTIAL, OFF), "p"));
        // An empty playlist refuses both directions and keeps the index at -1.
        assertEquals("-1! -1!", walk(list(0, SEQUENTIAL, ALL_TRACKS), "np"));
    }

    @Test
    public void shuffleOrderIsAPermutationThatNextAndPreviousFollow() {
        Playlist playlist = list(5, SHUFFLE, OFF);
        // Copied so that reversing it below leaves the playlist's own order untouched.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // Sorting the copy proves the order holds each index from 0 to 4 exactly once.
        assertEquals("[0, 1, 2, 3, 4]", order.stream().sorted().collect(Collectors.toList()).toString());
        // Five manual nexts visit the order in sequence, and the sixth refuses on its last entry.
        assertEquals(join(order) + " " + order.get(4) + "!", walk(playlist, "nnnnnn"));
        Collections.reverse(order);
        // After the reversal, subList(1, 5) is the order walked backwards from its second-to-last
        // entry, and the fifth previous refuses on the first shuffled track, now order.get(4).
        assertEquals(join(order.subList(1, 5)) + " " + order.get(4) + "!", walk(playlist, "ppppp"));
        playlist.repeatMode = ALL_TRACKS;
        // With ALL_TRACKS, previous from the first shuffled track wraps to the last one,
        // order.get(0) after the reversal, and next wraps back to the first.
        assertEquals(order.get(0) + " " + order.get(4), walk(playlist, "pn"));
        // Switched to shuffle without an order: next makes one; syncState updates the mirror fields
        Playlist switched = list(3, SEQUENTIAL, OFF);
        switched.playMode = SHUFFLE;
        switched.next(Playlist.Trigger.MANUAL);
        // The first manual next in SHUFFLE starts at the head of the newly made order, not at
        // index 0.
        assertEquals(switched.shuffleOrder.get(0), (Integer) switched.getCurrentIndex());
        Playlist.syncState();
        assertTrue(switched.shuffle);
    }

    @Test
    public void storeKeepsEverySetting() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each field is given a distinct value, so a dropped or swapped field changes describe's
        // output.
        Playlist playlist = list(3, SHUFFLE, ONE_TRACK);
        playlist.name = "Name";
        playlist.folder = "Folder";
        playlist.activityClassName = "Activity";
        playlist.advance = Playlist.Advance.MANUAL;
        playlist.playerState = AudioService.State.Paused;
        playlist.currentTrack = 2;
        playlist.position = 1234;
        AudioItem item = playlist.items.get(1);
        item.type = AudioItem.Type.LIVE_STREAM;
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // Mode 0 is the private, overwriting mode, and try-with-resources closes the stream before
        // load reads the file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new Playlist.Store(playlist).write(out);
        }
        Playlist.Store loaded = new Playlist.Store();
        loaded.load(app, "p.json");
        // The loaded Store is turned back into a Playlist with the app context, so the check also
        // covers that constructor.
        assertEquals(describe(playlist), describe(new Playlist(loaded, app)));
    }

    /**
     * Flattens the playlist fields and then each item's fields, in list order, into one string, so
     * a failed assertEquals shows the whole state at once.
     */
    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(Arrays.asList(p.id, p.name, p.folder, p.activityClassName, p.playMode,
                p.repeatMode, p.shuffle, p.repeat, p.advance, p.playerType, p.sourceType, p.playerState,
                p.currentTrack, p.position, p.shuffleOrder).toString());
        for (AudioItem i : p.items) {
            text.append(Arrays.asList(i.uri, i.title, i.description, i.artist, i.album, i.year, i.type));
        }
        return text.toString();
    }

    /**
     * Tracks are named t0.wav, t1.wav and so on, all typed "asset", and the titles array is passed
     * as both titles and descriptions.
     */
    private static Playlist list(int size, Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "p";
        builder.playMode = playMode;
        builder.repeatMode = repeatMode;
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        builder.setTracks(files, titles, titles, types);
        return builder.build();
    }

    // n: manual next, a: automatic next, p: previous; the current index after each, ! when it returned false
    private static String walk(Playlist playlist, String steps) {
        StringBuilder text = new StringBuilder();
        for (char step : steps.toCharArray()) {
            boolean moved = step == 'p' ? playlist.previous()
                    : playlist.next(step == 'a' ? Playlist.Trigger.AUTOMATIC : Playlist.Trigger.MANUAL);
            // The index is recorded even when the step is refused, which is how the tests see that
            // a refusal leaves it unchanged.
            text.append(' ').append(playlist.getCurrentIndex()).append(moved ? "" : "!");
        }
        // Each entry is prefixed with a space, so trimming removes only the leading one.
        return text.toString().trim();
    }

    private static String join(List<Integer> indices) {
        // Strips brackets and commas from List.toString, so [3, 0, 4] becomes "3 0 4", the same
        // format walk produces.
        return indices.toString().replaceAll("[^0-9 ]", "");
    }
}
