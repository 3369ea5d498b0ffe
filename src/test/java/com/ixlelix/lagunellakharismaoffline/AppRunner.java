/*
 * A Robolectric test used as a launcher. It starts Audio485432 through Device and prints a text
 * snapshot of the screen. When the tap system property is set, it clicks that row, lets Device
 * settle and advance 5000 ms, and prints a second snapshot. screen builds each snapshot from the
 * action bar title, one line for each adapter row via Device.row, the track title, the current and
 * total time, and whether the pause view is visible.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the screen on the device and prints what it shows. With -Dtap=N it then taps
 * row N, lets five seconds play and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() {
        Device device = new Device();
        Audio485432 activity = device.start();
        System.out.println(screen(activity));
        // Without -Dtap only the first snapshot is printed.
        String tap = System.getProperty("tap");
        if (tap != null) {
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            device.settle();
            device.advance(5000);
            System.out.println(screen(activity));
        }
    }

    static String screen(Audio485432 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        StringBuilder text = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
        // A list with no adapter is printed with no rows.
        int rows = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
        for (int i = 0; i < rows; i++) {
            text.append("  ").append(i).append(": ").append(Device.row(recycler, i)).append('\n');
        }
        text.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n')
                .append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append('\n')
                .append("Button: ").append(activity.findViewById(R.id.pause).getVisibility()
                        == View.VISIBLE ? "pause" : "play");
        return text.toString();
    }

    private static CharSequence text(Audio485432 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
