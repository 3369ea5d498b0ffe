package com.ixlelix.lagunellakharismaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for the app in Robolectric, which records service calls but starts no
 * service: every Intent the app starts or binds for one of its services (and every PendingIntent
 * sent for one) reaches one real instance of that service, kept per class as on a device; the
 * media player gets media info for any data source.
 */
final class Device {
    /**
     * Every data source reports this length, so a track lasts 90 s and its total time shows as
     * "1:30".
     */
    static final int TRACK_MILLIS = 90000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so there is one instance per service class, as on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Id of the latest start delivered to each service; a self-stop ends the service only when it
     * names this id.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Services made bindable in the constructor; their Intents without an action count as binds,
     * and they are never destroyed here.
     */
    private final Set<Service> bound = new HashSet<>();
    /**
     * One counter shared by all services, so start ids never repeat across services; the first id
     * is 1.
     */
    private int startId;
    ActivityController<Audio485432> controller;

    Device() {
        // A new device: no broadcast receivers, cache maps or playlist left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache maps are static and would otherwise carry over between tests in the same
        // process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio485432_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The services the app binds exist before anything binds them; Robolectric answers a bind
        // by the Intent's action and component.
        bindable(AudioCacheService.class, null, "com.ixlelix.lagunellakharismaoffline.AudioCache.action.START");
        bindable(AudioService.class, "com.ixlelix.lagunellakharismaoffline.audio.action.START",
                "com.ixlelix.lagunellakharismaoffline.audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // Built now with a plain Intent, so a later start or bind reaches this same instance.
        Service service = service(type, new Intent(app, type));
        bound.add(service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // The binder is taken from onBind once, here, and Robolectric hands it out for every
            // matching bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent) {
        // Only the first call's Intent builds the service; later calls for the class return the
        // existing instance and ignore their Intent, which may then be null.
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type, intent).create().get());
    }

    /** Saves the screen's playlist with these tracks, as an earlier start would have. */
    void savePlaylist(String[] files, String[] titles, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio485432/playlist_917158_636870_485432";
        builder.setTracks(files, titles, titles, types);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio485432_playlist.json", 0))) {
            new Playlist.Store(builder.build()).write(out);
        }
    }

    /** Starts the screen and lets everything it set off finish. */
    Audio485432 start() {
        controller = Robolectric.buildActivity(Audio485432.class).setup();
        settle();
        return controller.get();
    }

    /** Delivers started services and runs the main looper until nothing happens for a while. */
    void settle() {
        // The condition never holds, so this returns after 300 ms with nothing to do, or at the
        // ten-second deadline.
        until(() -> false, 300);
    }

    /** Runs the device until the condition holds; false when it didn't within ten seconds. */
    boolean until(BooleanSupplier condition) {
        return until(condition, 10000);
    }

    private boolean until(BooleanSupplier condition, long quietMillis) {
        // The deadline is ten seconds of wall-clock time, whatever the quiet window.
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Read before idling, so that work run by this idle counts as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Delivery comes first so that it runs on every pass; with the operands swapped, the
            // || would skip it while the looper is busy.
            if (deliverStartedServices() || busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            }
            try {
                // The quiet window is measured in real time, and the sleep gives threads other
                // than the main looper time to run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the condition never held.
                return false;
            }
        }
        return false;
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        Intent last = null;
        // Drains every start recorded so far in one pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = service(type, intent);
                // Robolectric records binds among the starts: a bind has no action or repeats the
                // Intent just started, and a bind calls no onStartCommand.
                boolean bindOnly = intent == last
                        || (intent.getAction() == null && bound.contains(service));
                last = intent;
                if (bindOnly) {
                    continue;
                }
                // Pre-incremented, so the first delivered start gets id 1.
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                // A component that names no loadable class means the test set up a wrong Intent.
                throw new IllegalStateException(e);
            }
            // Skipped binds do not reach this line, so they do not count as activity.
            delivered = true;
        }
        // Runs after every drain, even one that delivered nothing, so a self-stop made while
        // idling is seen.
        destroyStoppedServices();
        return delivered;
    }

    /** A started service that stopped itself with its last start id is destroyed, as on a device. */
    private void destroyStoppedServices() {
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            Integer last = lastStartIds.get(service);
            // A stopSelf with an older start id leaves the service running, since a later start is
            // still pending.
            if (!bound.contains(service) && shadowOf(service).isStoppedBySelf()
                    && last != null && shadowOf(service).getStopSelfId() == last) {
                // Removed through the iterator to keep the iteration valid; the next start of this
                // class builds a new instance.
                it.remove();
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }

    /** Lets the device's clock run, as playback and timers need. */
    void advance(long millis) {
        // Moves the main looper's clock forward and runs what falls due, then settles so that
        // started services are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The texts that row {@code position} of the list shows. */
    static String row(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Binds a fresh holder rather than the one on screen, so this works for rows not laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler,
                adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return texts(holder.itemView).trim();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each text is followed by " | "; after the trim a row reads like "Saved B | B |".
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited depth first, in order.
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
