/*
 * Opens the Audio485432 screen through Device and checks what the user sees and can do. It covers
 * the toolbar title, one list row per shipped track title, the control bar's colour, the empty ad
 * container, the long-press menu's Share action and the go-to-current-track option. The last test
 * saves a 20-row playlist first, so the playing row can scroll out of view and be brought back.
 */
package com.ixlelix.lagunellakharismaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleOneRowPerShippedTrackPlayerBarInToolbarColourAndNoAd() {
        Audio485432 screen = new Device().start();
        String[] titles = screen.getResources().getStringArray(R.array.Audio485432_track_titles);
        RecyclerView recycler = screen.findViewById(R.id.recycler);

        assertEquals("Audio Playlist", screen.getSupportActionBar().getTitle());
        // The row count must match the shipped title array, and each row's text must start with
        // its title.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(Device.row(recycler, i).startsWith(titles[i]));
        }
        LinearLayout bar = screen.findViewById(R.id.music_controls);
        // The bar background must be a ColorDrawable, or the cast fails, and its colour must equal
        // the theme's colorPrimary.
        assertEquals(ThemeAttrs.getColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) bar.getBackground()).getColor());
        // No children means no ad view was added.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void longPressOpensTheTracksMenuAndShareSendsTheTrack() {
        Audio485432 screen = new Device().start();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Row 1 is the second shipped track.
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second track", shadowOf(menu).getTitle().toString());
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        int share = 0;
        // The Share item is found by title, so the test does not depend on menu order.
        while (!"Share".equals(((MenuItem) items.getItem(share)).getTitle().toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is built from the long-pressed track's title.
        assertEquals("Listening to Second track", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() throws IOException {
        Device device = new Device();
        String[] tracks = new String[20];
        String[] types = new String[20];
        // Every row holds the same asset, so only its position tells row 15 apart.
        Arrays.fill(tracks, "track1.wav");
        Arrays.fill(types, "asset");
        device.savePlaylist(tracks, tracks, types);
        Audio485432 screen = device.start();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        MenuItem gotoCurrent = shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track);
        screen.onOptionsItemSelected(gotoCurrent);
        // Before any track plays, the option only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Scrolling and settling first makes the view holder for row 15 exist before it is
        // clicked.
        recycler.scrollToPosition(15);
        device.settle();
        recycler.findViewHolderForAdapterPosition(15).itemView.performClick();
        recycler.scrollToPosition(0);
        device.settle();
        // Confirms row 15 is off screen, so the option has to scroll to show it.
        assertNull(recycler.findViewHolderForAdapterPosition(15));
        // Clears earlier toasts, so the final null check proves this selection showed none.
        ShadowToast.reset();
        screen.onOptionsItemSelected(gotoCurrent);
        device.settle();
        // The playing row is marked activated once it is scrolled back into view.
        assertTrue(recycler.findViewHolderForAdapterPosition(15).itemView.isActivated());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
