package com.ixlelix.lagunellakharismaoffline;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleOneRowPerShippedTrackPlayerBarInToolbarColourAndNoAd() {
        Audio485432 screen = new Device().start();
        String[] titles = screen.getResources().getStringArray(R.array.Audio485432_track_titles);
        RecyclerView recycler = screen.findViewById(R.id.recycler);

        assertEquals("Audio Playlist", screen.getSupportActionBar().getTitle());
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(Device.row(recycler, i).startsWith(titles[i]));
        }
        LinearLayout bar = screen.findViewById(R.id.music_controls);
        assertEquals(ThemeAttrs.getColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void longPressOpensTheTracksMenuAndShareSendsTheTrack() {
        Audio485432 screen = new Device().start();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second track", shadowOf(menu).getTitle().toString());
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        int share = 0;
        while (!"Share".equals(((MenuItem) items.getItem(share)).getTitle().toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Second track", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
