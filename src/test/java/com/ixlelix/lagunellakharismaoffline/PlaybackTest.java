/*
 * Robolectric tests that drive the Audio485432 screen through taps, menu items and long-press
 * menus, then check that the AudioService state and the screen's views agree. JUnit builds a new
 * test object for each test, so every test gets its own Device. That Device resets the broadcasts
 * and the current playlist and makes every media source report a 90000 ms track. Each helper acts
 * on a view and then settles the device, so started services get their Intents and the main looper
 * drains before any assertion reads the service or the views.
 */
package com.ixlelix.lagunellakharismaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.ixlelix.lagunellakharismaoffline.";

    private final Device device = new Device();
    private Audio485432 screen;
    private AudioService service;

    private void start() {
        screen = device.start();
        // Device keeps one instance per service class and builds AudioService while setting up
        // binding, so this lookup returns the object the screen binds and starts; the Intent is
        // used only if no instance exists yet.
        service = device.service(AudioService.class, new Intent(device.app, AudioService.class));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Only a row the RecyclerView has laid out has a view holder, so the tests address rows 0 to 2
     * of the short list shown on start.
     */
    private View row(int row) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
    }

    private void tapRow(int row) {
        row(row).performClick();
        device.settle();
    }

    private void click(int id) {
        view(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        // Goes through onOptionsItemSelected with the item from the options menu Robolectric
        // recorded, without opening the menu.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        device.settle();
    }

    private void longPress(int row, int group) {
        // The long press opens an AlertDialog of menu items; the loop walks them from the top and
        // clicks the first whose group id equals group, so callers choose an action by group
        // rather than by position.
        row(row).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        int i = 0;
        while (((MenuItem) items.getItem(i)).getGroupId() != group) {
            i++;
        }
        shadowOf(dialog).clickOnItem(i);
        device.settle();
    }

    private void assertPlaying(int track, String title) {
        // Checks both sides at once: the service's state and current index, and the screen's title
        // with the pause button shown in place of play.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    private void assertStopped() {
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // A stop resets the shown position to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        start();
        tapRow(1);
        // Five seconds of device clock must move the bar to at least 4000 ms, a second of slack.
        // The time label must show the bar's progress in the formatter's form, and the 90000 ms
        // total formats as 1:30.
        device.advance(5000);
        assertPlaying(1, "Second track");
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 4000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void playPauseResumeNextPreviousAndStopButtons() {
        start();
        // On a fresh start, play begins the first row.
        click(R.id.play);
        assertPlaying(0, "First track");
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(0, "First track");
        click(R.id.next);
        assertPlaying(1, "Second track");
        click(R.id.prev);
        assertPlaying(0, "First track");
        menu(R.id.stop);
        assertStopped();
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 30000 ms must reach the
        // service, stay on the bar and format as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.settle();
        assertEquals(30000, service.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() {
        start();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The filter in the off state is kept to show that shuffle changes the icon's tint and
        // that turning shuffle off brings it back.
        Object offFilter = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offFilter, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // The adapter's shuffle order must equal the service's, so tapping the order's first entry
        // and pressing next lands on its second entry, not on the next row.
        List<Integer> order = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter())
                .playlist.shuffleOrder;
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(order, service.getPlaylist().shuffleOrder);
        tapRow(order.get(0));
        click(R.id.next);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(offFilter, shuffle.getColorFilter());

        // Each tap moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, saves the mode name in preferences and announces it by toast.
        click(R.id.indicator_repeat);
        assertRepeat("ONE_TRACK", "Repeating the current song", R.drawable.ic_repeat_one_black_24dp);
        click(R.id.indicator_repeat);
        assertRepeat("ALL_TRACKS", "Repeating all songs", R.drawable.ic_repeat_black_24dp);
        click(R.id.indicator_repeat);
        assertRepeat("OFF", "Repeat is off", R.drawable.ic_repeat_black_24dp);
        // The menu items change the mode silently.
        menu(R.id.repeat_mode_single);
        // The toast checked is still the button's last one, which shows the menu item raised none.
        assertRepeat("ONE_TRACK", "Repeat is off", R.drawable.ic_repeat_one_black_24dp);
        menu(R.id.repeat_mode_all);
        assertRepeat("ALL_TRACKS", "Repeat is off", R.drawable.ic_repeat_black_24dp);
        menu(R.id.repeat_mode_off);
        assertRepeat("OFF", "Repeat is off", R.drawable.ic_repeat_black_24dp);
    }

    private void assertRepeat(String mode, String toast, int icon) {
        assertEquals(mode, service.getRepeatMode().name());
        assertEquals(mode, prefs().getString("REPEAT_MODE", null));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // The icon is identified by the drawable resource it was made from; ALL_TRACKS and OFF
        // share one resource, so only ONE_TRACK changes it.
        assertEquals(icon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private android.content.SharedPreferences prefs() {
        // Both modes are read back from this preference file, under PLAYLIST_MODE and REPEAT_MODE,
        // as enum names.
        return screen.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void shareWhilePlayingSendsTheTrack() {
        start();
        tapRow(2);
        menu(R.id.share);
        // Robolectric records the sharing Intent instead of launching it, so it can be read back
        // here.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Third track", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressPlayPauseStopAndRestart() {
        start();
        // Each group id's effect is fixed only by the assertions after it: these calls play row 1,
        // pause and resume it, then stop it.
        longPress(1, 14);
        assertPlaying(1, "Second track");
        // Twenty seconds of playback set up the position the stop is expected to keep.
        device.advance(20000);
        longPress(1, 16);
        assertEquals(AudioService.State.Paused, service.getState());
        longPress(1, 16);
        assertPlaying(1, "Second track");
        longPress(1, 17);
        assertStopped();
        // The next play starts where the stop left the track.
        longPress(1, 14);
        assertTrue(service.getPosition() >= 20000);
        menu(R.id.stop);
        // Unlike the stop above, this pair is expected to start row 1 again from the beginning,
        // under 1000 ms.
        longPress(1, 18);
        longPress(1, 14);
        assertPlaying(1, "Second track");
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void leavingAndComingBackKeepsThePausedTrackAndItsTimeBlinks() {
        start();
        tapRow(2);
        device.advance(10000);
        click(R.id.pause);
        int position = service.getPosition();
        // Pausing and stopping the activity takes the screen away; restart, start and resume bring
        // back the same instance, which must rebuild its view of the paused service.
        device.controller.pause().stop();
        device.settle();
        device.controller.restart().start().resume();
        device.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(position, service.getPosition());
        assertEquals("Third track", text(R.id.track_title));
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time blinks: its visibility must have flipped after 500 ms and
        // must be steady again once play resumes.
        int visibility = view(R.id.time_current).getVisibility();
        device.advance(500);
        assertNotEquals(visibility, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying(2, "Third track");
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // The track ends while the screen is away: back, the list is on the next one.
        tapRow(0);
        // 89000 ms leaves one second of the 90000 ms track. The 2000 ms advanced while the screen
        // is stopped cross the track's end, so completion runs with no screen and the service
        // moves on to row 1.
        device.advance(Device.TRACK_MILLIS - 1000);
        device.controller.pause().stop();
        device.settle();
        device.advance(2000);
        device.controller.restart().start().resume();
        device.settle();
        assertPlaying(1, "Second track");
        // The row the service moved to must also be marked current in the list once the screen is
        // back.
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertPlaying(2, "Third track");
    }

    @Test
    public void stateChangesAreBroadcast() {
        start();
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Records the service's local broadcasts in arrival order: the action name after the
        // prefix and "broadcast.", plus the value of the first extra when there are extras.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // PREFIX.length() + 10 skips the package prefix and the ten characters of
                // "broadcast.".
                seen.add(intent.getAction().substring(PREFIX.length() + 10) + (extras == null ? ""
                        : " " + extras.get(extras.keySet().iterator().next())));
            }
        }, filter);
        tapRow(0);
        click(R.id.pause);
        click(R.id.play);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        menu(R.id.stop);
        // Tapping row 0 prepares, names the track and changes it before playing; pause and play
        // each change the state; the 1000 ms seek reports the position; the stop reports Stopped.
        // TRACK_CHANGED carries no extras.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED First track",
                "TRACK_CHANGED", "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "POSITION_CHANGED 1000", "STATE_CHANGED Stopped"), seen);
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        start();
        tapRow(1);
        // Each advance runs past the 90000 ms track's end. With repeat off, the service moves from
        // row 1 to row 2, and at the last row it stops and keeps index 2.
        device.advance(Device.TRACK_MILLIS + 1000);
        assertPlaying(2, "Third track");
        device.advance(Device.TRACK_MILLIS + 1000);
        assertStopped();
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_single);
        tapRow(2);
        // With one-track repeat, ending row 2 starts row 2 again, so 91000 ms later the position
        // is back near the start.
        device.advance(Device.TRACK_MILLIS + 1000);
        assertPlaying(2, "Third track");
        assertTrue(service.getPosition() < 2000);

        menu(R.id.repeat_mode_all);
        // The replayed track is under 2000 ms in, so 90000 ms more ends it, and repeating all
        // wraps from the last row to row 0.
        device.advance(Device.TRACK_MILLIS);
        assertPlaying(0, "First track");
    }

    @Test
    public void playerErrorsStopAndShowTheMessage() {
        // Set before the screen starts so that every player built afterward gets this info, with
        // an error 5000 ms into the track; advancing 6000 ms passes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(5000, 1, -1004);
            return info;
        });
        start();
        tapRow(0);
        device.advance(6000);
        assertStopped();
        assertEquals("Unable to play First track (error 1, -1004)", text(R.id.track_title));

        // A source the player cannot open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // A null media info makes the source fail when opened, and the title shows the track name
        // followed by text after the colon.
        tapRow(1);
        assertStopped();
        assertTrue(text(R.id.track_title).startsWith("Unable to play Second track: "));
    }

    @Test
    public void formatsTimesAsMinutesAndSeconds() {
        // Milliseconds are cut down to whole seconds (59999 gives 0:59). Minutes are not wrapped
        // into hours (3661000 gives 61:01), and a negative time shows as 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("61:01", TimeFormatter.format(3661000));
        assertEquals("0:00", TimeFormatter.format(-5));
    }
}
